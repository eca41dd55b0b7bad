/*
 * Turns the PackageManager's package records into App objects. getInstalledApplications lists the
 * user-installed apps that are not blacklisted, getAppForPackageName looks up a single package,
 * and setAppLocalInstallationStatus marks a list of Apps by whether each package is present on
 * this phone. Every path goes through toApp, which loads the label and renders the icon to Base64
 * PNG, so each lookup also encodes an icon.
 */
package com.evsatix.apphunter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the apps installed on this phone from the PackageManager.
 */
public class AppScan {

	private final PackageManager mPackageManager;

	public AppScan(Context context) {
		mPackageManager = context.getPackageManager();
	}

	/**
	 * The apps the user installed (system apps and blacklisted packages left out), each with its
	 * label, first install time and icon, and a downloads count of 1 for this phone's install.
	 */
	public List<App> getInstalledApplications() {
		List<App> apps = new ArrayList<App>();
		for (PackageInfo info : mPackageManager.getInstalledPackages(0)) {
			// A package with no applicationInfo counts as system, which also keeps toApp from
			// reading a null applicationInfo.
			boolean system = info.applicationInfo == null
					|| (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			// Until BlacklistHelper is initialized, no package counts as blacklisted.
			boolean blacklisted = BlacklistHelper.hasBeenInitialized()
					&& BlacklistHelper.getInstance().isPackageBlacklisted(info.packageName);
			if (!system && !blacklisted) {
				apps.add(toApp(info));
			}
		}
		return apps;
	}

	/**
	 * Returns null when the package is not installed.
	 */
	public App getAppForPackageName(String packageName) {
		try {
			// Any installed package is returned here, system apps included, because the filter of
			// getInstalledApplications doesn't apply.
			return toApp(mPackageManager.getPackageInfo(packageName, 0));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public boolean isPackageInstalledLocally(String packageName) {
		return getAppForPackageName(packageName) != null;
	}

	public void setAppLocalInstallationStatus(List<App> apps) {
		for (App app : apps) {
			// Each app costs one PackageManager lookup plus one icon encode.
			app.setInstalledOnCurrentDevice(isPackageInstalledLocally(app.getPackageName()));
		}
	}

	private App toApp(PackageInfo info) {
		String label = info.applicationInfo.loadLabel(mPackageManager).toString();
		String icon = encodeIcon(info.applicationInfo.loadIcon(mPackageManager));
		// firstInstallTime is in epoch milliseconds, the unit AppAdapter formats as a Date.
		return new App(label, info.packageName, icon, 1, info.firstInstallTime);
	}

	/**
	 * The icon as Base64 of a PNG, as RemoteImageCache decodes it.
	 */
	private static String encodeIcon(Drawable drawable) {
		Bitmap bitmap;
		// A BitmapDrawable's own bitmap is reused. Any other drawable is drawn onto a new
		// ARGB_8888 bitmap at its intrinsic size.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Drawables with no fixed size report -1, so Math.max(1, ...) keeps the bitmap at
			// least 1 by 1 pixel.
			bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
					Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}
}
