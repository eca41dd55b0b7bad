/*
 * Adapts a list of Friend objects to ImageRowAdapter rows. The name is the friend's name and the
 * figure is the app count followed by the sharedapps string, so 3 apps gives "3 " and that string.
 * The image request is an ImageInfo naming the friend, with the user0 drawable shown until the
 * image loads.
 */
package com.evsatix.apphunter;

import android.content.Context;

import java.util.ArrayList;

/**
 * Rows of friends with their picture and how many apps they have.
 */
public class AdapterFriends extends ImageRowAdapter<Friend> {

	public AdapterFriends(Context context, ArrayList<Friend> friends) {
		super(context, friends);
	}

	@Override
	protected String getName(Friend friend) {
		return friend.getName();
	}

	@Override
	protected String getFigure(Friend friend) {
		return friend.getNumberApps() + " " + mContext.getString(R.string.sharedapps);
	}

	@Override
	protected int getPlaceholder() {
		return R.drawable.user0;
	}

	@Override
	protected ImageInfo getImageInfo(Friend friend) {
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.friend = friend;
		return imageInfo;
	}
}
