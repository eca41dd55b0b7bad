/*
 * Process-wide static state that every request builder reads. initialize fills the app id,
 * environment and base addresses, setUserSession later adds the signed-in user, and
 * createRestHeader combines them into each call's headers. Entities, devices and batches build
 * their URLs from getEnvironment plus getServerVersion. So initialize must run before any of them,
 * or the URLs and the app id header carry null. The session fields are volatile because they are
 * written at sign-in and read by calls running on other threads.
 */
package com.ralrinex.org;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The SDK's configuration and state: the app id, the backend's addresses, and the session of the
 * signed-in user. The app sets it up once with initialize.
 */
public class Ralrinex {

	/**
	 * The backend the app talks to. Debuggable builds show its name.
	 */
	public enum Environment {
		LOCAL, PRODUCTION
	}

	private static final String HEADER_APPID = "X-Ralrinex-AppId";
	private static final String HEADER_TOKEN = "X-Ralrinex-Token";
	private static final String SERVER_VERSION = "v1";

	private static Context context;
	private static String appId;
	private static Environment currentEnvironment;
	private static String environment;
	private static String filesEnvironment;
	private static String senderId;
	private static volatile String userId;
	private static volatile String userSession;

	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 30000;
	private static final long[] RETRY_INTERVALS = { 1000, 2000, 4000 };

	/**
	 * @param apiAddress
	 *            the data API's base address, e.g. http://localhost:8765/api
	 * @param filesAddress
	 *            the file storage's base address, e.g. http://localhost:8765/storage
	 */
	public static void initialize(Context ctx, String applicationId, Environment env, String apiAddress,
			String filesAddress) {
		// Only the application context is kept, so the static field does not hold on to the
		// Activity or Service that was passed in. A null ctx throws here before any field is set.
		context = ctx.getApplicationContext();
		appId = applicationId;
		currentEnvironment = env;
		environment = apiAddress;
		filesEnvironment = filesAddress;
	}

	/**
	 * Headers of every call: the app id, and the session token when withSession is set and a
	 * session is open. binary asks for any content type instead of JSON.
	 */
	public static ArrayList<NameValuePair> createRestHeader(boolean withSession, boolean binary) {
		// A new list is built per call, so adding to it never affects another request. Example:
		// withSession true with session "abc" gives the app id, Accept: application/json and the
		// token. With no open session the token header is left out even when asked for.
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair(HEADER_APPID, appId));
		headers.add(new BasicNameValuePair("Accept", binary ? "*/*" : "application/json"));
		if (withSession && userSession != null) {
			headers.add(new BasicNameValuePair(HEADER_TOKEN, userSession));
		}
		return headers;
	}

	/**
	 * Called when a session opens.
	 */
	public static void setUserSession(String sessionUserId, String sessionToken) {
		userId = sessionUserId;
		userSession = sessionToken;
	}

	public static String getUserId() {
		return userId;
	}

	public static String getUserSession() {
		return userSession;
	}

	public static String getEnvironment() {
		return environment;
	}

	public static String getFilesEnvironment() {
		return filesEnvironment;
	}

	public static String getServerVersion() {
		return SERVER_VERSION;
	}

	public static String getAppId() {
		return appId;
	}

	public static Environment getCurrentEnvironment() {
		return currentEnvironment;
	}

	public static Context getContext() {
		return context;
	}

	public static void setSenderId(String gcmSenderId) {
		senderId = gcmSenderId;
	}

	public static int getConnectionTimeout() {
		return CONNECTION_TIMEOUT;
	}

	public static int getSocketTimeout() {
		return SOCKET_TIMEOUT;
	}

	public static long[] getRetryIntervals() {
		return RETRY_INTERVALS;
	}
}
