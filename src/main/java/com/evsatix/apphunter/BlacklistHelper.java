/*
 * Keeps one static Blacklist for the whole process. Each call to initialize replaces it with a new
 * empty one and drops any entries added before. getInstance returns null until initialize has run.
 */
package com.evsatix.apphunter;

import android.content.Context;

/**
 * Holds the app's one Blacklist. initialize starts an empty one; the services fill it from the
 * local database or the backend.
 */
public class BlacklistHelper {
	private static Blacklist sBlacklist;

	public static boolean hasBeenInitialized() {
		return sBlacklist != null;
	}

	public static void initialize(Context context) {
		sBlacklist = new Blacklist();
	}

	public static Blacklist getInstance() {
		return sBlacklist;
	}
}
