package com.ralrinex.org.files;

import android.os.AsyncTask;

import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestClient.RequestMethod;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexPermissions;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;
import com.ralrinex.org.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Operations on the application's remote file system: folders, files and their ACLs.
 * 
 */
public class RalrinexFileSystem {

	/**
	 * Log tag for every message written by this class.
	 */
	private static final String TAG = "RalrinexFileSystem";

	
	/**
	 * Creates a folder.
	 * 
	 * @param path
	 *            the folder's path
	 * @return the RalrinexResult
	 * 
	 *         <pre>
	 *         RalrinexResult&lt;String&gt; kr = RalrinexFileSystem.createFolder(&quot;/newfolder/&quot;);
	 *         if (!kr.hasError()) {
	 *             Logger.v(TAG, &quot;Folder created succesfully!&quot;);
	 *         } else {
	 *             RalrinexError ke = kr.getErrorResult();
	 *         }
	 *         </pre>
	 */
	public static RalrinexResult<String> createFolder(String path) {
		// Stays null when batching is enabled, so callers must accept a null result in that mode.
		RalrinexResult<String> resultKr = null;

		// Create Endpoint
		String endPoint = Ralrinex.getFilesEnvironment() + "/"
				+ Ralrinex.getServerVersion();

		// Fix path by adding a '/' in case it is not there.
		if (path.charAt(0) != '/') {
			path = "/" + path;
		}
		if (path.charAt(path.length() - 1) != '/') {
			path = path + "/";
		}

		// The path now starts and ends with '/', so "newfolder" becomes "/newfolder/". An empty
		// path throws StringIndexOutOfBoundsException at the first charAt, so path must be
		// non-null and non-empty.
		String url = endPoint + "/files/" + Ralrinex.getAppId() + path;

		ArrayList<NameValuePair> header = Ralrinex.createRestHeader(true, false);
		// The request runs before the batch check. In batch mode its result is ignored and null is
		// returned.
		RalrinexResult<String> kr = KRestClient.executeSync(RequestMethod.PUT,
				url, header, null);
		
		// Interrupt when using batches here
		if(KRestClient.isBatchEnabled()){
			return resultKr;
		}
		if (!kr.hasError()) {
			Logger.i(TAG, "Create folder response: " + kr.getResult());
			// Success carries the literal "OK", not the server's response body.
			resultKr = new RalrinexResult<String>(false, "OK", null);
		} else {
			Logger.e(TAG, "Create folder response: "
					+ kr.getErrorResult().toString());
			// The server's error object is passed to the caller unchanged.
			resultKr = new RalrinexResult<String>(true, null, kr.getErrorResult());
		}

		return resultKr;
	}
	
