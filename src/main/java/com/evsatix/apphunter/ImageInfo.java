/*
 * Plain holder pairing an app or friend with an image-cache listener.
 */
package com.evsatix.apphunter;

public class ImageInfo{
	public App app = null;
	public Friend friend = null;
	public RemoteImageCache.RemoteImageCacheListener mListener;
}
