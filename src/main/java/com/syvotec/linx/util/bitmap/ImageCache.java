package com.syvotec.linx.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.syvotec.linx.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Two-level cache of the bitmaps ImageFetcher loads, keyed by their URL: a memory LRU cache and a
 * DiskLruCache in the app's cache directory. One instance per cache directory lives as long as
 * the process, shared by every screen's ImageFetcher. The disk cache opens on first use and opens
 * again after close().
 */
public class ImageCache {

	private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;
	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;
	private static final int JPEG_QUALITY = 80;

	private static final HashMap<File, ImageCache> sCaches = new HashMap<File, ImageCache>();

	private final File mDiskCacheDir;
	private final LruCache<String, Bitmap> mMemoryCache;
	private DiskLruCache mDiskCache;

	/**
	 * Where the cache keeps its files and how much memory it may hold.
	 */
	public static class ImageCacheParams {
		final File diskCacheDir;
		int memCacheSize = 5 * 1024 * 1024;

		/**
		 * diskCacheDirectoryName is a folder under the app's cache directory.
		 */
		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
		}

		/**
		 * Sets the memory cache to this fraction (0.05 to 0.8) of the app's maximum heap.
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
		}
	}

	private ImageCache(ImageCacheParams params) {
		mDiskCacheDir = params.diskCacheDir;
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	static ImageCache getInstance(ImageCacheParams params) {
		synchronized (sCaches) {
			ImageCache cache = sCaches.get(params.diskCacheDir);
			if (cache == null) {
				cache = new ImageCache(params);
				sCaches.put(params.diskCacheDir, cache);
			}
			return cache;
		}
	}

	Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache.get(url);
	}

	/**
	 * Reads the bitmap from disk and, when found, keeps it in memory as well. Runs on a worker
	 * thread.
	 */
	Bitmap getBitmapFromDiskCache(String url) {
		Bitmap bitmap = null;
		synchronized (this) {
			try {
				DiskLruCache.Snapshot snapshot = getDiskCache().get(hashKey(url));
				if (snapshot != null) {
					InputStream in = snapshot.getInputStream(0);
					bitmap = BitmapFactory.decodeStream(in);
					snapshot.close();
				}
			} catch (IOException e) {
				Logger.e("ImageCache get", e);
			}
		}
		if (bitmap != null) {
			mMemoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	/**
	 * Keeps the bitmap in memory and writes it to disk (PNG when it has transparency, else JPEG).
	 */
	void addBitmapToCache(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
		synchronized (this) {
			try {
				DiskLruCache.Editor editor = getDiskCache().edit(hashKey(url));
				// null while another edit of the same key is open; that one writes the entry.
				if (editor != null) {
					OutputStream out = editor.newOutputStream(0);
					boolean written = bitmap.hasAlpha()
							? bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
							: bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
					out.close();
					if (written) {
						editor.commit();
					} else {
						editor.abort();
					}
				}
			} catch (IOException e) {
				Logger.e("ImageCache put", e);
			}
		}
	}

	synchronized void flush() {
		if (mDiskCache != null) {
			try {
				mDiskCache.flush();
			} catch (IOException e) {
				Logger.e("ImageCache flush", e);
			}
		}
	}

	/**
	 * Closes the disk cache; the memory cache stays.
	 */
	synchronized void close() {
		if (mDiskCache != null) {
			try {
				mDiskCache.close();
			} catch (IOException e) {
				Logger.e("ImageCache close", e);
			}
			mDiskCache = null;
		}
	}

	private DiskLruCache getDiskCache() throws IOException {
		if (mDiskCache == null) {
			mDiskCache = DiskLruCache.open(mDiskCacheDir, APP_VERSION, VALUE_COUNT, DISK_CACHE_SIZE);
		}
		return mDiskCache;
	}

	/**
	 * DiskLruCache keys allow only [a-z0-9_-], so the URL is stored under its MD5 in hex.
	 */
	private static String hashKey(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has MD5.
			throw new IllegalStateException(e);
		}
	}
}
