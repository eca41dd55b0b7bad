/*
 * Opens a backend session for a Facebook account, or reads one back by its token, and makes it the
 * SDK-wide session. Both entry points build their URL with url() and hand opener() to
 * KRestClient.forward with the status they expect. The parser builds the session and calls
 * Ralrinex.setUserSession before returning it, so the global session has already changed when the
 * listener is called.
 */
package com.ralrinex.org.users;

import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestClient.RequestMethod;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signed-in session on the backend. Opening or reading one makes it the SDK's current session,
 * so later calls carry its token and Ralrinex.getUserId() is its user.
 */
public class RalrinexSession {

	private final String token;
	private final String userId;

	private RalrinexSession(String token, String userId) {
		this.token = token;
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Opens a session for the user registered with this Facebook account.
	 */
	public static void openByFacebookAsync(String facebookId, String accessToken,
			RalrinexListener<RalrinexSession> listener) {
		JSONObject json = new JSONObject();
		// A failed put is only printed, and the request still goes out with whatever fields were
		// set.
		try {
			json.put("uid", facebookId);
			json.put("token", accessToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		KRestClient.executeAsync(RequestMethod.POST, url() + "/facebook", Ralrinex.createRestHeader(false, false),
				KRestClient.jsonParams(json), KRestClient.forward(201, opener(), listener));
	}

	/**
	 * Reads back the session of a stored token; an expired or unknown one answers 401.
	 */
	public static void getSessionAsync(String token, RalrinexListener<RalrinexSession> listener) {
		// The token is the last path segment, so it is both the credential read back and the
		// lookup key.
		KRestClient.executeAsync(RequestMethod.GET, url() + "/" + token, Ralrinex.createRestHeader(false, false),
				null, KRestClient.forward(200, opener(), listener));
	}

	private static String url() {
		return Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/sessions";
	}

	private static KRestClient.Parser<RalrinexSession> opener() {
		return new KRestClient.Parser<RalrinexSession>() {
			@Override
			public RalrinexSession parse(String response) throws JSONException {
				JSONObject json = new JSONObject(response);
				// getString makes a missing token throw JSONException and fail the parse, while a
				// missing userId becomes null.
				RalrinexSession session = new RalrinexSession(json.getString("token"), json.optString("userId", null));
				Ralrinex.setUserSession(session.userId, session.token);
				return session;
			}
		};
	}
}
