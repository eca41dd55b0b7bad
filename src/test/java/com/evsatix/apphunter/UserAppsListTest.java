/*
 * Checks that UserAppsList.fetchListFromUserIds loads the userApps entities of the given users and
 * folds each user's devices into one UserApps. When a package appears on several devices, the
 * later installedAt is kept, and packages on BlacklistHelper's list are dropped. Without a session
 * the fetch throws RalrinexException.
 */
package com.evsatix.apphunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ralrinex.org.Ralrinex;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UserAppsListTest extends AppTestBase {

	@Test
	public void aUsersEntriesAreMergedIntoOneWithoutBlacklistedApps() throws Exception {
		String ann = signUp("100", "Ann Smith");
		String bob = signUp("200", "Bob Jones");
		userApps(ann, "phone", app("com.example.chess", 100), app("com.example.maps", 100));
		userApps(bob, "phone", app("com.example.news", 100));
		// Ann's tablet repeats chess with 300 against the phone's 100 and adds the package
		// blacklisted next, so her merged list tests both rules.
		userApps(ann, "tablet", app("com.example.chess", 300), app("com.example.secret", 50));
		// The blacklist is filled after the entities are saved but before the fetch, so filtering
		// happens when the list is fetched.
		BlacklistHelper.getInstance().addPackageToBlacklist("com.example.secret");

		UserAppsList list = new UserAppsList();
		list.fetchListFromUserIds(List.of(ann, bob));
		Map<String, Map<String, Long>> byUser = new TreeMap<String, Map<String, Long>>();
		for (UserApps userApps : list) {
			Map<String, Long> apps = new TreeMap<String, Long>();
			userApps.getAppInfoList().forEach(a -> apps.put(a.getPackageName(), a.getInstalledAt()));
			byUser.put(userApps.getUserId(), apps);
		}
		assertEquals(2, list.size());
		// the latest install of an app counts
		assertEquals(Map.of("com.example.chess", 300L, "com.example.maps", 100L), byUser.get(ann));
		assertEquals(Map.of("com.example.news", 100L), byUser.get(bob));

		Ralrinex.setUserSession(null, null);
		assertThrows(RalrinexException.class, () -> list.fetchListFromUserIds(List.of(ann)));
	}

	private void userApps(String userId, String deviceId, HashMap<?, ?>... apps) {
		saveEntity("userApps", map("userId", userId, "deviceId", deviceId, "apps", List.of(apps)));
	}

	private static HashMap<String, Object> app(String packageName, long installedAt) {
		return map("name", packageName, "packageName", packageName, "downloadsCount", 1, "installedAt", installedAt);
	}
}
