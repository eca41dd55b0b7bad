/*
 * Reacts to package install and removal broadcasts by logging in to Ralrinex with the stored
 * Facebook credentials. Once the login callback arrives, it may notify friends of a new install,
 * then starts AppSyncService. onReceive records the context, the changed package and whether it
 * was a removal in fields, because onComplete runs later and reads them. Updates and reinstalls,
 * flagged by EXTRA_REPLACING, stop after logging. New installs found in the database blacklist are
 * dropped before any login.
 */
package com.evsatix.apphunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.notifications.RalrinexNotifications;
import com.ralrinex.org.users.RalrinexSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageChangeReceiver extends BroadcastReceiver implements RalrinexListener<RalrinexSession> {
	
	private final static String TAG = "PackageChangeReceiver";
	/**
	 * Kept from onReceive for the asynchronous login callbacks, which receive no context
	 * parameter.
	 */
	private Context mContext;
	/**
	 * Reset on each broadcast and set only for a non-blacklisted fresh install that passes the
	 * time check; onComplete reads it.
	 */
	private boolean shouldSendNotification = false;
	private String changedPackageName;
	/**
	 * Chooses the sync reason in launchAppSyncService; written only on the non-replacing add and
	 * remove paths.
	 */
	private boolean isPackageRemoved = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		Uri data = intent.getData();
		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		String actionStr = intent.getAction();
		this.shouldSendNotification = false;
		if(!BlacklistHelper.hasBeenInitialized()) {
			BlacklistHelper.initialize(context);
		}
		
		initializeBlackListWithLocalData(context);
		
		if (Intent.ACTION_PACKAGE_ADDED.equals(actionStr)) {
			this.isPackageRemoved = false;
			// The package name is the scheme-specific part of the package: URI, e.g.
			// package:com.example.app gives com.example.app.
			changedPackageName = data.getEncodedSchemeSpecificPart();
			if (replacing) {
				Log.i(TAG,"Updated package: " + changedPackageName + ". Does not need to get installed applications again.");
			} else {
				Log.i(TAG,"Added package " + changedPackageName);
				DBAdapter db = new DBAdapter(context);
				db.open();
				// The blacklist check here reads the database, not BlacklistHelper.
				if (db.isAppInBlacklist(changedPackageName)) {
					Log.i(TAG,"Added package is blacklisted. Aborting...");
				} else {
					// Decided now, before login, so the time check uses the moment of the
					// broadcast.
					this.shouldSendNotification = shouldSendNewAppMessageNotification();
					loginWithRalrinex();
				}
			}
		}
		
		if (Intent.ACTION_PACKAGE_REMOVED.equals(actionStr)) {
			String pkgName = data.getEncodedSchemeSpecificPart();
			if (replacing) {
				Log.i(TAG,"Changing package: " + pkgName + ". Not needed to get installed applications again.");				
			} else {
				Log.i(TAG,"Removed package " + pkgName);
				this.isPackageRemoved = true;
				// Removals never notify friends: shouldSendNotification stays false from the reset
				// above, so onComplete only starts the sync.
				loginWithRalrinex();
			}
		}
	}
	
	/**
	 * Fills BlacklistHelper from the database blacklist, or from the blacklistpackagenames_array
	 * resource when that list is empty; the two sources are never merged.
	 */
	private void initializeBlackListWithLocalData(Context context) {
		BlacklistHelper.initialize(context);
		DBAdapter db = new DBAdapter(context);
		db.open();
		List<String> storedBlacklist= db.getBlacklist();
		if (storedBlacklist.isEmpty()){
			String[] packagesArray = context.getResources().getStringArray(R.array.blacklistpackagenames_array);
			for (int i=0;i<packagesArray.length;i++) {
				BlacklistHelper.getInstance().addPackageToBlacklist(packagesArray[i]);
			}
		}
		else {
			for (int i=0;i<storedBlacklist.size();i++) {
				BlacklistHelper.getInstance().addPackageToBlacklist(storedBlacklist.get(i));
			}
		}		
	}
	
	private void loginWithRalrinex() {
		String facebookId = Utils.getStoredFacebookID(mContext);
		String accessToken = Utils.getStoredAccessToken(mContext);
		// Without both stored values no session is opened, so this broadcast leads to neither a
		// notification nor a sync.
		if (Utils.isValidString(facebookId) && Utils.isValidString(accessToken)) 
			RalrinexSession.openByFacebookAsync(facebookId, accessToken, this);
		else Log.e(TAG, "Either the facebook identifier or its access token are invalid");
	}
	
	private void launchAppSyncService() {
		Intent i = new Intent(mContext,AppSyncService.class);
		if (this.isPackageRemoved)
			i.putExtra(AppSyncService.EXTRA_REASONTOSYNC, AppSyncService.SYNC_REASON.PACKAGE_REMOVED);
		else i.putExtra(AppSyncService.EXTRA_REASONTOSYNC, AppSyncService.SYNC_REASON.PACKAGE_ADDED);
		mContext.startService(i);		
	}
	
	private List<Friend> getStoredFriends() {
		DBAdapter db = new DBAdapter(mContext);
		db.open();
		List<Friend> friendList = db.getAllFriends();
		List<Friend> cleanFriendList = new ArrayList<Friend>();
		String userId = Utils.getStoredRalrinexUserID(mContext);
		for(int i=0; i<friendList.size(); i++) {
			Friend f = friendList.get(i);
			// Drops the current user, matching either the Ralrinex id or the Facebook id.
			if(!TextUtils.equals(f.getId(), userId) && !TextUtils.equals(f.getFacebookId(), Utils.getStoredFacebookID(mContext)))
				cleanFriendList.add(f);
		}
		return cleanFriendList;
	}
	
	private void notifyFriendsOfNewAppInstalled(List<Friend> friendsList, App installedApp) {
		// An empty friend list sends nothing and leaves the stored notification time unchanged, so
		// the next install can still notify.
		if(friendsList.size()>0) {
			ArrayList<String> userIdsList =  getUsersIdentifiersFromFriendsList(friendsList);
			String userId = Ralrinex.getUserId();
			String username = Utils.getStoredUsername(mContext);
			String facebookId = Utils.getStoredFacebookID(mContext);
			/**
			 * Recalculate apps count
			 */
			AppScan scan = new AppScan(mContext);
			// The app count sent to friends comes from a fresh scan of installed applications, not
			// from a stored count.
			List<App> appList = scan.getInstalledApplications();
			// This Friend describes the current user as the sender, not a recipient.
			Friend f = new Friend(userId, username, facebookId, appList.size());
			String message = generateNewAppMessage(f, installedApp);
			// Nothing is sent for an app or user without a valid message, and nothing is throttled.
			if (message != null) {
				RalrinexNotifications.sendAsync(message, userIdsList, null);
				// The time is recorded only after a send, and shouldSendNewAppMessageNotification
				// reads it.
				Utils.storeAppInstallNotification(mContext, new Date());
			}
		}
	}
	
    /**
     * Collects each friend's Ralrinex id in list order, keeping duplicates, as the recipient list
     * for RalrinexNotifications.
     */
    public ArrayList<String> getUsersIdentifiersFromFriendsList(List<Friend> friendList) {
    	ArrayList<String> idsList = new ArrayList<String>();
    	for(int i=0; i<friendList.size(); i++) {
    		Friend f = friendList.get(i);
    		idsList.add(f.getId());
    	}
    	return idsList;
    }
    
    /**
     * Returns the JSON payload as a string, or null when the friend or app lacks a required field
     * or JSON building fails; keys are GCMIntentService constants and the type is TYPE_NEWINSTALL.
     */
    public String generateNewAppMessage(Friend f, App app) {
    	String s = null;
    	if(f == null || !Utils.isValidString(f.getFacebookId()) || !Utils.isValidString(f.getId()) || !Utils.isValidString(f.getName()) || app == null || !Utils.isValidString(app.getName()) || !Utils.isValidString(app.getPackageName())) {
    		return s;
    	}
		JSONObject json = new JSONObject();
		try {
			json.put(GCMIntentService.EXTRA_FRIENDAPPSCOUNT, f.getNumberApps());
			json.put(GCMIntentService.EXTRA_FRIENDFBID, f.getFacebookId());
			json.put(GCMIntentService.EXTRA_FRIENDRALRINEXID, f.getId());
			json.put(GCMIntentService.EXTRA_FRIENDNAME, f.getName());
			json.put(GCMIntentService.EXTRA_APPNAME, app.getName());
			json.put(GCMIntentService.EXTRA_PACKAGENAME, app.getPackageName());
			json.put(GCMIntentService.EXTRA_INSTALLEDAT, app.getInstalledAt());
			json.put(GCMIntentService.KEY_NOTIFTYPE, GCMIntentService.TYPE_NEWINSTALL);
			Log.d(TAG,"Notification message is " + json.toString());
			s = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return s;
    }	
	
	private boolean shouldSendNewAppMessageNotification() {
		// Debuggable builds skip the time limit, so every fresh install notifies.
		if ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			return true;
		long lastTimestamp = Utils.getStoredAppInstallNotification(mContext);
		// At most one new-app notification every 3 hours
		if ((new Date().getTime() - lastTimestamp) > 10800000L)
			return true;
		else return false;
	}	

	@Override
	public void onComplete(RalrinexResponse<RalrinexSession> response) {
		Log.d(TAG,"User Logged in");
		// If the app lookup yields null, generateNewAppMessage returns null and nothing is sent.
		if (this.shouldSendNotification) {
			AppScan scan = new AppScan(mContext);
			notifyFriendsOfNewAppInstalled(getStoredFriends(),scan.getAppForPackageName(changedPackageName));
		}
		// The sync starts after every successful login, for additions and removals alike, and only
		// after the notification attempt.
		launchAppSyncService();
	}

	@Override
	public void onError(RalrinexError error) {
		// A failed login ends the flow, with no notification and no sync.
		Log.d(TAG,"Error while trying to initialize session: " + error.getMessage());
	}

}
