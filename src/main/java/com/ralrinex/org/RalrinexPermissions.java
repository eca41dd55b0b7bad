/*
 * Holds grants in one map keyed by grantee, so setting a grantee twice keeps only the last access.
 * toJSON writes the map as the backend's acl object, and parseRestResponse reads one back, as
 * RalrinexEntity does with each entity's acl.
 */
package com.ralrinex.org;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who may read or write a thing besides its owner, as the backend's ACL: a map from a grantee
 * ("ALL" for every signed-in user, or a user id) to READ or RW.
 */
public class RalrinexPermissions {

	public enum AccessType {
		READ, RW
	}

	public enum PermissionType {
		ALL
	}

	private final HashMap<String, AccessType> grants = new HashMap<String, AccessType>();

	/**
	 * Grants access to the given type of users, and to each of userIds when it is not null.
	 */
	public void setUserPermissions(AccessType access, PermissionType type, List<String> userIds) {
		// The type's enum name becomes the key, so PermissionType.ALL is stored under "ALL" beside
		// the user ids.
		grants.put(type.name(), access);
		if (userIds != null) {
			for (String userId : userIds) {
				grants.put(userId, access);
			}
		}
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, AccessType> grant : grants.entrySet()) {
				json.put(grant.getKey(), grant.getValue().name());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * A null or unreadable response gives no grants; unknown access names are skipped.
	 */
	public static RalrinexPermissions parseRestResponse(String response) {
		RalrinexPermissions permissions = new RalrinexPermissions();
		try {
			// Example: {"ALL":"READ","u1":"NONE"} yields ALL → READ. u1 is logged and skipped
			// because valueOf rejects the name, and the loop goes on with the remaining keys.
			JSONObject json = new JSONObject(response);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String grantee = keys.next();
				try {
					permissions.grants.put(grantee, AccessType.valueOf(json.getString(grantee)));
				} catch (IllegalArgumentException e) {
					Logger.e("RalrinexPermissions", "Unknown access for " + grantee);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return permissions;
	}
}
