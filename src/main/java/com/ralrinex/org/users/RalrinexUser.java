/*
 * Registers a user with a Facebook authenticator, and queries users, over REST against the users
 * URL built from the current environment and server version. Both paths finish in read(), which
 * copies id, name, picture and authenticators from a JSON object into a given instance.
 * Registering fills the caller's own instance; a query fills a fresh empty user for each array
 * element. Custom values are sent on registration but are never read back.
 */
package com.ralrinex.org.users;

import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestClient.RequestMethod;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexQuery;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of the app on the backend, with the ways they sign in.
 */
public class RalrinexUser {

	private String id;
	private String fullName;
	private String picture;
	private HashMap<String, Object> customValues;
	private RalrinexAuthData authenticators;

	public RalrinexUser(String fullName, String picture, HashMap<String, Object> customValues,
			RalrinexAuthData authenticators) {
		this.fullName = fullName;
		this.picture = picture;
		this.customValues = customValues;
		// A null authenticator set is replaced here, so addAuthenticator and parseRestResponse are
		// never called on null.
		this.authenticators = authenticators == null ? new RalrinexAuthData() : authenticators;
	}

	/**
	 * Registers this user with a Facebook account. An account registered before answers subcode 47.
	 */
	public void registerByFacebookAsync(String facebookId, String accessToken, RalrinexListener<RalrinexUser> listener) {
		// The node is added before the JSON is built, so authenticators.toJson() already includes
		// it.
		authenticators.addAuthenticator(new RalrinexAuthNode(facebookId, accessToken, 0, 0));
		JSONObject json = new JSONObject();
		try {
			json.put("fullName", fullName);
			json.put("picture", picture);
			// A null customValues map is sent as an empty JSON object rather than being left out.
			json.put("custom", new JSONObject(customValues == null ? new HashMap<String, Object>() : customValues));
			json.put("authenticators", authenticators.toJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		KRestClient.Parser<RalrinexUser> parser = new KRestClient.Parser<RalrinexUser>() {
			@Override
			public RalrinexUser parse(String response) throws JSONException {
				// The answer is read into this same instance, so after success the caller's object
				// carries the id the server gave it.
				return read(new JSONObject(response), RalrinexUser.this);
			}
		};
		KRestClient.executeAsync(RequestMethod.POST, url() + "/facebook", Ralrinex.createRestHeader(false, false),
				KRestClient.jsonParams(json), KRestClient.forward(201, parser, listener));
	}

	/**
	 * The users matching the query, e.g. one made with whereAuthenticatorsAreEqualTo.
	 */
	public static void queryByFacebookAsync(RalrinexQuery query, RalrinexListener<ArrayList<RalrinexUser>> listener) {
		KRestClient.Parser<ArrayList<RalrinexUser>> parser = new KRestClient.Parser<ArrayList<RalrinexUser>>() {
			@Override
			public ArrayList<RalrinexUser> parse(String response) throws JSONException {
				ArrayList<RalrinexUser> users = new ArrayList<RalrinexUser>();
				JSONArray array = new JSONArray(response);
				for (int i = 0; i < array.length(); i++) {
					// Each element gets a new empty user, whose constructor supplies an empty
					// RalrinexAuthData for read() to fill.
					users.add(read(array.getJSONObject(i), new RalrinexUser(null, null, null, null)));
				}
				return users;
			}
		};
		// The query's own JSON is posted to /query and 200 is expected; the first header flag here
		// is true, while registration passes false.
		KRestClient.executeAsync(RequestMethod.POST, url() + "/query", Ralrinex.createRestHeader(true, false),
				KRestClient.jsonParams(query.toJSON()), KRestClient.forward(200, parser, listener));
	}

	private static String url() {
		return Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users";
	}

	private static RalrinexUser read(JSONObject json, RalrinexUser user) throws JSONException {
		// A missing id throws and fails the whole parse; fullName and picture fall back to null,
		// and authenticators are merged only when the field is present, otherwise the existing
		// ones stay.
		user.id = json.getString("id");
		user.fullName = json.optString("fullName", null);
		user.picture = json.optString("picture", null);
		JSONObject authenticators = json.optJSONObject("authenticators");
		if (authenticators != null) {
			user.authenticators.parseRestResponse(authenticators.toString());
		}
		return user;
	}

	public String getId() {
		return id;
	}

	public String getFullName() {
		return fullName;
	}

	public RalrinexAuthData getAuthenticators() {
		return authenticators;
	}
}
