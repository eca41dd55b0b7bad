/*
 * Carries one sign-in credential of a user between Android components and to the backend. Each
 * constructor fixes the type, the add methods fill in secrets afterwards, and toJson picks only
 * the fields of that type. Parcelable writes every field in a fixed order, and the private Parcel
 * constructor reads them back in the same order. Adding a field therefore means changing both in
 * step.
 */
package com.ralrinex.org.users;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One way a user signs in: an email address (with password or validation code), a Facebook
 * account, or the app's internal token.
 */
public class RalrinexAuthNode implements Parcelable {

	public enum AuthType {
		EMAIL, FACEBOOK, INTERNAL_TOKEN
	}

	/**
	 * Android uses this creator to rebuild nodes written by writeToParcel.
	 */
	public static final Parcelable.Creator<RalrinexAuthNode> CREATOR = new Parcelable.Creator<RalrinexAuthNode>() {
		public RalrinexAuthNode createFromParcel(Parcel in) {
			return new RalrinexAuthNode(in);
		}

		public RalrinexAuthNode[] newArray(int size) {
			return new RalrinexAuthNode[size];
		}
	};

	private AuthType type;
	private String email;
	private String password;
	private String validationCode;
	private String facebookId;
	private String facebookToken;
	private String internalToken;
	private String internalId;
	private long createdAt;
	private long updatedAt;

	/**
	 * An email node. Throws IOException when the address is not a valid email address.
	 */
	public RalrinexAuthNode(String email, long createdAt, long updatedAt) throws IOException {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new IOException("Invalid email address: " + email);
		}
		this.type = AuthType.EMAIL;
		this.email = email;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
	}

	/**
	 * A Facebook node with the account id and its access token.
	 */
	public RalrinexAuthNode(String facebookId, String facebookToken, long createdAt, long updatedAt) {
		this.type = AuthType.FACEBOOK;
		this.facebookId = facebookId;
		this.facebookToken = facebookToken;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
	}

	/**
	 * An internal token node; its token and user id are added afterwards.
	 */
	public RalrinexAuthNode(long createdAt, long updatedAt) {
		this.type = AuthType.INTERNAL_TOKEN;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
	}

	private RalrinexAuthNode(Parcel in) {
		// The type is read first and by name, matching writeToParcel. A name that is not an
		// AuthType throws IllegalArgumentException.
		type = AuthType.valueOf(in.readString());
		email = in.readString();
		password = in.readString();
		validationCode = in.readString();
		facebookId = in.readString();
		facebookToken = in.readString();
		internalToken = in.readString();
		internalId = in.readString();
		createdAt = in.readLong();
		updatedAt = in.readLong();
	}

	public AuthType getType() {
		return type;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void addPassword(String password) {
		this.password = password;
	}

	public void addValidationCode(String validationCode) {
		this.validationCode = validationCode;
	}

	public void addAppInternalToken(String internalToken) {
		this.internalToken = internalToken;
	}

	public void addAppInternalId(String internalId) {
		this.internalId = internalId;
	}

	/**
	 * The node as the backend reads it; values not set are left out.
	 */
	public JSONObject toJson() {
		// createdAt and updatedAt go into the parcel but are never sent in this JSON.
		JSONObject json = new JSONObject();
		try {
			switch (type) {
			case EMAIL:
				json.put("email", email);
				json.putOpt("password", password);
				json.putOpt("validationCode", validationCode);
				break;
			case FACEBOOK:
				// For FACEBOOK the account id is sent under uid, with the token optional. The
				// default branch covers INTERNAL_TOKEN.
				json.put("uid", facebookId);
				json.putOpt("token", facebookToken);
				break;
			default:
				json.putOpt("token", internalToken);
				json.putOpt("userId", internalId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor exactly, since fields are read back by
		// position.
		dest.writeString(type.name());
		dest.writeString(email);
		dest.writeString(password);
		dest.writeString(validationCode);
		dest.writeString(facebookId);
		dest.writeString(facebookToken);
		dest.writeString(internalToken);
		dest.writeString(internalId);
		dest.writeLong(createdAt);
		dest.writeLong(updatedAt);
	}
}
