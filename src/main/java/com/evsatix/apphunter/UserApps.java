/*
 * Wraps a record of the userApps entity whose custom data map holds a user id, a device id and a
 * list of per-app maps. Apps are written with App.toAppInfoMap and read back as new App objects,
 * and packages on the BlacklistHelper list are dropped when a server list is loaded or merged. The
 * fetch methods send query results to this object's onComplete, which merges each returned record
 * into this one before handing the response to the saved callback, while the get methods pass the
 * callback straight to the query. mergeWith joins app lists by package name and keeps the latest
 * installation.
 */
package com.evsatix.apphunter;

import com.google.gson.Gson;
import com.google.gson.internal.StringMap;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexQuery;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.entities.RalrinexEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class UserApps extends RalrinexEntity implements RalrinexListener<ArrayList<RalrinexEntity>> {
	
	public static final String ENTITY_NAME = "userApps";
	private static final String KEY_APPS = "apps";
	private static final String KEY_DEVICEID = "deviceId";
	public static final String KEY_USERID = "userId";
	
	/**
	 * Holds the callback of the latest fetch call. A second fetch made before the first answers
	 * replaces it, so both responses reach the newer callback.
	 */
	private RalrinexListener<ArrayList<RalrinexEntity>> mListener = null;
	
	public UserApps() {
		super(ENTITY_NAME, false);
	}
	
	/**
	 * Copies the id, timestamps and custom fields from a record returned by a query. The apps
	 * value is expected to be the parsed list of Gson StringMap objects.
	 */
	public UserApps(RalrinexEntity entity) {
		super(ENTITY_NAME, false);
		setId(entity.getId());
		setCreatedAt(entity.getCreatedAt());
		setUpdatedAt(entity.getUpdatedAt());
		if (entity.getCustomData().get(KEY_USERID) != null) {
			setUserId(entity.getCustomData().get(KEY_USERID).toString());
		}
		if (entity.getCustomData().get(KEY_DEVICEID) != null) {
			setDeviceId(entity.getCustomData().get(KEY_DEVICEID).toString());
		}
		ArrayList<StringMap<Object>> appList=  (ArrayList<StringMap<Object>>) entity.getCustomData().get(KEY_APPS);
		if (appList != null) {
			setAppInfoListWithMap(appList);
		}
	}
	
	public void setUserId(String userId) {
		// getCustomData can return null on a new entity, so each setter starts a map when needed.
		HashMap<String, Object> map = getCustomData();
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		map.put(KEY_USERID, userId);
		setCustomData(map);
	}
	
	public String getUserId() {
		HashMap<String, Object> map = getCustomData();
		return (map == null)? null:(String) map.get(KEY_USERID);
	}
	
	public void setDeviceId(String deviceId) {
		HashMap<String, Object> map = getCustomData();
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		map.put(KEY_DEVICEID, deviceId);
		setCustomData(map);
	}
	
	public String getDeviceId() {
		HashMap<String, Object> map = getCustomData();
		return (map == null)? null:(String) map.get(KEY_DEVICEID);
	}
	
	/**
	 * Blacklisted packages are skipped here, so they never reach the stored list.
	 */
	public void setAppInfoListWithMap(ArrayList<StringMap<Object>> appList) {
		List<App> list = new ArrayList<App>();
		for (int i = 0; i < appList.size(); i++) {
			StringMap<Object> appMap = appList.get(i);
			App app = new App(appMap);
			if (!BlacklistHelper.getInstance().isPackageBlacklisted(app.getPackageName())) {
				list.add(app);
			}
		}
		setAppInfoList(list);
		
	}
	
	/**
	 * Replaces the whole stored apps value with the maps of the given apps, with no blacklist or
	 * duplicate check.
	 */
	public void setAppInfoList(List<App> appList) {
		HashMap<String, Object> map = getCustomData();
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		ArrayList<HashMap<String, Object>> mapList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < appList.size(); i++) {
			mapList.add(appList.get(i).toAppInfoMap());
		}
		map.put(KEY_APPS, mapList);
		setCustomData(map);
	}
	
	public List<App> getAppInfoList() {
		// Builds a fresh list on each call. Adding or removing entries does not change the stored
		// data until the list is passed to setAppInfoList.
		List<App> appList = new ArrayList<App>();
		HashMap<String, Object> map = getCustomData();
		if (map != null) {
			ArrayList<HashMap<String, Object>> mapList = (ArrayList<HashMap<String, Object>>) map.get(KEY_APPS);
			if (mapList != null) {
				for (int i = 0; i < mapList.size(); i++) {
					HashMap<String, Object> appMap = mapList.get(i);
					App app = new App(appMap);
					appList.add(app);
				}
			}
		}
		return appList;
	}
	
	public List<App> getAppInfoListOrderedByInstallationDate() {
		List<App> appList = getAppInfoList();
		// AppComparatorByInstallation is an inner class, so a DataComparator instance is needed to
		// create it.
		Collections.sort(appList, (new DataComparator()).new AppComparatorByInstallation());
		return appList;
	}
	
	/**
	 * Appends a raw app map with no blacklist or duplicate check.
	 */
	public void addAppInfo(HashMap<String, Object> mapInfo) {
		HashMap<String, Object> map = getCustomData();
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		ArrayList<HashMap<String, Object>> appList = (ArrayList<HashMap<String, Object>>) map.get(KEY_APPS);
		if (appList == null) {
			appList = new ArrayList<HashMap<String, Object>>();
		}
		appList.add(mapInfo);
		map.put(KEY_APPS, appList);
		setCustomData(map);
		
	}
	
	public void addAppInfo(App appInfo) {
		HashMap<String, Object> map = getCustomData();
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		ArrayList<HashMap<String, Object>> appList = (ArrayList<HashMap<String, Object>>) map.get(KEY_APPS);
		if (appList == null) {
			appList = new ArrayList<HashMap<String, Object>>();
		}
		appList.add(appInfo.toAppInfoMap());
		map.put(KEY_APPS, appList);
		setCustomData(map);
	}
	
	/**
	 * Gson writes the value as a JSON string literal with surrounding quotes and escaped
	 * characters, so a user id u1 becomes { userId: "u1" } in the query text.
	 */
	private static String quote(String value) {
		return new Gson().toJson(value);
	}
	
	public void fetchAppListForUserId(String userId, RalrinexListener<ArrayList<RalrinexEntity>> callback) {
		RalrinexQuery query = new RalrinexQuery();
		query.where("{ "+KEY_USERID+": "+quote(userId)+" }");
		mListener = callback;
		// Passing this routes the response to onComplete below, which merges it into this object.
		RalrinexEntity.queryAsync(ENTITY_NAME, query, false, this);
	}
	
	public void getAppListForUserId(String userId, RalrinexListener<ArrayList<RalrinexEntity>> callback) {
		RalrinexQuery query = new RalrinexQuery();
		query.where("{ "+KEY_USERID+": "+quote(userId)+" }");
		RalrinexEntity.queryAsync(ENTITY_NAME, query, false, callback);
	}
	
	public void getAppListForUserIdAndDeviceId(String userId, String deviceId, RalrinexListener<ArrayList<RalrinexEntity>> callback) {
		RalrinexQuery query = new RalrinexQuery();
		query.where("{ "+KEY_USERID+": "+quote(userId)+", "+KEY_DEVICEID+": "+quote(deviceId)+" }");
		RalrinexEntity.queryAsync(ENTITY_NAME, query, false, callback);
	}
	
	public void fetchAppListForUserIdAndDeviceId(String userId, String deviceId, RalrinexListener<ArrayList<RalrinexEntity>> callback) {
		RalrinexQuery query = new RalrinexQuery();
		query.where("{ "+KEY_USERID+": "+quote(userId)+", "+KEY_DEVICEID+": "+quote(deviceId)+" }");
		mListener = callback;
		RalrinexEntity.queryAsync(ENTITY_NAME, query, false, this);
	}
	
	/**
	 * Merges each argument into this object in turn. A user id that differs, ignoring case, throws
	 * and stops the remaining arguments, while the earlier ones stay merged.
	 */
	public void mergeWith(UserApps ...otherList) throws Exception {
		for (UserApps otherUA: otherList) {
			if (getUserId()== null) {
				setUserId(otherUA.getUserId());
			}
			else if (!getUserId().equalsIgnoreCase(otherUA.getUserId())) {
				throw new Exception("User ids does not match");
			}
			if (getDeviceId() == null) {
				setDeviceId(otherUA.getDeviceId());
			}
			// The id is taken from each merged record, so after several merges this object carries
			// the last one's id.
			this.setId(otherUA.getId());
			HashMap<String, Object> appMap = this.getCustomData();
			if (appMap == null) {
				this.setCustomData(otherUA.getCustomData());
				return;
			}
			//get application list from current object and add from other element
			HashMap<String, App> map = new LinkedHashMap <String, App>();
			List<App> appList = this.getAppInfoList();
			appList.addAll(otherUA.getAppInfoList());
			for (int i = 0; i < appList.size(); i++) {
				App app = appList.get(i);
				App storedApp = map.get(app.getPackageName());
				if (storedApp != null) {
					// For a repeated package the entry with the larger installedAt wins: A at 100
					// here and A at 200 in the other leaves A at 200 in the slot of the first A.
					if (storedApp.getInstalledAt() < app.getInstalledAt()) {
						//The stored one is oldest, so lets replace by this one
						map.put(app.getPackageName(), app);
					}
				}
				else {
					// The blacklist is checked only when a package first appears.
					if (!BlacklistHelper.getInstance().isPackageBlacklisted(app.getPackageName())) {
						map.put(app.getPackageName(), app);
					}
				}
			}
			appList.clear();
			appList.addAll(map.values());
			this.setAppInfoList(appList);
		}
	}
	
	@Override
	public void onComplete(RalrinexResponse<ArrayList<RalrinexEntity>> response) {
		// A record whose user id differs from this one throws in mergeWith. It is printed and
		// skipped, and the loop goes on.
		for (int i = 0; i < response.getContent().size(); i++) {
			UserApps returned = new UserApps(response.getContent().get(i));
			try {
				mergeWith(returned);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		// The callback gets the raw response, not the merged result; the merged apps are read from
		// this object.
		if (mListener != null) {
			mListener.onComplete(response);
		}
		
	}

	@Override
	public void onError(RalrinexError error) {
		if (mListener != null) {
			mListener.onError(error);
		}
	}
	
}