	/**
	 * Creates a folder asynchronously.
	 * 
	 * @param path
	 *            the folder's path
	 * @param listener
	 *            The object that will be notified when the operation completes.
	 * 
	 *         <pre>
	 *        	{@code
	 *		       RalrinexListener<String> listener = new RalrinexListener<String>() {
	 *			       public void onError(RalrinexError ke) {}
	 *			
	 *			       public void onComplete(RalrinexResponse<String> res) {}
	 *		       };
	 *             	RalrinexFileSystem.createFolderAsync("newfolder", listener);
	 *         }
	 *         </pre>
	 */
	public static void createFolderAsync(String path, RalrinexListener<String> listener) {
		// Create Endpoint
		String endPoint = Ralrinex.getFilesEnvironment() + "/"
				+ Ralrinex.getServerVersion();

		// Fix path by adding a '/' in case it is not there.
		if (path.charAt(0) != '/') {
			path = "/" + path;
		}
		if (path.charAt(path.length() - 1) != '/') {
			path = path + "/";
		}

		String url = endPoint + "/files/" + Ralrinex.getAppId() + path;

		ArrayList<NameValuePair> header = Ralrinex.createRestHeader(true, false);
		try {
			// Callbacks reach the caller only when listener is non-null. With a null listener the
			// request is still sent and its outcome is dropped.
			KRestClient.executeAsync(RequestMethod.PUT, url, header, null, new KRestListener() {
				@Override
				public void onError(RalrinexError ke) {
					if (listener != null) {
						Logger.e(TAG, "onError in createFolder " + ke);
						listener.onError(ke);
					}
				}

				@Override
				public void onComplete(String response) {
					if (listener != null) {
						Logger.i(TAG, "createFolder Complete. Response"
								+ response);
						// The 204 status is fixed here and is not read from the HTTP response.
						listener.onComplete(new RalrinexResponse<String>(204,
								response));
					}
				}
			});
		} catch (Exception e) {
			if (listener != null) {
				// Exceptions thrown while starting the request are reported with codes -1 and 3
				// and the exception message, which may be null.
				listener.onError(new RalrinexError(-1, 3,
						e.getMessage()));
			}
		}
	}

	
	/**
	 * Reads a folder.
	 * 
	 * @param path
	 *            the folder's path
	 * @return the RalrinexResult
	 * 
	 *         <pre>
	 *         RalrinexResult&lt;ArrayList&lt;RalrinexFileObject&gt;&gt; kr = RalrinexFileSystem.readFolder(&quot;/&quot;);
	 *         if (!kr.hasError()) {
	 *             Logger.v(TAG, &quot;Folder read succesfully!&quot;);
	 *         } else {
	 *             RalrinexError ke = kr.getErrorResult();
	 *         }
	 *         </pre>
	 */
	public static RalrinexResult<ArrayList<RalrinexFileObject>> readFolder(String path) {
		RalrinexResult<ArrayList<RalrinexFileObject>> resultKr = null;

		// Create Endpoint
		String endPoint = Ralrinex.getFilesEnvironment() + "/"
				+ Ralrinex.getServerVersion();

		// Fix path by adding a '/' in case it is not there.
		if (path.charAt(0) != '/') {
			path = "/" + path;
		}
		if (path.charAt(path.length() - 1) != '/') {
			path = path + "/";
		}

		// Normalised the same way as in createFolder, so "docs" is listed as "/docs/".
		String url = endPoint + "/files/" + Ralrinex.getAppId() + path;

		ArrayList<NameValuePair> header = Ralrinex.createRestHeader(true, false);
		// As in createFolder, the GET runs first and its result is discarded when batching is
		// enabled.
		RalrinexResult<String> kr = KRestClient.executeSync(RequestMethod.GET, url,
				header, null);
		
		// Interrupt when using batches here
		if(KRestClient.isBatchEnabled()){
			return resultKr;
		}
		
		if (!kr.hasError()) {
			Logger.i(TAG, "Read folder response: " + kr.getResult());
			// parseResponse never returns null. Malformed JSON yields the entries parsed before
			// the failure.
			ArrayList<RalrinexFileObject> items = parseResponse(kr.getResult());
			resultKr = new RalrinexResult<ArrayList<RalrinexFileObject>>(false, items, null);
		} else {
			Logger.e(TAG, "Read folder response: "+ kr.getErrorResult().toString());
			resultKr = new RalrinexResult<ArrayList<RalrinexFileObject>>(true, null, kr.getErrorResult());
		}

		return resultKr;
	}
	
	/**
	 * Reads a folder asynchronously
	 * 
	 * @param path
	 *            the folder's path
     * @param listener
     *            The object that will be notified when the operation completes.
	 * 
	 *         <pre>
	 *         {@code 
	 *         	RalrinexListener<ArrayList<RalrinexFileObject>> listener = new RalrinexListener<ArrayList<RalrinexFileObject>>() {
	 *        		@Override
	 *        		public void onError(RalrinexError ke) {}
	 *        
	 *        		@Override
	 *        		public void onComplete(RalrinexResponse<ArrayList<RalrinexFileObject>> response) {}
	 *        	};
	 *      
	 *        	RalrinexFileSystem.readFolderAsync("/", listener);
     *          }
	 *         </pre>
	 */
	public static void readFolderAsync(String path, RalrinexListener<ArrayList<RalrinexFileObject>> listener) {
		// Create Endpoint
		String endPoint = Ralrinex.getFilesEnvironment() + "/" + Ralrinex.getServerVersion();

		// Fix path by adding a '/' in case it is not there.
		if (path.charAt(0) != '/') {
			path = "/" + path;
		}
		if (path.charAt(path.length() - 1) != '/') {
			path = path + "/";
		}

		String url = endPoint + "/files/" + Ralrinex.getAppId() + path;

		ArrayList<NameValuePair> header = Ralrinex.createRestHeader(true, false);
		try {
			KRestClient.executeAsync(RequestMethod.GET, url, header, null, new KRestListener() {
				@Override
				public void onError(RalrinexError ke) {
					if (listener != null) {
						Logger.e(TAG, "onError in readFolder " + ke);
						listener.onError(ke);
					}
				}

				@Override
				public void onComplete(String response) {
					if (listener != null) {
						Logger.i(TAG, "readFolder Complete. Response"+ response);
						ArrayList<RalrinexFileObject> items = parseResponse(response);
						// The 200 status is fixed here, not taken from the response.
						listener.onComplete(new RalrinexResponse<ArrayList<RalrinexFileObject>>(200,items));
					}
				}
			});
		} catch (Exception e) {
			if (listener != null) {
				listener.onError(new RalrinexError(-1, 3,
						e.getMessage()));
			}
		}
	}


