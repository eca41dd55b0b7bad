/*
 * Checks RemoteImageCacheHelper against the backend's appInfo entities. The first getImage for an
 * app icon returns null, and the icon arrives later through the ImageInfo's listener. After that
 * it is served from memory and from a file named after the package in the external cache dir.
 * Every listener built by iconOf appends to the shared outcomes list, so the tests count and
 * compare callbacks in the order they land. Each test calls RemoteImageCacheHelper.initialize
 * before getInstance.
 */
package com.evsatix.apphunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteImageCacheTest extends AppTestBase {

	/**
	 * CopyOnWriteArrayList lets a callback on another thread add while the test thread reads the
	 * size or the items.
	 */
	private final List<Object> outcomes = new CopyOnWriteArrayList<Object>();

	@Test
	public void anAppIconComesFromItsAppInfoAndIsThenCachedInMemoryAndOnDisk() throws Exception {
		signUp("100", "Ann Smith");
		// The icon is a 150-pixel PNG, twice the 75 pixels asserted below, so the width check
		// proves the helper resized it.
		saveEntity("appInfo", map("packageName", "com.example.chess", "name", "Chess", "downloadsCount", 1,
				"appIcon", png(150)));
		RemoteImageCacheHelper.initialize(app);
		ImageInfo chess = iconOf("com.example.chess");

		// Nothing is cached yet, so the first call returns null, and the icon only reaches the
		// test through onImageRetrieved.
		assertNull(RemoteImageCacheHelper.getInstance().getImage(chess));
		runUntil("the icon is fetched", () -> !outcomes.isEmpty());
		Bitmap icon = (Bitmap) outcomes.get(0);
		// scaled to the helper's 75 pixels
		assertEquals(75, icon.getWidth());
		assertTrue(new File(app.getExternalCacheDir(), "com.example.chess").exists());
		Bitmap cached = RemoteImageCacheHelper.getInstance().getImage(chess);
		assertNotNull(cached);
		// The very same Bitmap object comes back twice, so repeated hits are not decoded again.
		assertTrue(cached == RemoteImageCacheHelper.getInstance().getImage(chess));

		// a new cache (a new run of the app) reads the file at once
		RemoteImageCacheHelper.initialize(app);
		assertEquals(75, RemoteImageCacheHelper.getInstance().getImage(chess).getWidth());
		// Still one outcome: the new cache read the file without calling the listener.
		assertEquals(1, outcomes.size());
	}

	@Test
	public void appsWithoutAnIconAreNotAskedForAgain() throws Exception {
		signUp("100", "Ann Smith");
		saveEntity("appInfo", map("packageName", "com.example.maps", "name", "Maps", "downloadsCount", 1));
		RemoteImageCacheHelper.initialize(app);

		assertNull(RemoteImageCacheHelper.getInstance().getImage(iconOf("com.example.maps")));
		assertNull(RemoteImageCacheHelper.getInstance().getImage(iconOf("com.example.unknown")));
		// An app whose appInfo has no appIcon and a package with no appInfo both end in
		// onImageNotRetrieved.
		runUntil("both fail", () -> outcomes.size() == 2);
		assertEquals(List.of("not retrieved", "not retrieved"), outcomes);

		// An icon now exists for com.example.unknown, yet a new request still returns null and
		// fires no callback within a second, so a package that failed once is not fetched again by
		// this cache.
		saveEntity("appInfo", map("packageName", "com.example.unknown", "name", "Unknown", "appIcon", png(75)));
		assertNull(RemoteImageCacheHelper.getInstance().getImage(iconOf("com.example.unknown")));
		long second = System.currentTimeMillis() + 1000;
		runUntil("a second passes", () -> System.currentTimeMillis() > second);
		assertEquals(2, outcomes.size());
	}

	@Test
	public void friendPicturesAreReadFromTheDiskCache() throws Exception {
		// The picture is saved under "200", the same value as Bob's third Friend argument, and
		// Bob's ImageInfo sets no listener, so the first getImage already returns the file's
		// bitmap.
		Utils.saveBitmap(app, Bitmap.createBitmap(75, 75, Bitmap.Config.ARGB_8888), "200");
		RemoteImageCacheHelper.initialize(app);
		ImageInfo bob = new ImageInfo();
		bob.friend = new Friend("bob", "Bob Jones", "200");

		Bitmap picture = RemoteImageCacheHelper.getInstance().getImage(bob);
		assertEquals(75, picture.getHeight());
		assertTrue(picture == RemoteImageCacheHelper.getInstance().getImage(bob));
	}

	private ImageInfo iconOf(String packageName) {
		ImageInfo info = new ImageInfo();
		info.app = new App(null, packageName, null, 0, 0L);
		info.mListener = new RemoteImageCache.RemoteImageCacheListener() {
			@Override
			public void onImageRetrieved(Bitmap bmp) {
				outcomes.add(bmp);
			}

			@Override
			public void onImageNotRetrieved() {
				outcomes.add("not retrieved");
			}
		};
		return info;
	}

	/**
	 * Builds a blank square PNG of the given side and returns it Base64-encoded, the form the
	 * appIcon field of appInfo holds in these tests.
	 */
	private static String png(int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}
}
