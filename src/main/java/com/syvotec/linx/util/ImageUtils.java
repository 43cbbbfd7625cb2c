package com.syvotec.linx.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.syvotec.linx.core.CoreApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for photos: album files for the camera, decoding bitmaps from files, content
 * URIs, resources and assets at a bounded size, gallery (media store) bookkeeping and the crop
 * step of the profile photo pickers.
 */
public class ImageUtils {

	/**
	 * Request code of the crop step; the pickers use 1 for the camera and 2 for the gallery.
	 */
	public static final int PIC_CROP = 3;

	/**
	 * Path of the file the camera was last asked to write to. The pickers set it before starting
	 * the camera and clear it once the result is handled.
	 */
	public static String mCurrentPhotoPath;

	private static final String ALBUM_NAME = "Linx";
	private static final String JPEG_FILE_PREFIX = "IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	private static final int JPEG_QUALITY = 90;

	/**
	 * Longest side, in pixels, of photos decoded from files or URIs and of chat transfers.
	 */
	private static final int MAX_IMAGE_SIZE = 1024;

	/**
	 * Where the album directory of the camera photos lies; which one is used depends on the API
	 * level (see BaseAlbumDirFactory and FroyoAlbumDirFactory).
	 */
	public static abstract class AlbumStorageDirFactory {
		public abstract File getAlbumStorageDir(String albumName);
	}

	/**
	 * Creates a new empty JPEG file in the album for the camera to write to. The caller keeps the
	 * returned path (in mCurrentPhotoPath or its own field); currentPhotoPath, the path set up
	 * before, is not needed for that.
	 */
	public static File setUpPhotoFile(Context context, AlbumStorageDirFactory albumStorageDirFactory,
			String currentPhotoPath) throws IOException {
		return createImageFile(albumStorageDirFactory);
	}

	/**
	 * Writes the bitmap as a JPEG to a new file in the album. Returns null when it cannot be
	 * written.
	 */
	public static File convertBitmapToFile(Bitmap bitmap, AlbumStorageDirFactory albumStorageDirFactory) {
		try {
			File file = createImageFile(albumStorageDirFactory);
			writeBitmap(bitmap, file);
			return file;
		} catch (IOException e) {
			Logger.e("convertBitmapToFile", e);
			return null;
		}
	}

