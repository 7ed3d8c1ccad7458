package com.lib.common.util;

public final class StrJoin {

    /**
     * Join a list with {@code ","}, and quote the items with {@code "} (double quote).
     * <p/>
     * For example:
     * <pre>
     * joinQuoted(new String[]{"a", "b", "c"})
     * </pre>
     * returns the string:
     * <pre>
     *     "a","b","c"
     * </pre>
     */
    public static String joinQuoted(String[] parts) {
        final int length = parts.length;
        // Only a capacity hint; the builder grows as needed. Three one-letter items reserve (1 +
        // 3) * 3 = 12 chars for 11 written. No items reserve none; a null first item counts as
        // "null", the text it is joined as.
        final int first = length == 0 ? 0 : (parts[0] == null ? 4 : parts[0].length());
        final int cap = (first + 3) * length; // quote + quote + comma == 3
        final StringBuilder buffer = new StringBuilder(cap);
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append('"');
            buffer.append(parts[i]);
            buffer.append('"');
        }
        return buffer.toString();
    }

    /**
     * Join the items with the separator. Null items are left empty, a null array gives null.
     */
    public static String joinWith(final String[] array, final String sep) {
        if (array == null) {
            return null;
        }
        final int length = array.length;

        final int sepLen = (sep == null || sep.equals("")) ? 0 : sep.length();
        // Capacity guess from the first item: 16 chars when it is null. For {"ab","c"} with ";"
        // the guess is (2 + 1) * 2 = 6.
        final int strLen = length == 0 ? 0 : (array[0] == null ? 16 : array[0].length()) + sepLen;

        final int bufSize = length * strLen;
        final StringBuilder buf = new StringBuilder(bufSize);

        for (int i = 0; i < length; i++) {
            if (i > 0) {
                buf.append(sep);
            }
            if (array[i] != null) {
                buf.append(array[i]);
            }
        }
        return buf.toString();
    }
}
