/*
 * Exercises DBAdapter's queries over stored apps. The first test covers the ranking by download
 * count, where -1, -1 returns every row and other values act as row offset and page size. It also
 * checks that blacklisted apps and apps with no downloads are left out. The second test checks
 * that installs are keyed by package and user, and that counts come out per user and per app.
 */
package com.evsatix.apphunter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DBAdapterTest extends AppTestBase {

	@Test
	public void topDownloadedAppsComeInPagesByRowOffsetWithoutBlacklistedOrUndownloadedApps() {
		DBAdapter db = new DBAdapter(app).open();
		for (int i = 1; i <= 5; i++) {
			db.insertOrUpdateApp(new App("App " + i, "com.example.app" + i, null, i, 0L));
		}
		db.insertOrUpdateApp(new App("Never", "com.example.never", null, 0, 0L));
		// Inserting a package that already exists updates its row instead of adding one; the call
		// returns 0 here, and App 3's count of 30 moves it to the top.
		assertEquals(0, db.insertOrUpdateApp(new App("App 3", "com.example.app3", null, 30, 0L)));
		BlacklistHelper.getInstance().addPackageToBlacklist("com.example.app5");

		// -1, -1 returns every row: Never is missing with 0 downloads and App 5 is missing as
		// blacklisted, leaving counts 30, 4, 2 and 1.
		assertEquals(List.of("App 3", "App 4", "App 2", "App 1"), names(db.getTopDownloadedApps(-1, -1)));
		// the blacklist is applied within a page, which may come out shorter
		assertEquals(List.of("App 3"), names(db.getTopDownloadedApps(0, 2)));
		// The offset counts rows before the blacklist is applied: the ranking is App 3, App 5, App
		// 4, App 2, App 1. So offset 0 gives App 3 and App 5, with App 5 dropped; offset 2 gives
		// App 4 and App 2; offset 4 gives App 1 alone.
		assertEquals(List.of("App 4", "App 2"), names(db.getTopDownloadedApps(2, 2)));
		assertEquals(List.of("App 1"), names(db.getTopDownloadedApps(4, 2)));
	}

	@Test
	public void installsAreKeyedByPackageAndUserAndCountedPerUserAndPerApp() {
		DBAdapter db = new DBAdapter(app).open();
		db.insertOrUpdateAppForUser(new App("Chess", "com.example.chess", null, 1, 100L), "u1");
		db.insertOrUpdateAppForUser(new App("Maps", "com.example.maps", null, 1, 200L), "u1");
		// The same package for the same user updates that row, so u1 keeps two apps and Chess now
		// has installedAt 300.
		db.insertOrUpdateAppForUser(new App("Chess", "com.example.chess", null, 1, 300L), "u1");
		db.insertOrUpdateAppForUser(new App("Chess", "com.example.chess", null, 1, 100L), "u2");
		UserApps u3 = new UserApps();
		u3.setUserId("u3");
		u3.setAppInfoList(List.of(new App("Chess", "com.example.chess", null, 1, 100L),
				new App("News", "com.example.news", null, 1, 100L)));
		db.insertOrUpdateUserApps(u3);
		// Saving the same UserApps twice still leaves u3 with two installs, not four.
		db.insertOrUpdateUserApps(u3);

		assertEquals(2, db.getInstalledAppsCountFromUser("u1"));
		assertEquals(2, db.getInstalledAppsCountFromUser("u3"));
		List<App> u1 = db.getInstalledAppsFromUser("u1");
		assertEquals(List.of("Chess", "Maps"), names(u1));
		assertEquals(300L, u1.get(0).getInstalledAt());
		// Offset 1 with page size 1 returns u1's second app.
		assertEquals(List.of("Maps"), names(db.getInstalledAppsFromUser("u1", 1, 1)));

		// Chess is installed by u1, u2 and u3, so it ranks first with a count of 3; Chess, Maps
		// and News make three distinct apps.
		List<App> top = db.getTopInstalledApps(-1, -1);
		assertEquals("Chess", top.get(0).getName());
		assertEquals(3, top.get(0).getDownloadsCount());
		assertEquals(3, top.size());
		assertEquals(List.of("Chess"), names(db.getTopInstalledApps(0, 1)));
	}

	/**
	 * Reduces a result to app names so whole lists can be compared in order.
	 */
	private static List<String> names(List<App> apps) {
		List<String> names = new ArrayList<String>();
		apps.forEach(a -> names.add(a.getName()));
		return names;
	}
}
