/*
 * Global mutable switches; FDApplication passes debugEnabled to crash reporting and analytics
 * setup.
 */
package com.yixia;

public class AppFlags {
	public static boolean debugEnabled = true;
	public static boolean testEnabled = false;
}
