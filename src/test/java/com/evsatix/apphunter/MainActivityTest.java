package com.evsatix.apphunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.ralrinex.org.Ralrinex;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

	@Test
	public void signInRegistersTheUserStoresCredentialsAndSyncs() throws Exception {
		phoneAccount("100", "Ann Smith");
		installApp("com.example.chess", "Chess");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		runUntil("the apps are synced", () -> backend.entities("userApps").size() == 1 && backend.devices().size() == 1);
		assertEquals("100", backend.users().get(0).getAsJsonObject("authenticators").getAsJsonObject("facebook")
				.get("uid").getAsString());
		assertEquals("100", Utils.getStoredFacebookID(app));
		assertEquals(Ralrinex.getUserSession(), Utils.getStoredRalrinexToken(app));
		assertEquals(Ralrinex.getUserId(), Utils.getStoredRalrinexUserID(app));
		assertEquals(ShowcaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent()
				.getClassName());
		assertNotNull(activity.getSupportActionBar().getTabAt(2));
	}

	@Test
	public void anAccountRegisteredBeforeLogsIn() throws Exception {
		String userId = signUp("100", "Ann Smith");
		Ralrinex.setUserSession(null, null);
		phoneAccount("100", "Ann Smith");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		runUntil("signed in", () -> Utils.getStoredRalrinexToken(app) != null);
		assertEquals(userId, Ralrinex.getUserId());
		assertEquals(1, backend.users().size());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
