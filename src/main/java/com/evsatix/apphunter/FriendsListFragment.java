/*
 * Builds the list of the user's Facebook friends who also have Ralrinex accounts, each with the
 * apps they have installed. On first creation it shows friends and apps cached in the local
 * database. When a Ralrinex user id exists and the application allows it, it asks Facebook for
 * friends and passes the response to FilterFacebookFriendsWithRalrinex, which keeps the Ralrinex
 * users, stores them and starts GetFriendsApplicationsTask to attach apps and replace the shown
 * list. The login broadcast and the refresh menu item restart this chain, and the friends-changed
 * broadcast reruns only the apps stage from the database. mFriendsList is shared with the adapter
 * and is changed only on the main thread.
 */
package com.evsatix.apphunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexQuery;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.notifications.RalrinexNotifications;
import com.ralrinex.org.users.RalrinexAuthNode;
import com.ralrinex.org.users.RalrinexUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the signed-in user's Facebook friends who are also registered on Ralrinex, together with
 * their installed apps. Data comes from the local database first, then from Facebook and Ralrinex
 * when a refresh is due.
 */
public class FriendsListFragment extends Fragment implements AdapterView.OnItemClickListener{

	private static final String TAG = "FriendsListFragment";
	/**
	 * Bundle key for the saved list. onSaveInstanceState writes it only when the list is
	 * non-empty, so recreating after an empty list goes back to the database path.
	 */
	private static final String KEY_FRIENDLIST = "friendList";

	/**
	 * The adapter holds this same instance, so updates clear and refill it instead of assigning a
	 * new list, then call notifyDataSetChanged.
	 */
	private ArrayList<Friend> mFriendsList = new ArrayList<Friend>();
	private AdapterFriends mAdapter;
	
	/**
	 * Receives start and end notices for fetching, each carrying mTag. It may be null, and every
	 * call site checks it.
	 */
	private OnFetchingDataListener mListener;
	private String mTag;

