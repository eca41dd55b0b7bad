/*
 * Screen tests for AppsListActivity, which shows one friend's apps. They cover opening it from a
 * friend's row or from a notification, the refresh spinner when a sign-in ends elsewhere, paged
 * backend reads without repeats, and signing in again on an expired session. Bob is created with
 * friendWithApps and Ann signs up, then the session is usually cleared so the app signs in by
 * itself. friendsApps builds the same extras the row click carries, and spinning reads the
 * activity's private refresh item by reflection.
 */
package com.evsatix.apphunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrinex.org.Ralrinex;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

public class AppsListActivityTest extends ScreenTestBase {

	@Test
	public void aFriendsAppsOpenFromTheirRowOrTheirNotificationNewestFirst() throws Exception {
		// Maps has the larger value, so it comes first in the newest-first list.
		String bob = friendWithApps("200", "Bob Jones", "Chess", 1000L, "Maps", 90000000000L);
		signUp("100", "Ann Smith");
		// The SDK session is cleared so MainActivity signs in itself as Ann, with Bob (200) as her
		// friend.
		Ralrinex.setUserSession(null, null);
		phoneAccount("100", "Ann Smith", "200");
		installApp("com.example.chess", "Chess");
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// The notification's id is Bob's id hash; opening his apps must remove it, as checked
		// further down.
		notifications.notify(bob.hashCode(), new NotificationCompat.Builder(app).setSmallIcon(R.drawable.ic_launcher)
				.build());

		// the notification's intent
		MainActivity main = startMain(new Intent(app, MainActivity.class).putExtra("launchFriendDetail", true)
				.putExtra("id", bob).putExtra("facebookId", "200").putExtra("name", "Bob Jones")
				.putExtra("numberApps", 2));
		// Started with launchFriendDetail, MainActivity starts AppsListActivity at once with the
		// same id.
		Intent fromNotification = shadowOf(main).getNextStartedActivity();
		assertEquals(AppsListActivity.class.getName(), fromNotification.getComponent().getClassName());
		assertEquals(bob, fromNotification.getStringExtra("id"));

		Fragment friends = section(main, 0);
		runUntil("Bob shows", () -> rows(friends).equals(Arrays.asList("Bob Jones | 2 apps")));
		ListView list = (ListView) friends.getView().findViewById(R.id.friendsList);
		// Clicking Bob's row starts the same screen with his id and app count.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent fromRow = shadowOf(main).getNextStartedActivity();
		assertEquals(AppsListActivity.class.getName(), fromRow.getComponent().getClassName());
		assertEquals(bob, fromRow.getStringExtra("id"));
		assertEquals(2, fromRow.getIntExtra("numberApps", 0));

		// The detail screen is built from the notification's intent.
		ActivityController<AppsListActivity> shown = Robolectric.buildActivity(AppsListActivity.class, fromNotification)
				.setup();
		AppsListActivity detail = shown.get();
		Fragment apps = detail.getSupportFragmentManager().findFragmentById(R.id.applist_content);
		runUntil("Bob's apps show", () -> rows(apps).size() == 2);
		assertTrue(rows(apps).get(0).startsWith("Maps | installed on "));
		assertEquals("Bob Jones", ((TextView) apps.getView().findViewById(R.id.name)).getText().toString());
		assertEquals("2 apps", ((TextView) apps.getView().findViewById(R.id.apps)).getText().toString());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// this phone has Chess: AppDialog offers to open it; Maps opens the store page
		tap(apps, "Chess");
		assertEquals("Chess", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		tap(apps, "Maps");
		assertEquals("market://details?id=com.example.maps", shadowOf(detail).getNextStartedActivity().getDataString());

		// the screen goes to the background and back; then a push tells of Bob's new app
		shown.pause().stop().restart().resume();
		// The push announces News with a still larger value, so it goes to the top once it
		// arrives.
		push(new PackageChangeReceiver().generateNewAppMessage(new Friend(bob, "Bob Jones", "200", 3), new App("News",
				"com.example.news", null, 1, 95000000000L)));
		runUntil("the new app shows", () -> rows(apps).size() == 3);
		assertTrue(rows(apps).get(0).startsWith("News | installed on "));

		// recreated, as on rotation: the friend's screen does not open again
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// After the recreate nothing is started, so the launchFriendDetail extra is not acted on a
		// second time.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void theSpinnerStopsWhenTheSignInEndsWhileTheScreenIsAway() throws Exception {
		String bob = friendWithApps("200", "Bob Jones", "Chess", 1000L);
		signUp("100", "Ann Smith");
		Ralrinex.setUserSession(null, null);
		phoneAccount("100", "Ann Smith", "200");
		ActivityController<AppsListActivity> shown = Robolectric.buildActivity(AppsListActivity.class,
				friendsApps(bob, 1)).setup();
		// With the session cleared, the screen waits on sign-in and its refresh item spins.
		runUntil("the spinner turns", () -> spinning(shown.get()));

		shown.pause().stop();
		// MainActivity signs in while the detail screen is stopped.
		startMain(new Intent(app, MainActivity.class));
		shown.restart().resume();
		finishTasks();
		// Back in front, the screen no longer spins, since the sign-in ended while it was away.
		assertFalse(spinning(shown.get()));
	}

	@Test
	public void aFriendsLongListFromTheBackendComesInPagesWithoutRepeats() throws Exception {
		// Twenty-five name and value pairs, App0 to App24 with values 1000 to 1024, so App24 is
		// first and App0 is last.
		Object[] apps = new Object[50];
		for (int i = 0; i < 25; i++) {
			apps[2 * i] = "App" + i;
			apps[2 * i + 1] = 1000L + i;
		}
		String bob = friendWithApps("200", "Bob Jones", apps);
		signUp("100", "Ann Smith");
		Fragment list = Robolectric.buildActivity(AppsListActivity.class, friendsApps(bob, 25).putExtra(
				"getDataFromBackend", true)).setup().get().getSupportFragmentManager().findFragmentById(R.id.applist_content);
		runUntil("a page shows", () -> rows(list).size() == 20);
		finishTasks();
		assertTrue(rows(list).get(0).startsWith("App24 | "));

		ListView view = (ListView) list.getView().findViewById(R.id.appList);
		scrollToTheLastRow(view);
		runUntil("the next page shows", () -> rows(list).size() == 25);
		finishTasks();
		// A set of 25 distinct rows shows that the second page repeats no row of the first.
		assertEquals(25, new HashSet<String>(rows(list)).size());
		assertTrue(rows(list).get(24).startsWith("App0 | "));
	}

	@Test
	public void theBackendsListLogsInAgainOnceOnAnExpiredSessionElseTheScreenCloses() throws Exception {
		String bob = friendWithApps("200", "Bob Jones", "Chess", 1000L);
		String ann = signUp("100", "Ann Smith");
		String token = Ralrinex.getUserSession();
		Utils.storeFacebookID(app, "100");
		// The stored Facebook id and token are what the screen uses to sign in again.
		Utils.storeAccessToken(app, "token100");
		Intent intent = friendsApps(bob, 1).putExtra("getDataFromBackend", true);

		// Setting this token before the screen opens makes its first backend read fail.
		Ralrinex.setUserSession(ann, "expired");
		Fragment apps = Robolectric.buildActivity(AppsListActivity.class, intent).setup().get()
				.getSupportFragmentManager().findFragmentById(R.id.applist_content);
		runUntil("Bob's apps show", () -> rows(apps).size() == 1);
		assertTrue(rows(apps).get(0).startsWith("Chess | installed on "));
		// The apps read from the backend are also stored locally for Bob.
		assertEquals(1, new DBAdapter(app).open().getInstalledAppsFromUser(bob).size());
		assertNotEquals(token, Ralrinex.getUserSession());
		assertEquals(Ralrinex.getUserSession(), Utils.getStoredRalrinexToken(app));

		Ralrinex.setUserSession(ann, "expired");
		// No user is registered for Facebook id 999, so the sign-in fails and the screen closes.
		Utils.storeFacebookID(app, "999");
		AppsListActivity failed = Robolectric.buildActivity(AppsListActivity.class, intent).setup().get();
		runUntil("the screen closes", () -> failed.isFinishing());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.therewasanerror)));
	}

	/**
	 * Opens Bob's apps as his row in the friends list does.
	 */
	private Intent friendsApps(String bob, int count) {
		return new Intent(app, AppsListActivity.class).putExtra("id", bob).putExtra("facebookId", "200")
				.putExtra("name", "Bob Jones").putExtra("numberApps", count);
	}

	/**
	 * Whether the refresh item shows the turning spinner.
	 */
	private static boolean spinning(AppsListActivity activity) {
		MenuItem refresh = ReflectionHelpers.getField(activity, "mRefreshItem");
		// A non-null action view on the refresh item means the spinner is showing.
		return refresh != null && MenuItemCompat.getActionView(refresh) != null;
	}
}
