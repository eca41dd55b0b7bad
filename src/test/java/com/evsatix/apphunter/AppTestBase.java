/*
 * Each test gets a fresh Robolectric application, cleared app singletons and Facebook properties,
 * ANDROID_ID "device-1", and a BackendServer on the port of the app's configured API address,
 * stopped after the test. Helpers put the phone and backend in a known state: phoneAccount,
 * installApp, push, register, signIn, signUp and saveEntity. await and awaitError turn the SDK's
 * listener callbacks into blocking calls through outcome, which waits on a latch for onComplete or
 * onError. runUntil and idleUntil poll a condition while advancing the main looper, and runUntil
 * also runs the services the app started.
 */
package com.evsatix.apphunter;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.ralrinex.backend.BackendServer;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexPermissions;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.entities.RalrinexEntity;
import com.ralrinex.org.users.RalrinexSession;
import com.ralrinex.org.users.RalrinexUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A phone under Robolectric with the app installed, and the backend stand-in on the port of the
 * app's settings, fresh for each test. The app's own singletons are reset as a new process would
 * have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;
	protected BackendServer backend;

	@Before
	public void startPhoneAndBackend() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The helper's static instance is cleared by reflection, so no instance from an earlier
		// test is reused.
		setStatic(Class.forName("com.evsatix.apphunter.DBAdapter$DatabaseHelper"), "mInstance", null);
		// The cache is shut down before its static is cleared, and only if it was initialized.
		if (RemoteImageCacheHelper.hasBeenInitialized()) {
			RemoteImageCacheHelper.getInstance().shutdown();
			setStatic(RemoteImageCacheHelper.class, "sImageCache", null);
		}
		Ralrinex.setUserSession(null, null);
		// These are the properties phoneAccount sets, so no account carries over between tests.
		for (String key : new String[] { "id", "name", "token", "friends" }) {
			System.clearProperty("facebook.user." + key);
		}
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// The server listens on the port of the app's own API address, so the app's requests reach
		// it.
		backend = BackendServer.start(URI.create(app.getString(R.string.ralrinex_api_address)).getPort());
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		// A null target sets the static field; a missing field name throws NoSuchFieldException.
		field.set(null, value);
	}

	/**
	 * The Facebook account signed in on this phone (read by the Facebook stand-in).
	 */
	protected void phoneAccount(String facebookId, String name, String... friendIds) {
		System.setProperty("facebook.user.id", facebookId);
		System.setProperty("facebook.user.name", name);
		// The token is "token" plus the id, the same one register and signIn send for that
		// account.
		System.setProperty("facebook.user.token", "token" + facebookId);
		System.setProperty("facebook.user.friends", String.join(",", friendIds));
	}

	/**
	 * Delivers a push message as the GCM client does.
	 */
	protected void push(String message) {
		push(new Intent().putExtra("message", message));
	}

	protected void push(Intent intent) {
		// The action is set first, and setClass then targets GCMIntentService directly.
		intent.setAction("com.google.android.c2dm.intent.RECEIVE");
		app.startService(intent.setClass(app, GCMIntentService.class));
	}

	protected void installApp(String packageName, String label) {
		PhoneRun.installPackage(app, packageName, label);
	}

	/**
	 * Registers a user with a Facebook account on the backend and leaves the SDK signed in as
	 * them. Returns their user id.
	 */
	protected String signUp(String facebookId, String name) {
		register(facebookId, name);
		return signIn(facebookId);
	}

	/**
	 * Registers a Facebook user on the backend without signing in as them; returns their id.
	 */
	protected String register(String facebookId, String name) {
		RalrinexUser user = new RalrinexUser(name, null, null, null);
		// The returned user was filled from the backend's answer, so its id is the server-assigned
		// one.
		return await((RalrinexListener<RalrinexUser> l) -> user.registerByFacebookAsync(facebookId, "token"
				+ facebookId, l)).getId();
	}

	protected String signIn(String facebookId) {
		return await((RalrinexListener<RalrinexSession> l) -> RalrinexSession.openByFacebookAsync(facebookId,
				"token" + facebookId, l)).getUserId();
	}

	/**
	 * Saves an entity that every signed-in user may read, as the user signed in now.
	 */
	protected RalrinexEntity saveEntity(String type, HashMap<String, Object> customData) {
		RalrinexEntity entity = new RalrinexEntity(type, customData, false);
		RalrinexPermissions permissions = new RalrinexPermissions();
		// All users get read-write access.
		permissions.setUserPermissions(RalrinexPermissions.AccessType.RW, RalrinexPermissions.PermissionType.ALL, null);
		entity.setPermissions(permissions);
		return await((RalrinexListener<RalrinexEntity> l) -> entity.saveAsync(l));
	}

	protected static HashMap<String, Object> map(Object... keyValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Arguments are read as key, value pairs, e.g. map("a", 1, "b", 2) gives {a=1, b=2}; an
		// odd count throws on the last key, and a key that is not a String throws
		// ClassCastException.
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/**
	 * Makes an asynchronous SDK call and waits for its content; an error fails the test.
	 */
	protected static <T> T await(Consumer<RalrinexListener<T>> call) {
		Object outcome = outcome(call);
		// The outcome is either the response content or the error, so null content passes through
		// as null.
		if (outcome instanceof RalrinexError) {
			fail("Unexpected error: " + outcome);
		}
		return cast(outcome);
	}

	/**
	 * Makes an asynchronous SDK call that must fail, and returns its error.
	 */
	protected static <T> RalrinexError awaitError(Consumer<RalrinexListener<T>> call) {
		Object outcome = outcome(call);
		assertTrue("Expected an error, got " + outcome, outcome instanceof RalrinexError);
		return (RalrinexError) outcome;
	}

	@SuppressWarnings("unchecked")
	private static <T> T cast(Object o) {
		return (T) o;
	}

	private static <T> Object outcome(Consumer<RalrinexListener<T>> call) {
		// The callback may run on another thread; the latch and the AtomicReference carry its
		// result back to the test thread.
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Object> outcome = new AtomicReference<Object>();
		call.accept(new RalrinexListener<T>() {
			@Override
			public void onComplete(RalrinexResponse<T> response) {
				outcome.set(response.getContent());
				done.countDown();
			}

			@Override
			public void onError(RalrinexError error) {
				outcome.set(error);
				done.countDown();
			}
		});
		try {
			// With no callback within ten seconds the test fails with "No answer".
			assertTrue("No answer", done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return outcome.get();
	}

	/**
	 * Lets the phone work (main thread, delayed work, services it starts) until the condition
	 * holds, or fails after 20 seconds.
	 */
	protected void runUntil(String what, BooleanSupplier done) throws Exception {
		waitUntil(what, done, true);
	}

	/**
	 * As runUntil, but the services the app starts wait: only the main thread and the background
	 * threads work.
	 */
	protected void idleUntil(String what, BooleanSupplier done) throws Exception {
		waitUntil(what, done, false);
	}

	private void waitUntil(String what, BooleanSupplier done, boolean runServices) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The condition is checked before each round, so one that already holds returns at once.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting until " + what);
			}
			// Each round advances the main looper by 100 ms of simulated time, and the short real
			// sleep lets background threads progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (runServices) {
				PhoneRun.runStartedServices(app);
			}
			Thread.sleep(20);
		}
	}
}
