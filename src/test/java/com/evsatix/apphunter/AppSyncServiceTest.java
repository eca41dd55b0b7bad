/*
 * Tests AppSyncService, which uploads the phone's installed apps. It keeps one userApps entity per
 * user and device listing package names, and one appInfo per package whose downloadsCount is the
 * number of users who have the app. sync() starts the service with a ResultReceiver that
 * increments the shared finished counter on STATUS_FINISHED, so a test waits on that count to know
 * a run has ended. Assertions then read the backend's stored entities directly, looking them up by
 * package name with appInfo and version.
 */
package com.evsatix.apphunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrinex.org.Ralrinex;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public class AppSyncServiceTest extends AppTestBase {

	/**
	 * Counts the finished syncs of one test; JUnit makes a new instance for each test, so the
	 * count starts at zero.
	 */
	private final AtomicInteger finished = new AtomicInteger();

	@Test
	public void theInstalledAppsAreSavedAsTheUsersAndDevicesWithTheirAppInfos() throws Exception {
		String me = signUp("100", "Ann Smith");
		installApp("com.example.chess", "Chess");
		installApp("com.example.maps", "Maps");
		// as MainActivity starts it after signing in
		app.startService(new Intent(app, AppSyncService.class));

		// This start has no receiver, so the test waits on the backend's entity counts instead of
		// on finished.
		runUntil("the apps are synced", () -> backend.entities("userApps").size() == 1
				&& backend.entities("appInfo").size() == 2);
		JsonObject userApps = backend.entities("userApps").get(0).getAsJsonObject("custom");
		assertEquals(me, userApps.get("userId").getAsString());
		// The device id is the ANDROID_ID put in place by the base class's setup.
		assertEquals("device-1", userApps.get("deviceId").getAsString());
		assertEquals(Set.of("com.example.chess", "com.example.maps"), packages(userApps));
		JsonObject chess = appInfo("com.example.chess");
		assertEquals("Chess", chess.get("name").getAsString());
		// Ann is the only user with Chess, so its count is 1.
		assertEquals(1, chess.get("downloadsCount").getAsInt());
		assertNotNull(chess.get("appIcon").getAsString());
	}

	@Test
	public void aChangedAppListIsReplacedAndOnlyTheChangedAppInfosAreUpdated() throws Exception {
		signUp("100", "Ann Smith");
		installApp("com.example.chess", "Chess");
		installApp("com.example.maps", "Maps");
		sync();
		runUntil("the first sync ends", () -> finished.get() == 1);
		// Maps is removed and News added, so the second sync has to replace the app list.
		shadowOf(app.getPackageManager()).removePackage("com.example.maps");
		installApp("com.example.news", "News");

		sync();
		runUntil("the second sync ends", () -> finished.get() == 2);
		assertEquals(1, backend.entities("userApps").size());
		JsonObject userApps = backend.entities("userApps").get(0);
		assertEquals(Set.of("com.example.chess", "com.example.news"), packages(userApps.getAsJsonObject("custom")));
		assertEquals(1, appInfo("com.example.news").get("downloadsCount").getAsInt());
		JsonObject maps = appInfo("com.example.maps");
		// Maps left the only phone that listed it, so its count goes from 1 to 0.
		assertEquals(0, maps.get("downloadsCount").getAsInt());
		// Chess was unchanged, so its appInfo keeps version 1, meaning it was not written again.
		assertEquals(1, version("com.example.chess"));

		// nothing changed: the sync still ends and writes nothing
		sync();
		runUntil("the third sync ends", () -> finished.get() == 3);
		assertEquals(userApps, backend.entities("userApps").get(0));
		// Maps stays at the version 2 of its single update, which shows that the third sync wrote
		// nothing.
		assertEquals(2, version("com.example.maps"));
	}

	@Test
	public void appInfosGoInBatchesOfTenAndAFailedBatchIsSentAgain() throws Exception {
		String me = signUp("100", "Ann Smith");
		// Twelve apps, app10 to app21, make one batch of ten and one of two.
		for (int i = 10; i < 22; i++) {
			installApp("com.example.app" + i, "App " + i);
		}
		String session = Ralrinex.getUserSession();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		sync();
		// The test runs the started service itself, while the batches wait on the main looper that
		// waitFor never advances.
		PhoneRun.runStartedServices(app);
		// the batches run on the main looper, which only runs when the test idles it
		waitFor("the user's apps are saved", () -> backend.entities("userApps").size() == 1);
		Thread.sleep(500);
		// The session is broken while the first batch is still queued, so that batch fails when
		// the looper runs it.
		Ralrinex.setUserSession(me, "expired-session");
		main.idle();
		// A nonzero next scheduled time means the failed batch was posted again with a delay.
		waitFor("the failed batch is scheduled again", () -> !main.getNextScheduledTaskTime().isZero());
		assertEquals(0, backend.entities("appInfo").size());

		Ralrinex.setUserSession(me, session);
		// With the session restored, advancing the looper clock by 500 ms runs the delayed retry.
		main.idleFor(Duration.ofMillis(500));
		waitFor("the batch is saved", () -> backend.entities("appInfo").size() > 0);
		// Exactly ten saved at this point shows the first batch holds ten entities.
		assertEquals(10, backend.entities("appInfo").size());
		runUntil("the sync ends", () -> finished.get() == 1);
		assertEquals(12, backend.entities("appInfo").size());

		// another user of this phone: all twelve AppInfos are updated, again ten at a time
		signUp("200", "Bob Jones");
		// The second user's sync updates all twelve existing AppInfos.
		sync();
		runUntil("the second user's sync ends", () -> finished.get() == 2);
		for (JsonObject appInfo : backend.entities("appInfo")) {
			// Every app is now on both users' lists, so each count is 2.
			assertEquals(2, appInfo.getAsJsonObject("custom").get("downloadsCount").getAsInt());
		}
	}

	@Test
	public void aFirstSyncOfMoreThanTwoHundredAppsUpdatesEachExistingAppInfo() throws Exception {
		signUp("200", "Bob Jones");
		for (int i = 0; i < 201; i++) {
			installApp("com.example.app" + i, "App " + i);
			// Each of the 201 apps is both installed and already saved with a count of 1 by Bob.
			saveEntity("appInfo", map("name", "App " + i, "packageName", "com.example.app" + i, "downloadsCount", 1));
		}
		signUp("100", "Ann Smith");
		sync();
		runUntil("the sync ends", () -> finished.get() == 1);
		// Still 201 entities: Ann's first sync updated the existing AppInfos and added none.
		assertEquals(201, backend.entities("appInfo").size());
		// app200 is the 201st app, past the first two hundred, and it was updated too.
		assertEquals(2, appInfo("com.example.app200").get("downloadsCount").getAsInt());
	}

	private void sync() {
		Intent intent = new Intent(app, AppSyncService.class);
		// With a null handler, send calls onReceiveResult on the sending thread, so the counter is
		// atomic for the test thread to read.
		intent.putExtra(AppSyncService.KEY_RECEIVER, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == AppSyncService.STATUS_FINISHED) {
					finished.incrementAndGet();
				}
			}
		});
		app.startService(intent);
	}

	/**
	 * Waits without letting the main looper run.
	 */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// This timeout is ten seconds of real time, with a poll every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting until " + what);
			}
			Thread.sleep(20);
		}
	}

	private JsonObject appInfo(String packageName) {
		for (JsonObject entity : backend.entities("appInfo")) {
			if (packageName.equals(entity.getAsJsonObject("custom").get("packageName").getAsString())) {
				return entity.getAsJsonObject("custom");
			}
		}
		// A package with no appInfo fails the test instead of returning null.
		throw new AssertionError("No AppInfo for " + packageName);
	}

	private int version(String packageName) {
		for (JsonObject entity : backend.entities("appInfo")) {
			if (packageName.equals(entity.getAsJsonObject("custom").get("packageName").getAsString())) {
				// The version lives on the entity itself, not inside its custom data.
				return entity.get("version").getAsInt();
			}
		}
		throw new AssertionError("No AppInfo for " + packageName);
	}

	private static Set<String> packages(JsonObject userApps) {
		Set<String> packages = new TreeSet<String>();
		// A sorted set makes the comparison ignore order and duplicates.
		for (JsonElement app : userApps.getAsJsonArray("apps")) {
			packages.add(app.getAsJsonObject().get("packageName").getAsString());
		}
		return packages;
	}
}
