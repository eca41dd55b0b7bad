/*
 * Registers this phone for push under the signed-in user's session. Each save or replace rebuilds
 * the body from ANDROID_ID, the token, the active flag, an optional alias and custom data, then
 * posts or puts it to the devices endpoint. The parsers ignore the response body and hand back
 * this same object, so nothing the backend returns is read into it. deviceId is only known after a
 * body has been built, which is why replaceAsync builds the body before the URL.
 */
package com.ralrinex.org.devices;

import android.content.Context;
import android.provider.Settings;

import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestClient.RequestMethod;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This phone as a push target of the signed-in user: its id (the phone's ANDROID_ID), its push
 * token and whether it takes notifications.
 */
public class RalrinexDevice {

	private final String token;
	private final boolean active;
	private final String alias;
	private final HashMap<String, Object> customData;
	/**
	 * Filled by toJSON from the context and read by replaceAsync's URL and by toString; it stays
	 * null until one of the save methods has run.
	 */
	private String deviceId;

	public RalrinexDevice(String token, boolean active, String alias, HashMap<String, Object> customData) {
		this.token = token;
		this.active = active;
		this.alias = alias;
		this.customData = customData;
	}

	/**
	 * Saves this device, replacing any earlier record of it. Blocks until the backend answers.
	 */
	public RalrinexResult<RalrinexDevice> save(Context context) {
		RalrinexResult<String> result = KRestClient.executeSync(RequestMethod.POST, url(),
				Ralrinex.createRestHeader(true, false), KRestClient.jsonParams(toJSON(context)));
		// On success the response body is not read, and this object is returned as is.
		if (result.hasError()) {
			return new RalrinexResult<RalrinexDevice>(true, null, result.getErrorResult());
		}
		return new RalrinexResult<RalrinexDevice>(false, this, null);
	}

	public void saveAsync(Context context, RalrinexListener<RalrinexDevice> listener) {
		KRestClient.executeAsync(RequestMethod.POST, url(), Ralrinex.createRestHeader(true, false),
				KRestClient.jsonParams(toJSON(context)), KRestClient.forward(201, itself(), listener));
	}

	/**
	 * Replaces the saved record of this device; a device never saved answers 404.
	 */
	public void replaceAsync(Context context, RalrinexListener<RalrinexDevice> listener) {
		// Built first because toJSON sets deviceId, which the URL below needs. With the order
		// swapped, a first call would put /null in the path.
		JSONObject json = toJSON(context);
		KRestClient.executeAsync(RequestMethod.PUT, url() + "/" + deviceId, Ralrinex.createRestHeader(true, false),
				KRestClient.jsonParams(json), KRestClient.forward(200, itself(), listener));
	}

	private static String url() {
		return Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/devices";
	}

	private KRestClient.Parser<RalrinexDevice> itself() {
		return new KRestClient.Parser<RalrinexDevice>() {
			@Override
			public RalrinexDevice parse(String response) {
				return RalrinexDevice.this;
			}
		};
	}

	private JSONObject toJSON(Context context) {
		// Read again on every call, so each save sends the id current for this context.
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", deviceId);
			// JSONObject.NULL keeps the token key in the body with a JSON null, while alias below
			// is left out entirely when null.
			json.put("token", token == null ? JSONObject.NULL : token);
			json.put("active", active);
			json.put("platform", "android");
			json.putOpt("alias", alias);
			if (customData != null) {
				json.put("custom", new JSONObject(customData));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String toString() {
		return "RalrinexDevice [deviceId=" + deviceId + ", token=" + token + ", active=" + active + "]";
	}
}
