/*
 * Builds and runs Apache HttpClient requests for the SDK, each on a new DefaultHttpClient with the
 * SDK's connect and socket timeouts. The sync calls return a RalrinexResult; the async forms run
 * the same call on a new thread and deliver it to a KRestListener, which forward can turn into a
 * parsed RalrinexListener. Batch state is a ThreadLocal list, so startBatch, the recorded calls
 * and endBatch must all run on the same thread, and a batch never sees another thread's calls.
 */
package com.ralrinex.org;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the SDK's REST calls. Form parameters travel as the request body of POST and PUT, and in
 * the query string of GET and DELETE. A status of 300 or more becomes a RalrinexError read from the
 * backend's error body. While a batch is open on a thread (RalrinexBatch.start), that thread's
 * data API calls are recorded instead of sent (the backend's batch takes no file storage calls).
 */
public class KRestClient {

	private static final String TAG = "KRestClient";

	public enum RequestMethod {
		GET, POST, PUT, DELETE
	}

	/**
	 * Turns a successful body into a result for a RalrinexListener.
	 */
	public interface Parser<T> {
		T parse(String response) throws Exception;
	}

	/**
	 * null means no batch is open on this thread; a list, even an empty one, means calls are being
	 * recorded.
	 */
	private static final ThreadLocal<ArrayList<JSONObject>> batch = new ThreadLocal<ArrayList<JSONObject>>();

	public static boolean isBatchEnabled() {
		return batch.get() != null;
	}

	private static boolean recording(String url) {
		// Only URLs that start with the string getEnvironment returns followed by "/" are
		// recorded; any other URL is sent even while a batch is open.
		return isBatchEnabled() && url.startsWith(Ralrinex.getEnvironment() + "/");
	}

	public static void startBatch() {
		// Starting again on the same thread drops whatever the previous batch recorded.
		batch.set(new ArrayList<JSONObject>());
	}

	/**
	 * Ends this thread's batch and returns the calls recorded in it (empty if none was open).
	 */
	public static ArrayList<JSONObject> endBatch() {
		ArrayList<JSONObject> requests = batch.get();
		// Clearing the ThreadLocal means later calls on this thread are sent again instead of
		// recorded.
		batch.remove();
		return requests == null ? new ArrayList<JSONObject>() : requests;
	}

	/**
	 * In batch mode the call is only recorded and an empty result without error is returned.
	 */
	public static RalrinexResult<String> executeSync(RequestMethod method, String url,
			ArrayList<NameValuePair> headers, ArrayList<NameValuePair> params) {
		if (recording(url)) {
			record(method, url, params);
			// This result has no error and a null body, so a caller that parses the body gets
			// null.
			return new RalrinexResult<String>(false, null, null);
		}
		try {
			HttpRequestBase request;
			switch (method) {
			case POST:
				request = new HttpPost(toUri(url));
				break;
			case PUT:
				request = new HttpPut(toUri(url));
				break;
			case DELETE:
				// GET and DELETE carry the params in the URL; POST and PUT keep the URL as it is
				// and send the params as a form body below.
				request = new HttpDelete(toUri(withQuery(url, params)));
				break;
			default:
				request = new HttpGet(toUri(withQuery(url, params)));
			}
			// Only POST and PUT can carry a body, because GET and DELETE already put the params
			// into the URL.
			if (params != null && request instanceof HttpEntityEnclosingRequestBase) {
				((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			return execute(request, headers);
		} catch (IOException | RuntimeException e) {
			return new RalrinexResult<String>(true, null, new RalrinexError(-1, 3, e.getMessage()));
		}
	}

	/**
	 * Runs the call on a new thread and tells the listener there. In batch mode the call is only
	 * recorded and the listener is not called.
	 */
	public static void executeAsync(final RequestMethod method, final String url,
			final ArrayList<NameValuePair> headers, final ArrayList<NameValuePair> params,
			final KRestListener listener) {
		if (recording(url)) {
			record(method, url, params);
			return;
		}
		// Each call gets a plain new thread with no pool, so the listener runs off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				deliver(executeSync(method, url, headers, params), listener);
			}
		}).start();
	}

	/**
	 * Posts the file as multipart form data.
	 */
	public static RalrinexResult<String> uploadFileSync(File file, String url, ArrayList<NameValuePair> headers)
			throws IOException {
		// Uploads are never recorded in a batch, because only executeSync and executeAsync check
		// for one.
		HttpPost request = new HttpPost(toUri(url));
		// Sent as the multipart part named "file", carrying the file's name.
		request.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", file).build());
		return execute(request, headers);
	}

	public static void uploadFileAsync(final File file, final String url, final ArrayList<NameValuePair> headers,
			final KRestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					deliver(uploadFileSync(file, url, headers), listener);
				} catch (IOException | RuntimeException e) {
					// uploadFileSync lets IO and runtime failures throw, so they are caught here
					// and turned into the same error executeSync builds.
					listener.onError(new RalrinexError(-1, 3, e.getMessage()));
				}
			}
		}).start();
	}

	/**
	 * A KRestListener that parses the body and hands the result, with the given status, to a
	 * RalrinexListener (which may be null). A body that can't be parsed is an error.
	 */
	public static <T> KRestListener forward(final int status, final Parser<T> parser,
			final RalrinexListener<T> listener) {
		return new KRestListener() {
			@Override
			public void onComplete(String response) {
				T result;
				try {
					// Parsing runs on the calling thread, which for async calls is the worker
					// thread.
					result = parser.parse(response);
				} catch (Exception e) {
					// Goes through this listener's own onError, so a parse failure is logged and
					// forwarded just like a request failure.
					onError(new RalrinexError(-1, 3, "Unreadable response: " + e.getMessage()));
					return;
				}
				if (listener != null) {
					// status is the value given to forward, not the HTTP status of the reply.
					listener.onComplete(new RalrinexResponse<T>(status, result));
				}
			}

			@Override
			public void onError(RalrinexError error) {
				Logger.e(TAG, "Request failed: " + error);
				if (listener != null) {
					listener.onError(error);
				}
			}
		};
	}

	/**
	 * The form parameters as one "json" parameter, as every call of the SDK sends its body.
	 */
	public static ArrayList<NameValuePair> jsonParams(Object json) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The whole body is json.toString(); for example, a JSONObject {"a":1} is sent as
		// json={"a":1}, URL-encoded.
		params.add(new BasicNameValuePair("json", json.toString()));
		return params;
	}

	private static void deliver(RalrinexResult<String> result, KRestListener listener) {
		// With no listener, the result is dropped.
		if (listener == null) {
			return;
		}
		if (result.hasError()) {
			listener.onError(result.getErrorResult());
		} else {
			listener.onComplete(result.getResult());
		}
	}

	private static RalrinexResult<String> execute(HttpRequestBase request, ArrayList<NameValuePair> headers)
			throws IOException {
		if (headers != null) {
			for (NameValuePair header : headers) {
				request.addHeader(header.getName(), header.getValue());
			}
		}
		HttpParams httpParameters = new BasicHttpParams();
		// Each request gets new params, so the timeouts are whatever Ralrinex returns at the
		// moment of the call.
		HttpConnectionParams.setConnectionTimeout(httpParameters, Ralrinex.getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(httpParameters, Ralrinex.getSocketTimeout());
		HttpResponse response = new DefaultHttpClient(httpParameters).execute(request);
		int status = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		// The body is read in full even for errors, since fromResponse builds the error from it; a
		// reply with no entity gives "".
		String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
		Logger.v(TAG, request.getMethod() + " " + request.getURI() + " -> " + status);
		// Every 4xx and 5xx reply, and any 3xx that reaches this point, is an error. For example,
		// 204 is a success with the body "".
		if (status >= 300) {
			return new RalrinexResult<String>(true, null,
					RalrinexError.fromResponse(status, response.getStatusLine().getReasonPhrase(), body));
		}
		return new RalrinexResult<String>(false, body, null);
	}

	/**
	 * The address with each character that a URL can't hold as it is, such as a space in a file
	 * name, escaped as its UTF-8 bytes; escapes already in it stay as they are.
	 */
	public static URI toUri(String url) {
		StringBuilder escaped = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			// Masking turns Java's signed byte into a value from 0 to 255.
			int c = b & 0xff;
			// Printable ASCII passes unchanged except the listed characters, and space is escaped.
			// "%" passes, which keeps escapes that are already there. For example, "a b.png"
			// becomes "a%20b.png", and "é", whose UTF-8 bytes are C3 A9, becomes "%C3%A9".
			if (c > ' ' && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
				escaped.append((char) c);
			} else {
				escaped.append(String.format("%%%02X", c));
			}
		}
		return URI.create(escaped.toString());
	}

	private static String withQuery(String url, ArrayList<NameValuePair> params) {
		// URLEncodedUtils form-encodes names and values, so a space becomes "+".
		return params == null ? url : url + "?" + URLEncodedUtils.format(params, "UTF-8");
	}

	/**
	 * Keeps only the method, the URL and the "json" parameter; any other parameter is left out of
	 * the recorded call.
	 */
	private static void record(RequestMethod method, String url, ArrayList<NameValuePair> params) {
		JSONObject request = new JSONObject();
		try {
			request.put("method", method.name());
			request.put("url", url);
			if (params != null) {
				for (NameValuePair param : params) {
					if ("json".equals(param.getName())) {
						request.put("json", param.getValue());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// batch.get() is non-null here, because both callers check recording first.
		batch.get().add(request);
	}
}
