/*
 * Shows the user's profile preferences from an XML resource and manages the profile photo gallery
 * held in the screen's first preference. On create it loads the screen, wires the gallery button
 * to a picker dialog, picks an album directory factory by platform level, and requests the user's
 * photos; the Volley listener adds them to the gallery. The picker either launches a camera intent
 * that writes to a prepared file or hands off to ImagePickerUtil. Results return through
 * onActivityResult and go to the hosting activity's processImage together with the gallery. While
 * resumed, a receiver adds each uploaded photo or drops the pending entry whose MD5 failed.
 */
package com.syvotec.linx.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.PhotoFile;
import com.syvotec.linx.api.PhotoFiles;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.util.BaseAlbumDirFactory;
import com.syvotec.linx.util.FroyoAlbumDirFactory;
import com.syvotec.linx.util.ImagePickerUtil;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.view.GalleryPreference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ProfileSettingsFragment extends PreferenceFragment {

	private ImageUtils.AlbumStorageDirFactory mAlbumStorageDirFactory = null;
	private GalleryPreference galleryPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d("");

		super.onCreate(savedInstanceState);

		// Title setting is wrapped in a catch-all, so a host whose action bar is missing only
		// prints a stack trace instead of aborting onCreate.
		try {
			if (getActivity() != null) {
				if (getActivity() instanceof ProfileSettingsActivity)
					((ProfileSettingsActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.settings_header1));
				else
					getActivity().getActionBar().setTitle(getString(R.string.settings_header1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		addPreferencesFromResource(R.xml.preferences_profile);

		Logger.d("<PREF_KEY_USERID> " + CoreApplication.getPrefsValue("userid"));

		// The gallery is taken by position, so the XML must keep the GalleryPreference first or
		// this cast throws ClassCastException.
		galleryPreference = (GalleryPreference) getPreferenceScreen().getPreference(0);
		galleryPreference.setButtonOnClickListener(new GalleryPreference.ButtonOnClickListener() {
			@Override
			public void onClick() {
				showImagePicker();
			}
		});

		// The factory is set here in onCreate, before any button click can open the picker that
		// passes it to dispatchTakePictureIntent.
		if (Utils.hasFroyo()) {
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		} else {
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}

		// Fetched once per fragment creation; the listener below fills the gallery from the reply.
		RestUtil.getUserPhotos(getActivity(), getUserPhotosListener());
	}

	@Override
	public void onResume() {
		// Runs on every resume, so preference state is reapplied after returning from the camera
		// or another screen.
		ProfileSettingsActivity.handlePreferences(getActivity(), getPreferenceScreen());

		// Registered here and unregistered in onPause; the pair must stay matched, since
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		getActivity().registerReceiver(uploadResultReceiver, new IntentFilter("com.syvotec.linx.service.ACTION_UPLOAD_RESULT"));

		super.onResume();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(uploadResultReceiver);
		super.onPause();
	}

	public void showImagePicker() {
		Logger.d("");

		// Index 0 maps to the camera branch and index 1 to ImagePickerUtil in the switch below, so
		// this array's order must match the case numbers.
		String options[] = new String[] { getString(R.string.create_profile_imagepicker_option1), getString(R.string.create_profile_imagepicker_option2) };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int item) {
                switch (item) {
					case 0:
						// Camera failures are only logged; the dialog has already closed and no
						// photo is taken.
						try {
							dispatchTakePictureIntent(mAlbumStorageDirFactory);
						} catch (Exception e) {
							Logger.e("Exception: ", e);
						}
						break;
					case 1:
						ImagePickerUtil.capturePhotoOrGetFromGallery(getActivity(), null);
						break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
	}

	/**
	 * Request code for camera captures; onActivityResult forwards it unchanged to processImage.
	 */
	static final int REQUEST_TAKE_PHOTO = 1;


	/**
	 * Returns silently unless some activity handles ACTION_IMAGE_CAPTURE and a target file could
	 * be created. The previous static ImageUtils.mCurrentPhotoPath is handed to setUpPhotoFile and
	 * then replaced with the new file's absolute path.
	 */
	public void dispatchTakePictureIntent(ImageUtils.AlbumStorageDirFactory mAlbumStorageDirFactory) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;

			try {
				Logger.d("create photoFile");
				photoFile = ImageUtils.setUpPhotoFile(getActivity(), mAlbumStorageDirFactory, ImageUtils.mCurrentPhotoPath);
				ImageUtils.mCurrentPhotoPath = photoFile.getAbsolutePath();
			} catch (IOException ex) {
				Logger.e("Error occurred while creating the File", ex);
			}

			Logger.d("(photoFile != null) ? " + (photoFile != null));

			// Continue only if the File was successfully created
			if (photoFile != null) {
				// EXTRA_OUTPUT makes the camera write the full image into this file instead of
				// returning a thumbnail in the result intent.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d("onActivityResult resultCode: " + resultCode + " RequestCode: " + requestCode);

		// Cancelled results are ignored; any host that is not a SettingsActivity is cast to
		// ProfileSettingsActivity, so hosting this fragment elsewhere throws ClassCastException.
		if (resultCode == Activity.RESULT_OK) {
			if (getActivity() instanceof SettingsActivity) {
				Logger.d("instanceof SettingsActivity");
				((SettingsActivity) getActivity()).processImage(getActivity(), requestCode, data, galleryPreference);
			} else {
				Logger.d("not instanceof SettingsActivity");
				((ProfileSettingsActivity) getActivity()).processImage(getActivity(), requestCode, data, galleryPreference);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A result with a non-empty fileid counts as success and adds the photo; otherwise a non-empty
	 * failed_md5 removes the matching pending entry, so an intent carrying both is treated as
	 * success only.
	 */
	private BroadcastReceiver uploadResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				PhotoFile uFile = intent.getParcelableExtra("result");
				final String failedMd5 = intent.getStringExtra("failed_md5");

				if (uFile != null && !TextUtils.isEmpty(uFile.fileid)) {
					Logger.d(uFile.fileid + "");
					if (galleryPreference != null) {
						galleryPreference.addPhotoFile(uFile);
					}
				} else if (!TextUtils.isEmpty(failedMd5) && galleryPreference != null) {
					galleryPreference.removePending(failedMd5);
				}
			}
		}
	};

	private Response.Listener<PhotoFiles> getUserPhotosListener() {
		return new Response.Listener<PhotoFiles>() {

			@Override
			public void onResponse(PhotoFiles response) {
				// Status ok adds each entry with a non-empty fileid; status error is only logged,
				// and any other status or a null data list changes nothing. The Gson string is
				// built only for the debug log.
				if (response != null) {
					Gson gson = new Gson();
					String jsonResponse = gson.toJson(response);
					Logger.d("getUserPhotosListener - Response " + jsonResponse);

					if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
						ArrayList<PhotoFile> data = response.data;

						Logger.d("(data != null) ? " + (data != null));
						if (data != null) {
							for (PhotoFile photoData : data) {
								if (!TextUtils.isEmpty(photoData.fileid)) {
									Logger.d("(galleryPreference != null) ? " + (galleryPreference != null));
									if (galleryPreference != null) {
										galleryPreference.addPhotoFile(photoData);
										Logger.d(RestUrlGenerator.generatePhotoUrl(photoData.fileid));
									}
								}
							}
						}
					} else if ("error".equals(response.status)) {
						Logger.e(response.status);
					}
				}
			}
		};
	}

}
