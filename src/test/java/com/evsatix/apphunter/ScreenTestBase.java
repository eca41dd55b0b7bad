/*
 * Drives MainActivity under Robolectric on top of AppTestBase's backend. startMain sets up the
 * activity and waits for the pager's section fragments. section and rows read a page's list, and
 * friendWithApps stores a userApps entity shaped as the app syncs it. finishTasks and tap flush
 * AsyncTask's serial executor and the main looper, so that what a task or a click posted is shown
 * before the test reads rows.
 */
package com.evsatix.apphunter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;


import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The app's screens: MainActivity's sections and their rows, friends with apps on the backend,
 * and waiting for the app's background tasks.
 */
public abstract class ScreenTestBase extends AppTestBase {

	/**
	 * Opens the app as the launcher (or a notification) does and waits until the user is signed
	 * in and the sections show.
	 */
	protected MainActivity startMain(Intent intent) throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		runUntil("the sections show", () -> section(activity, 2) != null);
		return activity;
	}

	/**
	 * The fragment of a section, by the tag FragmentPagerAdapter gives it; null before sign-in.
	 */
	protected static Fragment section(MainActivity activity, int position) {
		// FragmentPagerAdapter tags each page "android:switcher:" + pager view id + ":" +
		// position, so position 2 is the third page.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":"
				+ position);
	}

	/**
	 * The rows a section shows; none before it shows.
	 */
	protected static List<String> rows(Fragment fragment) {
		return fragment == null ? new ArrayList<String>() : PhoneRun.rows(fragment.getView());
	}

	/**
	 * Registers a user with their phone's apps (label, install time, ...) as the app syncs them,
	 * package com.example.label; returns their id. The SDK is left signed in as them.
	 */
	protected String friendWithApps(String facebookId, String name, Object... apps) {
		String id = signUp(facebookId, name);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// apps alternates names and install times, so ("Chess", 100L, "Maps", 200L) gives
		// com.example.chess and com.example.maps. An odd count throws
		// ArrayIndexOutOfBoundsException on apps[i + 1], and a name that isn't a String fails the
		// cast.
		for (int i = 0; i < apps.length; i += 2) {
			list.add(map("name", apps[i], "packageName", "com.example." + ((String) apps[i]).toLowerCase(),
					"downloadsCount", 1, "installedAt", apps[i + 1]));
		}
		saveEntity("userApps", map("userId", id, "deviceId", "phone-" + facebookId, "apps", list));
		return id;
	}

	/**
	 * Waits until the background tasks (AsyncTasks, run one after another) queued so far have
	 * finished and their results are shown.
	 */
	protected void finishTasks() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so this latch counts down only
		// after every task queued before it has run.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		idleUntil("the queued tasks finish", () -> done.getCount() == 0);
		// A task's onPostExecute reaches the UI through the main looper, so the looper is idled
		// after the executor drains.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Scrolls down until the last row of the list shows half, as while scrolling down.
	 */
	protected static void scrollToTheLastRow(ListView list) {
		// Example: 20 items with one footer select index 18, the last app row, with its top half a
		// row above the list's bottom. Child 0's height is taken as the row height, so at least
		// one row must be laid out.
		list.setSelectionFromTop(list.getCount() - list.getFooterViewsCount() - 1,
				list.getHeight() - list.getChildAt(0).getHeight() / 2);
	}

	/**
	 * Taps the row of the app with this name.
	 */
	protected static void tap(Fragment fragment, String appName) {
		ListView list = (ListView) fragment.getView().findViewById(R.id.appList);
		List<String> rows = rows(fragment);
		for (int i = 0; i < rows.size(); i++) {
			// Rows begin with the name and " |", so "Chess" matches "Chess | …" but not "Chess
			// Master | …". Every matching row is clicked.
			if (rows.get(i).startsWith(appName + " |")) {
				// The adapter makes a fresh view for the row, so the row needn't be on screen to
				// be clicked.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
