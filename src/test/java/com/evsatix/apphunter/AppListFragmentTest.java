/*
 * Robolectric tests of the main screen's lists: the global top-apps list with its paging,
 * blacklist filtering and tap actions, the friends ranking, signing in again on an expired
 * session, and the refresh timeout. Each test first seeds the backend as a signed-up user through
 * signUp and saveEntity, then launches MainActivity as Ann through launchAsAnn. launchAsAnn clears
 * the SDK session, so the app must sign in by itself with the phone's Facebook account. The tests
 * drive and read the screens with inherited helpers such as section, rows, tap, finishTasks and
 * scrollToTheLastRow, and wait with runUntil or idleUntil.
 */
package com.evsatix.apphunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.facebook.Session;
import com.ralrinex.org.Ralrinex;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AppListFragmentTest extends ScreenTestBase {

	@Test
	public void theTopAppsShowInPagesOfTwentyAsTheUserScrolls() throws Exception {
		// Ann is signed up first because saveEntity saves as the user who is signed in at that
		// moment.
		signUp("100", "Ann Smith");
		// The apps get download counts 1 to 25, so the first page of 20 runs from App 25 down to
		// App 6 and the second page holds App 5 to App 1.
		for (int i = 1; i <= 25; i++) {
			saveEntity("appInfo", map("name", "App " + i, "packageName", "com.example.app" + i, "downloadsCount", i));
		}
		ActivityController<MainActivity> shown = launchAsAnn();
		MainActivity activity = shown.get();
		runUntil("a page shows", () -> rows(section(activity, 1)).size() == 20);
		finishTasks();
		Fragment global = section(activity, 1);
		ListView list = (ListView) global.getView().findViewById(R.id.appList);
		assertEquals("App 25 | 25 downloads", rows(global).get(0));
		// The list has one footer while more rows remain; after the last page it has none, as
		// checked below.
		assertEquals(1, list.getFooterViewsCount());

		// the last row half shown, as while scrolling down; the app goes to the background before
		// the next page is read, and when it is back the user scrolls down again
		CountDownLatch busy = new CountDownLatch(1);
		// This blocks AsyncTask's serial executor until the latch opens, so any task the scroll
		// queues cannot start before the activity is paused and stopped.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		scrollToTheLastRow(list);
		shadowOf(Looper.getMainLooper()).idle();
		shown.pause().stop();
		// The executor is released only after the stop, so the queued page read runs while the
		// screen is in the background.
		busy.countDown();
		finishTasks();
		shown.restart().resume();
		// After the return the list still has 20 rows; the rows from 20 onward appear only after
		// the new scroll.
		assertEquals(20, rows(global).size());
		scrollToTheLastRow(list);
		runUntil("the next page shows", () -> rows(global).size() == 25);
		assertEquals("App 5 | 5 downloads", rows(global).get(20));
		assertEquals(0, list.getFooterViewsCount());
		// Every one of the 25 apps was also stored in the local database.
		assertEquals(25, new DBAdapter(app).open().getTopDownloadedApps(-1, -1).size());
	}

	@Test
	public void blacklistedAppsAreLeftOutAndLaterScreensReadTheStoredList() throws Exception {
		signUp("100", "Ann Smith");
		saveEntity("appInfo", map("name", "Chess", "packageName", "com.example.chess", "downloadsCount", 5));
		saveEntity("appInfo", map("name", "Play Store", "packageName", "com.android.vending", "downloadsCount", 3));
		saveEntity("appInfo", map("name", "Maps", "packageName", "com.example.maps", "downloadsCount", 1));
		// The blacklist names packages; the Play Store row must disappear once this entry has been
		// read.
		saveEntity("blacklist", map("packageName", "com.android.vending"));
		MainActivity activity = openAsAnn();
		// the list comes before the app's services have read the blacklist
		idleUntil("the list shows", () -> rows(section(activity, 1)).size() == 3);
		// With services running, the blacklisted package must reach both the local database and
		// BlacklistHelper before the refresh.
		runUntil("the blacklist is read", () -> new DBAdapter(app).open().isAppInBlacklist("com.android.vending")
				&& BlacklistHelper.getInstance().isPackageBlacklisted("com.android.vending"));
		finishTasks();
		List<String> expected = Arrays.asList("Chess | 5 downloads", "Maps | 1 downloads");

		activity.getSupportActionBar().getTabAt(1).select();
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		runUntil("the list is read again", () -> rows(section(activity, 1)).equals(expected));

		// "Late", with 9 downloads, would top a list read from the backend, so its absence from
		// the new activity shows that the activity reads the stored list.
		saveEntity("appInfo", map("name", "Late", "packageName", "com.example.late", "downloadsCount", 9));
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil("the stored list shows", () -> rows(section(again, 1)).equals(expected));
		finishTasks();
		assertEquals(expected, rows(section(again, 1)));
	}

	@Test
	public void theFriendsRankingCountsTheFriendsWhoHaveEachApp() throws Exception {
		// Bob has Chess and Maps and Carl has only Chess, so the ranking counts 2 friends for
		// Chess and 1 for Maps; each app name is paired with a long.
		friendWithApps("200", "Bob Jones", "Chess", 1000L, "Maps", 2000L);
		friendWithApps("300", "Carl Brown", "Chess", 3000L);
		signUp("100", "Ann Smith");
		// Ann's Facebook friends on this phone are 200 (Bob) and 300 (Carl).
		MainActivity activity = openAsAnn("200", "300");
		runUntil("the friends show", () -> rows(section(activity, 0)).size() == 2);
		finishTasks();

		activity.getSupportActionBar().getTabAt(2).select();
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		runUntil("the ranking shows", () -> rows(section(activity, 2)).equals(Arrays.asList(
				"Chess | installed by 2 friends", "Maps | installed by 1 friends")));
	}

	@Test
	public void tappingAnInstalledAppOffersToOpenItElseTheStorePageOpens() throws Exception {
		signUp("100", "Ann Smith");
		saveEntity("appInfo", map("name", "Chess", "packageName", "com.example.chess", "downloadsCount", 5));
		saveEntity("appInfo", map("name", "Maps", "packageName", "com.example.maps", "downloadsCount", 3));
		installApp("com.example.chess", "Chess");
		ComponentName chess = new ComponentName("com.example.chess", "com.example.chess.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Chess gets a launcher activity, so the package manager can resolve a launch intent for
		// it.
		addActivity(chess, launcher);
		MainActivity activity = openAsAnn();
		runUntil("the list shows", () -> rows(section(activity, 1)).size() == 2);
		finishTasks();
		Fragment global = section(activity, 1);

		tap(global, "Chess");
		// Tapping an installed app opens a dialog titled with its name, and its positive button
		// starts the app's launcher component.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Chess", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(chess, shadowOf(activity).getNextStartedActivity().getComponent());

		tap(global, "Maps");
		// Maps is not installed, so a market: URI is started.
		assertEquals("market://details?id=com.example.maps", shadowOf(activity).getNextStartedActivity().getDataString());

		// no store app: the web page
		shadowOf(app).checkActivities(true);
		// With checkActivities on, starting an intent that no activity handles throws, so only the
		// http VIEW handler registered here can take the fallback web page.
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		addActivity(new ComponentName("com.example.browser", "com.example.browser.Main"), web);
		tap(global, "Maps");
		assertEquals("http://play.google.com/store/apps/details?id=com.example.maps", shadowOf(activity)
				.getNextStartedActivity().getDataString());
	}

	@Test
	public void anExpiredSessionLogsInAgainOnceElseTheScreensClose() throws Exception {
		// Ann's user id is kept so the session can later be replaced with an unknown token for the
		// same user.
		String ann = signUp("100", "Ann Smith");
		saveEntity("appInfo", map("name", "Chess", "packageName", "com.example.chess", "downloadsCount", 5));
		MainActivity activity = openAsAnn();
		runUntil("the list shows", () -> rows(section(activity, 1)).size() == 1);
		finishTasks();
		Fragment global = section(activity, 1);
		// Maps is saved after the first load, so seeing it after the refresh proves that the
		// backend was read again.
		saveEntity("appInfo", map("name", "Maps", "packageName", "com.example.maps", "downloadsCount", 3));
		String token = Ralrinex.getUserSession();
		activity.getSupportActionBar().getTabAt(1).select();

		// The backend does not know this token, so the refresh must sign in again with the stored
		// Facebook account before its read succeeds.
		Ralrinex.setUserSession(ann, "expired");
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		runUntil("the list is read again", () -> rows(global).equals(Arrays.asList("Chess | 5 downloads",
				"Maps | 3 downloads")));
		assertNotEquals(token, Ralrinex.getUserSession());
		// The new token is different from the old one and is also persisted on the phone.
		assertEquals(Ralrinex.getUserSession(), Utils.getStoredRalrinexToken(app));

		Ralrinex.setUserSession(ann, "expired");
		// No user is registered for Facebook id 999, so this time the second sign-in fails.
		Utils.storeFacebookID(app, "999");
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		runUntil("the screen closes", () -> activity.isFinishing());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.therewasanerror)));
		// On that failure the stored tokens and the Facebook session are cleared as the screens
		// close.
		assertNull(Utils.getStoredRalrinexToken(app));
		assertNull(Utils.getStoredAccessToken(app));
		assertNull(Session.getActiveSession());
	}

	@Test
	public void topAppsThatDoNotComeWithinThirtySecondsAreAnError() throws Exception {
		signUp("100", "Ann Smith");
		saveEntity("appInfo", map("name", "Chess", "packageName", "com.example.chess", "downloadsCount", 5));
		MainActivity activity = openAsAnn();
		runUntil("the list shows", () -> rows(section(activity, 1)).size() == 1);
		finishTasks();
		activity.getSupportActionBar().getTabAt(1).select();

		// Port 0 lets the system pick a free port; the socket accepts connections into its backlog
		// but never reads or answers them.
		try (ServerSocket silent = new ServerSocket(0)) {
			// the backend takes the request and does not answer
			Ralrinex.initialize(app, app.getString(R.string.ralrinex_app_id), Ralrinex.Environment.LOCAL,
					"http://localhost:" + silent.getLocalPort() + "/api", app.getString(R.string.ralrinex_files_address));
			shadowOf(activity).clickMenuItem(R.id.action_refresh);
			// Real time has to pass for the request's time limit: 29 seconds here plus runUntil's
			// 20-second window covers a thirty-second limit.
			Thread.sleep(29000);
			runUntil("the error shows", () -> ShadowToast.showedToast(app.getString(R.string.therewasanerror)));
		}
		// The rows loaded before the failed refresh are kept.
		assertEquals(Arrays.asList("Chess | 5 downloads"), rows(section(activity, 1)));
	}

	/**
	 * Opens the app on the phone of Ann (registered before, with these Facebook friends); the
	 * backend blacklists the app itself, so its own package never counts.
	 */
	private MainActivity openAsAnn(String... friends) {
		return launchAsAnn(friends).get();
	}

	private ActivityController<MainActivity> launchAsAnn(String... friends) {
		saveEntity("blacklist", map("packageName", app.getPackageName()));
		// Clearing the SDK session makes the app open its own session from the phone account
		// instead of reusing the one signUp left.
		Ralrinex.setUserSession(null, null);
		phoneAccount("100", "Ann Smith", friends);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private void addActivity(ComponentName component, IntentFilter filter) throws Exception {
		// The activity is added before its filter, so that intents matching the filter resolve to
		// this component.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}
}
