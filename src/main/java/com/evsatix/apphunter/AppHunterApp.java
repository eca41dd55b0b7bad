/*
 * Runs once per process before any activity starts. It initializes the Ralrinex SDK with the app
 * id, environment, API address and files address from string resources, then creates the empty
 * blacklist. The three flags last only as long as the process and start false again after a
 * restart.
 */
package com.evsatix.apphunter;

import android.app.Application;

import com.ralrinex.org.Ralrinex;

/**
 * Sets up the backend's SDK from the settings and remembers which data has been retrieved in this
 * run.
 */
public class AppHunterApp extends Application {

	public boolean topDownloadedAppsRetrieved = false;
	public boolean facebookFriendsRetrieved = false;
	public boolean friendsAppsRetrieved = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Environment.valueOf throws IllegalArgumentException unless the resource names an enum
		// constant exactly.
		Ralrinex.initialize(this, getString(R.string.ralrinex_app_id),
				Ralrinex.Environment.valueOf(getString(R.string.ralrinex_environment)),
				getString(R.string.ralrinex_api_address), getString(R.string.ralrinex_files_address));
		BlacklistHelper.initialize(this);
	}

	public boolean shouldRequestTopDownloadedApps() {
		return !topDownloadedAppsRetrieved;
	}

	public boolean shouldRequestFriendsApps() {
		return !friendsAppsRetrieved;
	}
}