	/**
	 * Both task references are kept so onStop can cancel whichever stage is still running.
	 */
	private GetFriendsApplicationsTask mGetAppsTask;
	private FilterFacebookFriendsWithRalrinex filterFBFriendsTask;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public FriendsListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_friends_list, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both receivers are registered here and unregistered in onDetach, so broadcasts are
		// handled only while the fragment is attached.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				loginRalrinexBroadcastReceiver,
				new IntentFilter("loginCompleted"));
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				reloadFriendsBroadcastReceiver,
				new IntentFilter("friendsDataChanged"));

		mAdapter = new AdapterFriends(getActivity()
				.getApplicationContext(), mFriendsList);

		// The image cache is process-wide; the check makes only the first fragment initialize it.
		if (!RemoteImageCacheHelper.hasBeenInitialized()) {
			RemoteImageCacheHelper.initialize(getActivity()
					.getApplicationContext());
		}

		mAdapter.setRemoteImageCache(RemoteImageCacheHelper.getInstance());

		ListView list = (ListView) getView().findViewById(R.id.friendsList);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		this.setHasOptionsMenu(true);

		// On recreation with a saved list, the list is restored as saved and neither the database
		// nor the network is queried.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_FRIENDLIST)) {
			// Restoring instance
			List<Friend> friendList = savedInstanceState.getParcelableArrayList(KEY_FRIENDLIST);
			if (friendList != null) {
				//Restoring array list
				mFriendsList.addAll(friendList);
			}
			//Updating UI
			mAdapter.notifyDataSetChanged();
		} else {
			//Querying database for data
			DBAdapter db = new DBAdapter(getActivity().getApplicationContext());
			db.open();
			List<Friend> result = db.getAllFriends();

			// Each cached friend gets its apps read from the database by its Ralrinex id, the same
			// way getAppFriendRelationListFromDatabase does it.
			for (int i = 0; i < result.size(); i++) {

				Friend f = result.get(i);
				List<App> appList = db.getInstalledAppsFromUser(f.getId());

				UserApps apps = new UserApps();
				apps.setAppInfoList(appList);
				apps.setUserId(f.getId());
				f.setRelatedApps(apps);

				mFriendsList.add(f);
			}

			mAdapter.notifyDataSetChanged();

			//If there is already a valid session
			if (Utils.isValidString(Ralrinex.getUserId()) && ((AppHunterApp) getActivity().getApplication()).shouldRequestFriendsApps()) {
				getFriendsFromFacebook();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both retrieved flags are reset before refetching. The chain sets
		// facebookFriendsRetrieved back to true after filtering succeeds, and friendsAppsRetrieved
		// after the apps list is shown.
		if (item.getItemId() == R.id.action_refresh) {
			((AppHunterApp) getActivity().getApplication()).facebookFriendsRetrieved = false;
			((AppHunterApp) getActivity().getApplication()).friendsAppsRetrieved = false;
			getFriendsFromFacebook();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mFriendsList.size() > 0) {
			outState.putParcelableArrayList(KEY_FRIENDLIST, mFriendsList);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Cancelling both tasks and reporting that fetching ended stops a listener that showed
		// progress from waiting on a stage that was cut off.
		if (mGetAppsTask != null) {
			mGetAppsTask.cancel(true);
		}
		
		if (mListener != null) {
			mListener.onFetchingDataEnded(mTag);
		}
		
		if (filterFBFriendsTask != null) {
			filterFBFriendsTask.cancel(true);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LocalBroadcastManager
				.getInstance(getActivity()).unregisterReceiver(
						loginRalrinexBroadcastReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadFriendsBroadcastReceiver);
	}

	BroadcastReceiver loginRalrinexBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Acts only when the extra is present and true. Because hasExtra is checked first, the
			// default value of true is never used.
			if (intent.hasExtra("loginCompleted")) {
				if (intent.getBooleanExtra("loginCompleted", true)) {
					Log.d(TAG,
							"Received login event. Requesting friends from facebook...");
					getFriendsFromFacebook();
				}
			}

		}
	};

	BroadcastReceiver reloadFriendsBroadcastReceiver =  new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.d(TAG,"Received reload friends broadcast receiver. Reloading data...");
			// The reload runs the apps stage with fromBackend false, so friends and apps come only
			// from the database and nothing goes over the network.
			DBAdapter db = new DBAdapter(getActivity().getApplicationContext());
			db.open();
			new GetFriendsApplicationsTask(db.getAllFriends(),false).execute();
			
		}
	};
	
	private void getFriendsFromFacebook() {

		Log.d(TAG, "Requesting friends from Facebook...");

		Session activeSession = Session.getActiveSession();
		// Friends are fetched only with an open Facebook session. Otherwise fetching is reported
		// as ended, an error is shown and a logout is requested.
		if (activeSession != null && activeSession.getState().isOpened()) {

			if (mListener != null) {
				mListener.onFetchingDataStarted(mTag);
			}

			final Request friendRequest = Request.newMyFriendsRequest(
					activeSession, new Request.GraphUserListCallback() {

						@Override
						public void onCompleted(List<GraphUser> users,
								Response response) {

							// The Facebook callback can arrive after the fragment was removed; the
							// isAdded check keeps the filter task from starting then.
							if (isAdded()) {

								filterFBFriendsTask = new FilterFacebookFriendsWithRalrinex();
								filterFBFriendsTask
										.execute(new Response[] { response });
							}

						}

					});

			Bundle params = new Bundle();
			// Only these fields are requested. The filter reads just "id" from each element of the
			// response's "data" array.
			params.putString("fields", "id, name, picture");
			friendRequest.setParameters(params);
			friendRequest.executeAsync();
		} else {

			if (mListener != null) {
				mListener.onFetchingDataEnded(mTag);
			}

			Log.d(TAG, "Session is invalid");
			Toast.makeText(getActivity(), getText(R.string.therewasanerror),
					Toast.LENGTH_LONG).show();

			// Requesting logout
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
					new Intent("doLogout"));
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		// position indexes mFriendsList directly, which matches the rows because the adapter shows
		// this same list.
		Friend f = mFriendsList.get(position);
		Intent i = new Intent(getActivity().getApplicationContext(),
				AppsListActivity.class);
		i.putExtra(AppsListActivity.EXTRA_ID, f.getId());
		i.putExtra(AppsListActivity.EXTRA_FACEBOOKID, f.getFacebookId());
		i.putExtra(AppsListActivity.EXTRA_FRIENDNAME, f.getName());
		i.putExtra(AppsListActivity.EXTRA_NUMBER_APPS, f.getNumberApps());
		
		// Logging user click on friend
		AnalyticsUtils.logFriendClickEvent(getActivity().getApplicationContext(), f.getId());
		
		getActivity().startActivity(i);
	}
	
	/**
	 * Turns a Facebook friends response into the friends who have Ralrinex accounts. A null result
	 * means failure and leads to a logout request.
	 */
	private class FilterFacebookFriendsWithRalrinex extends
			AsyncTask<Response, Void, List<Friend>> {
		
		/**
		 * Written by the Ralrinex callback and returned after the latch opens. null means an error
		 * or a timeout.
		 */
		private List<Friend> filteredFriendsList;
		/**
		 * Kept so onPostExecute can show the session-expired message for a 401 status instead of
		 * the generic error.
		 */
		private RalrinexError error = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			filteredFriendsList = new ArrayList<Friend>();

			if (mListener != null) {
				mListener.onFetchingDataStarted(mTag);
			}
		}

		@Override
		protected List<Friend> doInBackground(Response... params) {

			List<Friend> filteredFriends = null;

			Log.d(TAG,
					"Requesting Facebook friends registered on AppHunter...");

			// Only the first Response passed to execute is used.
			Response response = params[0];

			if (response != null) {
				FacebookRequestError facebookError = response.getError();
				// A null response, a Facebook error, a JSON error or an interruption all leave
				// filteredFriends null, which onPostExecute handles as a failure and answers with
				// a logout request.
				if (facebookError == null) {

					GraphObject go = params[0].getGraphObject();
					JSONObject innerJSONObject = go.getInnerJSONObject();

					try {
						JSONArray arr = innerJSONObject.getJSONArray("data");

						ArrayList<String> fbIdList = new ArrayList<String>();

						// For example, data [{"id":"a"},{"id":"b"}] gives fbIdList ["a","b"],
						// which becomes the authenticator filter of the Ralrinex query.
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							String id = obj.getString("id");
							fbIdList.add(id);
						}

						filteredFriends = getRalrinexUsersFromList(fbIdList);

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}

			return filteredFriends;
		}

		private List<Friend> getRalrinexUsersFromList(ArrayList<String> idFB)
				throws InterruptedException {

			// The Ralrinex query is asynchronous. The latch blocks this background thread until one
			// of the callbacks counts down, and only then is the result read.
			final CountDownLatch signal = new CountDownLatch(1);
			// Asks for users whose Facebook authenticator id is one of idFB, starting at 0 with a
			// limit of 100, ordered by Name descending. With more than 100 matches, only that
			// first page is returned.
			RalrinexQuery query = new RalrinexQuery();
			query.setSkip(0);
			query.setLimit(100);
			query.addOrderField("Name", RalrinexQuery.OrderDirection.DESC);
			query.whereAuthenticatorsAreEqualTo(idFB);

			RalrinexUser.queryByFacebookAsync(query,
					new RalrinexListener<ArrayList<RalrinexUser>>() {

						@Override
						public void onComplete(
								RalrinexResponse<ArrayList<RalrinexUser>> response) {

							// A fresh list is built in each callback. Every returned user becomes
							// a Friend made from its Ralrinex id, full name and Facebook
							// authenticator id.
							filteredFriendsList = new ArrayList<Friend>();

							for (int i = 0; i < response.getContent().size(); i++) {
								String facebookId = response
										.getContent()
										.get(i)
										.getAuthenticators()
										.getAuthenticator(
												RalrinexAuthNode.AuthType.FACEBOOK)
										.getFacebookId();
								String name = response.getContent().get(i)
										.getFullName();
								String id = response.getContent().get(i)
										.getId();

								Friend f = new Friend(id, name, facebookId);
								filteredFriendsList.add(f);
							}

							// Counting down only after the list is complete means the waiting
							// thread never reads a half-built list.
							signal.countDown();
						}

						@Override
						public void onError(RalrinexError error) {
							Log.e(TAG, "ERROR: " + error.getMessage());

							filteredFriendsList = null; // Resetting friends
														// list
							FilterFacebookFriendsWithRalrinex.this.error = error;
							signal.countDown();
						}

					});

			// No answer within 30 seconds is a failure, as an error is.
			if (!signal.await(30, TimeUnit.SECONDS)) {
				// A timeout is treated the same as onError: the result becomes null.
				filteredFriendsList = null;
			}

			return filteredFriendsList;
		}

		@Override
		protected void onPostExecute(List<Friend> result) {
			Log.d(TAG,
					"Retrieved Facebook friends registered on AppHunter: "
							+ result);

			// Failure path. The message depends on the network: with a network, a 401 error shows
			// session expired and any other failure shows the generic error; with no network, the
			// offline message is shown. Every branch broadcasts doLogout.
			if (result == null) {

				if (mListener != null) {
					mListener.onFetchingDataEnded(mTag);
				}

				if (Utils.isNetworkAvailable(getActivity())) {

					if (error != null && error.getStatusCode() == 401) {
						Toast.makeText(getActivity(),
								getText(R.string.sessionexpired),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(),
								getText(R.string.therewasanerror),
								Toast.LENGTH_LONG).show();
					}

					// Requesting logout
					LocalBroadcastManager.getInstance(getActivity())
							.sendBroadcast(
									new Intent("doLogout"));
				} else {

					// Showing a different message if there is no network
					// connectivity
					Toast.makeText(getActivity().getApplicationContext(),
							getText(R.string.offlinemessage),
							Toast.LENGTH_LONG).show();

					// Requesting logout
					LocalBroadcastManager.getInstance(getActivity())
							.sendBroadcast(
									new Intent("doLogout"));
				}
			} else {

				// Adding users to local database
				DBAdapter db = new DBAdapter(getActivity());
				db.open();
				// The friends table is replaced as a whole by deleting and then inserting each
				// result, so friends the query no longer returns drop out of the cache.
				db.deleteAllFriends();
				for (int i = 0; i < result.size(); i++) {
					Friend f = result.get(i);
					db.insertOrUpdateFriend(f);
				}

				// Verifying if it's a new user. If so: Notifying friends and
				// saving a flag
				if (Utils.isNewUser(getActivity())) {
					// The new-user flag is cleared only after friends are notified. A new user
					// with no Ralrinex friends stays flagged, and notification is tried again on a
					// later fetch.
					if (result.size() > 0) { // Checking if there is any
												// friend
						Log.d(TAG,
								"Is a new user. Sending notification to friends: "
										+ result.toString());
						notifyFriendsOfNewLocalRegistration(result);
						Utils.storeNewUser(getActivity(), false);
					}

				}

				// facebookFriendsRetrieved is set before shouldRequestFriendsApps is read. That
				// method's answer decides whether apps come from the backend or the database.
				if (!isCancelled() && isAdded()) {
					((AppHunterApp) getActivity().getApplication()).facebookFriendsRetrieved = true;
					mGetAppsTask = new GetFriendsApplicationsTask(result, ((AppHunterApp) getActivity().getApplication()).shouldRequestFriendsApps());
					mGetAppsTask.execute();
				}

			}
		}

	}

	/**
	 * Attaches each friend's installed apps, from the backend when fromBackend is true and from
	 * the database otherwise. On success it replaces the shown list. A null result shows an error
	 * toast.
	 */
	private class GetFriendsApplicationsTask extends
			AsyncTask<Void, Void, List<Friend>> {

		private List<Friend> friendList;
		private boolean fromBackend;

		public GetFriendsApplicationsTask(List<Friend> friendList,
				boolean fromBackend) {
			this.friendList = friendList;
			this.fromBackend = fromBackend;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mListener != null) {
				mListener.onFetchingDataStarted(mTag);
			}
		}

		@Override
		protected List<Friend> doInBackground(Void... params) {

			List<Friend> appFriendRelationList = null;

			Log.d(TAG, "Requesting apps from friends...");

			// The database path never returns null. The backend path returns null when there is no
			// network, no Ralrinex user id, or when a 401 retry fails.
			if (!fromBackend) {
				appFriendRelationList = getAppFriendRelationListFromDatabase();
			} else {

				// Checking if there is network connectivity
				if (Utils.isNetworkAvailable(getActivity()
						.getApplicationContext())) {
					try {
						// On a 401 error it logs in once again with the stored Facebook id and
						// token and retries once. Any other error code leaves friendList as passed
						// in, so those friends are shown without fresh app data.
						friendList = getAppFriendRelationListFromBackend();
					} catch (RalrinexException e) {
						e.printStackTrace();
						if (e.getErrorCode() == 401) {

							Log.e(TAG,
									"Session expired. Login again and retrying...");

							if (loginWithCurrentCredentials()) {
								try {
									friendList = getAppFriendRelationListFromBackend();
								} catch (RalrinexException e2) {
									Log.e(TAG,
											"Second-time exception. Aborting...");
									e2.printStackTrace();
									return appFriendRelationList;
								}
							} else {
								return appFriendRelationList;
							}

						}
					}
					// If the backend call returned null because there is no user id, null is
					// returned here too and onPostExecute shows the error toast.
					appFriendRelationList = friendList;
				}
			}

			return appFriendRelationList;
		}

		/**
		 * Returns true only when both the stored Facebook id and the access token are valid and
		 * loginByFacebook succeeds.
		 */
		private boolean loginWithCurrentCredentials() {

			boolean loginResult = false;

			String facebookId = Utils
					.getStoredFacebookID(getActivity()
							.getApplicationContext());
			String accessToken = Utils
					.getStoredAccessToken(getActivity()
							.getApplicationContext());

			if (Utils.isValidString(facebookId)
					&& Utils.isValidString(accessToken)) {
				UserAuth auth = new UserAuth(
						getActivity().getApplicationContext());

				loginResult = auth.loginByFacebook(facebookId, accessToken);
			}

			return loginResult;
		}

		/**
		 * The copy holds the same Friend objects, so setRelatedApps also changes the entries of
		 * friendList. For example, with friends A (id1) and B (id2) and apps returned only for
		 * id2, B gets those apps and A keeps whatever apps it already had.
		 */
		private List<Friend> getAppFriendRelationListFromBackend()
				throws RalrinexException {

			List<Friend> friendsList = null;

			// Without a Ralrinex user id this returns null.
			if (Utils.isValidString(Ralrinex.getUserId())) {
				// Extracting users identifiers from User Friends list

				List<String> friendsIdsList = getUsersIdentifiersFromFriendsList(friendList);

				// Copying current friend list
				friendsList = new ArrayList<Friend>();
				friendsList.addAll(friendList);

				// Performing Ralrinex request
				if (friendsList.size() > 0) {

					UserAppsList appsList = new UserAppsList();
					appsList.fetchListFromUserIds(friendsIdsList);

					if (appsList != null) {

						for (int i = 0; i < friendsList.size(); i++) {

							Friend f = friendsList.get(i);
							// Linear search by Ralrinex user id; the first matching UserApps wins.
							for (int j = 0; j < appsList.size(); j++) {

								UserApps apps = appsList.get(j);
								if (apps.getUserId().equals(f.getId())) {
									f.setRelatedApps(apps);
									break;
								}

							}

						}
					}

					// Received data from backend
					// Updating local database info
					DBAdapter db = new DBAdapter(getActivity()
							.getApplicationContext());
					db.open();
					// Installations are deleted and rewritten from the fetched apps only when
					// there was at least one friend, so with no friends the cached installations
					// stay.
					db.deleteAllInstallations();
					for (int i = 0; i < appsList.size(); i++) {
						db.insertOrUpdateUserApps(appsList.get(i));
					}
				}

				// The sort by name replaces the descending Name order of the Ralrinex query. It
				// happens whenever a user id exists, even for an empty list.
				Collections.sort(friendsList, (new DataComparator()).new FriendComparatorByName());
			}
			return friendsList;
		}

		/**
		 * Attaches apps to the same Friend objects passed in and returns them in the same order.
		 * It never returns null.
		 */
		private List<Friend> getAppFriendRelationListFromDatabase() {

			// Reading info from database
			List<Friend> resultList = new ArrayList<Friend>();
			DBAdapter db = new DBAdapter(getActivity().getApplicationContext());
			db.open();
			for (int i = 0; i < friendList.size(); i++) {

				Friend f = friendList.get(i);
				List<App> appList = db.getInstalledAppsFromUser(f.getId());

				UserApps apps = new UserApps();
				apps.setAppInfoList(appList);
				apps.setUserId(f.getId());
				f.setRelatedApps(apps);

				resultList.add(f);
			}

			return resultList;
		}

		@Override
		protected void onPostExecute(List<Friend> result) {
			Log.d(TAG, "Retrieved everything. Displaying data...");

			// A result that arrives after cancellation or detachment is dropped. In that case the
			// listener is not told here that fetching ended; onStop has already reported it.
			if (isAdded() && !isCancelled()) {
				if (mListener != null) {
					mListener.onFetchingDataEnded(mTag);
				}

				if (result != null) {

					mFriendsList.clear();
					mFriendsList.addAll(result);
					
					mAdapter.notifyDataSetChanged();
					
					((AppHunterApp) getActivity().getApplication()).friendsAppsRetrieved = true;

				} else {
					Toast.makeText(
							getActivity(),
							getString(R.string.therewasanerror),
							Toast.LENGTH_LONG).show();
				}
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Maps friends to their Ralrinex ids in list order; an empty list gives an empty list.
	 */
	public ArrayList<String> getUsersIdentifiersFromFriendsList(
			List<Friend> friendList) {

		ArrayList<String> idsList = new ArrayList<String>();
		for (int i = 0; i < friendList.size(); i++) {
			Friend f = friendList.get(i);
			idsList.add(f.getId());
		}
		return idsList;
	}

	/**
	 * Send message to friends of a newly registered user
	 */
	private void notifyFriendsOfNewLocalRegistration(List<Friend> friendsList) {

		if (friendsList.size() > 0) {
			// Getting user ids from friend list
			ArrayList<String> userIdsList = getUsersIdentifiersFromFriendsList(friendsList);
			String userId = Ralrinex.getUserId();
			String username = Utils.getStoredUsername(getActivity());
			String facebookId = Utils.getStoredFacebookID(getActivity());

			// Getting local number of installed apps
			AppScan scan = new AppScan(getActivity());
			List<App> appList = scan.getInstalledApplications();

			// Describes the current user to their friends, with the app count taken from scanning
			// this device.
			Friend f = new Friend(userId, username, facebookId, appList.size());

			RalrinexNotifications.sendAsync(
					generateRegistrationMessage(f),
					userIdsList,
					new RalrinexListener<String>() {

						@Override
						public void onComplete(RalrinexResponse<String> response) {
							Log.d(TAG, "Notification sent successfully");
						}

						@Override
						public void onError(RalrinexError error) {
							Log.e(TAG,
									"Error while sending notifications. Error: "
											+ error);
						}

					});
		}
	}

	/**
	 * Builds the new-user notification as JSON with the app count, Facebook id, Ralrinex id, name
	 * and the new-user type. It returns null when f is null, when any of the three ids or name is
	 * not a valid string, or when a put fails.
	 */
	public String generateRegistrationMessage(Friend f) {

		String message = null;

		if (f != null && Utils.isValidString(f.getFacebookId())
				&& Utils.isValidString(f.getId())
				&& Utils.isValidString(f.getName())) {
			JSONObject json = new JSONObject();
			try {
				json.put(GCMIntentService.EXTRA_FRIENDAPPSCOUNT, f.getNumberApps());
				json.put(GCMIntentService.EXTRA_FRIENDFBID, f.getFacebookId());
				json.put(GCMIntentService.EXTRA_FRIENDRALRINEXID, f.getId());
				json.put(GCMIntentService.EXTRA_FRIENDNAME, f.getName());
				json.put(GCMIntentService.KEY_NOTIFTYPE, GCMIntentService.TYPE_NEWUSER);
				message = json.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return message;
	}

	public void setOnFetchingDataListener(OnFetchingDataListener listener) {
		mListener = listener;
	}

	/**
	 * Echoed back to the listener with every start and end notice, so one listener can tell
	 * fragments apart.
	 */
	public void setTag(String tag) {
		mTag = tag;
	}

}
