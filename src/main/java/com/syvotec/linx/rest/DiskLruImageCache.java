/*
 * Provides a disk-backed image cache for Volley's ImageLoader, storing compressed bitmaps in a
 * DiskLruCache in a folder under the app's internal cache directory. putBitmap compresses a bitmap
 * into a cache entry and getBitmap decodes it back. Both turn the caller's key into the decimal
 * string of its hashCode, so two keys with equal hashes share one entry. getBitmapWithSize adds
 * the requested size to the key, so copies of one URL at different sizes are stored apart.
 */
package com.syvotec.linx.rest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.jakewharton.disklrucache.DiskLruCache;
import com.syvotec.linx.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskLruImageCache implements ImageLoader.ImageCache 
{

	private DiskLruCache mDiskCache;
	private static int IO_BUFFER_SIZE = 8 * 1024;
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
	private int mCompressQuality = 70;
	/**
	 * DiskLruCache discards existing entries when it is opened with a different app version, so
	 * changing this value empties the cache.
	 */
	private static final int APP_VERSION = 1;
	/**
	 * Each entry holds one value, read and written at index 0.
	 */
	private static final int VALUE_COUNT = 1;
	
	/**
	 * If opening fails, the JPEG and quality-70 defaults stay and mDiskCache remains null;
	 * getBitmap checks for that case.
	 */
	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, 
		Bitmap.CompressFormat compressFormat, int quality)
		{
		try {
			File diskCacheDir = getDiskCacheDir(context, uniqueName);
			mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT, diskCacheSize);
			mCompressFormat = compressFormat;
			mCompressQuality = quality;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException, FileNotFoundException 
	{
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
			return bitmap.compress(mCompressFormat, mCompressQuality, out);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
	
	private File getDiskCacheDir(Context context, String uniqueName) 
	{
		// Always uses the app's internal cache directory
		final String cachePath = context.getCacheDir().getPath();
		return new File(cachePath + File.separator + uniqueName);
	}
	
	@Override
	public void putBitmap(String key, Bitmap data) 
	{
		String s = createKey(key);
		DiskLruCache.Editor editor = null;
		try {
			// edit returns null while another edit of the same key is open, and the write is then
			// skipped.
			editor = mDiskCache.edit(s);
			
			if (editor == null) {
				return;
			}
			
			// When compress succeeds, the entry is committed so readers can see it. When compress
			// returns false, the editor is aborted so no partial entry remains.
			if(writeBitmapToFile(data, editor))
			{
				mDiskCache.flush();
				editor.commit();
				Log.d("cache_test_DISK_", "image put on disk cache " + s);
			}
			else
			{
				editor.abort();
				Log.d("cache_test_DISK_", "ERROR on: image put on disk cache " + s);
			}
			
		} catch (IOException e) {
			Log.d("cache_test_DISK_", "ERROR on: image put on disk cache " + s);
			try {
				if (editor != null) {
					editor.abort();
				}
			} catch (IOException ignored) 
			{
			}
		}
		catch (Exception e)
		{
			Logger.e("DiskLruImageCache", e);
		}
	}
	
	private String createKey(String url) 
	{
		return String.valueOf(url.hashCode());
	}
	
	public Bitmap getBitmapWithSize(String url, int w, int h)
	{
		// For url "u", w 100 and h 50 the lookup key is "#W100#H50u", which is then hashed like
		// any other key.
		String cachedUrl =  "#W"+w+"#H"+h+url;
		return getBitmap(cachedUrl);
	}
	
	@Override
	public Bitmap getBitmap(String key) 
	{
		// Null or empty keys return null without touching the disk.
		if (TextUtils.isEmpty(key))
			return null;
		
		Bitmap bitmap = null;
		DiskLruCache.Snapshot snapshot = null;
		String s = createKey(key);
		try {
			
			if(mDiskCache==null)
				return bitmap;
			
			snapshot = mDiskCache.get(s);
			if (snapshot == null) {
				return bitmap;
			}
			
			final InputStream in = snapshot.getInputStream(0);
			if (in != null) 
			{
				BufferedInputStream buffIn = null;
				
				try {
					buffIn = new BufferedInputStream(in, IO_BUFFER_SIZE);
					bitmap = BitmapFactory.decodeStream(buffIn);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (buffIn != null) {
						buffIn.close();
					}
				}
			}
			try {
			if(in!=null)
				in.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			Logger.e("DiskLruImageCache",e);
		}
		finally {
			// The snapshot is closed on every path to release its open stream.
			if (snapshot != null) {
				snapshot.close();
			}
		}
		
		if(bitmap == null)
			Log.d("cache_test_DISK_", "");
		else
			Log.d("cache_test_DISK_", "image read from disk " + s);
		
		return bitmap;
	}
	
	/**
	 * The key goes through createKey before the lookup, as in getBitmap.
	 */
	public boolean containsKey(String key) 
	{
		boolean contained = false;
		DiskLruCache.Snapshot snapshot = null;
		try 
		{
			snapshot = mDiskCache.get(createKey(key));
			contained = snapshot != null ? true : false;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			if (snapshot != null)
				snapshot.close();
			
		}
		
		return contained;
		
	}
	
	public void clearCache()
	{
		Log.d("cache_test_DISK_", "disk cache CLEARED");
		try {
			// delete closes the cache and removes all its files, so this instance can't be used
			// for reads or writes afterwards.
			mDiskCache.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public File getCacheFolder() {
		return mDiskCache.getDirectory();
	}

}
