/*
 * Adapts App objects to ImageRowAdapter rows and chooses the figure by the AppListFragment mode
 * given at construction. GLOBAL and FRIENDS both format the downloads count into their own string.
 * Any other mode formats installedAt as a date in the default locale.
 */
package com.evsatix.apphunter;

import android.content.Context;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Rows of apps with their icon. The figure depends on the list: downloads among all users, installs
 * among friends, or the date a friend installed it.
 */
public class AppAdapter extends ImageRowAdapter<App> {

	private final AppListFragment.MODE mMode;

	public AppAdapter(Context context, ArrayList<App> apps, AppListFragment.MODE mode) {
		super(context, apps);
		mMode = mode;
	}

	@Override
	protected String getName(App app) {
		return app.getName();
	}

	@Override
	protected String getFigure(App app) {
		// Every mode other than GLOBAL and FRIENDS falls to the date branch, so an installedAt of
		// 0 shows the epoch's date.
		switch (mMode) {
		case GLOBAL:
			return mContext.getString(R.string.downloads, app.getDownloadsCount());
		case FRIENDS:
			return mContext.getString(R.string.installsamongfriends, app.getDownloadsCount());
		default:
			return mContext.getString(R.string.installedon,
					DateFormat.getDateInstance().format(new Date(app.getInstalledAt())));
		}
	}

	@Override
	protected int getPlaceholder() {
		return R.drawable.ic_launcher;
	}

	@Override
	protected ImageInfo getImageInfo(App app) {
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.app = app;
		return imageInfo;
	}
}
