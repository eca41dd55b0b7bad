/*
 * Holds one app as plain fields and moves it between two other forms: a map for the backend's user
 * app lists, and a Parcel for passing between Android components through CREATOR. The map form
 * leaves out the icon and the local install flag, so an App rebuilt from a map has a null icon and
 * false for the flag. The Parcel form carries every field, so its write order and read order must
 * match field for field.
 */
package com.evsatix.apphunter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/***************************************************
 * An application: its name, package name, icon (Base64 PNG or an address), downloads count, the
 * time it was installed, and whether it is installed on this phone
 ***************************************************/
public class App implements Parcelable {
	/**
	 * These keys are shared by toAppInfoMap and the map constructor; changing one changes what
	 * both sides write and expect.
	 */
	private static final String KEY_NAME = "name";
	private static final String KEY_PACKAGENAME = "packageName";
	private static final String KEY_DOWNLOADSCOUNT = "downloadsCount";
	private static final String KEY_INSTALLEDAT = "installedAt";

	private String mName;
	private String mPackageName;
	private String mIcon;
	private int mDownloadsCount;
	private long mInstalledAt;
	/**
	 * Not part of the map form; callers such as AppScan.setAppLocalInstallationStatus set it after
	 * asking the PackageManager.
	 */
	private boolean mInstalledOnCurrentDevice;

	public App() {
	}

	public App(String name, String packageName, String icon, int downloadsCount, long installedAt) {
		mName = name;
		mPackageName = packageName;
		mIcon = icon;
		mDownloadsCount = downloadsCount;
		mInstalledAt = installedAt;
	}

	/**
	 * Reads the map that toAppInfoMap writes, or the same keys parsed by Gson (where numbers are
	 * Double). Missing numbers are 0.
	 */
	public App(Map<String, Object> map) {
		// A missing name or package name stays null, and a value of another type fails the cast
		// with ClassCastException.
		mName = (String) map.get(KEY_NAME);
		mPackageName = (String) map.get(KEY_PACKAGENAME);
		if (map.get(KEY_DOWNLOADSCOUNT) != null) {
			// Going through Number accepts both the Integer that toAppInfoMap stores and the
			// Double that Gson gives; a Double of 12.0 becomes 12.
			mDownloadsCount = ((Number) map.get(KEY_DOWNLOADSCOUNT)).intValue();
		}
		if (map.get(KEY_INSTALLEDAT) != null) {
			mInstalledAt = ((Number) map.get(KEY_INSTALLEDAT)).longValue();
		}
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; the boolean travels as an
	 * int, where 1 means true.
	 */
	private App(Parcel in) {
		mName = in.readString();
		mPackageName = in.readString();
		mIcon = in.readString();
		mDownloadsCount = in.readInt();
		mInstalledAt = in.readLong();
		mInstalledOnCurrentDevice = in.readInt() == 1;
	}

	/**
	 * The app as stored in a user's app list; the icon is left out.
	 */
	public HashMap<String, Object> toAppInfoMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(KEY_NAME, mName);
		map.put(KEY_PACKAGENAME, mPackageName);
		// The counts are stored boxed as Integer and Long, and the map constructor reads them back
		// through Number.
		map.put(KEY_DOWNLOADSCOUNT, mDownloadsCount);
		map.put(KEY_INSTALLEDAT, mInstalledAt);
		return map;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	/**
	 * Holds the Base64 PNG that AppScan builds, or null for an App built from a map.
	 */
	public String getEncodedImageIcon() {
		return mIcon;
	}

	public int getDownloadsCount() {
		return mDownloadsCount;
	}

	public void setDownloadsCount(int downloadsCount) {
		mDownloadsCount = downloadsCount;
	}

	public long getInstalledAt() {
		return mInstalledAt;
	}

	public void setInstalledAt(long installedAt) {
		mInstalledAt = installedAt;
	}

	public boolean isInstalledOnCurrentDevice() {
		return mInstalledOnCurrentDevice;
	}

	public void setInstalledOnCurrentDevice(boolean installed) {
		mInstalledOnCurrentDevice = installed;
	}

	@Override
	public String toString() {
		return "[" + mName + " (" + mPackageName + "), downloads: " + mDownloadsCount + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the Parcel constructor; a new field has to go at the same position
		// in both.
		dest.writeString(mName);
		dest.writeString(mPackageName);
		dest.writeString(mIcon);
		dest.writeInt(mDownloadsCount);
		dest.writeLong(mInstalledAt);
		dest.writeInt(mInstalledOnCurrentDevice ? 1 : 0);
	}

	public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
		@Override
		public App createFromParcel(Parcel in) {
			return new App(in);
		}

		@Override
		public App[] newArray(int size) {
			return new App[size];
		}
	};
}