	/**
	 * Uploads a file
	 * 
	 * @param file
	 *            the local file to upload
	 * @param uploadPath
	 *            the remote folder to upload the file to
	 * @return the RalrinexResult
	 * 
	 *         <pre>
	 *         File file = new File(context.getFilesDir(), &quot;newfile.png&quot;); 
	 *         RalrinexResult&lt;String&gt; kr = RalrinexFileSystem.uploadFile(file, &quot;/&quot;);
	 *         if (!kr.hasError()) { 
	 *        	     Logger.v(TAG, &quot;File uploaded succesfully!&quot;); 
	 *         } else { 
	 *             RalrinexError ke = kr.getErrorResult(); 
	 *         }
	 *         </pre>
	 */
	public static RalrinexResult<String> uploadFile(File file, String uploadPath) {
		RalrinexResult<String> resultKr = null;

		// Create Endpoint
		String endPoint = Ralrinex.getFilesEnvironment() + "/"
				+ Ralrinex.getServerVersion();
		// The name is checked before any request, so an empty name fails without network traffic.
		if (file.getName().equals("") || file.getName() == null) {
			return new RalrinexResult<String>(true, null, new RalrinexError(-1,
					3, "No file name"));
		}

		// Fix path by adding a '/' in case it is not there and adding "/" to
		// upload to root if no path has been specified.
		if (uploadPath == null || uploadPath.trim().equals("")) {
			// A blank path such as "  " means the root. trim is used only for this test, so "
			// docs" keeps its leading space.
			uploadPath = "/";
		}
		if (uploadPath.charAt(0) != '/') {
			uploadPath = "/" + uploadPath;
		}
		if (uploadPath.charAt(uploadPath.length() - 1) != '/') {
			uploadPath = uploadPath + "/";
		}

		// Example: uploadPath "docs" and file "a.png" give endPoint + "/files/" + appId +
		// "/docs/a.png".
		String url = endPoint + "/files/" + Ralrinex.getAppId() + uploadPath
				+ file.getName();
		Logger.i(TAG, "Upload file url: " + url);
		
		ArrayList<NameValuePair> header = Ralrinex.createRestHeader(true, true);

		try {
			// There is no batch check here. Any exception becomes an error result with codes -1
			// and 3.
			RalrinexResult<String> kr = KRestClient.uploadFileSync(file, url, header);
			if (!kr.hasError()) {
				Logger.i(TAG, "Upload file response: " + kr.getResult());
				resultKr = new RalrinexResult<String>(false, "OK", null);
			} else {
				Logger.e(TAG, "Upload filse response: "
						+ kr.getErrorResult().toString());
				resultKr = new RalrinexResult<String>(true, null,
						kr.getErrorResult());
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultKr = new RalrinexResult<String>(true, null, new RalrinexError(-1,
					3, e.getMessage()));
		}

		return resultKr;
	}
	
	/**
	 * Uploads a file asynchronously
	 * 
	 * @param file
	 *            the local file to upload
	 * @param uploadPath
	 *            the remote folder to upload the file to
	 * @param listener
	 *            The object that will be notified when the operation completes.
	 * 
	 *         <pre>
	 *         File file = new File(context.getFilesDir(), &quot;newfile.png&quot;); 
	 *         RalrinexListener&lt;String&gt; listener = new RalrinexListener&lt;String&gt; {...};
	 *         RalrinexFileSystem.uploadFileAsync(file, &quot;/&quot;, listener);
	 *         </pre>
	 */
	public static void uploadFileAsync(File file, String uploadPath, RalrinexListener<String> listener) {
		// Create Endpoint
		String endPoint = Ralrinex.getFilesEnvironment() + "/"
				+ Ralrinex.getServerVersion();

		// On an empty name the listener gets its error before this method returns, on the caller's
		// thread.
		if (file.getName().equals("") || file.getName() == null) {
			if (listener != null) {
				listener.onError(new RalrinexError(-1,
						3, "No file name"));
			}
			return;
		}

		// Fix path by adding a '/' in case it is not there and adding "/" to
		// upload to root if no path has been specified.
		if (uploadPath == null || uploadPath.trim().equals("")) {
			uploadPath = "/";
		}
		if (uploadPath.charAt(0) != '/') {
			uploadPath = "/" + uploadPath;
		}
		if (uploadPath.charAt(uploadPath.length() - 1) != '/') {
			uploadPath = uploadPath + "/";
		}

		// Same URL layout as uploadFile: the normalised folder followed by the local file name.
		String url = endPoint + "/files/" + Ralrinex.getAppId() + uploadPath + file.getName();
		Logger.i(TAG, "Upload file url: " + url);
		
		ArrayList<NameValuePair> header = Ralrinex.createRestHeader(true, true);

		try {
			KRestClient.uploadFileAsync(file, url, header, new KRestListener() {
				@Override
				public void onError(RalrinexError ke) {
					if (listener != null) {
						Logger.e(TAG, "onError on uploadAppFile " + ke.toString());
						listener.onError(ke);
					}
				}

				@Override
				public void onComplete(String response) {
					if (listener != null) {
						Logger.i(TAG, "uploadAppFile Complete. Response " + response);
						// The 204 status is fixed and is not read from the HTTP response.
						listener.onComplete(new RalrinexResponse<String>(204, response));
					}
				}
			});
		} catch (Exception e) {
			if (listener != null) {
				listener.onError(new RalrinexError(-1,
						3, e.getMessage()));
			}
		}
	}

	/**
	 * Deletes a file or folder
	 * 
	 * @param path
	 *            the path of the file or folder you want to delete
	 * @return the RalrinexResult
	 * 
	 *         <pre>
	 *         RalrinexResult&lt;String&gt; kr = RalrinexFileSystem.delete(&quot;/foldertodelete/&quot;);
	 *         if (!kr.hasError()) {
	 *            Logger.v(TAG, &quot;Deleted succesfully!&quot;);
	 *         } else {
	 *            RalrinexError ke = kr.getErrorResult();
	 *         }
	 *         </pre>
	 */
	public static RalrinexResult<String> delete(String path) {
		RalrinexResult<String> resultKr = null;

		// Create Endpoint
		String endPoint = Ralrinex.getFilesEnvironment() + "/"
				+ Ralrinex.getServerVersion();

		// Fix path by adding a '/' in case it is not there.
		if (path.charAt(0) != '/') {
			path = "/" + path;
		}

		// Only a leading '/' is added and no trailing one, so "pics/a.png" stays a file path
		// "/pics/a.png". A folder is addressed exactly as given.
		String url = endPoint + "/files/" + Ralrinex.getAppId() + path;

		ArrayList<NameValuePair> header = Ralrinex.createRestHeader(true, false);
		// In batch mode the request still runs here, and null is returned below instead of a
		// result.
		RalrinexResult<String> kr = KRestClient.executeSync(RequestMethod.DELETE, url, header, null);

		// Interrupt when using batches here
		if(KRestClient.isBatchEnabled()){
			return resultKr;
		}
		if (!kr.hasError()) {
			Logger.i(TAG, "Create folder response: " + kr.getResult());
			resultKr = new RalrinexResult<String>(false, "OK", null);
		} else {
			Logger.e(TAG, "Create folder response: "
					+ kr.getErrorResult().toString());
			resultKr = new RalrinexResult<String>(true, null, kr.getErrorResult());
		}

		return resultKr;
	}
	
	/**
	 * Deletes a file or folder asynchronously
	 * 
	 * @param path
	 *            the path of the file or folder you want to delete
	 * @param listener
	 *            The object that will be notified when the operation completes.
	 * 
	 *         <pre>
	 *         {@code
	 *             RalrinexListener<String> listener = new RalrinexListener<String>() {
	 *                public void onError(RalrinexError ke) {}
	 *                public void onComplete(RalrinexResponse<String> res) {}
	 * 			   };
	 *             RalrinexFileSystem.deleteAsync("path/filetodelete.png", listener);
	 *         }
	 *         </pre>
	 */
	public static void deleteAsync(String path, RalrinexListener<String> listener) {
		// Create Endpoint
		String endPoint = Ralrinex.getFilesEnvironment() + "/" + Ralrinex.getServerVersion();

		// Fix path by adding a '/' in case it is not there.
		if (path.charAt(0) != '/') {
			path = "/" + path;
		}

		// Same path handling as delete: only a leading '/' is added.
		String url = endPoint + "/files/" + Ralrinex.getAppId() + path;

		ArrayList<NameValuePair> header = Ralrinex.createRestHeader(true, false);
		try {
			KRestClient.executeAsync(RequestMethod.DELETE, url, header, null, new KRestListener() {
				@Override
				public void onError(RalrinexError ke) {
					if (listener != null) {
						Logger.e(TAG, "onError in deleteFile " + ke);
						listener.onError(ke);
					}
				}

				@Override
				public void onComplete(String response) {
					if (listener != null) {
						Logger.i(TAG, "deleteFile Complete. Response"+ response);
						// Success always reports "OK" with 204, whatever the server body was.
						listener.onComplete(new RalrinexResponse<String>(204, "OK"));
					}
				}
			});
		} catch (Exception e) {
			if (listener != null) {
				listener.onError(new RalrinexError(-1, 3, e.getMessage()));
			}
		}
	}


	/**
	 * Downloads a file
	 * 
	 * @param path
	 *            the path of the file you want to download
	 * @return the RalrinexResult
	 *  
	 *         <pre>
	 *         RalrinexResult&lt;InputStream&gt; kr = RalrinexFileSystem.downloadFile(&quot;newfolder/filetodownload.png&quot;);
	 *         if (!kr.hasError()) {
	 *             Logger.v(TAG, &quot;File downloaded succesfully!&quot;);
	 *         } else {
	 *             RalrinexError ke = kr.getErrorResult();
	 *         }
	 *         </pre>
	 */
	public static RalrinexResult<InputStream> downloadFile(String path) {
		RalrinexResult<InputStream> kr = null;

		// Blocks the calling thread for the network request and for any offline retry sleeps.
		HttpResponse response = downloadFileSync(path);
		if (response == null) {
			kr = new RalrinexResult<InputStream>(true, null, new RalrinexError(-1,
					-1, "A problem ocurred while downloading file"));
		} else {
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			try {
				// Any status below 300 counts as success. The returned stream reads the response
				// body, and the caller owns it and must close it.
				if (status < 300) {
					kr = new RalrinexResult<InputStream>(false, entity.getContent(),
							null);
				} else {
						// For status 300 or above, the body text becomes the error message and the
						// HTTP status becomes the error code.
						kr = new RalrinexResult<InputStream>(true, null,
							new RalrinexError(status, -1, convertStreamToString(entity.getContent())));
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				kr = new RalrinexResult<InputStream>(true, null, new RalrinexError(-1, -1, e.getMessage()));
			} catch (IOException e) {
				e.printStackTrace();
				kr = new RalrinexResult<InputStream>(true, null, new RalrinexError(-1, -1, e.getMessage()));
			}
		}

		return kr;
	}
	
	/**
	 * Downloads a file asynchronously
	 * 
	 * @param path
	 *            the path of the file you want to download
	 * @param listener
	 *            The object that will be notified when the operation completes.
	 * 
	 *         <pre>
	 *         {@code
	 *             RalrinexListener<InputStream> listener;
	 *             RalrinexFileSystem.downloadFileAsync("folder/filetodownload.png", listener);
	 *         }
	 *         </pre>
	 */
	public static void downloadFileAsync(String path, RalrinexListener<InputStream> listener) {
		// DownloadFilesTask is an inner class, so an outer instance is created only to construct
		// it. AsyncTask.execute has to be called from the main thread. The listener is used there
		// without a null check, so it must not be null.
		new RalrinexFileSystem().new DownloadFilesTask().execute(path, listener);
	}
	
	

	/**
	 * Replaces the ACL of a file or folder
	 * 
	 * @param acl
	 *            a RalrinexPermissions object with the new ACL
	 * @param path
	 *            the path of the folder or file.
	 * @return the RalrinexResult
	 * 
	 *         <pre>
	 *         RalrinexPermissions acl = ...;
	 *         RalrinexResult&lt;RalrinexPermissions&gt; kr = RalrinexFileSystem.replaceACL(acl, &quot;filename&quot;);
	 *         if (!kr.hasError()) {
	 *             Logger.v(TAG, &quot;ACL replaced succesfully!&quot;);
	 *         } else {
	 *             RalrinexError ke = kr.getErrorResult();
	 *         }
	 *         </pre>
	 */
	public static RalrinexResult<RalrinexPermissions> replaceACL(RalrinexPermissions acl, String path) {
		RalrinexResult<RalrinexPermissions> resultKr;

		String endPoint = Ralrinex.getFilesEnvironment() + "/" + Ralrinex.getServerVersion();

		if (path.charAt(0) != '/') {
			path = "/" + path;
		}
		// Both "/a" and "/a/" become "/a/acl", and "a" becomes "/a/acl".
		if (path.charAt(path.length() - 1) == '/') {
			path = path + "acl";
		} else {
			path = path + "/acl";
		}

		String url = endPoint + "/files/" + Ralrinex.getAppId() + path;
		ArrayList<NameValuePair> header = Ralrinex.createRestHeader(true, true);
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		// acl must be non-null. Its JSON is sent as the form parameter "json".
		parameters.add(new BasicNameValuePair("json", acl.toJSON().toString()));

		RalrinexResult<String> kr = KRestClient.executeSync(RequestMethod.PUT, url, header, parameters);
		
		// Interrupt when using batches here
		if(KRestClient.isBatchEnabled()){
			// Returns null when batching is enabled, after the PUT has already been issued.
			return null;
		}
		if (!kr.hasError()) {
			Logger.i(TAG, "Replace ACL response: " + kr.getResult());
			// The response body is parsed as the ACL now stored on the server.
			RalrinexPermissions newACL = RalrinexPermissions.parseRestResponse(kr.getResult());
			resultKr = new RalrinexResult<RalrinexPermissions>(false, newACL, null);
		} else {
			Logger.e(TAG, "Replace ACL response: " + kr.getErrorResult().toString());
			resultKr = new RalrinexResult<RalrinexPermissions>(true, null, kr.getErrorResult());
		}

		return resultKr;
	}
	
	/**
	 * Replace the ACL of a file or folder asynchronously
	 * 
	 * @param acl
	 *            a RalrinexPermissions object with the new ACL
	 * @param path
	 *            the path of the folder or file.
	 * @param listener
	 *            The object that will be notified when the operation completes.
	 * 
	 *         <pre>
	 *         {@code
	 *             RalrinexListener<RalrinexPermissions> listener = new RalrinexListener<RalrinexPermissions>() {
	 *                 public void onError(RalrinexError ke) {}
	 *                 public void onComplete(RalrinexResponse<RalrinexPermissions> res) {}
	 *	            };
	 *             RalrinexPermissions acl = ...;
	 *             RalrinexFileSystem.replaceACLAsync(acl, "/filetoreplaceacl.png", listener);
	 *         }
	 *         </pre>
	 */
	public static void replaceACLAsync(RalrinexPermissions acl, String path, RalrinexListener<RalrinexPermissions> listener) {
		String endPoint = Ralrinex.getFilesEnvironment() + "/"
				+ Ralrinex.getServerVersion();

		if (path.charAt(0) != '/') {
			path = "/" + path;
		}
		// Same ACL path rule as replaceACL: "/a" or "/a/" becomes "/a/acl".
		if (path.charAt(path.length() - 1) == '/') {
			path = path + "acl";
		} else {
			path = path + "/acl";
		}

		String url = endPoint + "/files/" + Ralrinex.getAppId() + path;
		ArrayList<NameValuePair> header = Ralrinex.createRestHeader(true, true);
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("json", acl.toJSON().toString()));
		try {
			KRestClient.executeAsync(RequestMethod.PUT, url, header, parameters, new KRestListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onError(RalrinexError ke) {
					if (listener != null) {
						Logger.e(TAG, "onError on replaceACL " + ke);
						listener.onError(ke);
					}
				}

				@SuppressWarnings("unchecked")
				@Override
				public void onComplete(String response) {
					if (listener != null) {
						Logger.i(TAG, "replaceACL Complete. Response"+ response);
						RalrinexPermissions newAcl = RalrinexPermissions.parseRestResponse(response);
						// The 200 status is fixed, and the ACL is parsed from the response body.
						listener.onComplete(new RalrinexResponse<RalrinexPermissions>(200,newAcl));
					}
				}
			});

		} catch (Exception e) {
			if (listener != null) {
				listener.onError(new RalrinexError(-1, 3,
						e.getMessage()));
			}
		}
	}

