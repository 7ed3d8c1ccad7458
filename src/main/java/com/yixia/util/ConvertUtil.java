package com.yixia.util;

/**
 * Null-safe conversions of loosely typed values: a missing value becomes "" or 0.
 */
public class ConvertUtil {

    public static String convert(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String toStr(Object value) {
        return convert(value);
    }

    /**
     * Parses a decimal int (a leading minus allowed); 0 when the text is missing or no number.
     */
    public static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
