/*
 * Checks RalrinexNotifications against AppTestBase's backend, whose notifications() and devices()
 * record what arrived. send and sendAsync store one notification each, holding the sender, body
 * and user ids. A cleared session gives 401 and stores nothing. registerCurrentDevice saves this
 * phone with a push token for whichever user is signed in.
 */
package com.ralrinex.org.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsatix.apphunter.AppTestBase;
import com.google.gson.JsonObject;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.devices.RalrinexDevice;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RalrinexNotificationsTest extends AppTestBase {

	@Test
	public void aMessageReachesTheListedUsers() {
		String ann = signUp("100", "Ann Smith");
		String bob = signUp("200", "Bob Jones");
		// Signing Bob up left him signed in, so Ann signs back in to be the sender recorded in
		// "from".
		signIn("100");
		assertEquals("OK", RalrinexNotifications.send("hello", new ArrayList<String>(List.of(bob))).getResult());
		await((RalrinexListener<String> l) -> RalrinexNotifications.sendAsync("hi all",
				new ArrayList<String>(List.of(bob, ann)), l));

		List<JsonObject> sent = backend.notifications();
		assertEquals(2, sent.size());
		assertEquals(ann, sent.get(0).get("from").getAsString());
		assertEquals("hello", sent.get(0).get("bodyMessage").getAsString());
		// userIds is stored as a JSON array in the given order: bob, then ann, in the second
		// message.
		assertEquals("[\"" + bob + "\"]", sent.get(0).get("userIds").toString());
		assertEquals("[\"" + bob + "\",\"" + ann + "\"]", sent.get(1).get("userIds").toString());
	}

	@Test
	public void aMessageWithoutSessionFailsWithTheBackendStatus() {
		signUp("100", "Ann Smith");
		Ralrinex.setUserSession(null, null);
		assertEquals(401, RalrinexNotifications.send("hello", new ArrayList<String>()).getErrorResult().getStatusCode());
		assertEquals(401, awaitError((RalrinexListener<String> l) -> RalrinexNotifications.sendAsync("hello",
				new ArrayList<String>(), l)).getStatusCode());
		assertTrue(backend.notifications().isEmpty());
	}

	@Test
	public void thePhoneIsSavedAsTheUsersPushDevice() {
		String ann = signUp("100", "Ann Smith");
		assertTrue(RalrinexNotifications.registerCurrentDevice(app, "sender-1"));
		JsonObject device = backend.devices().get(0);
		assertEquals("device-1", device.get("deviceId").getAsString());
		assertEquals(ann, device.get("userId").getAsString());
		// A token starting with APA91 is in the form of a GCM registration id.
		assertTrue(device.get("token").getAsString().startsWith("APA91"));
		assertTrue(device.get("active").getAsBoolean());

		String bob = signUp("200", "Bob Jones");
		await((RalrinexListener<RalrinexDevice> l) -> RalrinexNotifications.registerCurrentDeviceAsync(app, "sender-1", l));
		// Registering again as Bob replaces the phone's record instead of adding one: still one
		// device, now Bob's.
		assertEquals(1, backend.devices().size());
		assertEquals(bob, backend.devices().get(0).get("userId").getAsString());
	}

	/**
	 * Registration fails without a sender id (GCM refuses) and without a session (the backend
	 * refuses); no device is saved.
	 */
	@Test
	public void registrationFailsWithoutSenderOrSession() {
		signUp("100", "Ann Smith");
		// A blank sender id makes registration return false. So does a missing session, for which
		// the Async form reports "Device not registered on GCM".
		assertFalse(RalrinexNotifications.registerCurrentDevice(app, " "));
		Ralrinex.setUserSession(null, null);
		assertFalse(RalrinexNotifications.registerCurrentDevice(app, "sender-1"));
		assertEquals("Device not registered on GCM", awaitError((RalrinexListener<RalrinexDevice> l) -> RalrinexNotifications
				.registerCurrentDeviceAsync(app, "sender-1", l)).getMessage());
		assertTrue(backend.devices().isEmpty());
	}
}
