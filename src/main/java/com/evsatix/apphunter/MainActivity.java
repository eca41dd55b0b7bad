/*
 * Runs sign-in and then the main three-tab screen. onCreate opens the Facebook session, signIn
 * picks the backend path, and every path ends in signInListener. That listener moves to the UI
 * thread, where onSignedIn builds the pager once, broadcasts loginCompleted and starts the sync
 * and blacklist services. The refresh icon spins while mRefreshingTagSet is non-empty: the
 * activity adds its own TAG before sign-in, and the section fragments add and remove their tags
 * through OnFetchingDataListener. A doLogout local broadcast clears the stored credentials and
 * finishes the activity.
 */
package com.evsatix.apphunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.HashSet;

/**
 * The app's start. It signs the user in (refreshing a stored session, or registering or logging in
 * with the phone's Facebook account), then shows three sections: the friends, the apps most
 * downloaded by all users, and the apps most installed among friends.
 */
public class MainActivity extends ActionBarActivity implements ActionBar.TabListener, OnFetchingDataListener {

	private static final String TAG = "MainActivity";
	/**
	 * Tab titles in page order. The same strings serve as fragment tags, so they must differ from
	 * each other and from TAG for the refresh set to track each fetch separately.
	 */
	private static final int[] SECTION_TITLES = { R.string.title_section1, R.string.title_section2,
			R.string.title_section3 };