	private static File createImageFile(AlbumStorageDirFactory albumStorageDirFactory) throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// Without a mounted external storage the album is null and the file goes to the temp dir.
		return File.createTempFile(JPEG_FILE_PREFIX + timeStamp + "_", JPEG_FILE_SUFFIX,
				getAlbumDir(albumStorageDirFactory));
	}

	private static File getAlbumDir(AlbumStorageDirFactory albumStorageDirFactory) {
		File storageDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			storageDir = albumStorageDirFactory.getAlbumStorageDir(ALBUM_NAME);
			if (storageDir != null && !storageDir.mkdirs() && !storageDir.exists()) {
				Logger.d("failed to create directory " + storageDir);
				return null;
			}
		}
		return storageDir;
	}

	private static void writeBitmap(Bitmap bitmap, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} finally {
			out.close();
		}
	}

	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8 * 1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Largest power of two that keeps the decoded image at least reqWidth x reqHeight.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static Bitmap decodeBitmapFromFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap decodeBitmapFromUri(Uri uri) {
		return getBitmapFromCameraData(uri, CoreApplication.getContext());
	}

	/**
	 * Decodes the image behind a content or file URI (a gallery pick), bounded like the photos
	 * decoded from files. Returns null when it cannot be read.
	 */
	public static Bitmap getBitmapFromCameraData(Uri uri, Context context) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = calculateInSampleSize(options, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
			options.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			Logger.e("getBitmapFromCameraData", e);
			return null;
		}
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Decodes an asset image (sticker, sticker set icon) at no less than reqWidth x reqHeight.
	 * Returns null when the asset cannot be read.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String path, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getAssets().open(path);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			in = context.getAssets().open(path);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			Logger.e("getBitmapFromAsset " + path, e);
			return null;
		}
	}

	/**
	 * Decodes an asset image whole, so a nine-patch keeps its chunk (sticker frames). Returns null
	 * when the asset cannot be read.
	 */
	public static Bitmap getBitmapFromAssetInputStream(Context context, String path) {
		try {
			InputStream in = context.getAssets().open(path);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			Logger.e("getBitmapFromAssetInputStream " + path, e);
			return null;
		}
	}

	/**
	 * Scales the bitmap down so that its longest side is at most MAX_IMAGE_SIZE; a smaller one is
	 * returned as it is.
	 */
	public static Bitmap resizeBitmapIfNeeded(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= MAX_IMAGE_SIZE && height <= MAX_IMAGE_SIZE) {
			return bitmap;
		}
		float scale = (float) MAX_IMAGE_SIZE / Math.max(width, height);
		return Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
	}

	/**
	 * Rotation in degrees recorded by the media store for a gallery image, 0 when unknown.
	 */
	public static int getGalleryPhotoOrientation(Context context, Uri uri) {
		int orientation = 0;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				orientation = cursor.getInt(0);
			}
			cursor.close();
		}
		return orientation;
	}

	/**
	 * Rotation in degrees that the camera wrote into the EXIF data of the file at path, 0 when none
	 * or unreadable.
	 */
	public static int getCameraPhotoOrientation(Context context, Uri uri, String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			Logger.e("getCameraPhotoOrientation", e);
			return 0;
		}
	}

	/**
	 * Media store URI of the image file at path, or null when the media store does not list it.
	 */
	public static Uri getImageContentUri(Context context, String path) {
		Uri uri = null;
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?",
				new String[] { path }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
			}
			cursor.close();
		}
		return uri;
	}

	/**
	 * Values of the given media store columns for the image at uri, in the order of columns; an
	 * entry is null when the store has no value (all are null when it has no row).
	 */
	public static String[] getDetailsFromCameraData(Uri uri, Context context, String[] columns) {
		String[] details = new String[columns.length];
		Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				for (int i = 0; i < columns.length; i++) {
					details[i] = cursor.getString(i);
				}
			}
			cursor.close();
		}
		return details;
	}

	/**
	 * Asks the media scanner to list the file at path in the gallery.
	 */
	public static void galleryAddPic(Context context, String path) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Writes the bitmap over the file at path, then lists it in the gallery.
	 */
	public static void galleryAddPic(Context context, String path, Bitmap bitmap) {
		try {
			writeBitmap(bitmap, new File(path));
		} catch (IOException e) {
			Logger.e("galleryAddPic", e);
		}
		galleryAddPic(context, path);
	}

	/**
	 * Deletes the file at path and its gallery entry; true when the file was deleted.
	 */
	public static boolean galleryDeletePic(Context context, String path) {
		boolean deleted = new File(path).delete();
		context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media.DATA + "=?", new String[] { path });
		return deleted;
	}

	public static void refreshGallery(Context context, File file) {
		galleryAddPic(context, file.getAbsolutePath());
	}

	/**
	 * Starts a square crop of the image at path with request code PIC_CROP, the cropped image
	 * written back to path. size is the side of the result in pixels, or -1 to keep the cropped
	 * size. Returns false when no crop activity is there, and the caller uses the image uncropped.
	 */
	public static boolean performCrop(String path, Activity activity, int size) {
		Uri uri = Uri.fromFile(new File(path));
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(uri, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		if (size > 0) {
			cropIntent.putExtra("outputX", size);
			cropIntent.putExtra("outputY", size);
		}
		cropIntent.putExtra("image-path", path);
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		cropIntent.putExtra("return-data", false);
		if (cropIntent.resolveActivity(activity.getPackageManager()) == null) {
			return false;
		}
		try {
			activity.startActivityForResult(cropIntent, PIC_CROP);
			return true;
		} catch (ActivityNotFoundException e) {
			Logger.e("performCrop", e);
			return false;
		}
	}

	/**
	 * Draws the activity's whole window into a new bitmap.
	 */
	public static Bitmap takeScreenshot(Activity activity) {
		View root = activity.getWindow().getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Detaches the drawables of a view tree from their views and empties its view groups, so a
	 * destroyed fragment's bitmaps can be freed.
	 */
	public static void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			// An AdapterView does not support removeAllViews.
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}
}
