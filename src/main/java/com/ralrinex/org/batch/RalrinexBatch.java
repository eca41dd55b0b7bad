/*
 * Wraps KRestClient's per-thread batch recording. start switches recording on. requestAsync
 * collects the recorded calls into {"requests":[...]} and posts that to the batch endpoint with
 * the session headers.
 */
package com.ralrinex.org.batch;

import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestClient.RequestMethod;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups calls into one request. After start, the calls made on the same thread are recorded
 * instead of sent; requestAsync sends them together, and the backend applies all or none.
 */
public class RalrinexBatch {

	public static void start() {
		KRestClient.startBatch();
	}

	/**
	 * Ends the batch of this thread and sends it. The listener gets the backend's answer, which
	 * holds one response per call.
	 */
	public static void requestAsync(RalrinexListener<String> listener) {
		JSONObject json = new JSONObject();
		try {
			// The batch is ended before executeAsync, so the batch request itself is sent instead
			// of being recorded into the same batch.
			json.put("requests", new JSONArray(KRestClient.endBatch()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The listener receives the backend's answer as unparsed text.
		KRestClient.Parser<String> asIs = new KRestClient.Parser<String>() {
			@Override
			public String parse(String response) {
				return response;
			}
		};
		KRestClient.executeAsync(RequestMethod.POST,
				Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/batch",
				Ralrinex.createRestHeader(true, false), KRestClient.jsonParams(json),
				KRestClient.forward(200, asIs, listener));
	}
}
