/*
 * Feeds push messages to GCMIntentService and checks the results. A friend's new-install message
 * stores the friend and the app at once, but the notification and the "friendsDataChanged" local
 * broadcast come only after fifteen seconds. A newUser message stores the friend who joined, with
 * their apps from the backend, and notifies only the first time that friend is seen. Messages
 * missing required fields are dropped, and registration intents save or disable the device record
 * on the backend. The @Before method gives Bob one app on the backend and signs Ann in, with db
 * and the shadow notification manager shared by every test.
 */
package com.evsatix.apphunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class GCMIntentServiceTest extends AppTestBase {

	/**
	 * Bob's backend user ID, used as the key for his friend row and his installs.
	 */
	private String bob;
	private DBAdapter db;
	/**
	 * Shadow of the system notification manager, checked by every test for what was posted.
	 */
	private ShadowNotificationManager notifications;

	@Before
	public void aFriendAndASignedInPhone() {
		bob = signUp("200", "Bob Jones");
		// Bob's userApps entity on the backend holds Maps, which a newUser push is expected to
		// pull in.
		saveEntity("userApps", map("userId", bob, "deviceId", "device-2", "apps",
				List.of(map("name", "Maps", "packageName", "com.example.maps", "downloadsCount", 1, "installedAt", 500))));
		signUp("100", "Ann Smith");
		// Stored Facebook ID and token, as a sign-in on the phone would leave them.
		Utils.storeFacebookID(app, "100");
		Utils.storeAccessToken(app, "token100");
		db = new DBAdapter(app).open();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void aFriendsNewAppIsStoredAndShownFifteenSecondsLater() throws Exception {
		List<Intent> changes = new ArrayList<Intent>();
		// Records every friendsDataChanged broadcast, to check when it is sent and which friend it
		// carries.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				changes.add(intent);
			}
		}, new IntentFilter("friendsDataChanged"));
		// The message is built by PackageChangeReceiver, in the same form a friend's phone sends.
		push(new PackageChangeReceiver().generateNewAppMessage(new Friend(bob, "Bob Jones", "200", 5),
				new App("Ca$h Pro", "com.example.chess", null, 1, 1000L)));

		runUntil("the app is stored", () -> !db.getInstalledAppsFromUser(bob).isEmpty());
		assertEquals("Bob Jones", db.getFriendById(bob).getName());
		App chess = db.getInstalledAppsFromUser(bob).get(0);
		assertEquals("com.example.chess", chess.getPackageName());
		assertEquals(1000L, chess.getInstalledAt());
		// Advances the main looper 14 seconds: the app is stored, but neither the notification nor
		// the broadcast has appeared yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertEquals(0, notifications.size());
		assertTrue(changes.isEmpty());

		// The fifteenth second brings the notification.
		runUntil("the notification is shown", () -> notifications.size() == 1);
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Your friend Bob Jones has installed Ca$h Pro.", text(notification));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// Tapping the notification opens MainActivity on this friend's details.
		assertTrue(open.getBooleanExtra("launchFriendDetail", false));
		assertEquals(bob, open.getStringExtra("id"));
		runUntil("open screens are told", () -> changes.size() == 1);
		// The broadcast carries the friend as a parcelable extra.
		assertEquals(bob, ((Friend) changes.get(0).getParcelableExtra("friend")).getId());
	}

	@Test
	public void aFriendWhoJoinedIsStoredWithTheirAppsAndShownOnce() throws Exception {
		// The message is built by FriendsListFragment, the sender of registration notices.
		String message = new FriendsListFragment().generateRegistrationMessage(new Friend(bob, "Bob Jones", "200", 1));
		push(message);

		runUntil("the notification is shown", () -> notifications.size() == 1);
		assertEquals("Your friend Bob Jones has joined AppHunter. Have a look at the apps they have!",
				text(notifications.getAllNotifications().get(0)));
		assertEquals("com.example.maps", db.getInstalledAppsFromUser(bob).get(0).getPackageName());
		assertEquals(bob, shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent()
				.getStringExtra("id"));

		// a friend already known: no second notification
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		push(message);
		// 40 seconds is well past the 15-second delay, so any second notification would have shown
		// by now.
		letTimePass(40);
		assertEquals(0, notifications.size());
	}

	@Test
	public void pushesWithoutTheFieldsTheyNeedAreDropped() throws Exception {
		// Fields sent as separate extras, with no "message" JSON, are expected to be ignored: Cid
		// is never stored.
		Intent separateExtras = new Intent().putExtra("type", "newUser").putExtra("name", "Cid Moss")
				.putExtra("facebookId", "300").putExtra("ralrinexId", "cid");
		push(separateExtras);
		// Text that does not parse as JSON.
		push(new Intent().putExtra("message", "{ not json"));
		// JSON with no type field: Dee is not stored.
		push(new Intent().putExtra("message", "{\"name\":\"Dee Lane\",\"facebookId\":\"400\",\"ralrinexId\":\"dee\"}"));
		// A newInstall with no ralrinexId: Eve is not stored.
		push(new Intent().putExtra("message", "{\"type\":\"newInstall\",\"name\":\"Eve Park\",\"facebookId\":\"500\","
				+ "\"appName\":\"Chess\",\"packageName\":\"com.example.chess\"}"));
		// A newInstall with no packageName still stores Fay as a friend, but no app and no
		// notification.
		push(new Intent().putExtra("message", "{\"type\":\"newInstall\",\"name\":\"Fay Ross\",\"facebookId\":\"600\","
				+ "\"ralrinexId\":\"fay\",\"appName\":\"Chess\"}"));
		// the JSON extra wins over separate extras
		push(new Intent(separateExtras).putExtra("message", new PackageChangeReceiver().generateNewAppMessage(
				new Friend(bob, "Bob Jones", "200", 5), new App("Chess", "com.example.chess", null, 1, 1000L))));

		// Of all these pushes, only Bob's complete message leads to a notification.
		runUntil("Bob's notification is shown", () -> notifications.size() == 1);
		// 16 seconds passes every push's 15-second delay, so any other notification would have
		// appeared too.
		letTimePass(16);
		assertEquals(1, notifications.size());
		List<String> friends = new ArrayList<String>();
		db.getAllFriends().forEach(f -> friends.add(f.getName()));
		// Only Bob and Fay reach the friends table.
		assertEquals(List.of("Bob Jones", "Fay Ross"), friends);
		assertTrue(db.getInstalledAppsFromUser("fay").isEmpty());
		assertNull(db.getFriendById("cid"));
	}

	@Test
	public void aRegistrationSavesTheDeviceAndAnUnregistrationDisablesIt() throws Exception {
		// Registration uses the signed-in user, whose ID the device record must carry.
		String me = signIn("100");
		registration("registration_id", "reg-1");
		runUntil("the device is saved", () -> backend.devices().size() == 1);
		// The record ties this device's ID and the registration token to the user and marks it
		// active.
		JsonObject device = backend.devices().get(0);
		assertEquals("device-1", device.get("deviceId").getAsString());
		assertEquals("reg-1", device.get("token").getAsString());
		assertTrue(device.get("active").getAsBoolean());
		assertEquals(me, device.get("userId").getAsString());

		// Unregistration updates the same record instead of adding one: it becomes inactive and
		// its token is cleared to JSON null.
		registration("unregistered", "reg-1");
		runUntil("the device is disabled", () -> !backend.devices().get(0).get("active").getAsBoolean());
		assertEquals(1, backend.devices().size());
		assertTrue(backend.devices().get(0).get("token").isJsonNull());
	}

	/**
	 * Sends the GCM registration intent to the service; the extra name picks registration or
	 * unregistration.
	 */
	private void registration(String extra, String id) {
		app.startService(new Intent("com.google.android.c2dm.intent.REGISTRATION").setClass(app,
				GCMIntentService.class).putExtra(extra, id));
	}

	/**
	 * Each second runs any started services, advances the main looper one second and sleeps
	 * briefly, so background work can finish. It is used where the expected outcome is that
	 * nothing happens.
	 */
	private void letTimePass(int seconds) throws Exception {
		for (int i = 0; i < seconds; i++) {
			PhoneRun.runStartedServices(app);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
		}
	}

	/**
	 * The notification's main text line, as shown to the user.
	 */
	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
