/*
 * Reports network connectivity from the system ConnectivityManager.
 */
package com.ralrinex.org;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {
	/**
	 * True when the device has a connected network. Unlike an app-level check it shows no toast.
	 */
	public static boolean isOnlineNoToast(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline. A
		// network that exists but is not connected also counts as offline.
		return info != null && info.isConnected();
	}
}
