/*
 * Creates and holds one process-wide RemoteImageCache with up to 3 parallel downloads, a size of
 * 100 and 75 by 75 pixel images. getInstance returns null until initialize has run.
 */
package com.evsatix.apphunter;

import android.content.Context;

/**
 * Holds the app's one RemoteImageCache; initializing again shuts the previous one down.
 */
public class RemoteImageCacheHelper {
	private static final int MAX_PARALLEL_DOWNLOADS = 3;
	private static final int CACHE_SIZE = 100;
	private static final int IMAGE_SIZE = 75;
	private static RemoteImageCache sImageCache;

	public static boolean hasBeenInitialized() {
		return sImageCache != null;
	}

	public static void initialize(Context context) {
		if (sImageCache != null) {
			sImageCache.shutdown();
		}
		sImageCache = new RemoteImageCache(context, MAX_PARALLEL_DOWNLOADS, CACHE_SIZE, IMAGE_SIZE, IMAGE_SIZE);
	}

	public static RemoteImageCache getInstance() {
		return sImageCache;
	}
}
