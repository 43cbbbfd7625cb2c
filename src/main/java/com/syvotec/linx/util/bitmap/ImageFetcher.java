package com.syvotec.linx.util.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.view.RoundedImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Loads images into ImageViews off the main thread: from the memory cache at once, else on a
 * worker from the disk cache, else from the network (an http(s) URL, through the app's Volley
 * queue) or from a local file (any other string). Images are scaled down to about the fetcher's
 * image size and cached under their URL. While an image loads, the view shows the rounded loading
 * image. List screens pause loading while flinging and stop delivering once they are paused.
 */
public class ImageFetcher {

	private static final int DOWNLOAD_TIMEOUT_SECONDS = 30;

	private final Context mContext;
	private final Resources mResources;
	private int mImageSize;
	private Bitmap mLoadingBitmap;
	private ImageCache mImageCache;
	private onBitmapDownloaded mBitmapCallback;
	private volatile boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();
	/** The load running for each view, so a recycled view gets only its latest image. */
	private final Map<ImageView, LoadTask> mTasks = new WeakHashMap<ImageView, LoadTask>();

	/**
	 * imageSize is the width and height, in pixels, that loaded images are scaled down to (at
	 * most; the aspect ratio is kept).
	 */
	public ImageFetcher(Context context, int imageSize) {
		mContext = context;
		mResources = context.getResources();
		mImageSize = imageSize;
	}

	public void setImageSize(int imageSize) {
		mImageSize = imageSize;
	}

	/**
	 * The image shown while loading: the drawable resource cut to a circle of the given diameter.
	 * A resource that is no bitmap leaves no loading image.
	 */
	public void setLoadingRoundedImage(int resId, int size) {
		Bitmap bitmap = BitmapFactory.decodeResource(mResources, resId);
		mLoadingBitmap = bitmap != null ? RoundedImageView.getCroppedBitmap(bitmap, size) : null;
	}

	/**
	 * Uses the process-wide cache of these params. It outlives the screen's configuration
	 * changes by itself, so the fragment manager is not needed to retain it.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(cacheParams);
	}

	/**
	 * Called with each Bitmap loaded into a view.
	 */
	public void setBitmapCallback(onBitmapDownloaded callback) {
		mBitmapCallback = callback;
	}

	/**
	 * Loads the image of data (a URL or a file path) into imageView. Nothing happens for null data.
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (data == null) {
			return;
		}
		String url = String.valueOf(data);
		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(url) : null;
		synchronized (mTasks) {
			LoadTask running = mTasks.get(imageView);
			if (running != null) {
				if (bitmap == null && running.mUrl.equals(url)) {
					return;
				}
				running.cancel(true);
				mTasks.remove(imageView);
			}
			if (bitmap == null) {
				LoadTask task = new LoadTask(url, imageView);
				mTasks.put(imageView, task);
				imageView.setImageBitmap(mLoadingBitmap);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return;
			}
		}
		imageView.setImageBitmap(bitmap);
		if (mBitmapCallback != null) {
			mBitmapCallback.onDownloaded(bitmap);
		}
	}

	/**
	 * The cached bitmap of url (memory, then disk), or null when it is not cached or there is no
	 * cache.
	 */
	public Bitmap getCachedBitmap(String url) {
		if (mImageCache == null) {
			return null;
		}
		Bitmap bitmap = mImageCache.getBitmapFromMemCache(url);
		if (bitmap == null) {
			bitmap = mImageCache.getBitmapFromDiskCache(url);
		}
		return bitmap;
	}

	/**
	 * The cached bitmap of url cut to a circle of the given diameter, or null when not cached.
	 */
	public BitmapDrawable getCachedRoundedBitmapDrawable(String url, int size) {
		Bitmap bitmap = getCachedBitmap(url);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(mResources, RoundedImageView.getCroppedBitmap(bitmap, size));
	}

	/**
	 * While true, loads wait before reading the disk or the network (set while a list flings).
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!pauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * While true (the screen is paused), running loads stop and deliver nothing.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	public void flushCache() {
		if (mImageCache != null) {
			mImageCache.flush();
		}
	}

	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.close();
		}
	}

	/**
	 * Loads from a worker thread; null when the image cannot be had.
	 */
	private Bitmap fetchBitmap(String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			RequestFuture<Bitmap> future = RequestFuture.newFuture();
			VolleySingleton.getInstance(mContext).addToRequestQueue(
					new ImageRequest(url, future, mImageSize, mImageSize, Bitmap.Config.ARGB_8888, future));
			try {
				return future.get(DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			} catch (Exception e) {
				Logger.e("ImageFetcher " + url, e);
				return null;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url, options);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= mImageSize
				&& options.outHeight / (options.inSampleSize * 2) >= mImageSize) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(url, options);
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		final String mUrl;
		private final ImageView mImageView;

		LoadTask(String url, ImageView imageView) {
			mUrl = url;
			mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			if (isCancelled() || mExitTasksEarly) {
				return null;
			}
			Bitmap bitmap = null;
			if (mImageCache != null) {
				bitmap = mImageCache.getBitmapFromDiskCache(mUrl);
			}
			if (bitmap == null && !isCancelled() && !mExitTasksEarly) {
				bitmap = fetchBitmap(mUrl);
				if (bitmap != null && mImageCache != null) {
					mImageCache.addBitmapToCache(mUrl, bitmap);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			synchronized (mTasks) {
				if (mTasks.get(mImageView) != this) {
					return;
				}
				mTasks.remove(mImageView);
			}
			if (bitmap == null || mExitTasksEarly) {
				return;
			}
			mImageView.setImageBitmap(bitmap);
			if (mBitmapCallback != null) {
				mBitmapCallback.onDownloaded(bitmap);
			}
		}
	}
}
