/*
 * Static helpers whose only shared state is one private SharedPreferences file. They store and
 * read the user's name, ids, tokens and app version as strings, a boolean new-user flag, and the
 * time of the last notification as a long. The bitmap helpers size images for decoding, scale
 * them, and write PNGs to the cache folder.
 */
package com.evsatix.apphunter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * The app's stored settings (SharedPreferences) and small helpers for strings, the network and
 * bitmaps.
 */
public class Utils {
	private static final String PREFERENCES = "AppHunter";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_FACEBOOKID = "facebookId";
	private static final String KEY_ACCESSTOKEN = "accessToken";
	private static final String KEY_RALRINEXTOKEN = "ralrinexToken";
	private static final String KEY_RALRINEXUSERID = "ralrinexUserId";
	private static final String KEY_NEWUSER = "newUser";
	private static final String KEY_APPINSTALLNOTIFICATION = "appInstallNotification";
	private static final String KEY_APPVERSION = "appVersion";

	public static boolean isValidString(String s) {
		// Whitespace counts as invalid: "  " trims to length 0, while " a " is valid.
		return s != null && s.trim().length() > 0;
	}

	public static boolean isNetworkAvailable(Context context) {
		// Uses the Ralrinex SDK's check, the variant that shows no toast.
		return com.ralrinex.org.Utils.isOnlineNoToast(context);
	}

	private static SharedPreferences preferences(Context context) {
		// MODE_PRIVATE limits the file to this app, and each call gets the platform's cached
		// instance for this name.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * A null value removes the key.
	 */
	private static void store(Context context, String key, String value) {
		// Removing the key rather than storing null means the getters return their null default
		// afterwards, which isValidString treats as absent.
		if (value == null) {
			// commit writes synchronously on the calling thread and returns once the write has
			// finished.
			preferences(context).edit().remove(key).commit();
		} else {
			preferences(context).edit().putString(key, value).commit();
		}
	}

	private static String get(Context context, String key) {
		// Returns null when the key was never stored or has been removed.
		return preferences(context).getString(key, null);
	}

	public static void storeUsername(Context context, String username) {
		store(context, KEY_USERNAME, username);
	}

	public static String getStoredUsername(Context context) {
		return get(context, KEY_USERNAME);
	}

	public static void storeFacebookID(Context context, String facebookId) {
		store(context, KEY_FACEBOOKID, facebookId);
	}

	public static String getStoredFacebookID(Context context) {
		return get(context, KEY_FACEBOOKID);
	}

	public static void storeAccessToken(Context context, String accessToken) {
		store(context, KEY_ACCESSTOKEN, accessToken);
	}

	public static String getStoredAccessToken(Context context) {
		return get(context, KEY_ACCESSTOKEN);
	}

	public static void storeRalrinexToken(Context context, String token) {
		store(context, KEY_RALRINEXTOKEN, token);
	}

	public static String getStoredRalrinexToken(Context context) {
		return get(context, KEY_RALRINEXTOKEN);
	}

	public static void storeRalrinexUserID(Context context, String userId) {
		store(context, KEY_RALRINEXUSERID, userId);
	}

	public static String getStoredRalrinexUserID(Context context) {
		return get(context, KEY_RALRINEXUSERID);
	}

	public static void storeApplicationVersion(Context context, String version) {
		store(context, KEY_APPVERSION, version);
	}

	public static String getApplicationVersion(Context context) {
		return get(context, KEY_APPVERSION);
	}

	public static void storeNewUser(Context context, boolean newUser) {
		// Booleans and longs use their own typed keys; reading KEY_NEWUSER with getString would
		// throw ClassCastException.
		preferences(context).edit().putBoolean(KEY_NEWUSER, newUser).commit();
	}

	public static boolean isNewUser(Context context) {
		return preferences(context).getBoolean(KEY_NEWUSER, false);
	}

	public static void storeAppInstallNotification(Context context, Date date) {
		// date must be non-null; it is stored as epoch milliseconds.
		preferences(context).edit().putLong(KEY_APPINSTALLNOTIFICATION, date.getTime()).commit();
	}

	/**
	 * Epoch milliseconds of the last new-app notification, 0 if none was sent.
	 */
	public static long getStoredAppInstallNotification(Context context) {
		return preferences(context).getLong(KEY_APPINSTALLNOTIFICATION, 0);
	}

	/**
	 * Writes the bitmap as a PNG named fileName into the cache folder RemoteImageCache reads: the
	 * external cache dir, or the internal one.
	 */
	public static void saveBitmap(Context context, Bitmap bitmap, String fileName) {
		// getExternalCacheDir returns null when external storage is not available, and then the
		// internal cache folder is used.
		File root = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
		try {
			// Overwrites any existing file of the same name.
			FileOutputStream out = new FileOutputStream(new File(root, fileName));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			// A failed open or write is only printed, and the caller gets no sign of it.
			e.printStackTrace();
		}
	}

	/**
	 * The largest power of two that keeps both sides of the decoded image at least the requested
	 * size; 1 when the sizes are unknown or already small.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// Example: a 1000 by 800 image with 100 by 100 requested. 500 by 400 still fits, giving 2;
		// 250 by 200 gives 4; 125 by 100 gives 8; 62 by 50 is too small, so the result is 8 and
		// the decode is 125 by 100. outWidth and outHeight must already be filled by a bounds-only
		// decode.
		while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static Bitmap getScaledBitmap(Bitmap bitmap, int width, int height) {
		// The true argument turns on bilinear filtering. The aspect ratio is not kept: the bitmap
		// is stretched to exactly width by height.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
