/*
 * Records user events by writing each one to the Android log at info level under a single tag. The
 * friend id, or the package name and install state, is appended where the event has one.
 */
package com.evsatix.apphunter;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app's analytics service, which is not here: each event is only logged.
 */
public class AnalyticsUtils {
	private static final String TAG = "AnalyticsUtils";

	public static void logNewUserEvent(Context context) {
		Log.i(TAG, "Event: new user");
	}

	public static void logInviteClickEvent(Context context) {
		Log.i(TAG, "Event: invite click");
	}

	public static void logFriendClickEvent(Context context, String friendId) {
		Log.i(TAG, "Event: friend click " + friendId);
	}

	/**
	 * For example, a call with package p and installed false logs "Event: download click p,
	 * installed: false".
	 */
	public static void logDownloadClickEvent(Context context, String packageName, boolean installed) {
		Log.i(TAG, "Event: download click " + packageName + ", installed: " + installed);
	}
}
