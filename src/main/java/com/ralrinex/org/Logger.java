/*
 * Static pass-throughs that forward each tag and message unchanged to the matching
 * android.util.Log level: verbose, info or error.
 */
package com.ralrinex.org;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log.
 */
public class Logger {
	public static void v(String tag, String message) {
		Log.v(tag, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
