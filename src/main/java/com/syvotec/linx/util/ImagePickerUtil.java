package com.syvotec.linx.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.syvotec.linx.R;
import com.syvotec.linx.ui.CreateChatroomActivity;

import java.io.File;
import java.io.IOException;

/**
 * Image picker utility class.
 *
 */
public class ImagePickerUtil {

	/**
	 * Capture photo from camera or get an existing one from gallery.
	 * 
	 * @param activity
	 * @param mAlbumStorageDirFactory
	 */
	public static void capturePhotoOrGetFromGallery(Activity activity,
			ImageUtils.AlbumStorageDirFactory mAlbumStorageDirFactory) {
		// Without a storage factory no photo file can be created, so this falls back to picking an
		// image from the gallery.
		if (mAlbumStorageDirFactory != null) {
			// take a new photo with the camera

			dispatchTakePictureIntent(activity, mAlbumStorageDirFactory);

		} else {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);

			// Request code 2 is the gallery and 1 is the camera, so the caller's result handling
			// must tell them apart.
			activity.startActivityForResult(Intent.createChooser(intent, "Select..."), 2);
		}
	}

	/**
	 * Launch image capture intent
	 * 
	 * @param activity
	 * @param mAlbumStorageDirFactory
	 */
	public static void dispatchTakePictureIntent(Activity activity,
			ImageUtils.AlbumStorageDirFactory mAlbumStorageDirFactory) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				Logger.d("create photoFile");
				// The previous path is passed in, and the new absolute path is stored in the
				// shared static so it is still available after the camera returns.
				photoFile = ImageUtils.setUpPhotoFile(activity, mAlbumStorageDirFactory, ImageUtils.mCurrentPhotoPath);
				ImageUtils.mCurrentPhotoPath = photoFile.getAbsolutePath();
			} catch (IOException ex) {
				Logger.e("Error occurred while creating the File", ex);
			}
			// Continue only if the File was successfully created
			Logger.d("(photoFile != null) ? " + (photoFile != null));
			// After an IOException the file stays null and the capture is skipped without notice.
			if (photoFile != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				activity.startActivityForResult(takePictureIntent, 1);
			}
		}
	}

	public static void showSetProfilePictureDialogInfo(final Activity activity,
			final ImageUtils.AlbumStorageDirFactory mAlbumStorageDirFactory) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// 0 means the info dialog has not yet been acknowledged. 1 is stored once the user takes
		// the first option.
		int setProfileInfo = sharedPreferences.getInt("KEY_SET_PROFILE_PIC_INFO_DIALOG", 0);

		// The info dialog is never shown from CreateChatroomActivity.
		if (setProfileInfo == 0 && !(activity instanceof CreateChatroomActivity)) {
			DialogUtils.showDialogWithPreference(activity, activity.getString(R.string.profile_picture),
					activity.getString(R.string.profile_picture_info), new Runnable() {
						@Override
						public void run() {
							// save preference
							SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
							sharedPreferencesEditor.putInt("KEY_SET_PROFILE_PIC_INFO_DIALOG", 1);
							sharedPreferencesEditor.commit();

							capturePhotoOrGetFromGallery(activity, mAlbumStorageDirFactory);
						}
					}, new Runnable() {
						@Override
						public void run() {
							capturePhotoOrGetFromGallery(activity, mAlbumStorageDirFactory);
						}
					}, null);
		} else {
			capturePhotoOrGetFromGallery(activity, mAlbumStorageDirFactory);
		}
	}
}
