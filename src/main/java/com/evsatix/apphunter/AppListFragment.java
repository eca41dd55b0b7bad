/*
 * Shows a paged list of apps in one of three modes: global top downloads, apps installed among
 * friends, or one friend's apps under a header with photo, name and shared-app count. Each page is
 * loaded by a FetchDataTask, which reads the local database or the Ralrinex backend on a
 * background thread and retries once after a fresh Facebook-based login when the backend answers
 * 401. In onPostExecute it appends to or replaces mAppList and refreshes the adapter. Scrolling to
 * the last loaded row starts the next page at offset mAppList.size(), until a short page sets
 * mAbortLoadingMore. The mode in place when onActivityCreated runs decides the adapter's mode, the
 * first fetch and the header.
 */
package com.evsatix.apphunter;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.entities.RalrinexEntity;
import com.evsatix.apphunter.ui.AppDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AppListFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {


	/**
	 * Rows requested per fetch; a page with fewer rows than this is taken as the last one and ends
	 * load-more.
	 */
	private final int PAGESIZE = 20;
	private static final String TAG = "AppListFragment";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onActivityCreated.
	 */
	private static final String KEY_APPLIST = "appList";
	private static final String KEY_ONLINE = "online";
	private static final String KEY_CURRENTMODE = "currentMode";
	private static final String KEY_CURRENTPOSITION = "currentListPosition";
	/**
	 * Handed to the adapter when it is created and afterwards changed only in place through addAll
	 * and clear; onItemClick and onScroll read positions and size from it.
	 */
	private ArrayList<App> mAppList = new ArrayList<App>();
	private ListView mAppListView;
	private AppAdapter adapter;
	private FetchDataTask mFetchDataTask;
	private ImageView photo;
	private Friend mFriend;
	private TextView name;
	private TextView apps;

	/**
	 * Lock around the mLoadingMore check in onScroll.
	 */
	private Object syncObject = new Object();
	/**
	 * Set when a page comes back shorter than PAGESIZE; while true, loadMoreApps removes the
	 * footer instead of fetching.
	 */
	private boolean mAbortLoadingMore;
	/**
	 * True from the start of a load-more until onPostExecute or onStop; keeps onScroll from
	 * queueing a second page request meanwhile.
	 */
	private boolean mLoadingMore;
	/**
	 * Count shown in the USER header; set by setFriend and recomputed from the database whenever a
	 * friend's apps are read locally.
	 */
	private int totalFriendApps;
	private View mLoadMoreView;
	private TextView mAppTextView;
	private RelativeLayout mAppRelativeLayout;
	/**
	 * Top row last reported by onScroll, saved so the list can scroll back there after recreation.
	 */
	private int firstVisibleItem = 0;
	/**
	 * Written by the Ralrinex callbacks and read by the waiting background thread in
	 * getTopDownloadedApps; null means the request succeeded.
	 */
	private RalrinexError requestError = null;
	/**
	 * Source used for later load-more pages, so they come from the same place as the first page.
	 */
	private boolean isDataRequestedOnline = false;
	private MODE mCurrentMode = MODE.GLOBAL;
	private OnFetchingDataListener mListener;
	/**
	 * Passed to every listener callback so one listener can tell several fragments apart.
	 */
	private String mTag;

	// Reloads the shown friend's apps when the friends data has changed
	BroadcastReceiver reloadFriendsBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// getActivity() returns null once the fragment is detached, so nothing runs then.
			if (isAdded())
			{
				DBAdapter db = new DBAdapter(getActivity().getApplicationContext());
				db.open();

				if (mCurrentMode == MODE.USER && mFriend != null)
				{
					// Friends are compared by id, not by instance, so only a change to the friend
					// currently shown triggers a reload.
					Friend receivedFriend = intent.getExtras().getParcelable("friend");
					if (receivedFriend != null && receivedFriend.getId().equals(mFriend.getId()))
					{
						// Reads from the local database and replaces the list from offset 0.
						new FetchDataTask(mCurrentMode, 0, PAGESIZE, false, true).execute();
					}
				}
			}
		}
	};

	BroadcastReceiver loginByRalrinexCompletedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// We have to replace the existing collection, as we are fetching new data
			mFetchDataTask = new FetchDataTask(mCurrentMode, 0, PAGESIZE, false, true);
			mFetchDataTask.execute();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout rootView = (LinearLayout) inflater.inflate(
				R.layout.fragment_app_list, container, false);

		mAppTextView = (TextView)rootView.findViewById(R.id.appList_textViewHeader);

		mAppRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.appList_friendHeader);
		photo = (ImageView)rootView.findViewById(R.id.photo);
		name = (TextView)rootView.findViewById(R.id.name);
		apps = (TextView)rootView.findViewById(R.id.apps);
		// Footer row shown while the next page loads; it is inflated without a parent because
		// addFooterView attaches it.
		mLoadMoreView = getActivity().getLayoutInflater().inflate(R.layout.cell_loadmore_footer, null);


		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Register for notification of changes in the friends data
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reloadFriendsBroadcastReceiver, new IntentFilter("friendsDataChanged"));

		setHasOptionsMenu(true);
		mAppListView = (ListView)getView().findViewById(R.id.appList);
		// The adapter receives the mode as it stands now, so setMode or setFriend must be called
		// before this point.
		adapter = new AppAdapter(getActivity().getApplicationContext(), mAppList, mCurrentMode);

		// We need to set RemoteImageCache instance for the first time
		if (!RemoteImageCacheHelper.hasBeenInitialized())
			RemoteImageCacheHelper.initialize(getActivity().getApplicationContext());

		adapter.setRemoteImageCache(RemoteImageCacheHelper.getInstance());
		// The footer is added before setAdapter, which older ListView versions require, and stays
		// hidden until a load-more begins.
		mAppListView.addFooterView(mLoadMoreView);
		mLoadMoreView.setVisibility(View.GONE);
		mAppListView.setAdapter(adapter);
		mAppListView.setOnItemClickListener(this);

		mAppListView.setOnScrollListener(this);

		// Restore the previous state if it was saved, otherwise fetch the data
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CURRENTMODE) && savedInstanceState.containsKey(KEY_APPLIST))
		{
			mCurrentMode = (MODE)savedInstanceState.getSerializable(KEY_CURRENTMODE);
			List<App> appList = savedInstanceState.getParcelableArrayList(KEY_APPLIST);
			isDataRequestedOnline = savedInstanceState.getBoolean(KEY_ONLINE, false);
			if (appList != null)
			{
				mAppList.addAll(appList);
				adapter.notifyDataSetChanged();

				if (savedInstanceState.containsKey(KEY_CURRENTPOSITION))
				{
					// Only a position within the restored list is used; for example, a saved
					// position 25 with 20 restored rows is ignored.
					int pos = savedInstanceState.getInt(KEY_CURRENTPOSITION);
					if (pos <= mAppList.size())
						mAppListView.setSelection(pos);
				}

			}
			else
			{
				// The mode was saved but no list, which happens when the list was empty on save;
				// the first page is read locally whatever KEY_ONLINE held.
				mFetchDataTask = new FetchDataTask(mCurrentMode, 0, PAGESIZE, false, false);
				mFetchDataTask.execute();
			}
		}
		else
		{
			// On a fresh start the launching intent decides whether data comes from the backend.
			isDataRequestedOnline = (getActivity().getIntent().hasExtra(AppsListActivity.EXTRA_GETDATAFROMBACKEND));

			// In global mode the application can force a backend request for top downloads.
			if (((AppHunterApp)getActivity().getApplication()).shouldRequestTopDownloadedApps())
			{
				if (mCurrentMode == MODE.GLOBAL)
				{
					isDataRequestedOnline = true;
				}
			}

			mFetchDataTask = new FetchDataTask(mCurrentMode, 0, PAGESIZE, isDataRequestedOnline, false);
			mFetchDataTask.execute();
		}

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginByRalrinexCompletedBroadcastReceiver, new IntentFilter("loginCompleted"));
	}

	@Override 
	public boolean onOptionsItemSelected (MenuItem item)
	{
		// Refresh always goes to the backend and replaces the list from offset 0; while any task,
		// first page or load-more, is still running, the request is only logged.
		if (item.getItemId() == R.id.action_refresh)
		{
			if (mFetchDataTask != null && mFetchDataTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				Log.d(TAG, "User tried to refresh, but the task is already working. Ignoring...");
			}
			else
			{
				mFetchDataTask = new FetchDataTask(mCurrentMode, 0, PAGESIZE, true, true);
				mFetchDataTask.execute();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override 
	public void onStart()
	{
		super.onStart();
		// The header is redrawn on each start so it follows the mode and friend set through
		// setMode or setFriend.
		setHeader();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// An empty list is not saved, so the restore path in onActivityCreated fetches again
		// instead.
		if (mAppList.size() > 0)
		{
			outState.putParcelableArrayList(KEY_APPLIST, mAppList);
			outState.putInt(KEY_CURRENTPOSITION, firstVisibleItem);
		}
		outState.putSerializable(KEY_CURRENTMODE, mCurrentMode);
		outState.putBoolean(KEY_ONLINE, isDataRequestedOnline);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop()
	{
		// cancel(true) interrupts the background thread; an interrupted wait in
		// getTopDownloadedApps becomes a 408 error.
		if (mFetchDataTask != null)
			mFetchDataTask.cancel(true);

		// A cancelled task never reaches onPostExecute, so a load-more cut short here may start again.
		mLoadingMore = false;

		// Stops any progress indicator the listener started in onPreExecute.
		if (mListener != null)
			mListener.onFetchingDataEnded(mTag);

		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		// Pairs the two registrations made in onActivityCreated.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginByRalrinexCompletedBroadcastReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadFriendsBroadcastReceiver);

		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		adapter.setRemoteImageCache(null);
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		// Leaving the global list marks top downloads as retrieved, the same flag a successful
		// global page sets.
		if (mCurrentMode == MODE.GLOBAL)
			((AppHunterApp)getActivity().getApplication()).topDownloadedAppsRetrieved = true;

		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A position at or past the list size is the load-more footer and is ignored.
		if (position < mAppList.size())
		{
			App app = mAppList.get(position);
			AnalyticsUtils.logDownloadClickEvent(getActivity().getApplicationContext(), app.getPackageName(), app.isInstalledOnCurrentDevice());

			// Installed apps open a detail dialog; others open their store page.
			if (app.isInstalledOnCurrentDevice())
			{
				Bundle args = new Bundle();
				args.putParcelable(AppDialog.KEY_APP, app);

				AppDialog newFragment = new AppDialog();
				newFragment.setArguments(args);
				newFragment.show(this.getChildFragmentManager(), "tag");
			} else {
				// The market scheme is tried first; when no activity handles it, the web store URL
				// is opened instead.
				try
				{
					Intent i = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("market://details?id=" + app.getPackageName()));
					getActivity().startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					Intent i = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
					startActivity(i);
				}
			}
		}
	}

	/**
	 * Looks only in the shared image cache, with no listener; returns null when the package name
	 * is invalid, the cache is not set up or the image is not cached.
	 */
	private Bitmap getAppImage(App app)
	{
		if (Utils.isValidString(app.getPackageName()))
		{
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.app = app;

			if (RemoteImageCacheHelper.getInstance() != null)
			{
				Bitmap image = RemoteImageCacheHelper.getInstance().getImage(imageInfo);

				if (image != null)
				{
					return image;
				}
			}
		}

		return null;
	}

	/**
	 * Switches to USER mode; call before onActivityCreated so the adapter, the first fetch and the
	 * header use it.
	 */
	public void setFriend(Friend fr, int appsCount)
	{
		mFriend = fr;
		totalFriendApps = appsCount;
		mCurrentMode = MODE.USER;
	}

	public void setMode(MODE m)
	{
		mCurrentMode = m;
	}

	/**
	 * In USER mode mFriend must be non-null, since its name and image are read directly.
	 */
	public void setHeader()
	{
		switch (mCurrentMode)
		{
		case FRIENDS:
			mAppTextView.setText(R.string.title_section3);
			mAppTextView.setVisibility(View.VISIBLE);
			mAppRelativeLayout.setVisibility(View.GONE);
			break;
		case GLOBAL:
			mAppTextView.setText(R.string.title_section2);
			mAppTextView.setVisibility(View.VISIBLE);
			mAppRelativeLayout.setVisibility(View.GONE);
			break;
		case USER:
			mAppTextView.setVisibility(View.GONE);
			mAppRelativeLayout.setVisibility(View.VISIBLE);
			setFriendImage(photo, mFriend);
			name.setText(mFriend.getName());
			// For example, 12 shared apps gives "12 " followed by the sharedapps string.
			apps.setText(totalFriendApps + " " + getString(R.string.sharedapps));
			break;
		}	
	}

	/**
	 * Shows the placeholder first, then a bitmap returned at once by the cache; the listener in
	 * imageInfo replaces the image whenever it is called with a bitmap.
	 */
	private void setFriendImage(final ImageView imageView, Friend f)
	{
		imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.user0));
		if (Utils.isValidString(f.getFacebookId()) && RemoteImageCacheHelper.getInstance() != null)
		{
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.friend = f;

			imageInfo.mListener = new RemoteImageCache.RemoteImageCacheListener() {
				@Override
				public void onImageRetrieved(Bitmap bmp)
				{
					imageView.setImageBitmap(bmp);
				}

				@Override
				public void onImageNotRetrieved()
				{
				}
			};

			if (RemoteImageCacheHelper.getInstance() != null)
			{
				Bitmap bmp = RemoteImageCacheHelper.getInstance().getImage(imageInfo);

				if (bmp != null)
				{
					imageView.setImageBitmap(bmp);
				}
			}
		}
	}

	/**
	 * Loads one page for the mode captured at construction: skip is the row offset, fromBackend
	 * picks backend or database, and replaceCurrentCollection decides whether onPostExecute clears
	 * the list before adding the page.
	 */
	private class FetchDataTask extends AsyncTask<Void, Void, List<App>>
	{
		private int skip;
		private int pageSize;
		private boolean fromBackend;
		private boolean replaceCurrentCollection;
		private MODE mode;

		public FetchDataTask(MODE mode, int skip, int pageSize, boolean fromBackend, boolean replace)
		{
			this.mode = mode;
			this.skip = skip;
			this.pageSize = pageSize;
			this.fromBackend = fromBackend;
			this.replaceCurrentCollection = replace;
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the background work, so the listener can show progress.
			if (mListener != null)
				mListener.onFetchingDataStarted(mTag);

			super.onPreExecute();
		}

		@Override
		protected List<App> doInBackground(Void... params) {
			List<App> list = null;

			// When detached, the task returns null without touching the database.
			if (isAdded())
			{
				AppScan scan = new AppScan(getActivity().getApplicationContext());
				DBAdapter db = new DBAdapter(getActivity().getApplicationContext());
				db.open();

				switch (mode)
				{
				case GLOBAL:

					if (fromBackend)
					{
						Log.d(TAG, "Fetching top downloaded apps from Ralrinex...");
						try {
							list = getTopDownloadedApps(skip, pageSize);
						} catch (RalrinexException e) {
							e.printStackTrace();
							// Only a 401 gets a relogin and one retry; any other error leaves list
							// null, which onPostExecute reports as a failure.
							if (e.getErrorCode() == 401)
							{
								Log.e(TAG, "Session expired. Login again and retrying...");
								if (loginWithCurrentCredentials())
								{
									try
									{
										list = getTopDownloadedApps(skip, pageSize);
									}catch (RalrinexException ex2) {
										Log.e(TAG, "Consecutive exception. Aborting...");
										ex2.printStackTrace();
										// Leaves the switch with list still null, skipping the
										// database writes.
										break;
									}
								}
								else
								{
									break;
								}
							}
						}

						if (list != null)
						{
							// Installation status is set before the apps are stored locally.
							scan.setAppLocalInstallationStatus(list);

							// We insert all the apps in our local DB
							for (int i = 0; i < list.size(); i++)
							{
								App app = list.get(i);
								db.insertOrUpdateApp(app);
							}
						}
					}
					else
					{
						Log.d(TAG, "Fetching top downloaded apps from local database...");
						list = db.getTopDownloadedApps(skip, pageSize);
						scan.setAppLocalInstallationStatus(list);
					}

					break;
					case FRIENDS:
						Log.d(TAG, "Fetching data from friends locally...");
						list = db.getTopInstalledApps(skip, pageSize);
						scan.setAppLocalInstallationStatus(list);

						break;

					default:
						// The default branch serves USER mode; without a friend the result is
						// null.
						if (mFriend != null)
						{
							UserApps userapps = new UserApps();
							userapps.setUserId(mFriend.getId());

							if (fromBackend)
							{
								Log.d(TAG, "Fetching friends applications from Ralrinex..");
								try {
									list = getFriendApplicationsFromBackend(mFriend);
								} catch (RalrinexException e) {
									e.printStackTrace(); 

									// A non-401 error, a failed relogin or a second error all
									// leave the switch with list null.
									if (e.getErrorCode() == 401)
									{
										Log.e(TAG, "Session expired. Login again and retrying...");
										if (loginWithCurrentCredentials())
										{
											try
											{
												list = getFriendApplicationsFromBackend(mFriend);

											}catch (RalrinexException ex2) {
												Log.e(TAG, "Consecutive exception. Aborting...");
												ex2.printStackTrace();
												break;
											}
										}
										else
											break;
									}
									else
										break;
								}
							}
							else
							{
								Log.d(TAG, "Fetching friends applications from local database..");
								list = db.getInstalledAppsFromUser(mFriend.getId(), skip, pageSize);
								// The total is recomputed here; for example, 13 rows returned for
								// a page of 20 also marks this as the last page.
								totalFriendApps = db.getInstalledAppsCountFromUser(mFriend.getId());
								if (list.size() < PAGESIZE)
									mAbortLoadingMore = true;
							}

							// The page is attached to the friend as its related apps before its
							// installation status is set.
							userapps.setAppInfoList(list);
							mFriend.setRelatedApps(userapps);

							list = (userapps.getAppInfoList());
							scan.setAppLocalInstallationStatus(list);
						}
				}
			}

			return list;
		}

		@Override
		protected void onPostExecute(List<App> result) {
			Log.d(TAG, "Retrieved everything. Displaying data...");

			if (isAdded())
			{
				// Cleared first so a new load-more can start whatever the outcome.
				mLoadingMore = false;
				// Any null result shows an error or offline toast, depending on the network, and
				// then broadcasts doLogout.
				if (result == null)
				{

					if (mListener != null)
						mListener.onFetchingDataEnded(mTag);

					if (Utils.isNetworkAvailable(getActivity()))
					{
						Toast.makeText(getActivity(), getText(R.string.therewasanerror), Toast.LENGTH_LONG).show();
						Log.d(TAG, "Failed retrieving user apps");
					}
					else
					{
						Toast.makeText(getActivity().getApplicationContext(), getText(R.string.offlinemessage), Toast.LENGTH_LONG).show();
					}

					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("doLogout"));
				}
				else
				{
					if (mCurrentMode == MODE.GLOBAL)
					{
						((AppHunterApp)getActivity().getApplication()).topDownloadedAppsRetrieved = true;
					}

					// For example, a refresh returning 20 rows leaves exactly those 20; a
					// load-more adds them after the existing rows.
					if (replaceCurrentCollection)
						mAppList.clear();

					mAppList.addAll(result);

					// For example, a page of 7 rows ends paging and drops the footer; a full page
					// of 20 re-adds the footer if an earlier short page removed it.
					if (result.size() < PAGESIZE)
					{
						mAbortLoadingMore = true;
						mAppListView.removeFooterView(mLoadMoreView);
					}
					else
					{
						mAbortLoadingMore = false;
						if (mAppListView.getFooterViewsCount() == 0)
							mAppListView.addFooterView(mLoadMoreView);
					}

					// The list data is already changed above; a cancelled task skips the header,
					// redraw and listener call.
					if (!isCancelled())
					{
						setHeader();
						adapter.notifyDataSetChanged();
						if (mListener != null)
							mListener.onFetchingDataEnded(mTag);
					}
				}
			}

			super.onPostExecute(result);
		}

		/**
		 * Blocks on the backend, so it must be called on the background thread; returns false when
		 * no Facebook id or token is stored.
		 */
		private boolean loginWithCurrentCredentials()
		{
			boolean loginResponse = false;
			String facebookID = Utils.getStoredFacebookID(getActivity().getApplicationContext());
			String facebookToken = Utils.getStoredAccessToken(getActivity().getApplicationContext());
			if (Utils.isValidString(facebookID) && Utils.isValidString(facebookToken))
			{
				UserAuth auth = new UserAuth(getActivity().getApplicationContext());
				loginResponse = auth.loginByFacebook(facebookID, facebookToken);
			}

			return loginResponse;
		}

		/**
		 * The callbacks only record an error and release the latch, so whatever the returned list
		 * holds was put there by fetchTopDownloadedList; the first argument receives the task's
		 * skip.
		 */
		private List<App> getTopDownloadedApps(int pageIndex, int pageSize) throws RalrinexException {
			// Waits at most 30 seconds for either callback. If none arrives in time, a timeout
			// error is thrown.
			final CountDownLatch signal = new CountDownLatch(1);
			// Reset before each request so an error from an earlier call is not reported again.
			requestError = null;

			AppInfoList appList = new AppInfoList();
			appList.fetchTopDownloadedList(pageIndex, pageSize, getActivity(), new RalrinexListener<ArrayList<RalrinexEntity>>() {
				@Override
				public void onComplete(RalrinexResponse<ArrayList<RalrinexEntity>> response) {
					requestError = null;
					signal.countDown();
				}

				@Override
				public void onError(RalrinexError error) {
					requestError = error;
					signal.countDown();
				}
			});

			try {
				// No answer within 30 seconds is reported as a request timeout
				if (!signal.await(30, TimeUnit.SECONDS))
					requestError = new RalrinexError(408, 408, "No answer in 30 seconds");
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				// An interrupted wait is reported as a request timeout
				requestError = new RalrinexError(408, e1.getLocalizedMessage(), 408, e1.getLocalizedMessage(), e1.getMessage(), e1.getLocalizedMessage());
			}

			// The caller looks at the error code, for example 401 to relogin.
			if (requestError != null)
			{
				throw new RalrinexException(requestError);
			}

			return appList;
		}

		/**
		 * Requests the apps for this single friend, attaches the matching entry to the friend,
		 * stores every returned entry locally and returns one page.
		 */
		private List<App> getFriendApplicationsFromBackend(Friend f) throws RalrinexException
		{
			// First, we have to request the app list for this friend
			List<String> friendsIdsList = new ArrayList<String>();
			friendsIdsList.add(f.getId());

			UserAppsList appsList = new UserAppsList();
			try {
				appsList.fetchListFromUserIds(friendsIdsList);

				// Bind the list to the Friend instance
				if (appsList != null)
				{
					// The first entry whose user id matches the friend is kept.
					for (int j = 0; j < appsList.size(); j++)
					{
						UserApps userApps = appsList.get(j);
						if (userApps.getUserId().equals(f.getId()))
						{
							f.setRelatedApps(userApps);
							break;
						}
					}
				}

				// Save this list to our local database
				DBAdapter db = new DBAdapter(getActivity().getApplicationContext());
				db.open();
				for (int i = 0; i < appsList.size(); i++)
				{
					UserApps userApps = appsList.get(i);
					db.insertOrUpdateUserApps(userApps);
				}

				// Returns the page of the friend's apps, ordered by installation date, that the
				// task's skip and pageSize select.
				List<App> apps = f.getRelatedApps().getAppInfoListOrderedByInstallationDate();
				// For example, 45 apps with skip 40 gives rows 40 to 44; skip 60 clamps both ends
				// to 45 and gives an empty list.
				return new ArrayList<App>(apps.subList(Math.min(skip, apps.size()), Math.min(skip + pageSize, apps.size())));

			} catch (RalrinexException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Starts the next page at the current list size, for example skip 40 after two full pages,
	 * reading from the source chosen by isDataRequestedOnline.
	 */
	private Runnable loadMoreApps = new Runnable() {
		public void run() {
			if (!mAbortLoadingMore)
			{
				mLoadingMore = true;
				mLoadMoreView.setVisibility(View.VISIBLE);
				mFetchDataTask = new FetchDataTask(mCurrentMode, mAppList.size(), PAGESIZE, isDataRequestedOnline, false);
				mFetchDataTask.execute();
			}
			else
				mAppListView.removeFooterView(mLoadMoreView);
		}
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// For example, with 20 rows, a first visible row of 14 and 6 visible rows, lastInScreen is
		// 20 and the next page is requested.
		int lastInScreen = firstVisibleItem + visibleItemCount;

		this.firstVisibleItem = firstVisibleItem;

		// Load the next page when the last loaded item becomes visible
		if (visibleItemCount >= 1 && lastInScreen == mAppList.size())
		{
			synchronized (syncObject)
			{

				// runOnUiThread runs the Runnable at once when already on the UI thread, where
				// onScroll is called.
				if (!mLoadingMore)
					getActivity().runOnUiThread(loadMoreApps);
			}
		}
	}

	public void setOnFetchingDataListener(OnFetchingDataListener listener)
	{
		mListener = listener;
	}

	public void setTag(String tag)
	{
		mTag = tag;
	}

	/**
	 * GLOBAL lists top downloads, FRIENDS the apps most installed among friends, USER one friend's
	 * apps.
	 */
	public enum MODE
	{
		GLOBAL,
		FRIENDS,
		USER
	}
}
