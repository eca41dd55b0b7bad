/*
 * Builds the request body for entity queries. Each setter writes one key into a single JSONObject,
 * which toJSON hands out directly. Later calls therefore overwrite earlier values of the same key,
 * and changes made after toJSON still show in the returned object.
 */
package com.ralrinex.org;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A query on the backend: a where document in the backend's loose JSON syntax (e.g. "{ userId:
 * 'u' }"), with paging, order and returned fields.
 */
public class RalrinexQuery {

	public enum OrderDirection {
		ASC, DESC
	}

	private final JSONObject json = new JSONObject();
	/**
	 * One order array is shared by every addOrderField call, so fields accumulate in the order
	 * they were added.
	 */
	private final JSONArray order = new JSONArray();

	public void where(String where) {
		put("where", where);
	}

	public void setSkip(int skip) {
		put("skip", skip);
	}

	public void setLimit(int limit) {
		put("limit", limit);
	}

	/**
	 * Only these fields of the custom data are returned.
	 */
	public void returnFields(List<String> fields) {
		put("fields", new JSONArray(fields));
	}

	public void addOrderField(String field, OrderDirection direction) {
		JSONObject item = new JSONObject();
		try {
			item.put("field", field);
			item.put("direction", direction.name());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		order.put(item);
		// Putting the same array again each time is harmless and makes sure the key exists after
		// the first call.
		put("order", order);
	}

	/**
	 * Matches the users whose Facebook authenticator is one of the given Facebook ids.
	 */
	public void whereAuthenticatorsAreEqualTo(List<String> facebookIds) {
		// Builds {"authenticators.facebook.uid":{"$in":[ids]}} and stores its text through where,
		// replacing any earlier where string.
		JSONObject in = new JSONObject();
		JSONObject where = new JSONObject();
		try {
			in.put("$in", new JSONArray(facebookIds));
			where.put("authenticators.facebook.uid", in);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		where(where.toString());
	}

	public JSONObject toJSON() {
		return json;
	}

	private void put(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
