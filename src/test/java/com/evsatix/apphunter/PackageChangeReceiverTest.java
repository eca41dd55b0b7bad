/*
 * Drives PackageChangeReceiver with package broadcasts delivered as the system delivers them, and
 * checks the test backend. A fresh install of a package not on the local blacklist is announced to
 * the user's friends in a "newInstall" message and synced to userApps and appInfo. Announcements
 * are limited to one per three hours through a stored time of the last one. Updates and
 * blacklisted packages are not announced, and a removal drops the package from userApps and sets
 * its download count to zero. Setup signs Ann in and adds her own row to the friends table; the
 * tests show that she is not sent her own announcements.
 */
package com.evsatix.apphunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Date;
import java.util.List;

public class PackageChangeReceiverTest extends AppTestBase {

	private String me;
	private String friend;
	private DBAdapter db;

	@Before
	public void signedInWithAFriend() {
		friend = signUp("200", "Bob Jones");
		me = signUp("100", "Ann Smith");
		// Logs in directly with Facebook credentials, so the receiver has a session; the setup
		// fails if that login does.
		assertTrue(new UserAuth(app).loginByFacebook("100", "token100"));
		Utils.storeUsername(app, "Ann Smith"); // as the first sign-in stored it
		db = new DBAdapter(app).open();
		// Ann's own row in the friends table, which the announcements below must leave out.
		db.insertOrUpdateFriend(new Friend(me, "Ann Smith", "100", 1));
	}

	@Test
	public void anInstalledAppIsAnnouncedToFriendsAndSynced() throws Exception {
		db.insertOrUpdateFriend(new Friend(friend, "Bob Jones", "200", 3));
		installApp("com.example.chess", "Chess");
		// EXTRA_REPLACING false marks a fresh install, not an update.
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.chess", false);

		runUntil("the app is announced and synced", () -> backend.notifications().size() == 1
				&& backend.entities("appInfo").size() == 1);
		JsonObject notification = backend.notifications().get(0);
		// Only Bob is addressed, even though Ann's own row is also in the friends table.
		assertEquals(List.of(friend), strings(notification.getAsJsonArray("userIds")));
		// bodyMessage holds the message as a JSON string.
		JSONObject message = new JSONObject(notification.get("bodyMessage").getAsString());
		assertEquals("newInstall", message.getString("type"));
		assertEquals(me, message.getString("ralrinexId"));
		assertEquals("Chess", message.getString("appName"));
		assertEquals("com.example.chess", message.getString("packageName"));
		assertEquals("com.example.chess", backend.entities("userApps").get(0).getAsJsonObject("custom")
				.getAsJsonArray("apps").get(0).getAsJsonObject().get("packageName").getAsString());
	}