	private ViewPager mViewPager;
	private MenuItem mRefreshItem;
	private MenuItem mInviteItem;
	private UserAuth mUserAuth;
	// fetches running in the sections, and this activity's sign-in, while the refresh icon spins
	private HashSet<String> mRefreshingTagSet = new HashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// With a limit of two, the pages off screen are kept rather than destroyed, so all three
		// sections stay created.
		mViewPager.setOffscreenPageLimit(SECTION_TITLES.length - 1);
		// Swiping moves the tab to match; onTabSelected handles the other direction.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				getSupportActionBar().setSelectedNavigationItem(position);
			}
		});
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(logoutRequestedBroadcastReceiver,
				new IntentFilter("doLogout"));

		// opened from a notification: show that friend's apps, once: not again when the activity is recreated
		if (savedInstanceState == null && getIntent().getBooleanExtra("launchFriendDetail", false)) {
			Intent i = new Intent(this, AppsListActivity.class);
			i.putExtras(getIntent().getExtras());
			startActivity(i);
		}

		// Added before sign-in starts so the icon spins from the first menu build. The success
		// path and the error path both remove it.
		mRefreshingTagSet.add(TAG);
		mUserAuth = new UserAuth(getApplicationContext());
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					signIn(session);
				} else {
					Log.e(TAG, "Facebook sign-in failed: " + exception);
					// Reports -1 for a session that did not open; signInListener only logs the
					// code.
					signInListener.onError(-1);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutRequestedBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * A stored session is refreshed, and on failure the stored Facebook credentials log in again.
	 * Without one, the Facebook user is registered, or logged in when already registered.
	 */
	private void signIn(final Session session) {
		// A non-blank stored backend token selects the refresh path; anything else goes through
		// the Graph request.
		if (Utils.isValidString(Utils.getStoredRalrinexToken(this))) {
			mUserAuth.refreshSessionToken(new UserAuthListener() {
				@Override
				public void onComplete(String response) {
					signInListener.onComplete(response);
				}

				@Override
				public void onError(int errorCode) {
					// The fallback uses the stored Facebook id and access token rather than the
					// open session, and its result goes straight to signInListener.
					mUserAuth.loginByFacebook(Utils.getStoredFacebookID(MainActivity.this),
							Utils.getStoredAccessToken(MainActivity.this), signInListener);
				}
			});
		} else {
			// Without a token, the Graph "me" request supplies the user to register. A null user,
			// as on a failed request, is reported as error -1.
			Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user != null) {
						mUserAuth.registerByFacebook(session, user, signInListener);
					} else {
						signInListener.onError(-1);
					}
				}
			}).executeAsync();
		}
	}

	/**
	 * Both callbacks post to the UI thread before touching views, the menu or the refresh set, so
	 * they work whatever thread UserAuth calls back on.
	 */
	private UserAuthListener signInListener = new UserAuthListener() {
		@Override
		public void onComplete(final String response) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onSignedIn(response);
				}
			});
		}

		@Override
		public void onError(int errorCode) {
			Log.e(TAG, "Sign-in failed: " + errorCode);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Removes only this activity's entry to stop its part of the spinner. On
					// failure no sections are built, so only the toast remains.
					onFetchingDataEnded(TAG);
					Toast.makeText(MainActivity.this, R.string.therewasanerror, Toast.LENGTH_LONG).show();
				}
			});
		}
	};

	private void onSignedIn(String response) {
		// The adapter is set only on the first successful sign-in, so another call to onSignedIn
		// adds no second set of tabs.
		if (mViewPager.getAdapter() == null) {
			showSections();
		}
		// Sent as a local broadcast with the extra loginCompleted set to true, for receivers of
		// the loginCompleted action.
		Intent loginCompleted = new Intent("loginCompleted");
		loginCompleted.putExtra("loginCompleted", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(loginCompleted);
		onFetchingDataEnded(TAG);

		// Both services start after every successful sign-in; startService on a service that is
		// already running only delivers another start command to it.
		startService(new Intent(this, AppSyncService.class));
		startService(new Intent(this, BlackListService.class));
		if (UserAuth.USER_REGISTERED.equals(response)) {
			startActivity(new Intent(this, ShowcaseActivity.class));
		}
	}

	private void showSections() {
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				String tag = getString(SECTION_TITLES[position]);
				if (position == 0) {
					FriendsListFragment friends = new FriendsListFragment();
					friends.setOnFetchingDataListener(MainActivity.this);
					friends.setTag(tag);
					return friends;
				}
				AppListFragment apps = new AppListFragment();
				apps.setMode(position == 1 ? AppListFragment.MODE.GLOBAL : AppListFragment.MODE.FRIENDS);
				apps.setOnFetchingDataListener(MainActivity.this);
				apps.setTag(tag);
				return apps;
			}

			@Override
			public int getCount() {
				return SECTION_TITLES.length;
			}
		});
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int title : SECTION_TITLES) {
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
		}
	}

	@Override
	protected void onResume() {
		// The item is null until the menu exists. Returning to the activity re-enables invite,
		// which a tap disables.
		if (mInviteItem != null) {
			mInviteItem.setEnabled(true);
		}
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.global, menu);
		mRefreshItem = menu.findItem(R.id.action_refresh);
		mInviteItem = menu.findItem(R.id.action_addfriends);
		// The menu can be built after fetches have already started, so the icon takes its state
		// from the set at that moment.
		setRefreshActionButtonState(mRefreshingTagSet.size() > 0);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// a refresh goes on to the sections
		if (item.getItemId() == R.id.action_addfriends) {
			// Stays disabled until onResume, so a second tap can't open another chooser in the
			// meantime.
			mInviteItem.setEnabled(false);
			AnalyticsUtils.logInviteClickEvent(this);
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareappoverview));
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing until onCreateOptionsMenu has found the item; that method then applies the
	 * current state itself.
	 */
	private void setRefreshActionButtonState(boolean refreshing) {
		if (mRefreshItem == null) {
			return;
		}
		// Swaps in the spinning view only when none is set and removes it only when one is, so
		// repeated calls with the same state change nothing.
		if (refreshing && MenuItemCompat.getActionView(mRefreshItem) == null) {
			ImageView iv = (ImageView) LayoutInflater.from(this).inflate(R.layout.refresh_menuitem, null);
			Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotation);
			// Repeats forever, so the icon keeps turning until the branch below removes the view.
			rotation.setRepeatCount(Animation.INFINITE);
			iv.startAnimation(rotation);
			MenuItemCompat.setActionView(mRefreshItem, iv);
		} else if (!refreshing && MenuItemCompat.getActionView(mRefreshItem) != null) {
			// The animation is cleared before the view is detached, so it does not keep running on
			// a view that is no longer shown.
			MenuItemCompat.getActionView(mRefreshItem).clearAnimation();
			MenuItemCompat.setActionView(mRefreshItem, null);
		}
	}

	@Override
	public void onFetchingDataStarted(String fragmentTag) {
		// Being a set, a tag started twice needs only one end. For example, with {TAG, tab 2},
		// ending tab 2 leaves size 1 and the icon keeps spinning; ending TAG then empties the set
		// and stops it.
		mRefreshingTagSet.add(fragmentTag);
		setRefreshActionButtonState(true);
	}

	@Override
	public void onFetchingDataEnded(String fragmentTag) {
		mRefreshingTagSet.remove(fragmentTag);
		setRefreshActionButtonState(mRefreshingTagSet.size() > 0);
	}

	/**
	 * A screen could not go on: forget the stored credentials, close the Facebook session and
	 * close.
	 */
	BroadcastReceiver logoutRequestedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null value removes each key, so the next signIn finds no token and takes the Graph
			// path.
			Utils.storeRalrinexToken(MainActivity.this, null);
			Utils.storeFacebookID(MainActivity.this, null);
			Utils.storeAccessToken(MainActivity.this, null);
			if (Session.getActiveSession() != null) {
				// Also clears the cached Facebook token information, so the next start has to open
				// a session from scratch.
				Session.getActiveSession().closeAndClearTokenInformation();
			}
			finish();
		}
	};

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Maps the tab to its page; the page listener set in onCreate maps the page back to its
		// tab.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
