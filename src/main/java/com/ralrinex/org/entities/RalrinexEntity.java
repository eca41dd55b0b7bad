/*
 * Client-side copy of one typed backend entity. saveAsync and replaceAsync send toJSON's body. On
 * success, updater feeds the backend's answer through update into this same instance, so the
 * listener receives the object it was called on, now holding the stored id, dates, version, custom
 * data and acl. queryAsync instead builds a fresh entity per array element, each with the caller's
 * type and occ. replaceAsync needs an id, from an earlier save, a query or setId, because the id
 * becomes the last path segment.
 */
package com.ralrinex.org.entities;

import com.google.gson.Gson;
import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestClient.RequestMethod;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexPermissions;
import com.ralrinex.org.RalrinexQuery;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A typed document on the backend with free custom data. The custom data is read with Gson, so
 * nested objects arrive as StringMap, arrays as ArrayList and numbers as Double. With occ set, a
 * replace carries the version read, and the backend refuses it if the entity changed since.
 */
public class RalrinexEntity {

	private static final Gson GSON = new Gson();

	private String type;
	private String id;
	private long createdAt;
	private long updatedAt;
	/**
	 * The version last read from the backend; toJSON sends it only when occ is set.
	 */
	private int version;
	private boolean occ;
	private HashMap<String, Object> customData;
	private RalrinexPermissions permissions;

	public RalrinexEntity(String type, boolean occ) {
		this.type = type;
		this.occ = occ;
	}

	public RalrinexEntity(String type, HashMap<String, Object> customData, boolean occ) {
		this(type, occ);
		this.customData = customData;
	}

	/**
	 * Saves this entity as a new one; on success it gets its id, dates and version.
	 */
	public void saveAsync(RalrinexListener<RalrinexEntity> listener) {
		KRestClient.executeAsync(RequestMethod.POST, url(type), Ralrinex.createRestHeader(true, false),
				KRestClient.jsonParams(toJSON()), KRestClient.forward(201, updater(), listener));
	}

	/**
	 * Replaces the stored entity with this one.
	 */
	public void replaceAsync(RalrinexListener<RalrinexEntity> listener) {
		KRestClient.executeAsync(RequestMethod.PUT, url(type) + "/" + id, Ralrinex.createRestHeader(true, false),
				KRestClient.jsonParams(toJSON()), KRestClient.forward(200, updater(), listener));
	}

	/**
	 * The entities of the type that match the query and that the user may read.
	 */
	public static void queryAsync(final String type, RalrinexQuery query, final boolean occ,
			RalrinexListener<ArrayList<RalrinexEntity>> listener) {
		KRestClient.Parser<ArrayList<RalrinexEntity>> parser = new KRestClient.Parser<ArrayList<RalrinexEntity>>() {
			// Each element of the answer array becomes a new entity carrying the query's type and
			// occ. An answer that is not an array throws JSONException from the parser.
			@Override
			public ArrayList<RalrinexEntity> parse(String response) throws JSONException {
				ArrayList<RalrinexEntity> entities = new ArrayList<RalrinexEntity>();
				JSONArray array = new JSONArray(response);
				for (int i = 0; i < array.length(); i++) {
					RalrinexEntity entity = new RalrinexEntity(type, occ);
					entity.update(array.getJSONObject(i));
					entities.add(entity);
				}
				return entities;
			}
		};
		KRestClient.executeAsync(RequestMethod.POST, url(type) + "/query", Ralrinex.createRestHeader(true, false),
				KRestClient.jsonParams(query.toJSON()), KRestClient.forward(200, parser, listener));
	}

	private static String url(String type) {
		return Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/entities/" + type;
	}

	private KRestClient.Parser<RalrinexEntity> updater() {
		return new KRestClient.Parser<RalrinexEntity>() {
			@Override
			public RalrinexEntity parse(String response) throws JSONException {
				// Mutates this instance rather than a copy, so the caller's reference reflects the
				// stored state once the listener runs.
				update(new JSONObject(response));
				return RalrinexEntity.this;
			}
		};
	}

	@SuppressWarnings("unchecked")
	private void update(JSONObject json) throws JSONException {
		// id is required: a missing id throws JSONException out of the parser, while the dates and
		// version fall back to 0.
		id = json.getString("id");
		createdAt = json.optLong("createdAt");
		updatedAt = json.optLong("updatedAt");
		version = json.optInt("version");
		JSONObject custom = json.optJSONObject("custom");
		// A missing custom object becomes an empty map. The map is replaced, not merged, so a map
		// the caller held before is no longer this entity's data.
		customData = GSON.fromJson(custom == null ? "{}" : custom.toString(), HashMap.class);
		// When the answer has no acl, the earlier permissions stay as they were.
		if (json.has("acl")) {
			permissions = RalrinexPermissions.parseRestResponse(json.getJSONObject("acl").toString());
		}
	}

	private JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			// The custom data goes through Gson to text and back into a JSONObject, so nested maps
			// and lists become JSON. A null map is sent as {}.
			json.put("custom", new JSONObject(GSON.toJson(customData == null ? new HashMap<String, Object>()
					: customData)));
			if (permissions != null) {
				json.put("acl", permissions.toJSON());
			}
			// Example: an entity read with version 3 and occ set sends "version":3 on replace;
			// without occ the key is absent.
			if (occ) {
				json.put("version", version);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setOcc(boolean occ) {
		this.occ = occ;
	}

	public HashMap<String, Object> getCustomData() {
		return customData;
	}

	public void setCustomData(HashMap<String, Object> customData) {
		this.customData = customData;
	}

	public void setPermissions(RalrinexPermissions permissions) {
		this.permissions = permissions;
	}
}
