/*
 * Runs the app under Robolectric for each launch: it builds the launcher activity, then for
 * phone.seconds advances the main looper 100 ms at a time and starts any services the app has
 * asked for, and finally prints the screen and closes the activity.
 */
package com.evsatix.apphunter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone (Robolectric is its host): starts the app from its launcher activity as
 * a phone would, does the phone's part while the app works (runs the services the app starts,
 * lets time pass), then prints what the screen shows. Not a test: run it with
 * mvn test -Dtest=PhoneRun (see README).
 *
 * Options (system properties): the signed-in Facebook account, read by the Facebook stand-in
 * (facebook.user.id, facebook.user.name, facebook.user.token, facebook.user.friends);
 * phone.apps, the installed apps as "package:Label,package:Label"; phone.androidId (default:
 * derived from the Facebook id); phone.seconds, how long the app may work (default 15);
 * phone.launches, how many times the user opens the app, closing it in between (default 1).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {

	@Test
	public void run() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// A real phone's ANDROID_ID is a 64-bit value written in hex. Here it is any text, and by
		// default it is "phone-" followed by the facebook.user.id property.
		Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID,
				System.getProperty("phone.androidId", "phone-" + System.getProperty("facebook.user.id")));
		for (String app : System.getProperty("phone.apps", "").split(",")) {
			if (app.contains(":")) {
				installPackage(application, app.substring(0, app.indexOf(':')), app.substring(app.indexOf(':') + 1));
			}
		}

		Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(launcher.getComponent()
				.getClassName());
		int launches = Integer.parseInt(System.getProperty("phone.launches", "1"));
		for (int launch = 1; launch <= launches; launch++) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(start, launcher).setup();
			long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("phone.seconds", "15"));
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				runStartedServices(application);
				Thread.sleep(100);
			}
			System.out.println("==== Launch " + launch);
			printScreen(controller.get());
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Does what the phone does with the services the app asked to start: starts them.
	 */
	@SuppressWarnings("unchecked")
	static void runStartedServices(Application application) throws ClassNotFoundException {
		Intent service;
		while ((service = shadowOf(application).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
			// On Android, onCreate runs only for a service that is not already running, and each
			// start gets a new startId. Here every start request builds a fresh instance, calls
			// create() again and passes startId 1, and no service is ever stopped.
			Robolectric.buildService(cls, service).create().startCommand(0, 1);
		}
	}

	static void installPackage(Application application, String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.firstInstallTime = System.currentTimeMillis();
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(application.getPackageManager()).installPackage(info);
	}

	private static void printScreen(Activity activity) {
		System.out.println(activity.getTitle() + (activity.isFinishing() ? " (closed)" : ""));
		Intent opened;
		while ((opened = shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("Opened on top: " + opened.getComponent().getShortClassName());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		ActionBarActivity main = (ActionBarActivity) activity;
		ActionBar actionBar = main.getSupportActionBar();
		for (int tab = 0; tab < actionBar.getTabCount(); tab++) {
			System.out.println("---- Tab " + (tab + 1) + ": " + actionBar.getTabAt(tab).getText());
			// the tag FragmentPagerAdapter gives its pages
			Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(
					"android:switcher:" + R.id.pager + ":" + tab);
			if (fragment == null || fragment.getView() == null) {
				System.out.println("  (not shown)");
				continue;
			}
			List<String> rows = rows(fragment.getView());
			for (String row : rows) {
				System.out.println("  " + row);
			}
			if (rows.isEmpty()) {
				System.out.println("  (no rows)");
			}
		}
	}

	/**
	 * The text of each row of the list in the view, its visible texts joined by " | ".
	 */
	static List<String> rows(View view) {
		ListView list = findList(view);
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			StringBuilder text = new StringBuilder();
			collectText(adapter.getView(i, null, list), text);
			rows.add(text.toString());
		}
		return rows;
	}

	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	private static void collectText(View view, StringBuilder text) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
