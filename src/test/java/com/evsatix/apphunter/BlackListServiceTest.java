/*
 * Checks that BlackListService copies the backend's blacklist entities into both the local
 * database and BlacklistHelper's in-memory set when it is started after sign-in, and that the run
 * leaves the app version stored. The second test shows when the service reads again: it skips the
 * read while the stored version matches and the in-memory list has entries, and it reads after a
 * version change or after the list is emptied. storedBlacklist reads the database afresh on every
 * call, so the polling conditions see rows as the service writes them.
 */
package com.evsatix.apphunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class BlackListServiceTest extends AppTestBase {

	@Test
	public void theBackendsBlacklistIsKeptInMemoryAndInTheDatabase() throws Exception {
		signUp("100", "Ann Smith");
		saveEntity("blacklist", map("packageName", "com.example.spy"));
		saveEntity("blacklist", map("packageName", "com.example.adware"));
		// as MainActivity starts it after signing in
		app.startService(new Intent(app, BlackListService.class));

		// The service works in the background, so the test polls until both rows have been
		// written.
		runUntil("the blacklist is stored", () -> storedBlacklist().size() == 2);
		assertEquals(Set.of("com.example.adware", "com.example.spy"), storedBlacklist());
		assertEquals(storedBlacklist(), BlacklistHelper.getInstance().getBlacklist());
		// The sync leaves the current version stored, and the second test relies on that to skip a
		// read.
		assertEquals("1.0", Utils.getApplicationVersion(app));
	}

	@Test
	public void theBlacklistIsReadAgainOnlyForANewAppVersionOrAnEmptyList() throws Exception {
		signUp("100", "Ann Smith");
		saveEntity("blacklist", map("packageName", "com.example.spy"));
		// With the current version already stored and one entry in memory, the service has no
		// reason to read the backend.
		Utils.storeApplicationVersion(app, "1.0");
		BlacklistHelper.getInstance().addPackageToBlacklist("com.example.old");
		app.startService(new Intent(app, BlackListService.class));
		// When nothing is expected to happen there is no condition to wait for, so the test lets
		// one second pass and then checks that nothing changed.
		long second = System.currentTimeMillis() + 1000;
		runUntil("a second passes", () -> System.currentTimeMillis() > second);
		// The database stays empty and memory holds only the entry added by hand, so no read took
		// place.
		assertEquals(Set.of(), storedBlacklist());
		assertEquals(Set.of("com.example.old"), BlacklistHelper.getInstance().getBlacklist());

		// A stored version unlike the current one counts as a new app version.
		Utils.storeApplicationVersion(app, "0.9");
		app.startService(new Intent(app, BlackListService.class));
		runUntil("the new version reads the list", () -> storedBlacklist().size() == 1);
		assertEquals(Set.of("com.example.spy"), BlacklistHelper.getInstance().getBlacklist());

		// The version now matches again, so only the empty list forces the next read.
		BlacklistHelper.getInstance().removeAllBlacklist();
		saveEntity("blacklist", map("packageName", "com.example.adware"));
		app.startService(new Intent(app, BlackListService.class));
		// Two rows means both spy and adware were read.
		runUntil("the empty list is read again", () -> storedBlacklist().size() == 2);
		assertTrue(BlacklistHelper.getInstance().isPackageBlacklisted("com.example.adware"));
	}

	/**
	 * A sorted set makes the comparisons ignore row order.
	 */
	private Set<String> storedBlacklist() {
		List<String> stored = new DBAdapter(app).open().getBlacklist();
		return new TreeSet<String>(stored);
	}
}