	@Test
	public void friendsHearOfNewAppsAtMostEveryThreeHours() throws Exception {
		// a debuggable app would skip the limit; this one is not
		assertEquals(0, app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
		// no friends: nothing is sent, and the time of the last notification stays unset
		install("com.example.chess", 1);
		// Ann's own row is the only one in the friends table, so there is no one to tell.
		assertEquals(0, backend.notifications().size());
		assertEquals(0, Utils.getStoredAppInstallNotification(app));

		db.insertOrUpdateFriend(new Friend(friend, "Bob Jones", "200", 3));
		install("com.example.maps", 2);
		runUntil("the friend is told", () -> backend.notifications().size() == 1);
		long sent = Utils.getStoredAppInstallNotification(app);
		// The stored time is set to the send, within the last minute.
		assertTrue(System.currentTimeMillis() - sent < 60000);

		// This install is still synced, as install waits for the third appInfo, but it falls
		// inside three hours of the last announcement: nothing is sent and the stored time stays
		// the same.
		install("com.example.news", 3);
		assertEquals(1, backend.notifications().size());
		assertEquals(sent, Utils.getStoredAppInstallNotification(app));

		// 3 × 3,600,000 ms plus 60,000 ms puts the last announcement three hours and one minute
		// back, just past the limit.
		Utils.storeAppInstallNotification(app, new Date(System.currentTimeMillis() - 3 * 3600000L - 60000));
		install("com.example.stars", 4);
		runUntil("the friend is told again", () -> backend.notifications().size() == 2);
		assertEquals("com.example.stars", new JSONObject(backend.notifications().get(1).get("bodyMessage")
				.getAsString()).getString("packageName"));
	}

	@Test
	public void updatesAndBlacklistedAppsAreIgnoredAndRemovalsSynced() throws Exception {
		db.insertOrUpdateFriend(new Friend(friend, "Bob Jones", "200", 3));
		// The app's own package and Secret are both blacklisted in the local database.
		db.insertBlacklistPackageName("com.evsatix.apphunter");
		db.insertBlacklistPackageName("com.example.secret");
		installApp("com.example.secret", "Secret");
		installApp("com.example.chess", "Chess");
		installApp("com.example.maps", "Maps");
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.secret", false);
		// EXTRA_REPLACING true makes this an update: Chess is synced but not announced.
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.chess", true);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps", false);

		// Two appInfo entities, Chess and Maps; the blacklisted Secret never gets one.
		runUntil("maps is synced", () -> backend.entities("appInfo").size() == 2);
		assertEquals(1, backend.notifications().size());
		assertEquals("com.example.maps", new JSONObject(backend.notifications().get(0).get("bodyMessage")
				.getAsString()).getString("packageName"));
		assertEquals(List.of("com.example.chess", "com.example.maps"), userAppsPackages());

		// The package is removed from the package manager first, so the receiver sees it gone just
		// as it would after a real uninstall.
		shadowOf(app.getPackageManager()).removePackage("com.example.maps");
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.maps", false);
		runUntil("the removal is synced", () -> userAppsPackages().size() == 1
				&& appInfo("com.example.maps").get("downloadsCount").getAsInt() == 0);
		assertEquals(List.of("com.example.chess"), userAppsPackages());
		assertTrue(appInfo("com.example.maps").has("appIcon"));
		assertEquals(1, backend.notifications().size());
		// The blacklisted package name appears nowhere in the synced app data.
		assertFalse(backend.entities("appInfo").toString().contains("com.example.secret"));
	}

	/**
	 * Installs the app, tells the receiver, and waits until the resulting sync saved it as the
	 * count-th AppInfo.
	 */
	private void install(String packageName, int count) throws Exception {
		installApp(packageName, packageName);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, packageName, false);
		// Each install adds exactly one appInfo entity, so the count tells this install's sync
		// apart from earlier ones.
		runUntil(packageName + " is synced", () -> backend.entities("appInfo").size() == count);
	}

	/**
	 * Delivers the system's package broadcast as the system does to a manifest receiver: each
	 * receiver whose manifest filter matches gets it in a new instance. (Robolectric registers
	 * manifest receivers by their actions alone, so app.sendBroadcast would miss the data scheme.)
	 */
	private void packageBroadcast(String action, String packageName, boolean replacing) throws Exception {
		Intent intent = new Intent(action, Uri.parse("package:" + packageName));
		intent.putExtra(Intent.EXTRA_REPLACING, replacing);
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one manifest receiver must match the action and the package: data, so the loop
		// calls only the receiver under test.
		assertEquals(1, receivers.size());
		for (ResolveInfo receiver : receivers) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
					.onReceive(app, intent);
		}
	}

	private List<String> userAppsPackages() {
		JsonArray apps = backend.entities("userApps").get(0).getAsJsonObject("custom").getAsJsonArray("apps");
		List<String> packages = new java.util.ArrayList<String>();
		apps.forEach(a -> packages.add(a.getAsJsonObject().get("packageName").getAsString()));
		// Sorted, because the order of apps inside the entity is not part of what the tests check.
		packages.sort(null);
		return packages;
	}

	/**
	 * Returns the custom data of the first appInfo for the package; get() throws when none exists,
	 * which fails the test.
	 */
	private JsonObject appInfo(String packageName) {
		return backend.entities("appInfo").stream().map(e -> e.getAsJsonObject("custom"))
				.filter(c -> packageName.equals(c.get("packageName").getAsString())).findFirst().get();
	}

	/**
	 * Turns a JSON array of strings into a list, so it can be compared with List.of.
	 */
	private static List<String> strings(JsonArray array) {
		List<String> strings = new java.util.ArrayList<String>();
		array.forEach(e -> strings.add(e.getAsString()));
		return strings;
	}
}
