package com.ralrinex.org.notifications;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;
import com.ralrinex.org.devices.RalrinexDevice;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that register this device for GCM and send notifications to users through the
 * Ralrinex backend.
 */
public class RalrinexNotifications {
	// Constants
	private final static String TAG = "Notifications";

	/**
	 * Register the current device on GCM and update the device on the Ralrinex
	 * backend.
	 * <p>
	 * This call is blocking, with the time close to the network latency.
	 * </p>
	 * 
	 * @param ctx
	 *            Your Application or Activity Context
	 * @param gcmSenderId
	 *            The Google API project number where you want to receive the
	 *            notification
	 * @return true if GCM register was successful, otherwise, false
	 */
	public static boolean registerCurrentDevice(Context ctx, String gcmSenderId) {

		// Every failure path leaves this false. Exceptions are printed, not rethrown.
		boolean registered = false;

		// Check if Google Play Service is installed in Device
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(ctx);
		// play services is available.
		if (resultCode == ConnectionResult.SUCCESS) {

			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);

			try {

				// Get GCM Registration Token
				String deviceToken = gcm.register(gcmSenderId);

				// An empty token counts as failure. A null token throws here and ends in the catch
				// below, which also returns false.
				if (!deviceToken.equals("")) {
					// The sender id is stored as soon as GCM returns a token, before the backend
					// save, so it stays set even if that save fails.
					Ralrinex.setSenderId(gcmSenderId);

					RalrinexDevice device = new RalrinexDevice(deviceToken, true,
							null, null);
					RalrinexResult<RalrinexDevice> response = device.save(ctx);

					// Success requires both a GCM token and a backend save with no error result.
					if (response.getErrorResult() != null) {
						Log.w(TAG, response.getErrorResult().getDescription());
					} else {
						Logger.i(TAG,
								"Device registered on GCM and updated on Ralrinex backend");
						registered = true;
					}
				} else {
					Log.w(TAG, "Device not registered on GCM");
				}
			}

			catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		else {

			Log.w(
					TAG,
					"Google Play Services is not available on this device. You need it in order to send and receive notifications");

		}

		return registered;

	}

	/**
	 * Register the current device on GCM and update the device on the Ralrinex
	 * server. This method is non-blocking. The listener will be called when
	 * the operation has finished.
	 * 
	 * @param ctx
	 *            The Application or Activity Context
	 * @param gcmSenderId
	 *            The Google API project number where you want to receive the
	 *            notification
	 * @param listener
	 *            The listener that will be notified when the opening has
	 *            finished.
	 */
	public static void registerCurrentDeviceAsync(final Context ctx,
			final String gcmSenderId, final RalrinexListener<RalrinexDevice> listener) {

		try {

			// Check if Google Play Service is installed in Device
			int resultCode = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(ctx);
			// play services is available.
			if (resultCode == ConnectionResult.SUCCESS) {

				// The blocking registration runs on a new thread, so listener callbacks arrive on
				// that thread, not the caller's.
				new Thread(new Runnable() {
					@Override
					public void run() {

						boolean registered = RalrinexNotifications.registerCurrentDevice(ctx,
								gcmSenderId);
						if (listener != null) {
							if (registered) {
								// Success carries code 200 and a null device, not the saved
								// device.
								listener.onComplete(new RalrinexResponse<RalrinexDevice>(200, null));
							} else {
								// GCM and backend failures are not told apart. Both give code -1,
								// 3 and the same message.
								listener.onError(new RalrinexError(-1, 3,
										"Device not registered on GCM"));
							}
						}
					}
				}).start();

			}

			else {

				listener.onError(new RalrinexError(
						-1,
						3,
						"Google Play Services is not available on this device. You need it in order to send and receive notifications"));

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Send a async message notification for a list of UserIds
	 * 
	 * @param bodyMessage The message to be sended.
	 * @param userIds A list of userIds which will receive this notification
	 * @param listener apps callback object to get the response
	 */
	public static void sendAsync(final String bodyMessage,
			final ArrayList<String> userIds, final RalrinexListener<String> listener) {

		final String endPoint = Ralrinex.getEnvironment() + "/"
				+ Ralrinex.getServerVersion();
		final String url = endPoint + "/notifications/users";
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		JSONObject json = new JSONObject();
		JSONArray jUserIds = new JSONArray(userIds);

		try {
			json.put("bodyMessage", bodyMessage);
			json.put("userIds", jUserIds);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The whole body goes as one form parameter "json", holding {"bodyMessage": ...,
		// "userIds": [...]}.
		params.add(new BasicNameValuePair("json", json.toString()));

		try {
			// A null listener is allowed, since both callbacks check for it. An exception while
			// starting the request goes to onError with code -1, 3.
			KRestClient.executeAsync(KRestClient.RequestMethod.PUT, url, headers, params, new KRestListener() {
					@Override
					public void onComplete(String response) {
						if (listener != null) {
							Logger.i(TAG, "save Complete. Response" + response);
							// The raw server response is passed through with code 200.
							listener.onComplete(new RalrinexResponse<String>(200, response));
						}
					}

					@Override
					public void onError(RalrinexError e) {
						if (listener != null) {
							Logger.e(TAG, "onError on save " + e);
							listener.onError(e);
						}

					}
			});

		} catch (Exception e) {
			if (listener != null) {
				listener.onError(new RalrinexError(
						-1,
						3, e.getMessage()));
			}
		}

	}

	/**
	 * Send a sync message notification for a list of UserIds 
	 * @param bodyMessage The message to be sended.
	 * @param userIds A list of userIds which will receive this notification
	 */
	public static RalrinexResult<String> send(final String bodyMessage,
			final ArrayList<String> userIds) {

		final String endPoint = Ralrinex.getEnvironment() + "/"
				+ Ralrinex.getServerVersion();
		final String url = endPoint + "/notifications/users";
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		JSONObject json = new JSONObject();
		JSONArray jUserIds = new JSONArray(userIds);

		try {
			json.put("bodyMessage", bodyMessage);
			json.put("userIds", jUserIds);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", json.toString()));

		// Blocks until the PUT finishes.
		RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.PUT, url, headers, params);
		RalrinexResult<String> result = null;

		// With batch mode on, no result is built and this method returns null.
		if(!KRestClient.isBatchEnabled()){
			if(!rawResponse.hasError()){
				Logger.i(TAG, "Send notification response: " + rawResponse.getResult());
				// The server body is only logged. Callers get "OK".
				result = new RalrinexResult<String>(false,"OK", null);
			}else{
				Logger.e(TAG, "Save event response: " +  rawResponse.getErrorResult().toString());
				result = new RalrinexResult<String>(true,null, rawResponse.getErrorResult());
			}
		}
		
		return result;
	}

}
