/*
 * Immutable value describing a failed call. fromResponse turns an HTTP status, its reason phrase
 * and its body into one. The short constructor makes a local error whose description repeats the
 * message.
 */
package com.ralrinex.org;

import org.json.JSONObject;

/**
 * An error answered by the backend (HTTP status of 300 or more and its error body), or raised
 * locally with status -1.
 */
public class RalrinexError {
	private final int statusCode;
	/**
	 * Holds the reason phrase passed to fromResponse, or null from the short constructor; it is
	 * only shown by toString.
	 */
	private final String code;
	private final int subcode;
	private final String message;
	private final String description;
	private final String moreInfo;

	public RalrinexError(int statusCode, int subcode, String message) {
		this(statusCode, null, subcode, message, message, null);
	}

	public RalrinexError(int statusCode, String code, int subcode, String message, String description,
			String moreInfo) {
		this.statusCode = statusCode;
		this.code = code;
		this.subcode = subcode;
		this.message = message;
		this.description = description;
		this.moreInfo = moreInfo;
	}

	/**
	 * Reads the backend's error body {"status", "subcode", "message", "description"}. A body that
	 * is not JSON becomes the message, with subcode -1.
	 */
	public static RalrinexError fromResponse(int statusCode, String reason, String body) {
		// Example: status 404, reason "Not Found" and body {"subcode":12,"message":"x"} give
		// subcode 12, message "x", and description and moreInfo both set to the raw body. A body
		// of "oops" fails to parse and gives message and description "oops", subcode -1 and no
		// moreInfo.
		JSONObject json = null;
		try {
			json = new JSONObject(body);
		} catch (Exception e) {
			return new RalrinexError(statusCode, reason, -1, body, body, null);
		}
		return new RalrinexError(statusCode, reason, json.optInt("subcode", -1), json.optString("message", reason),
				json.optString("description", body), body);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public int getSubcode() {
		return subcode;
	}

	public String getMessage() {
		return message;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "RalrinexError [status=" + statusCode + ", code=" + code + ", subcode=" + subcode + ", message="
				+ message + ", description=" + description + ", info=" + moreInfo + "]";
	}
}
