package com.yixia.upload.util;

/**
 * Text checks of the upload helpers.
 */
public class StringUtils {

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence text) {
		return !isEmpty(text);
	}
}
