package com.lib.common.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class Base64Util {

    /**
     * Return a base64 version of the bytes for the input string's UTF-8 encoding.
     */
    public static String encodeUtf8(String input) {
        try {
            return encode(input.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Return a base 64 encoded string for a byte field, using <code>NO_WRAP | URL_SAFE</code>.
     */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
    }

}
