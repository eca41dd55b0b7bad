/*
 * Runs MainActivity's friends tab against the test backend. Friends are found from the phone
 * account's friend IDs and shown with their app counts, and a refresh from the menu adds friends
 * who registered later. The first time any friend is found, a new user sends one "newUser"
 * notification to those friends and then stops counting as new. If the session expires during a
 * refresh, the app logs in again with the stored Facebook ID, or shows an error toast when that
 * fails. The helper uses AsyncTask's serial executor to put the expiry between two background
 * steps.
 */
package com.evsatix.apphunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrinex.org.Ralrinex;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class FriendsListFragmentTest extends ScreenTestBase {

	@Test
	public void friendsOnTheBackendShowWithTheirAppsAndANewUserTellsThemOnce() throws Exception {
		String bob = friendWithApps("200", "Bob Jones", "Chess", 1000L, "Maps", 2000L);
		// Clears the current session so the activity has to sign in on its own.
		Ralrinex.setUserSession(null, null);
		// Ann's phone lists friends 200 and 300, but only 200 is registered at this point.
		phoneAccount("100", "Ann Smith", "200", "300");
		MainActivity activity = startMain(new Intent(app, MainActivity.class));
		Fragment friends = section(activity, 0);

		// The wait needs both the row and exactly one notification, so a second, duplicate
		// notification would be caught below.
		runUntil("Bob shows", () -> rows(friends).equals(Arrays.asList("Bob Jones | 2 apps"))
				&& backend.notifications().size() == 1);
		JsonObject sent = backend.notifications().get(0);
		assertEquals("[\"" + bob + "\"]", sent.get("userIds").toString());
		// bodyMessage holds JSON as a string, so it is parsed a second time.
		JsonObject message = new JsonParser().parse(sent.get("bodyMessage").getAsString()).getAsJsonObject();
		assertEquals("newUser", message.get("type").getAsString());
		assertEquals(Ralrinex.getUserId(), message.get("ralrinexId").getAsString());
		assertFalse(Utils.isNewUser(app));
		DBAdapter db = new DBAdapter(app).open();
		assertEquals(bob, db.getAllFriends().get(0).getId());
		assertEquals(2, db.getInstalledAppsFromUser(bob).size());

		register("300", "Carl Brown");
		// Carl registered after the first lookup, so only a refresh can find him.
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		runUntil("Carl shows", () -> rows(friends).equals(Arrays.asList("Bob Jones | 2 apps", "Carl Brown | 0 apps")));
		// Ann is no longer a new user, so finding Carl sends nothing.
		assertEquals(1, backend.notifications().size());
	}

	@Test
	public void aNewUserWithoutFriendsTellsTheFirstFriendWhoJoins() throws Exception {
		phoneAccount("100", "Ann Smith", "200");
		MainActivity activity = startMain(new Intent(app, MainActivity.class));
		runUntil("the friends are read", () -> ((AppHunterApp) app).friendsAppsRetrieved);
		// Lets the background work finish, so the empty notification list below is final and not
		// just early.
		finishTasks();
		assertTrue(backend.notifications().isEmpty());
		// With no friend on the backend, nobody is told and the user stays new.
		assertTrue(Utils.isNewUser(app));

		String bob = register("200", "Bob Jones");
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		runUntil("Bob is told", () -> backend.notifications().size() == 1);
		// The first friend to join after Ann gets the newUser notification that was held back.
		assertEquals("[\"" + bob + "\"]", backend.notifications().get(0).get("userIds").toString());
		assertFalse(Utils.isNewUser(app));
	}

	@Test
	public void anExpiredSessionLogsInAgainOnceElseAnErrorShows() throws Exception {
		friendWithApps("200", "Bob Jones", "Chess", 1000L);
		String ann = signUp("100", "Ann Smith");
		Ralrinex.setUserSession(null, null);
		phoneAccount("100", "Ann Smith", "200", "300");
		MainActivity activity = startMain(new Intent(app, MainActivity.class));
		Fragment friends = section(activity, 0);
		runUntil("Bob shows", () -> rows(friends).equals(Arrays.asList("Bob Jones | 1 apps")));
		finishTasks();
		// Kept so the test can show that a new session replaced it.
		String token = Ralrinex.getUserSession();

		register("300", "Carl Brown");
		refreshWithSessionExpiringBeforeTheAppsAreRead(activity, ann);
		runUntil("Carl shows", () -> rows(friends).equals(Arrays.asList("Bob Jones | 1 apps", "Carl Brown | 0 apps")));
		assertNotEquals(token, Ralrinex.getUserSession());
		// The session from logging in again is also stored.
		assertEquals(Ralrinex.getUserSession(), Utils.getStoredRalrinexToken(app));

		// A Facebook ID that has no backend account makes the second login fail.
		Utils.storeFacebookID(app, "999");
		refreshWithSessionExpiringBeforeTheAppsAreRead(activity, ann);
		runUntil("the error shows", () -> ShadowToast.showedToast(app.getString(R.string.therewasanerror)));
		// The failed refresh leaves the rows from before in place.
		assertEquals(Arrays.asList("Bob Jones | 1 apps", "Carl Brown | 0 apps"), rows(friends));
	}

	/**
	 * Refreshes the friends; the session expires after the friends are found on the backend and
	 * before their apps are read (the app runs its background tasks one after another).
	 */
	private void refreshWithSessionExpiringBeforeTheAppsAreRead(MainActivity activity, String userId)
			throws InterruptedException {
		// The latch holds the serial executor, so the background work queued by the refresh waits
		// behind it.
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				// A Runnable can't throw checked exceptions, so the interrupt is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		});
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		// Running the main looper lets the refresh queue its friends lookup before the expiry is
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
		// The expiry is queued behind the friends lookup, so on the serial executor it runs after
		// the lookup finishes and before any task queued later.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> Ralrinex.setUserSession(userId, "expired"));
		// Releases the executor so the queued tasks run in order.
		hold.countDown();
	}
}