	/**
	 * Gets the ACL of an existing file or folder.
	 * 
	 * @param path
	 *            the path of the file you want to get the ACL
	 * @return the RalrinexResult
	 * 
	 *         <pre>
	 *         RalrinexResult&lt;RalrinexPermissions&gt; kr = RalrinexFileSystem.getACL(&quot;/file.png&quot;);
	 *         if (!kr.hasError()) {
	 *             Logger.v(TAG, &quot;ACL read succesfully!&quot;);
	 *         } else {
	 *             RalrinexError ke = kr.getErrorResult();
	 *         }
	 *         </pre>
	 */
	@SuppressWarnings("unchecked")
	public static RalrinexResult<RalrinexPermissions> getACL(String path) {
		RalrinexResult<RalrinexPermissions> resultKr;

		String endPoint = Ralrinex.getFilesEnvironment() + "/"
				+ Ralrinex.getServerVersion();

		if (path.charAt(0) != '/') {
			path = "/" + path;
		}
		// Same ACL path rule as replaceACL, e.g. "file.png" becomes "/file.png/acl".
		if (path.charAt(path.length() - 1) == '/') {
			path = path + "acl";
		} else {
			path = path + "/acl";
		}

		String url = endPoint + "/files/" + Ralrinex.getAppId() + path;
		ArrayList<NameValuePair> header = Ralrinex.createRestHeader(true, true);

		RalrinexResult<String> kr = KRestClient.executeSync(RequestMethod.GET, url, header, null);
		
		// Interrupt when using batches here
		if(KRestClient.isBatchEnabled()){
			// Returns null when batching is enabled, after the GET has already been issued.
			return null;
		}
		if (!kr.hasError()) {
			Logger.i(TAG, "Get ACL response: " + kr.getResult());
			RalrinexPermissions newACL = RalrinexPermissions.parseRestResponse(kr.getResult());
			resultKr = new RalrinexResult<RalrinexPermissions>(false, newACL, null);
		} else {
			Logger.e(TAG, "Replace ACL response: " + kr.getErrorResult().toString());
			resultKr = new RalrinexResult<RalrinexPermissions>(true, null, kr.getErrorResult());
		}

		return resultKr;
	}
	
