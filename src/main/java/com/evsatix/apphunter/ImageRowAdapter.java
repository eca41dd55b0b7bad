/*
 * Base for the friend and app list adapters. Subclasses supply the name, figure, placeholder and
 * image request for each item, and getView binds these into a row_item layout, reusing convertView
 * when there is one. Images come from a RemoteImageCache set after construction; without one, rows
 * show only the placeholder. The items list is kept by reference, so changes its owner makes show
 * up after notifyDataSetChanged.
 */
package com.evsatix.apphunter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A list row with an image, a name and a figure. The image comes from the RemoteImageCache; when
 * it is not cached yet, a placeholder shows and the rows are redrawn once it arrives.
 */
abstract class ImageRowAdapter<T> extends BaseAdapter {

	protected final Context mContext;
	private final ArrayList<T> mItems;
	private RemoteImageCache mImageCache;

	ImageRowAdapter(Context context, ArrayList<T> items) {
		mContext = context;
		mItems = items;
	}

	public void setRemoteImageCache(RemoteImageCache imageCache) {
		mImageCache = imageCache;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an item's id changes when items before it are added or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.row_item, parent, false);
		T item = getItem(position);
		((TextView) row.findViewById(R.id.row_name)).setText(getName(item));
		((TextView) row.findViewById(R.id.row_figure)).setText(getFigure(item));
		ImageView image = (ImageView) row.findViewById(R.id.row_image);
		// Set on every bind, because a reused row still shows the previous item's image.
		image.setImageResource(getPlaceholder());
		if (mImageCache != null) {
			ImageInfo imageInfo = getImageInfo(item);
			// When an image arrives, the whole list redraws and getView asks the cache again, this
			// time getting the bitmap. A failed load leaves the placeholder in place.
			imageInfo.mListener = new RemoteImageCache.RemoteImageCacheListener() {
				@Override
				public void onImageRetrieved(Bitmap bmp) {
					notifyDataSetChanged();
				}

				@Override
				public void onImageNotRetrieved() {
				}
			};
			Bitmap bitmap = mImageCache.getImage(imageInfo);
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			}
		}
		return row;
	}

	protected abstract String getName(T item);

	protected abstract String getFigure(T item);

	protected abstract int getPlaceholder();

	/**
	 * Names the app or the friend whose image the row shows.
	 */
	protected abstract ImageInfo getImageInfo(T item);
}
