/*
 * Refreshes the local package blacklist from the backend when the app version changes or the list
 * is empty. onHandleIntent runs on the IntentService worker thread and compares the installed
 * versionName with the version saved in preferences, then either starts an async query or stops.
 * The query's success callback replaces both the in-memory BlacklistHelper set and the database
 * table with the fetched package names, then saves the current version.
 */
package com.evsatix.apphunter;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexQuery;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.entities.RalrinexEntity;

import java.util.ArrayList;
import java.util.List;

public class BlackListService extends IntentService{

	private static final String TAG = "BlackListService";

	public BlackListService() {
		super("BlackListService");
	}
	
	
	   /** 
	   * Creates an IntentService.
	   *
	   * @param name Used to name the worker thread, important only for debugging.
	   */
	  public BlackListService(String name) {
	      super(name);
	  }
	

	
	@Override
	protected void onHandleIntent(Intent intent) {

		PackageManager manager = getApplicationContext().getPackageManager();
		PackageInfo info;
		try {
			// Reads this app's own package with no extra flags to get its current versionName.
			info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
			String versionPackageManager = info.versionName;
			Log.d(TAG, "PACKAGE MANAGER APPVERSION: " + versionPackageManager);
			String versionLocalPrefs = Utils.getApplicationVersion(getApplicationContext());
			Log.d(TAG, "LOCAL PREFERENCES APPVERSION: " + versionLocalPrefs);
			
			// Initialized here because getInstance is read in the condition below.
			if (!BlacklistHelper.hasBeenInitialized())
				BlacklistHelper.initialize(getApplicationContext());
			
			//if app version is the same stop the service
			if (versionLocalPrefs == null || 
					!versionPackageManager.equals(versionLocalPrefs) ||
					BlacklistHelper.getInstance().getBlacklist().size() == 0) {
				// The version is stored once the blacklist is stored, so a failed fetch is
				// tried again on the next start.
				getApplicationBlackListFromBE(versionPackageManager);
			} else {
				// Nothing to refresh: the stored version matches and the blacklist in memory is
				// not empty.
				stopSelf();
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package is not found, nothing is fetched and no version is saved.
			e.printStackTrace();
		}
	}
	
	private void getApplicationBlackListFromBE(final String version) {

		RalrinexQuery query = new RalrinexQuery();
		query.where("{}");
		// At most 200 entries are requested in this call.
		query.setLimit(200);

		RalrinexEntity.queryAsync("blacklist", query, false, new RalrinexListener<ArrayList<RalrinexEntity>>() {

			@Override
			public void onError(RalrinexError error) {
				Log.e(TAG, "Error " + error.getDescription() + " while getting the application blacklist.");
			}

			@Override
			public void onComplete(RalrinexResponse<ArrayList<RalrinexEntity>> response) {
				
				Log.d(TAG, "Retrieved stored app blacklist " + response.getContent().size());
				
				storeBlackListFromBE(response.getContent());
				Utils.storeApplicationVersion(getApplicationContext(), version);
			}
		});
	}

	private void storeBlackListFromBE(List<RalrinexEntity> remoteBlackList) {
		
		DBAdapter db = new DBAdapter(getApplicationContext());
		db.open();
		
		if (!BlacklistHelper.hasBeenInitialized())
			BlacklistHelper.initialize(getApplicationContext());
		
		// Memory and database are emptied first, so both end up holding exactly the fetched names;
		// a name that is repeated remotely is kept once in the set but inserted once per entity in
		// the database.
		BlacklistHelper.getInstance().removeAllBlacklist();
		db.deleteAllBlacklist();
		
		for (int i = 0; i < remoteBlackList.size(); i++) {
			RalrinexEntity entity = remoteBlackList.get(i);
			String packageName = (String) entity.getCustomData().get("packageName");
			BlacklistHelper.getInstance().addPackageToBlacklist(packageName);
			//store the pkg in the local orm
			db.insertBlacklistPackageName(packageName);
		}
		
		stopSelf();
	}
	
}