	 /**
	 * Gets the ACL of a file or folder asynchronously.
	 * 
	 * @param path
	 *            the path of the folder or file.
	 * @param listener
	 *            The object that will be notified when the operation completes.
	 * 
	 *         <pre>
	 *         {@code
	 *             RalrinexListener<RalrinexPermissions> listener = new RalrinexListener<RalrinexPermissions>() {
	 *                 public void onError(RalrinexError ke) {}
	 *                 public void onComplete(RalrinexResponse<RalrinexPermissions> res) {}
	 *             };
	 *             RalrinexFileSystem.getACLAsync("filetogetacl.png", listener);
	 *         }
	 *         </pre>
	 */
	@SuppressWarnings("unchecked")
	public static void getACLAsync(String path, RalrinexListener<RalrinexPermissions> listener) {
		String endPoint = Ralrinex.getFilesEnvironment() + "/"
				+ Ralrinex.getServerVersion();

		if (path.charAt(0) != '/') {
			path = "/" + path;
		}
		// Same ACL path rule as replaceACL.
		if (path.charAt(path.length() - 1) == '/') {
			path = path + "acl";
		} else {
			path = path + "/acl";
		}

		String url = endPoint + "/files/" + Ralrinex.getAppId() + path;
		ArrayList<NameValuePair> header = Ralrinex.createRestHeader(true, true);
		try {
			KRestClient.executeAsync(RequestMethod.GET, url, header, null, new KRestListener() {
				@Override
				public void onError(RalrinexError ke) {
					if (listener != null) {
						Logger.e(TAG, "onError on getACL " + ke);
						listener.onError(ke);
					}
				}

				@Override
				public void onComplete(String response) {
					if (listener != null) {
						Logger.i(TAG, "getACL Complete. Response"+ response);
						RalrinexPermissions acl = RalrinexPermissions.parseRestResponse(response);
						listener.onComplete(new RalrinexResponse<RalrinexPermissions>(200, acl));
					}
				}
			});

		} catch (Exception e) {
			if (listener != null) {
				listener.onError(new RalrinexError(-1, 3,
						e.getMessage()));
			}
		}
	}

