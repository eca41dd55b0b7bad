/*
 * Maps each authentication type to one RalrinexAuthNode, and moves that map to and from a Parcel,
 * request JSON and REST response JSON. The add* helpers only update an EMAIL or INTERNAL_TOKEN
 * node that is already present and return false otherwise. That node must therefore come first
 * from addAuthenticator or parseRestResponse. Parceling writes the key list as a serialized
 * ArrayList and then a Bundle keyed by each type's toString(). The Parcel constructor reads them
 * back in that same order.
 */
package com.ralrinex.org.users;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralrinex.org.users.RalrinexAuthNode.AuthType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RalrinexAuthData extends HashMap<AuthType, RalrinexAuthNode>
		implements Parcelable {

	public static final Parcelable.Creator<RalrinexAuthData> CREATOR = new Parcelable.Creator<RalrinexAuthData>() {
		public RalrinexAuthData createFromParcel(Parcel in) {
			return new RalrinexAuthData(in);
		}

		public RalrinexAuthData[] newArray(int size) {
			return new RalrinexAuthData[size];
		}
	};
	
	public RalrinexAuthData() {
	}

	@SuppressWarnings("unchecked")
	public RalrinexAuthData(Parcel in) {
		// A null Parcel leaves the map empty.
		if (in != null) {
			ArrayList<AuthType> keys = (ArrayList<AuthType>) in
					.readSerializable();
			Bundle bundle = in
					.readBundle(RalrinexAuthNode.class.getClassLoader());
			// Each node is looked up under the same toString() key that writeToParcel used, so the
			// key list and the bundle must stay in step.
			for (AuthType key : keys) {
				put(key, (RalrinexAuthNode) bundle.getParcelable(key.toString()));
			}
		}
	}

	public void addAuthenticator(RalrinexAuthNode authNode) {
		// A node of a type already present replaces the old one, so the map holds at most one node
		// per type.
		if (this.containsKey(authNode.getType())) {
			this.remove(authNode.getType());
		}
		this.put(authNode.getType(), authNode);
	}

	public boolean addPassword(String password) {
		boolean done = false;
		// With no EMAIL node, nothing changes and the result is false.
		if (this.containsKey(AuthType.EMAIL)) {
			this.get(AuthType.EMAIL).addPassword(password);
			done = true;
		}
		return done;
	}

	public boolean addValidationCode(String validationCode) {
		boolean done = false;
		if (this.containsKey(AuthType.EMAIL)) {
			this.get(AuthType.EMAIL).addValidationCode(validationCode);
			done = true;
		}
		return done;
	}

	public boolean addAppInternalToken(String accessToken) {
		boolean done = false;
		// With no INTERNAL_TOKEN node, nothing changes and the result is false.
		if (this.containsKey(AuthType.INTERNAL_TOKEN)) {
			this.get(AuthType.INTERNAL_TOKEN).addAppInternalToken(accessToken);
			done = true;
		}
		return done;
	}
	
	public boolean addAppInternalId(String internalUserId) {
		boolean done = false;
		if (this.containsKey(AuthType.INTERNAL_TOKEN)) {
			this.get(AuthType.INTERNAL_TOKEN).addAppInternalId(internalUserId);
			done = true;
		}
		return done;
	}

	public RalrinexAuthNode getAuthenticator(AuthType authType) {
		return get(authType);
	}

	/**
	 * Only the EMAIL, FACEBOOK and INTERNAL_TOKEN entries are written, under "email", "facebook"
	 * and "internal_token". An empty map yields {}.
	 */
	public JSONObject toJson() {
		JSONObject json = null;

		try {
			json = new JSONObject();
			if (this.containsKey(AuthType.EMAIL)) {
				json.put("email", this.get(AuthType.EMAIL).toJson());
			}
			if (this.containsKey(AuthType.FACEBOOK)) {
				json.put("facebook", this.get(AuthType.FACEBOOK).toJson());
			}
			if (this.containsKey(AuthType.INTERNAL_TOKEN)) {
				json.put("internal_token", this.get(AuthType.INTERNAL_TOKEN).toJson());
			}
		} catch (JSONException e) {
			// On a JSONException, the partly filled object is still returned.
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Parsed nodes are put over any existing ones of the same type, and a null response does
	 * nothing. A JSONException, such as a missing createdAt, stops parsing but keeps the nodes
	 * already put.
	 */
	public void parseRestResponse(String response){

		if(response != null){
			try {

				JSONObject json = new JSONObject(response);

				if(json.has("email")){
					try {
						// If the node constructor throws an IOException, it is logged, the email
						// entry is skipped, and parsing goes on to facebook.
						put(AuthType.EMAIL, new RalrinexAuthNode(((JSONObject)json.get("email")).getString("email"), ((JSONObject)json.get("email")).getLong("createdAt"), ((JSONObject)json.get("email")).getLong("updatedAt")));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if(json.has("facebook")){

					// The facebook node takes the "uid" value plus an empty string as its second
					// argument.
					put(AuthType.FACEBOOK, new RalrinexAuthNode(((JSONObject)json.get("facebook")).getString("uid"), "", ((JSONObject)json.get("facebook")).getLong("createdAt"), ((JSONObject)json.get("facebook")).getLong("updatedAt")));

				}

				if(json.has("internalToken")){

					// Only the timestamps and userId are read for the internal token node; no
					// token value is taken from the response.
					RalrinexAuthNode node = new RalrinexAuthNode(((JSONObject)json.get("internalToken")).getLong("createdAt"), ((JSONObject)json.get("internalToken")).getLong("updatedAt"));
					node.addAppInternalId(((JSONObject)json.get("internalToken")).getString("userId"));
					put(AuthType.INTERNAL_TOKEN, node);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Even an empty map writes an empty key list and an empty bundle, so the reader always
		// finds both values.
		if (this != null && this.size() > 0) {
			Set<AuthType> keySet = this.keySet();
			Bundle bundle = new Bundle();

			for (AuthType key : keySet) {
				bundle.putParcelable(key.toString(), get(key));
			}
			// The key list is written before the bundle because the Parcel constructor reads it
			// first.
			dest.writeSerializable(new ArrayList<AuthType>(keySet));
			dest.writeBundle(bundle);

		} else {
			dest.writeSerializable(new ArrayList<AuthType>());
			dest.writeBundle(Bundle.EMPTY);
		}
	}
}
