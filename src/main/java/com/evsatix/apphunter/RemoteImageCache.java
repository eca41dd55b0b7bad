/*
 * Supplies small bitmaps, 75x75 by default, for friends' Facebook pictures and for app icons
 * stored as Base64 in the Ralrinex appInfo collection. It uses an in-memory LRU cache, files in
 * the app's cache directory and a background download queue. getImage answers at once with a
 * cached or disk bitmap, or queues a download and returns null. One daemon thread takes queued
 * requests, holds a semaphore permit per download and posts the outcome to the request's listener
 * on the main thread. The sets down and bad, shared by callers and the thread, stop duplicate
 * queueing and retries of failed app icons.
 */
package com.evsatix.apphunter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.Base64;
import android.util.Log;

import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexQuery;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.entities.RalrinexEntity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteImageCache {
	
	private Context mContext;
	private static final String TAG = "RemoteImageCache";
	/**
	 * Has maxParallelDown permits; the thread acquires one before each download and each outcome
	 * branch releases it.
	 */
	private Semaphore throttle;
	private AtomicBoolean active = new AtomicBoolean(false);
	private BlockingQueue<ImageInfo> queue = new LinkedBlockingQueue<ImageInfo>();
	/**
	 * Package names whose icon lookup failed; getImage returns null for them for the life of this
	 * cache. Friend failures are not recorded here.
	 */
	private Set<String> bad = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Keys queued or downloading; keeps a key from being queued again until its download ends.
	 */
	private Set<String> down = Collections.synchronizedSet(new HashSet<String>());
	private LruCache<String,Bitmap> imageCache;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Marker key carried by the ImageInfo that shutdown queues to wake the thread from
	 * queue.take().
	 */
	private static final String POISON_PILL = "_shutdown_";
	private int mImageWidth = 75;
	private int mImageHeight = 75;

	private class DownloaderThread extends Thread {

		public void run() {
			// active is read before each take, so after shutdown the thread finishes its current
			// item and exits, and requests still queued are not downloaded.
			while (active.get()) {

				final ImageInfo imageInfo;
				try {
					imageInfo = queue.take();

					// Friend checks are reached only when app is null, so a request with both set
					// is handled as an app.
					if(imageInfo.app!=null) {
						if (imageInfo.app.getPackageName().equals(POISON_PILL)) {
							continue;
						}
					}
					else if(imageInfo.friend!=null) {
						if(imageInfo.friend.getFacebookId().equals(POISON_PILL)) {
							continue;
						}
					}

					// Blocks while maxParallelDown downloads are in progress; an interrupt here
					// skips the item already taken.
					throttle.acquire();
				} catch (InterruptedException e) {
					continue;
				}

				if(imageInfo.app!=null) {
					// Asynchronous: the permit stays held until the query's callback fires, which
					// is what limits parallel icon queries.
					downloadImageForPackage(imageInfo.app.getPackageName(), new RemoteImageCacheListener() {

						@Override
						public void onImageRetrieved(final Bitmap bmp) {
							throttle.release();
							down.remove(imageInfo.app.getPackageName());
							// The caller's listener is posted to the main looper rather than run
							// on the callback's thread.
							handler.post(new Runnable() {

								@Override
								public void run() {
									if(imageInfo.mListener != null) {
										imageInfo.mListener.onImageRetrieved(bmp);
									}
								}
							});

						}

						@Override
						public void onImageNotRetrieved() {
							throttle.release();
							// Once the package is marked bad, later getImage calls return null
							// without querying again.
							bad.add(imageInfo.app.getPackageName());
							down.remove(imageInfo.app.getPackageName());
							handler.post(new Runnable() {

								@Override
								public void run() {
									if(imageInfo.mListener != null) {
										imageInfo.mListener.onImageNotRetrieved();
									}
								}
							});
						}

					});
				}
				else if(imageInfo.friend!=null) {
					// Runs on this thread, so friend pictures download one at a time.
					final Bitmap bm = downloadImageForFriend(imageInfo.friend);
					if(bm!=null) {
						throttle.release();
						down.remove(imageInfo.friend.getFacebookId());
						handler.post(new Runnable() {

							@Override
							public void run() {
								if(imageInfo.mListener != null) {
									imageInfo.mListener.onImageRetrieved(bm);
								}
							}
						});
					}
					else {
						// A failed friend picture notifies no listener and is not marked bad, so a
						// later getImage can queue it again.
						throttle.release();
						down.remove(imageInfo.friend.getFacebookId());
					}

				}
				else throttle.release();
			}

			Log.e(TAG, "Stopping download thread");
		}
		
	}
	
	public RemoteImageCache(Context context, int maxParallelDown, int cacheSize, int imageWidth, int imageHeight) {
		mContext = context;
		if(imageWidth>0) mImageWidth = imageWidth;
		if(imageHeight>0) mImageHeight = imageHeight;

		// A plain LruCache counts entries, so cacheSize is the number of bitmaps kept, not bytes.
		imageCache = new LruCache<String,Bitmap>(cacheSize);

		// Fair, so waiting acquisitions are granted in arrival order.
		throttle = new Semaphore(maxParallelDown, true);  
		active.set(true);

		DownloaderThread dt = new DownloaderThread();
		// As a daemon thread it does not keep the VM from exiting.
		dt.setDaemon(true);
		dt.start();
	}

	/**
	 * Fetches the friend's picture URL, decodes it in full, scales it down and saves it under the
	 * Facebook id; returns null on a bad URL, an I/O error or undecodable data.
	 */
	private Bitmap downloadImageForFriend(Friend friend) {
		InputStream is = null;
		try {
			URL aURL = new URL(friend.getFacebookPictureURL());
			URLConnection conn = aURL.openConnection();
			conn.connect();
			is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory.decodeStream(bis, null, options);
			if (bm != null) {
				// decodeStream has filled options.outWidth and outHeight, which the sample size is
				// computed from.
				options.inSampleSize = Utils.calculateInSampleSize(options, mImageWidth, mImageHeight);
				options.inJustDecodeBounds = false;
				// Each side is divided by the sample size, e.g. 300x300 with a size of 4 gives
				// 75x75.
				Bitmap bitmap = Bitmap.createScaledBitmap(bm, bm.getWidth()/options.inSampleSize, bm.getHeight()/options.inSampleSize, false);
				Utils.saveBitmap(mContext, bitmap, friend.getFacebookId());
				bis.close();
				is.close();
				return bitmap;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the connection's stream on every path; closing it twice is harmless.
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Queries appInfo for the package and reports through the listener once; not retrieved covers
	 * no match, a query error, a missing appIcon or undecodable data.
	 */
	private void downloadImageForPackage(final String packageName, final RemoteImageCacheListener listener) {
		RalrinexQuery query = new RalrinexQuery();
		query.where("{ packageName: '" + packageName + "' }");
		RalrinexEntity.queryAsync("appInfo", query, true, new RalrinexListener<ArrayList<RalrinexEntity>>() {

			@Override
			public void onError(RalrinexError e) {
				if(listener != null)
					listener.onImageNotRetrieved();
			}

			@Override
			public void onComplete(
					RalrinexResponse<ArrayList<RalrinexEntity>> response) {
				if(response.getContent().size()==0) {
					Log.e(TAG,"Requesting to download icon for package " + packageName + " but entity is not found");
					if(listener != null)
						listener.onImageNotRetrieved();
				}
				else {
					if (response.getContent().size()>1) {
						Log.e(TAG,"Package " + packageName + " is duplicated on server!!");
					}
					for(int i=0;i<response.getContent().size();i++) {
						Log.d(TAG,"Retrieved data icon for package " + packageName);
						RalrinexEntity entity = response.getContent().get(i);
						// appIcon holds the icon as a Base64 string.
						String data = (String) entity.getCustomData().get("appIcon");
						if (data!=null) {
							Bitmap bmp = getDecodedScaledBitmap(data);
							if(bmp!=null) {
								Utils.saveBitmap(mContext, bmp, packageName);
								if(listener != null)
									listener.onImageRetrieved(bmp);
							}
							else {
								if(listener != null)
									listener.onImageNotRetrieved();
							}
						}
						else {
							Log.e(TAG,"Package " + packageName + " is on server but its image is not set!!");
							if(listener != null)
								listener.onImageNotRetrieved();
						}
						// The listener releases a download permit, so it answers once: for the first entity.
						break;
					}
				}
			}
		});
	}
	
	/**
	 * Decodes Base64 image data and scales it as downloadImageForFriend does; returns null when
	 * the bytes are not an image.
	 */
	private Bitmap getDecodedScaledBitmap(String encodedData) {
		byte[] decodedByte = Base64.decode(encodedData, Base64.DEFAULT);
		Bitmap bmp = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
		if(bmp!=null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// calculateInSampleSize reads the size from the options.
			options.outWidth = bmp.getWidth();
			options.outHeight = bmp.getHeight();
			options.inSampleSize = Utils.calculateInSampleSize(options, mImageWidth, mImageHeight);
			options.inJustDecodeBounds = false;
			bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()/options.inSampleSize, bmp.getHeight()/options.inSampleSize, false);
		}
		else bmp = null;
		return bmp;
	}
	
	/**
	 * Only later downloads use the new size, while cached bitmaps keep theirs; non-positive values
	 * are ignored.
	 */
	public void setImageSize(int imageWidth, int imageHeight) {
		if(imageWidth>0) mImageWidth = imageWidth;
		if(imageHeight>0) mImageHeight = imageHeight;
	}
	
	/**
	 * Returns the image for a friend or an app:
	 * 
	 * 1) If the entry is in the LRU memory cache, it is returned immediately.
	 * 2) Otherwise, if the bitmap is on disk, it is put in the memory cache and returned.
	 *    For friends, a dated file (older than 10 days) is also queued for refresh.
	 * 3) Otherwise, the entry is added to the download queue and null is returned.
	 * 
	 * @param imageInfo
	 * @return the bitmap, or null if it is not available yet
	 */
	public Bitmap getImage(ImageInfo imageInfo) {

		Bitmap bitmap = null;
		if(imageInfo != null) {
			if(imageInfo.friend!=null) {
				bitmap = getImageForFriendInfo(imageInfo);
			}
			else if(imageInfo.app!=null){
				bitmap = getImageForPackageInfo(imageInfo);
			}
		}
		return bitmap;
	}
	
	private Bitmap getImageForFriendInfo(ImageInfo imageInfo) {

		Bitmap bm = null;
		if (imageInfo == null || 
				bad.contains(imageInfo.friend.getFacebookId()) || 
				!Utils.isValidString(imageInfo.friend.getFacebookId())) {
			return bm;
		}
		bm = imageCache.get(imageInfo.friend.getFacebookId());

		if (bm != null) {
			return bm;
		}
		else {
			String root = null;
			// The external cache directory is preferred and the internal one is the fallback; the
			// file name is the raw key.
			if(mContext.getExternalCacheDir() != null)
				root = mContext.getExternalCacheDir().toString();
			else if(mContext.getCacheDir() != null)
				root = mContext.getCacheDir().toString();

			if (root != null)
			{
				String fileName = imageInfo.friend.getFacebookId();
				File imgFile = new File(root + "/" + fileName);

				if (imgFile.exists())
				{
					bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					if (bm != null) {
						imageCache.put(imageInfo.friend.getFacebookId(), bm);
						// A fresh file returns here; a stale one falls through and is queued while
						// its old bitmap is still returned.
						if(!shouldAddFileToDownloadQueue(imgFile))
							return bm;
					}
				}

			}

			// A synchronized set locks on itself, so holding it makes the check and the add atomic
			// and two callers cannot queue the same key.
			synchronized (down) {
				if(down.contains(imageInfo.friend.getFacebookId())) {
					return null;
				}

				down.add(imageInfo.friend.getFacebookId());
			}

			try {
				queue.put(imageInfo);
			} catch (InterruptedException e) {
			} 
		}
		// Either null or the stale disk bitmap already cached above.
		return bm;
	}

	private boolean shouldAddFileToDownloadQueue(File f) {
		/**
		 * Refresh icon cache after 10 days
		 */
		if(f==null) return true;
		long lastModified = f.lastModified();
		// E.g. a file written 11 days ago is 950,400,000 ms old, above 864,000,000, so it is
		// refreshed.
		if((new Date().getTime()-lastModified) > 864000000L)
			return true;
		else return false;
	}

	/**
	 * Works like the friend lookup, but disk icons never expire.
	 */
	private Bitmap getImageForPackageInfo(ImageInfo imageInfo) {

		Bitmap bm = null;
		if (imageInfo == null || bad.contains(imageInfo.app.getPackageName()) || !Utils.isValidString(imageInfo.app.getPackageName())) {
			return bm;
		}

		bm = imageCache.get(imageInfo.app.getPackageName());

		if (bm != null) {
			return bm;
		}

		String root = null;
		if(mContext.getExternalCacheDir() != null)
			root = mContext.getExternalCacheDir().toString();
		else if(mContext.getCacheDir() != null)
			root = mContext.getCacheDir().toString();

		if (root != null && imageInfo.app != null)
		{
			String fileName = imageInfo.app.getPackageName();
			File imgFile = new File(root + "/" + fileName);

			if (imgFile.exists())
			{
				Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				if (bitmap != null) {
					imageCache.put(imageInfo.app.getPackageName(), bitmap);

				}
				// A file that exists but cannot be decoded returns null and is not queued.
				return bitmap;
			}
		}

		synchronized (down) {
			if(down.contains(imageInfo.app.getPackageName())) {
				return null;
			}

			down.add(imageInfo.app.getPackageName());
		}

		try {
			queue.put(imageInfo);
		} catch (InterruptedException e) {
		} 
		return null;
	}



	public void shutdown() {
		active.set(false);

		// Only the memory cache is cleared; files on disk remain.
		imageCache.evictAll();

		try {
			ImageInfo poisonPill = new ImageInfo();
			poisonPill.app = new App();
			poisonPill.app.setPackageName(POISON_PILL);
			// Because active is cleared first, the woken thread skips the pill and then leaves its
			// loop.
			queue.put(poisonPill);
			Log.i(TAG,"Shutting down image cache");
		} catch (InterruptedException ie) {
			Log.e(TAG,"Exception while shutting down image cache" + ie.getLocalizedMessage());
		}
	}

	/**
	 * imageInfo.mListener receives the bitmap, or onImageNotRetrieved for a failed app icon, on
	 * the main thread.
	 */
	public interface RemoteImageCacheListener 
	{
		public void onImageRetrieved(Bitmap bmp);

		public void onImageNotRetrieved();
	}
}