	/*************************************************************
	 * PRIVATE METHODS
	 *************************************************************/
	
	// Parses the "objectList" of a folder listing into file objects.
	private static ArrayList<RalrinexFileObject> parseResponse(String content) {
		// The list is never null. An empty or unparsable listing yields an empty list.
		ArrayList<RalrinexFileObject> files = new ArrayList<RalrinexFileObject>();
		try {
			JSONObject jsonObject = new JSONObject(content);
			// A missing "objectList" or bad JSON is caught below, and the list keeps the entries
			// added before the failure.
			JSONArray elements = jsonObject.getJSONArray("objectList");
			for (int i = 0; i < elements.length(); i++) {
				JSONObject file = elements.getJSONObject(i);
				RalrinexFileObject fileObject = new RalrinexFileObject();
				fileObject.setPath(file.getString("path"));
				// A missing "path" or "size" throws, so this entry and every later one are
				// skipped.
				fileObject.setSize(file.getLong("size"));

				// Only entries typed "file" get lastModified. Any other type, including an unknown
				// one, becomes FOLDER with lastModified unset.
				if (file.getString("type").equals("file")) {
					fileObject.setLastModified(file.getLong("lastModified"));
					fileObject.setType(RalrinexFileObject.RalrinexFileType.FILE);
				} else {
					fileObject.setType(RalrinexFileObject.RalrinexFileType.FOLDER);
				}
				files.add(fileObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return files;
	}

	/**
	 * Task used to download files
	 *
	 */
	private class DownloadFilesTask extends AsyncTask<Object, Void, HttpResponse> {

		/**
		 * Set in doInBackground and read in onPostExecute. AsyncTask makes fields set in
		 * doInBackground visible in onPostExecute.
		 */
		RalrinexListener<InputStream> listener;

		@SuppressWarnings("unchecked")
		@Override
		protected HttpResponse doInBackground(Object... params) {
			// The parameters are positional, path first and listener second, matching the call in
			// downloadFileAsync.
			String path = (String) params[0];
			listener = (RalrinexListener<InputStream>) params[1];
			// Runs on the background thread, including any offline retry sleeps.
			return downloadFileSync(path);
		}

		@Override
		protected void onPostExecute(HttpResponse response) {
			// Null means the device stayed offline through all retries, or the request threw.
			if (response == null) {
				listener.onError(new RalrinexError(-1, -1, "A problem ocurred while downloading file"));
				return;
			}
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			try {
				if (status < 300) {
					// The stream goes to the listener, which owns it and must close it. The 200
					// status is fixed even when the server returned another 2xx.
					listener.onComplete(new RalrinexResponse<InputStream>(200,entity.getContent()));
				} else {
					// For status 300 or above, the body text becomes the error message and the
					// HTTP status becomes the code.
					listener.onError(new RalrinexError(status, -1, convertStreamToString(entity
							.getContent())));
				}
			} catch (IllegalStateException e) {
				listener.onError(new RalrinexError(-1, -1, e.getMessage()));
				e.printStackTrace();
			} catch (IOException e) {
				listener.onError(new RalrinexError(-1, -1, e.getMessage()));
				e.printStackTrace();
			}
		}
	}

	/**
	 * Downloads a file synchronously
	 * 
	 * @return the HttpResponse, or null if the request could not be executed
	 */
	private static HttpResponse downloadFileSync(String path) {
		// Creates Endpoint and Url
		String endPoint = Ralrinex.getFilesEnvironment() + "/" + Ralrinex.getServerVersion();
		// Only a leading '/' is added, so a file path keeps its exact name.
		if (path.charAt(0) != '/') {
			path = "/" + path;
		}
		String url = endPoint + "/files/" + Ralrinex.getAppId() + path;
		ArrayList<NameValuePair> headers  = Ralrinex.createRestHeader(true, true);
		
		Logger.v(TAG, "URL " + url);
		// Only header names are logged, values may carry credentials
		ArrayList<String> headerNames = new ArrayList<String>();
		for (NameValuePair header : headers) {
			headerNames.add(header.getName());
		}
		Logger.v(TAG, "downloadFile HEADER " + headerNames.toString());
		
		try {
			HttpGet httpGetRequest = new HttpGet(KRestClient.toUri(url));
			for (NameValuePair header : headers) {
				httpGetRequest.addHeader(header.getName(), header.getValue());
			}

			// Timeout limit
			HttpParams httpParameters = new BasicHttpParams();
			// The connection timeout bounds connecting and the socket timeout bounds waiting for
			// data. HttpConnectionParams takes both in milliseconds.
			HttpConnectionParams.setConnectionTimeout(httpParameters, Ralrinex.getConnectionTimeout());
			HttpConnectionParams.setSoTimeout(httpParameters, Ralrinex.getSocketTimeout());
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			
			// The request is sent only if the device reports itself online.
			if (Utils.isOnlineNoToast(Ralrinex.getContext())) {
				return httpclient.execute(httpGetRequest);
			} else {
				// Each interval is slept first and then connectivity is checked. With {1000, 2000}
				// the method waits up to about 3 s before returning null. An empty array returns
				// null at once.
				long retryIntervals[] = Ralrinex.getRetryIntervals();
				if (retryIntervals.length > 0) {
					for (int i = 0; i < retryIntervals.length; i++) {
						Thread.currentThread();
						Thread.sleep(retryIntervals[i]);
						Logger.v(TAG, "waits" + retryIntervals[i] + "miliseconds");

						if (Utils.isOnlineNoToast(Ralrinex.getContext())) {
							return httpclient.execute(httpGetRequest);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including an interrupted sleep or a network error, ends in a null
			// return.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Converts the response entity into a String
	 * 
	 * @param is
	 *            the content's InputStream
	 * @return the InputStream's string content
	 */
	private static String convertStreamToString(InputStream is) {
		String result;
		// A null stream yields the text "Error".
		if (is != null) {
			// InputStreamReader uses the platform default charset here.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();

			String line = null;
			try {
				int lineCount = 0; 
				while ((line = reader.readLine()) != null) {
				  // readLine strips line endings, so every line is rejoined with "\n".
				  sb.append(line + "\n");
				  lineCount++;
				}
				// A one-line body loses its trailing newline, so "a" stays "a". A body of several
				// lines keeps the final one, so "a\nb" gives "a\nb\n". An empty body gives "".
				if(lineCount == 1){
					sb.deleteCharAt(sb.length()-1);
				}
				is.close();
				return sb.toString();
			} catch (IOException e) {
				
			}
			// Reached only after an IOException, and returns the text read before it.
			result = sb.toString();
		} else {
			result = "Error";
		}
		return result;
	}
}
