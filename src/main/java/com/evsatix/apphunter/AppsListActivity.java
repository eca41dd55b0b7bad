/*
 * Shows one friend's app list, received as intent extras, and drives a refresh spinner in the
 * action bar. onCreate checks the friend id, clears that friend's notification and hands a Friend
 * to the AppListFragment, which reports fetch start and end through OnFetchingDataListener. Each
 * running fetch, and a pending login, is kept as a tag in mRefreshingTagSet, and the spinner stays
 * on while that set is not empty. A "loginCompleted" broadcast drops the login tag, and a
 * "doLogout" broadcast closes the screen, but only while the activity is resumed.
 */
package com.evsatix.apphunter;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinex.org.Ralrinex;

import java.util.HashSet;

public class AppsListActivity extends ActionBarActivity implements OnFetchingDataListener {

	public final static String EXTRA_ID = "id";
	public final static String EXTRA_FACEBOOKID = "facebookId";
	public final static String EXTRA_NAME = "name";
	public final static String EXTRA_FRIENDNAME = "name";
	public final static String EXTRA_NUMBER_APPS = "numberApps";
	public final static String EXTRA_GETDATAFROMBACKEND = "getDataFromBackend";
	private static final String TAG = "AppsListActivity";
	
	private MenuItem mRefreshItem;
	private MenuItem mInviteItem;
	
