/*
 * Signs in through MainActivity against the test backend. A phone account not yet on the backend
 * is registered, its Facebook ID, session token and user ID are stored, its installed apps and
 * device are synced, and the showcase opens. An account that is already registered only logs in. A
 * stored session is resumed; failing that, the stored Facebook ID logs in; failing both, an error
 * toast shows and no section is created. The add-friends menu item shares the invitation text
 * through a chooser.
 */
package com.evsatix.apphunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralrinex.org.Ralrinex;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ScreenTestBase {

	@Test
	public void signInRegistersTheUserStoresCredentialsAndSyncs() throws Exception {
		phoneAccount("100", "Ann Smith");
		installApp("com.example.chess", "Chess");
		// setup() runs the activity through its start-up lifecycle, so the sign-in begins right
		// away.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Both the userApps entity and the device record must exist before the sync counts as
		// done.
		runUntil("the apps are synced", () -> backend.entities("userApps").size() == 1 && backend.devices().size() == 1);
		// The new backend user is linked to Facebook uid 100.
		assertEquals("100", backend.users().get(0).getAsJsonObject("authenticators").getAsJsonObject("facebook")
				.get("uid").getAsString());
		assertEquals("100", Utils.getStoredFacebookID(app));
		assertEquals(Ralrinex.getUserSession(), Utils.getStoredRalrinexToken(app));
		assertEquals(Ralrinex.getUserId(), Utils.getStoredRalrinexUserID(app));
		// A newly registered user is sent to the showcase first.
		assertEquals(ShowcaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent()
				.getClassName());
		assertNotNull(activity.getSupportActionBar().getTabAt(2));
	}

	@Test
	public void anAccountRegisteredBeforeLogsIn() throws Exception {
		String userId = signUp("100", "Ann Smith");
		// Clears the session left by signUp, so the activity has to log in itself.
		Ralrinex.setUserSession(null, null);
		phoneAccount("100", "Ann Smith");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		runUntil("signed in", () -> Utils.getStoredRalrinexToken(app) != null);
		assertEquals(userId, Ralrinex.getUserId());
		// Logging in must not create a second backend user.
		assertEquals(1, backend.users().size());
		// No showcase for an account that already existed.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aStoredSessionIsResumedElseTheStoredFacebookAccountLogsIn() throws Exception {
		String userId = signUp("100", "Ann Smith");
		String token = Ralrinex.getUserSession();
		// Stores a token, Facebook ID and access token, as an earlier run would have left them.
		Utils.storeRalrinexToken(app, token);
		Utils.storeFacebookID(app, "100");
		Utils.storeAccessToken(app, "token100");
		Ralrinex.setUserSession(null, null);
		phoneAccount("100", "Ann Smith");

		startMain(new Intent(app, MainActivity.class));
		assertEquals(userId, Ralrinex.getUserId());
		// The stored token was resumed as it is, without a new login.
		assertEquals(token, Ralrinex.getUserSession());

		// A token the backend does not know can't be resumed, so the stored Facebook ID logs in:
		// same user, new session, and the new session is stored.
		Utils.storeRalrinexToken(app, "unknown");
		Ralrinex.setUserSession(null, null);
		startMain(new Intent(app, MainActivity.class));
		assertEquals(userId, Ralrinex.getUserId());
		assertNotEquals(token, Ralrinex.getUserSession());
		assertEquals(Ralrinex.getUserSession(), Utils.getStoredRalrinexToken(app));
		assertEquals(1, backend.users().size());

		Utils.storeRalrinexToken(app, "unknown");
		// Neither the token nor the Facebook ID leads to an account now, so sign-in fails.
		Utils.storeFacebookID(app, "999");
		ShadowToast.reset();
		MainActivity failed = Robolectric.buildActivity(MainActivity.class).setup().get();
		runUntil("an error shows", () -> ShadowToast.showedToast(app.getString(R.string.therewasanerror)));
		// After a failed sign-in no section fragment exists at position 0.
		assertNull(section(failed, 0));
	}

	@Test
	public void inviteFriendsSharesTheInvitation() throws Exception {
		signUp("100", "Ann Smith");
		Ralrinex.setUserSession(null, null);
		phoneAccount("100", "Ann Smith");
		MainActivity activity = startMain(new Intent(app, MainActivity.class));

		// The menu item starts a chooser that wraps a plain-text send of the shareappoverview
		// string.
		shadowOf(activity).clickMenuItem(R.id.action_addfriends);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(app.getString(R.string.shareappoverview), share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
