/*
 * Synchronizes the list of apps installed on this device with a remote backend and keeps shared
 * per-package AppInfo records, with their download counts and icons, up to date. onHandleIntent
 * loads the package blacklist, may log in again through Facebook, and then starts
 * SendPackagesInformationTask. That task scans the installed apps and hands them to
 * saveOrUpdateUserAppsForUserAndDevice. That method compares the stored per-user, per-device app
 * list with the scan and saves or replaces it. It also sends the changed packages through
 * updateAppInfoFromList into two pools, which CommitPoolChanges drains in batches of ten on
 * mHandler. The task stops the service only after both the app-list branch and the AppInfo branch
 * have reported back through SyncPackagesListener.
 */
package com.evsatix.apphunter;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Log;

import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexPermissions;
import com.ralrinex.org.RalrinexQuery;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.batch.RalrinexBatch;
import com.ralrinex.org.entities.RalrinexEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppSyncService extends IntentService {
	public static final String KEY_RECEIVER = "receiver";
	public static final String KEY_COMMAND = "command";
	public static final String KEY_RESULTS = "results";
	public static final String KEY_DATABASEID = "id";

	/**
	 * Codes passed to the caller's ResultReceiver: RUNNING is sent when handling starts and
	 * FINISHED is sent from stopService.
	 */
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_FINISHED = 0;
	public static final int STATUS_PROGRESS = 2;
	public static final int STATUS_ERROR = -1;

	public static final String EXTRA_REASONTOSYNC = "syncReason";

	private static final String TAG = "AppSyncService";

	/**
	 * Limit on failed batch requests in CommitPoolChanges; retriesCount is incremented before the
	 * comparison, so failures one to four are retried and the fifth ends the pool loop.
	 */
	private final int MAX_RETRIES = 5;

	/**
	 * Delay in milliseconds before the next batch after a successful one; POOL_INTERVAL_AFTER_FAIL
	 * is the delay before retrying a failed one.
	 */
	private final long POOL_INTERVAL = 250;

	private final long POOL_INTERVAL_AFTER_FAIL = 500;

	/**
	 * Taken from each intent; when it is null, no status codes are sent.
	 */
	private ResultReceiver mReceiver;
	private SYNC_REASON reason;

	/**
	 * Work queues for CommitPoolChanges: entities fetched from the backend and modified locally
	 * wait in the update pool, and new ones wait in the add pool. The update pool is always
	 * emptied before the add pool is touched.
	 */
	private List<RalrinexEntity> updatePoolAppInfoEntityList = new ArrayList<>();
	private List<RalrinexEntity> addPoolAppInfoEntityList = new ArrayList<>();
	/**
	 * Failures counted across every batch of both pools; a successful batch does not reset it.
	 */
	private int retriesCount = 0;

	private Handler mHandler;

	/**
	 * STANDARD_SYNC runs the sync directly; the other two first require a fresh Facebook login,
	 * and PACKAGE_REMOVED also makes AppInfo queries return the icon field.
	 */
	public enum SYNC_REASON {
		PACKAGE_REMOVED, PACKAGE_ADDED, STANDARD_SYNC
	}

	/**
	 * Creates an IntentService.
	 * 
	 */
	public AppSyncService() {
		super("AppSyncService");
		// Handler() binds to the Looper of the constructing thread; Android constructs services on
		// the main thread, so CommitPoolChanges runs there rather than on the IntentService worker
		// thread.
		mHandler = new Handler();
	}

	/**
	 * Creates an IntentService.
	 * 
	 * @param name
	 *            Used to name the worker thread, important only for debugging.
	 */
	public AppSyncService(String name) {
		super(name);
		mHandler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mReceiver = intent.getParcelableExtra(KEY_RECEIVER);
		Log.i(TAG, "App synchronization service started");
		if (mReceiver != null) {
			mReceiver.send(STATUS_RUNNING, Bundle.EMPTY);
		}

		/** Check reason to perform sync **/
		if (intent.hasExtra(EXTRA_REASONTOSYNC)) {
			// The extra must hold a SYNC_REASON; an intent without it is treated as STANDARD_SYNC.
			reason = (SYNC_REASON) intent.getSerializableExtra(EXTRA_REASONTOSYNC);
			Log.d(TAG, "Started app synchronization with reason: " + reason.name());
		} else {
			reason = SYNC_REASON.STANDARD_SYNC;
		}

		// The BlacklistHelper singleton has to be ready before initializeBlackListWithLocalData
		// adds entries through getInstance.
		if (!BlacklistHelper.hasBeenInitialized()) {
			BlacklistHelper.initialize(getApplicationContext());
		}

		initializeBlackListWithLocalData(getApplicationContext());

		if (reason == SYNC_REASON.STANDARD_SYNC) {
			/** Aca llamar a la tarea para enviar los datos **/
			new SendPackagesInformationTask().execute();
		} else {
			// The backend token is only checked for presence; the login itself uses the stored
			// Facebook id and access token. If a value is missing or the login fails, the service
			// stops without syncing.
			String ralrinexToken = Utils.getStoredRalrinexToken(getApplicationContext());
			final String facebookId = Utils.getStoredFacebookID(getApplicationContext());
			final String accessToken = Utils.getStoredAccessToken(getApplicationContext());

			if (Utils.isValidString(ralrinexToken) && Utils.isValidString(facebookId)
					&& Utils.isValidString(accessToken)) {
				UserAuth auth = new UserAuth(getApplicationContext());
				auth.loginByFacebook(facebookId, accessToken, new UserAuthListener() {

					@Override
					public void onError(int errorCode) {
						Log.e(TAG, "Failed login by Facebook. Stopping service...");
						stopService();
					}

					@Override
					public void onComplete(String response) {
						// The sync starts only after the login callback succeeds.
						new SendPackagesInformationTask().execute();
					}
				});
			} else {
				Log.e(TAG, "No Ralrinex token, facebookId or accessToken stored. Stopping service...");
				stopService();
			}
		}
	}

	/**
	 * Fills the blacklist from the local database table. When that table is empty, it falls back
	 * to the package names in the blacklistpackagenames_array resource, so the two sources are
	 * never merged.
	 */
	private void initializeBlackListWithLocalData(Context context) {
		BlacklistHelper.initialize(context);
		DBAdapter db = new DBAdapter(context);
		db.open();
		List<String> blacklist = db.getBlacklist();
		// If it is empty then gets it from the arrays file resources.
		if (blacklist.isEmpty()) {
			String[] blackListFromFile = context.getResources().getStringArray(R.array.blacklistpackagenames_array);
			for (int i = 0; i < blackListFromFile.length; i++) {
				BlacklistHelper.getInstance().addPackageToBlacklist(blackListFromFile[i]);
			}
		}
		// If it not is empty then inserts it into the blacklist in de helper.
		else {
			for (int i = 0; i < blacklist.size(); i++) {
				BlacklistHelper.getInstance().addPackageToBlacklist(blacklist.get(i));
			}
		}
	}

	/**
	 * Ends a run: sends FINISHED to the receiver, if one was supplied, and stops the service.
	 * Called on login failure, from onPostExecute on a false result, and when both sync branches,
	 * or a pool loop without a listener, finish.
	 */
	private void stopService() {
		Log.d(TAG, "Sync finished. Stopping service...");
		if (mReceiver != null) {
			mReceiver.send(STATUS_FINISHED, Bundle.EMPTY);
		}
		stopSelf();
	}

	/**
	 * Builds a where clause that matches any of the given package names; an empty or null list
	 * yields "{}". Two apps named a.b and c.d give "{ packageName : { $in: ['a.b', 'c.d']}}".
	 */
	public String getQueryForPackagesList(List<App> packageList) {
		String query = "{";
		if (packageList == null || packageList.isEmpty()) {
			query += "}";
			return query;
		}
		query += " packageName : { $in: [";
		// The separator is chosen per element: ", " follows every name but the last, and the
		// closing bracket follows the last. The two braces appended afterwards close the $in
		// object and the outer query.
		for (int i = 0; i < packageList.size(); i++) {
			query += "'" + packageList.get(i).getPackageName() + "'";
			if (i < packageList.size() - 1)
				query += ", ";
			else if (i == packageList.size() - 1)
				query += "]";
		}
		query += "}}";
		return query;
	}

	/**
	 * Same format for one package, e.g. "{ packageName : 'a.b' }", or "{}" when app is null.
	 */
	public String getQueryForPackageName(App app) {
		String query = "{";
		if (app == null) {
			query += "}";
			return query;
		}
		query += " packageName : '" + app.getPackageName() + "' }";
		return query;
	}

	/**
	 * Creates the first stored list for this user and device when none exists. Both outcomes
	 * report onAppSyncFinished, so the task's app-list flag is set even when the save fails.
	 */
	private void saveUserAppsForUserAndDevice(String userId, String deviceId, List<App> appList,
			final SyncPackagesListener listener) {
		UserApps entity = new UserApps();
		entity.setUserId(userId);
		entity.setDeviceId(deviceId);
		entity.setAppInfoList(appList);

		RalrinexPermissions permissions = new RalrinexPermissions();
		permissions.setUserPermissions(RalrinexPermissions.AccessType.READ, RalrinexPermissions.PermissionType.ALL, null);
		entity.setPermissions(permissions);

		entity.saveAsync(new RalrinexListener<RalrinexEntity>() {

			@Override
			public void onError(RalrinexError error) {
				Log.e(TAG, "Failed saving packages from user");
				if (listener != null)
					listener.onAppSyncFinished();
			}

			@Override
			public void onComplete(RalrinexResponse<RalrinexEntity> response) {
				Log.d(TAG, "Successfully saved packages from user");
				if (listener != null)
					listener.onAppSyncFinished();
			}
		});
	}

	/**
	 * Chooses the sync by how many stored lists match this user and device. None creates one.
	 * Exactly one is compared with the scan and replaced if different. More than one is logged as
	 * a conflict and ends both branches. Each path ends with both listener callbacks, either
	 * directly or through the AppInfo chain.
	 */
	private void saveOrUpdateUserAppsForUserAndDevice(final String userId, final String deviceId,
			final List<App> installedAppList, final SyncPackagesListener listener) {
		UserApps userApps = new UserApps();
		userApps.fetchAppListForUserIdAndDeviceId(userId, deviceId, new RalrinexListener<ArrayList<RalrinexEntity>>() {
			@Override
			public void onComplete(RalrinexResponse<ArrayList<RalrinexEntity>> response) {
				Log.i(TAG, "Successfully retrieved applications from user");
				// Si no hay ningún package guardado
				if (response.getContent().size() == 0) {
					// With nothing stored and nothing installed, both branches finish at once;
					// otherwise the list is saved and every installed app's AppInfo is refreshed
					// or created.
					if (installedAppList.size() == 0) {
						Log.d(TAG, "Installed apps and received apps are empty. Nothing to sync...");
						if (listener != null) {
							listener.onAppSyncFinished();
							listener.onAppIconsSyncFinished();
						}
					} else {
						saveUserAppsForUserAndDevice(userId, deviceId, installedAppList, listener);
						updateAppInfoFromList(installedAppList, listener);
					}
				}
				// Si hay un package guardado sin conflicto de usuario y device.
				else if (response.getContent().size() == 1) {
					// Chequeo si tienen pendiente una sincronización
					UserApps receivedUserApps = new UserApps(response.getContent().get(0));
					if (isAppListSyncRequired(installedAppList, receivedUserApps.getAppInfoList())) {
						// The conflict list holds the packages present on only one side. For
						// example, stored [a, b] and installed [b, c] give [c, a]: c is new on the
						// device and a was removed. updateAppInfoEntity then raises the count of
						// an existing AppInfo for c and lowers the one for a.
						List<App> conflictList = getConflictPackages(receivedUserApps.getAppInfoList(), installedAppList);
						// Si la hay entonces actualizar la lista del servidor, y actualizar los AppInfos
						replaceUserApps(receivedUserApps, installedAppList, listener);
						updateAppInfoFromList(conflictList, listener);
					} else {
						// Sino finalizar ahí
						Log.i(TAG, "Installed apps and received apps are the same.");
						if (listener != null) {
							listener.onAppSyncFinished();
							listener.onAppIconsSyncFinished();
						}
					}
				}
				// Si ya hay packages guardados para el usuario y device
				else {
					// One stored list per user and device is expected; with several, nothing is
					// written.
					Log.e(TAG, "Data conflict on backend. Two entities with user " + userId + " and device " + deviceId
							+ " identifier stored!!!");
					if (listener != null) {
						listener.onAppSyncFinished();
						listener.onAppIconsSyncFinished();
					}
				}
			}

			@Override
			public void onError(RalrinexError error) {
				Log.e(TAG, "Failed getting packages from user");
				if (listener != null) {
					listener.onAppSyncFinished();
					listener.onAppIconsSyncFinished();
				}
			}
		});
	}

	/**
	 * Looks up the AppInfo records for the given apps. When the returned set differs from the
	 * input by package name, it saves new AppInfo entities for the differing packages through the
	 * add pool; otherwise it only reports the AppInfo branch finished.
	 */
	private void checkMissingAppInfo(final List<App> appList, final SyncPackagesListener listener) {
		getAppInfoEntitiesFromList(appList, new RalrinexListener<ArrayList<RalrinexEntity>>() {

			@Override
			public void onComplete(RalrinexResponse<ArrayList<RalrinexEntity>> response) {
				// Aca están los AppInf de cada Package. Comprobar si hay conflictos
				List<App> receivedAppList = generateAppListFromAppInfoEntityList(response.getContent());
				// Si faltan AppInfos entonces hay que mandar a guardar esos
				// AppInfos
				if (isAppListSyncRequired(appList, receivedAppList)) {
					// Records that lack a name, package name or download count are dropped by
					// generateAppListFromAppInfoEntityList, so their packages also count as
					// missing here.
					List<App> conflictList = getConflictPackages(appList, receivedAppList);
					Log.d(TAG, "Seems that not all installed apps have their AppInfo. Saving " + conflictList.size()
							+ " that are missing.");
					saveAppInfos(conflictList, listener);
				} else {
					// Sino, finalizar proceso de sync.
					Log.i(TAG, "All user apps have its AppInfo on Ralrinex.");
					if (listener != null)
						listener.onAppIconsSyncFinished();
				}
			}

			@Override
			public void onError(RalrinexError error) {
				Log.e(TAG, "Error " + error.getDescription()
						+ " while getting list of app infos.");
				if (listener != null)
					listener.onAppIconsSyncFinished();
			}
		});
	}

	/**
	 * Fetches the existing AppInfo records for the given apps and passes them, with the local
	 * list, to saveOrUpdateAppInfos; a failed fetch ends only the AppInfo branch.
	 */
	private void updateAppInfoFromList(final List<App> appList, final SyncPackagesListener listener) {
		getAppInfoEntitiesFromList(appList, new RalrinexListener<ArrayList<RalrinexEntity>>() {

			@Override
			public void onComplete(RalrinexResponse<ArrayList<RalrinexEntity>> response) {
				Log.d(TAG, "Retrieved " + response.getContent().size() + " AppInfos");
				saveOrUpdateAppInfos(appList, response.getContent(), listener);
			}

			@Override
			public void onError(RalrinexError error) {
				Log.e(TAG, "Error " + error.getDescription()
						+ " while getting list of app infos.");
				if (listener != null)
					listener.onAppIconsSyncFinished();
			}
		});
	}

	/**
	 * Overwrites the fetched entity's list with the scanned apps and replaces it on the backend;
	 * both outcomes end the app-list branch.
	 */
	private void replaceUserApps(UserApps userApps, final List<App> appList, final SyncPackagesListener listener) {
		userApps.setAppInfoList(appList);
		userApps.replaceAsync(new RalrinexListener<RalrinexEntity>() {

			@Override
			public void onError(RalrinexError error) {
				Log.e(TAG, "Failed replacing packages from user. Error: " + error.getDescription());
				if (listener != null)
					listener.onAppSyncFinished();
			}

			@Override
			public void onComplete(RalrinexResponse<RalrinexEntity> response) {
				Log.i(TAG, "Successfully replaced " + appList.size() + " packages from user");
				if (listener != null)
					listener.onAppSyncFinished();
			}
		});
	}

	/**
	 * Returns at most 200 AppInfos, or one for each app of a longer list. The icon field is
	 * projected only when the sync reason is PACKAGE_REMOVED.
	 */
	private void getAppInfoEntitiesFromList(List<App> appList, RalrinexListener<ArrayList<RalrinexEntity>> listener) {
		RalrinexQuery query = new RalrinexQuery();
		query.where(getQueryForPackagesList(appList));
		query.setSkip(0);
		query.setLimit(Math.max(200, appList.size()));

		ArrayList<String> projectionFields = new ArrayList<>();
		projectionFields.add("packageName");
		projectionFields.add("downloadsCount");
		projectionFields.add("name");
		projectionFields.add("version");

		if (reason == SYNC_REASON.PACKAGE_REMOVED) {
			projectionFields.add("appIcon");
		}

		query.returnFields(projectionFields);

		RalrinexEntity.queryAsync("appInfo", query, true, listener);
	}

	/**
	 * Queues one new AppInfo entity per app in the add pool and starts a pool commit on mHandler;
	 * the pool loop, not this method, reports completion.
	 */
	private void saveAppInfos(List<App> packageList, final SyncPackagesListener listener) {
		for (int i = 0; i < packageList.size(); i++) {
			App app = packageList.get(i);
			RalrinexEntity appInfo = generateEntityIconRequestForApp(app);
			RalrinexPermissions permissions = new RalrinexPermissions();
			permissions.setUserPermissions(RalrinexPermissions.AccessType.RW, RalrinexPermissions.PermissionType.ALL, null);
			appInfo.setPermissions(permissions);
			appInfo.setOcc(true);
			addPoolAppInfoEntityList.add(appInfo);
		}
		mHandler.postDelayed(new CommitPoolChanges(listener), 0);
	}

	/**
	 * Splits the local apps into updates and inserts by package name. A map keyed by package name
	 * is built from the local list, and a later duplicate wins. Each fetched remote entity removes
	 * its name from the map, has its icon and count adjusted, and joins the update pool. Apps left
	 * in the map become new entities in the add pool. For example, local [a, b, c] with remote
	 * records for a and c queue two updates and one insert, for b.
	 */
	private void saveOrUpdateAppInfos(List<App> localAppList, List<RalrinexEntity> remoteAppList,
			final SyncPackagesListener listener) {
		HashMap<String, App> map = new HashMap<>();
		for (int i = 0; i < localAppList.size(); i++) {
			App app = localAppList.get(i);
			map.put(app.getPackageName(), app);
		}

		for (int i = 0; i < remoteAppList.size(); i++) {
			RalrinexEntity appInfoEntity = remoteAppList.get(i);
			String packageName = (String) appInfoEntity.getCustomData().get("packageName");
			if (packageName != null) {
				map.remove(packageName);
			}
			// Remote entities without a packageName are still adjusted and queued for update.
			updateAppInfoEntity(appInfoEntity);
			updatePoolAppInfoEntityList.add(appInfoEntity);
		}

		// Now keep in the map those app infos that do not have an entry on Ralrinex
		Set<Map.Entry<String, App>> setOfRemaining = map.entrySet();
		for (Map.Entry<String, App> entry : setOfRemaining) {
			// Añadir una nueva EntityIconRequest
			App app = entry.getValue();
			RalrinexEntity appInfo = generateEntityIconRequestForApp(app);
			RalrinexPermissions permissions = new RalrinexPermissions();
			permissions.setUserPermissions(RalrinexPermissions.AccessType.RW, RalrinexPermissions.PermissionType.ALL, null);
			appInfo.setPermissions(permissions);
			appInfo.setOcc(true);
			addPoolAppInfoEntityList.add(appInfo);
		}

		mHandler.postDelayed(new CommitPoolChanges(listener), 0);
	}

	/**
	 * Refreshes one fetched AppInfo in place from the device. The icon is replaced by the locally
	 * encoded one when the package can be read. downloadsCount goes up by one if the package is
	 * installed here and down by one otherwise, never below zero. For example, 4.0 becomes 5.0 on
	 * an install, and 0.0 stays 0.0 on a removal.
	 */
	private void updateAppInfoEntity(RalrinexEntity appInfo) {
		AppScan scan = new AppScan(getApplicationContext());
		HashMap<String, Object> map = appInfo.getCustomData();
		String packageName = (String) map.get("packageName");
		App app = scan.getAppForPackageName(packageName);
		if (app != null && app.getEncodedImageIcon() != null)
			map.put("appIcon", app.getEncodedImageIcon());
		// Get downloads count.
		double downloadsCount = 0;
		// The stored count is read as a Double; a missing field counts as zero, so an installed
		// package's count starts at 1.
		if (map.containsKey("downloadsCount"))
			downloadsCount = (Double) map.get("downloadsCount");
		if (scan.isPackageInstalledLocally(packageName)) {
			downloadsCount = downloadsCount + 1d;
			map.put("downloadsCount", downloadsCount);
		} else {
			downloadsCount = Math.max(0, downloadsCount - 1d);
			map.put("downloadsCount", downloadsCount);
		}
		appInfo.setCustomData(map);
	}

	/**
	 * Builds a new appInfo entity carrying the app's package name, encoded icon, local download
	 * count and name.
	 */
	private RalrinexEntity generateEntityIconRequestForApp(App app) {
		HashMap<String, Object> customData = new HashMap<String, Object>();
		customData.put("packageName", app.getPackageName());
		customData.put("appIcon", app.getEncodedImageIcon());
		customData.put("downloadsCount", app.getDownloadsCount());
		customData.put("name", app.getName());
		return new RalrinexEntity("appInfo", customData, false);
	}

	/**
	 * Returns true when the lists differ in size or some installed package name is absent from the
	 * other list. Only one direction is checked, so false means the package sets match only while
	 * names within each list are unique.
	 */
	public boolean isAppListSyncRequired(List<App> installedAppList, List<App> appList) {
		if (installedAppList.size() != appList.size()) {
			return true;
		}

		for (int i = 0; i < installedAppList.size(); i++) {
			App installedApp = installedAppList.get(i);
			boolean found = false;
			for (int j = 0; j < appList.size(); j++) {
				App receivedApp = appList.get(j);
				if (installedApp.getPackageName().equals(receivedApp.getPackageName())) {
					found = true;
					break;
				}
			}
			if (!found) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the packages that appear in exactly one of the two lists. It starts from a copy of
	 * the installed list, removes each installed entry whose name appears in the received list,
	 * and appends received entries with no installed match. Received [a, b] and installed [b, c]
	 * give [c, a].
	 */
	public List<App> getConflictPackages(List<App> receivedAppList, List<App> installedAppList) {
		List<App> conflictList = new ArrayList<App>();
		conflictList.addAll(installedAppList);

		for (int i = 0; i < receivedAppList.size(); i++) {
			App receivedApp = receivedAppList.get(i);
			boolean found = false;
			for (int j = 0; j < installedAppList.size(); j++) {
				App installedApp = installedAppList.get(j);
				if (receivedApp.getPackageName().equals(installedApp.getPackageName())) {
					found = true;
					conflictList.remove(installedApp);
				}
			}

			// Si no lo encontró entonces agregar ese receivedApp.
			if (!found) {
				conflictList.add(receivedApp);
			}
		}

		return conflictList;
	}

	/**
	 * Converts fetched AppInfo entities into App objects. An entity is kept only if it has name,
	 * packageName and downloadsCount; -1 marks an absent count, and a missing appIcon stays null.
	 * The count is truncated to int, e.g. 12.0 becomes 12.
	 */
	public List<App> generateAppListFromAppInfoEntityList(ArrayList<RalrinexEntity> appInfoList) {
		List<App> receivedAppList = new ArrayList<>();

		for (int i = 0; i < appInfoList.size(); i++) {
			RalrinexEntity appInfoEntity = appInfoList.get(i);
			String appName = null;
			String packageName = null;
			String appIcon = null;
			double downloadsCount = -1;
			if (appInfoEntity.getCustomData().containsKey("name"))
				appName = (String) appInfoEntity.getCustomData().get("name");
			if (appInfoEntity.getCustomData().containsKey("packageName"))
				packageName = (String) appInfoEntity.getCustomData().get("packageName");
			if (appInfoEntity.getCustomData().containsKey("downloadsCount"))
				downloadsCount = (Double) appInfoEntity.getCustomData().get("downloadsCount");
			if (appInfoEntity.getCustomData().containsKey("appIcon"))
				appIcon = (String) appInfoEntity.getCustomData().get("appIcon");

			if (appName != null && packageName != null && downloadsCount != -1) {
				App app = new App(appName, packageName, appIcon, (int) downloadsCount, 0L);
				receivedAppList.add(app);
			}
		}

		return receivedAppList;
	}

	/**
	 * Drains the two pools as a self-rescheduling chain on mHandler. Each run sends at most ten
	 * entities of one pool in a single batch: the update pool until it is empty, then the add
	 * pool. A success trims the sent entries and schedules the next run after POOL_INTERVAL. A
	 * failure keeps them and retries after POOL_INTERVAL_AFTER_FAIL, up to MAX_RETRIES failures.
	 * With 23 updates and 4 inserts, the runs send 10, 10 and 3 updates, then 4 inserts, and a
	 * final run with both pools empty reports completion.
	 */
	private class CommitPoolChanges implements Runnable {

		private SyncPackagesListener listener;

		// The pool has to consider updates on AppInfos and add new App Infos
		// The update pool should send packages of 10 (limit the item's number
		// in a batch to 10) and performs after an interval of 250 ms

		public CommitPoolChanges(SyncPackagesListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			if (!updatePoolAppInfoEntityList.isEmpty()) {
				RalrinexBatch.start();
				final int size = Math.min(10, updatePoolAppInfoEntityList.size());
				for (int i = 0; i < size; i++) {
					RalrinexEntity appInfo = updatePoolAppInfoEntityList.get(i);
					// These entity calls pass no listener; the outcome of the group is seen only
					// through the batch request's listener below.
					appInfo.replaceAsync(null);
				}

				RalrinexBatch.requestAsync(new RalrinexListener<String>() {

					@Override
					public void onError(RalrinexError error) {
						Log.e(TAG, "Failed updating app infos on batch " + error.getDescription());
						// Once the limit is reached, the loop ends the AppInfo branch and leaves
						// the unsent entities in the pools.
						retriesCount++;
						if (retriesCount < MAX_RETRIES) {
							mHandler.postDelayed(new CommitPoolChanges(listener), POOL_INTERVAL_AFTER_FAIL);
						} else {
							if (listener != null)
								listener.onAppIconsSyncFinished();
							else
								stopService();
						}
					}

					@Override
					public void onComplete(RalrinexResponse<String> response) {
						Log.d(TAG, "Successfully updated " + size + " AppInfos on batch");

						// subList returns a view over the old list, so the field then points into
						// it rather than to a fresh list; the entries just sent are excluded from
						// what the next run sees.
						updatePoolAppInfoEntityList = updatePoolAppInfoEntityList.subList(size,
								updatePoolAppInfoEntityList.size());
						mHandler.postDelayed(new CommitPoolChanges(listener), POOL_INTERVAL);
					}
				});
			} else if (!addPoolAppInfoEntityList.isEmpty()) {
				RalrinexBatch.start();
				final int size = Math.min(10, addPoolAppInfoEntityList.size());
				for (int i = 0; i < size; i++) {
					RalrinexEntity appInfo = addPoolAppInfoEntityList.get(i);
					appInfo.saveAsync(null);
				}

				RalrinexBatch.requestAsync(new RalrinexListener<String>() {

					@Override
					public void onError(RalrinexError error) {
						Log.e(TAG, "Failed updating app infos on batch " + error.getDescription());
						retriesCount++;
						if (retriesCount < MAX_RETRIES) {
							mHandler.postDelayed(new CommitPoolChanges(listener), POOL_INTERVAL_AFTER_FAIL);
						} else {
							if (listener != null)
								listener.onAppIconsSyncFinished();
							else
								stopService();
						}
					}

					@Override
					public void onComplete(RalrinexResponse<String> response) {
						Log.d(TAG, "Successfully saved " + size + " AppInfos on batch");

						addPoolAppInfoEntityList = addPoolAppInfoEntityList.subList(size,
								addPoolAppInfoEntityList.size());
						mHandler.postDelayed(new CommitPoolChanges(listener), POOL_INTERVAL);
					}
				});
			} else {
				// Both pools are empty: report the AppInfo branch finished, or stop the service
				// directly when no listener was given.
				if (listener != null)
					listener.onAppIconsSyncFinished();
				else
					stopService();
			}
		}
	}

	/**
	 * Completion callbacks of the two independent sync branches: one for the per-user app list and
	 * one for the per-package AppInfo records.
	 */
	private interface SyncPackagesListener {
		public void onAppSyncFinished();

		public void onAppIconsSyncFinished();
	}

	/**
	 * Runs the scan off the main thread and joins the two branches: each callback sets its own
	 * flag, and whichever of the two arrives second stops the service.
	 */
	private class SendPackagesInformationTask extends AsyncTask<Void, Void, Boolean> implements SyncPackagesListener {

		private List<App> mInstalledAppsList;

		// Each run has its own pair, so flags set by an earlier run do not stop a later one.
		private boolean userAppsSyncFinished = false;
		private boolean appsInfoSyncFinished = false;

		public SendPackagesInformationTask() {

		}

		@Override
		protected Boolean doInBackground(Void... nothing) {

			String userId = Ralrinex.getUserId();

			// ANDROID_ID identifies this device in the stored app list; with no backend user id or
			// no device id, nothing is synced.
			String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);

			if (userId != null && deviceId != null) {
				AppScan scan = new AppScan(getApplicationContext());
				mInstalledAppsList = scan.getInstalledApplications();
				// An empty or failed scan returns false, which makes onPostExecute stop the
				// service.
				if (mInstalledAppsList == null || mInstalledAppsList.size() <= 0) {
					Log.e(TAG, "Could not retrieve installed applications from AppScan or either its empty: "
							+ mInstalledAppsList);
					return false;
				}

				saveOrUpdateUserAppsForUserAndDevice(userId, deviceId, mInstalledAppsList, this);

				// True only means the asynchronous chain was started; the service keeps running
				// until both callbacks arrive.
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				Log.e(TAG, "Either RalrinexId or deviceId is not valid");
				stopService();
			}
		}

		@Override
		public void onAppSyncFinished() {
			userAppsSyncFinished = true;
			if (appsInfoSyncFinished)
				stopService();
		}

		@Override
		public void onAppIconsSyncFinished() {
			appsInfoSyncFinished = true;
			if (userAppsSyncFinished)
				stopService();
		}

	}
}