	// this is used to track which refreshing queries are currently being executed, and whether we have to hide the
	// "refreshing" indicator or not
	private HashSet<String> mRefreshingTagSet = new HashSet<String>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_list);

		Intent i = getIntent();

		String id = i.getStringExtra(EXTRA_ID);
		String name = i.getStringExtra(EXTRA_FRIENDNAME);
		String fbId = i.getStringExtra(EXTRA_FACEBOOKID);
		// A missing count arrives as -1 and is passed to the fragment unchanged.
		int totalApps = i.getIntExtra(EXTRA_NUMBER_APPS, -1);

		// When finish() is called here, onCreate still goes on to set up the action bar and
		// register the login receiver, which onDestroy removes.
		if (id == null) {
			Log.e(TAG, "Supplied friend id is invalid.");
			finish();
		} else {
			//dismiss notification
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification is cancelled by the hash code of the friend id, so it only matches
			// one posted under that same integer.
			notificationManager.cancel(id.hashCode());

			// The fragment comes from the layout set above, so setContentView must run first; if
			// the lookup returns null the activity finishes.
			AppListFragment appListFragment = (AppListFragment) getSupportFragmentManager().findFragmentById(R.id.applist_content);
			if (appListFragment == null) {
				Log.e(TAG, "Could not find AppListFragment");
				finish();
			} else {
				Friend fr = new Friend(id, name, fbId);
				appListFragment.setFriend(fr, totalApps);
				appListFragment.setOnFetchingDataListener(this);
			}
		}

		setupActionBar();
		//registrazione a notifiche per la login in corso
		LocalBroadcastManager.getInstance(this).registerReceiver(loginByRalrinexCompletedBroadcastReceiver,
		      new IntentFilter("loginCompleted"));
	}

	@Override
	protected void onResume() {
		// The invite item is disabled when tapped and enabled again here, so it is usable after
		// returning from the share chooser; it is null until the menu is built.
		if (mInviteItem != null) {
			mInviteItem.setEnabled(true);
		}

		//this receiver is used to know when the current user has clicked the menu logout option
		LocalBroadcastManager.getInstance(this).registerReceiver(logoutRequestedBroadcastReceiver,
				new IntentFilter("doLogout"));
		super.onResume();
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}
	
	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so a logout broadcast sent while paused is not
		// delivered here.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutRequestedBroadcastReceiver);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Kept while stopped, so a login that completes meanwhile still stops the spinner.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginByRalrinexCompletedBroadcastReceiver);
		super.onDestroy();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.global, menu);
		// Before these assignments both items are null, so earlier setRefreshActionButtonState
		// calls change nothing.
		mRefreshItem = menu.findItem(R.id.action_refresh);
		mInviteItem = menu.findItem(R.id.action_addfriends);
		
		//check if the user is authenticated with Ralrinex and goes on
		if (!Utils.isValidString(Ralrinex.getUserId())) {
			setRefreshActionButtonState(true);
			mRefreshingTagSet.add(MainActivity.class.getCanonicalName());
		} 
		
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case android.R.id.home:
    		onBackPressed();
    		break;
    	case R.id.action_addfriends: {
			// Disabling stops repeated taps from opening a second chooser.
			mInviteItem.setEnabled(false);
			// log invite click event
			AnalyticsUtils.logInviteClickEvent(this);
			launchShareIntent();
			break;
		}
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
    
    private void setupActionBar() {
		// The result is used without a null check, so the activity theme must provide an action
		// bar.
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayUseLogoEnabled(false);
		ab.setIcon(R.drawable.ic_action_back);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.actionbar_title, null);

		// show current environment indicator on debuggable builds
		TextView environmentTV = (TextView) v.findViewById(R.id.actionbar_environment);
		// The environment label is shown only when the installed build has the debuggable flag.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			environmentTV.setText(Ralrinex.getCurrentEnvironment().name());
			environmentTV.setVisibility(View.VISIBLE);
		} else {
			environmentTV.setVisibility(View.GONE);
		}

		ab.setCustomView(v);
		ab.setCustomView(v);
		ab.setHomeButtonEnabled(true);
		
	}

    private void launchShareIntent() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		// The chooser is cleared from the task when the task is reset, so a relaunch does not come
		// back to it.
		sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareappoverview));
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}
    
    /**
     * Shows the spinner by replacing the refresh item's action view with a rotating ImageView, and
     * hides it by clearing the animation and removing that view. The checks on the current action
     * view make repeated calls with the same value do nothing, so animations never stack.
     */
    public void setRefreshActionButtonState(boolean refreshing) {
		if (mRefreshItem != null) {
			if (refreshing) {
				if (MenuItemCompat.getActionView(mRefreshItem) == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					ImageView iv = (ImageView) inflater.inflate(R.layout.refresh_menuitem, null);
		
					Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotation);
					rotation.setRepeatCount(Animation.INFINITE);
					iv.startAnimation(rotation);
					MenuItemCompat.setActionView(mRefreshItem, iv);
				}
			} else {
				if (MenuItemCompat.getActionView(mRefreshItem) != null) {
					MenuItemCompat.getActionView(mRefreshItem).clearAnimation();
					MenuItemCompat.setActionView(mRefreshItem, null);
				}
			}
		}
	}
    
    // BroadcastReceivers
  	BroadcastReceiver loginByRalrinexCompletedBroadcastReceiver = new BroadcastReceiver() {
  		public void onReceive(Context context, Intent intent) {
  			// Only the login tag is removed; if a fragment fetch is still in the set, the spinner
  			// stays on.
  			mRefreshingTagSet.remove(MainActivity.class.getCanonicalName());
  			setRefreshActionButtonState(mRefreshingTagSet.size() > 0);
  		}
  	};
  	
  	//broadcast receiver to received when the current user request the logout
  	BroadcastReceiver logoutRequestedBroadcastReceiver = new BroadcastReceiver() {
  		public void onReceive(Context context, Intent intent) {
  			finish();
  		}
  	};

	@Override
	public void onFetchingDataStarted(String fragmentTag) {
		// A tag started twice is stored once in the set, so a single end call clears it.
		mRefreshingTagSet.add(fragmentTag);
		setRefreshActionButtonState(true);
	}

	@Override
	public void onFetchingDataEnded(String fragmentTag) {
		mRefreshingTagSet.remove(fragmentTag);
		// Example: tags A and B started; A ends, leaving size 1 and the spinner on; B ends,
		// leaving size 0, and the spinner hides.
		setRefreshActionButtonState(mRefreshingTagSet.size() > 0);
	}
}
