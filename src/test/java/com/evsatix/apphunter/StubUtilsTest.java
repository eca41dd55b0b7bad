/*
 * Checks StubUtils' sample data against the bundled string arrays. These are the friends list,
 * global ranking apps whose package comes from the same index of the package array, the friends
 * ranking and a friend's app list.
 */
package com.evsatix.apphunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class StubUtilsTest extends AppTestBase {

	@Test
	public void sampleFriendsAndRankingsComeFromTheBundledArrays() {
		// The argument 3 does not cap the list: seven friends come back.
		List<Friend> friends = StubUtils.getFriendsList(3);
		assertEquals(7, friends.size());
		assertEquals("Angelina Jolie", friends.get(0).getName());

		List<App> global = StubUtils.getGlobalRankingAppsList(app, 4);
		assertEquals(4, global.size());
		for (App sample : global) {
			String[] names = app.getResources().getStringArray(R.array.stubapps_array);
			int index = List.of(names).indexOf(sample.getName());
			assertEquals(app.getResources().getStringArray(R.array.stubpackagenames_array)[index],
					sample.getPackageName());
			// Downloads are name length plus array index; a 9-letter name at index 2 must have 11.
			assertEquals(sample.getName().length() + index, sample.getDownloadsCount());
			assertTrue(sample.getInstalledAt() <= System.currentTimeMillis());
		}
		// Ten requested, six returned.
		assertEquals(6, StubUtils.getGlobalRankingAppsList(app, 10).size());

		Set<String> firstThree = new TreeSet<String>();
		StubUtils.getFriendsRankingAppsList(app, 3).forEach(a -> firstThree.add(a.getName()));
		assertEquals(Set.of("Chess Master", "Photo Studio", "Weather Now"), firstThree);
		assertEquals(2, StubUtils.getAppsListForFriend(app, new Friend("f", "Fay", "600", 2)).size());
	}
}
