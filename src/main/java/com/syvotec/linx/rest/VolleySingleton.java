package com.syvotec.linx.rest;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app, with an ImageLoader whose cache is the on-disk
 * DiskLruImageCache (also handed out for direct bitmap lookups by URL or file id).
 */
public class VolleySingleton {
	private static final int DISK_IMAGECACHE_SIZE = 10 * 1024 * 1024;

	private static VolleySingleton mInstance;
	private final RequestQueue mRequestQueue;
	private final DiskLruImageCache mDiskLruImageCache;
	private final ImageLoader mImageLoader;

	private VolleySingleton(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
		mDiskLruImageCache = new DiskLruImageCache(context, "volley_images", DISK_IMAGECACHE_SIZE,
				Bitmap.CompressFormat.PNG, 100);
		mImageLoader = new ImageLoader(mRequestQueue, mDiskLruImageCache);
	}

	public static synchronized VolleySingleton getInstance(Context context) {
		if (mInstance == null) {
			Context appContext = context.getApplicationContext();
			mInstance = new VolleySingleton(appContext != null ? appContext : context);
		}
		return mInstance;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		mRequestQueue.add(request);
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public DiskLruImageCache getDiskLruImageCache() {
		return mDiskLruImageCache;
	}
}
