/*
 * Runs a profile-completion screen where the user sets date of birth, gender, a LinxMatch opt-in
 * flag and a profile photo. The date and gender fields are read-only text boxes that open a picker
 * or a list, and each choice is sent with RestUtil.editProfileField; the stored preference changes
 * only when the server answers with status "ok". Picked photos come back through onActivityResult
 * to processImage, which may go through a crop step before uploadPic starts UploadService and
 * records a PhotoFile in the shared CoreApplication.photoFiles list. A broadcast from the service,
 * received only between onStart and onStop, then hides the progress overlay or resets the photo.
 * The ImageFetcher is built in onCreate and then resumed, paused, flushed and closed as the
 * lifecycle moves on.
 */
package com.syvotec.linx.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.PhotoFile;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.UploadService;
import com.syvotec.linx.util.BaseAlbumDirFactory;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.FileUtils;
import com.syvotec.linx.util.FroyoAlbumDirFactory;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.DatePreference;
import com.syvotec.linx.view.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Handles clicks on the date field, the gender field and the start button through the single
 * onClick switch below.
 */
public class CompleteProfileActivity extends SherlockFragmentActivity 
	implements View.OnClickListener{

	/**
	 * processImage switches on these two codes together with ImageUtils.PIC_CROP, so all three
	 * values must differ.
	 */
	public static final int PICK_FROM_CAMERA_REQUEST_CODE = 1;
	public static final int PICK_FROM_FILE_REQUEST_CODE = 2;
	
	private RoundedImageView profilePhoto;
	private Button startButton;
	private EditText dobEditText;
	private EditText genderEditText;
	private CheckBox enableLinxMatch;
	
	private Bitmap selectedBitmap;
	/**
	 * Holds the image file for the current upload. Each processImage branch sets it before calling
	 * uploadPic, which does nothing while it is null.
	 */
	private File mFileTemp;
	/**
	 * Stays null until the end of onCreate. The photo click listener reads it only when the photo
	 * is tapped, so it is assigned by then.
	 */
	private ImageUtils.AlbumStorageDirFactory mAlbumStorageDirFactory = null;
	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;
	/**
	 * Overlay shown while a photo upload is pending. It is hidden by loadExistingImage or by
	 * uploadResultReceiver.
	 */
	private RelativeLayout uploadProgress;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the window is built with it.
		if (!Utils.hasHoneycomb()) {
			setTheme(R.style.Theme_Dialog);
		}
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_complete_profile);
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);

		// One pixel size is used both for decoded thumbnails and for the rounded placeholder, so
		// they match.
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_80);
		mImageFetcher = new ImageFetcher(this, mImageThumbSize);
		mImageFetcher.setLoadingRoundedImage(R.drawable.ic_contact_picture_holo_light, mImageThumbSize);
		mImageFetcher.addImageCache(getSupportFragmentManager(),
				CoreApplication.getImageCacheParams(this));
		
		uploadProgress = (RelativeLayout) findViewById(R.id.activity_complete_profile_loading);
		profilePhoto = (RoundedImageView) findViewById(R.id.activity_complete_profile_image);
		profilePhoto.setImageResource(R.drawable.ic_contact_picture_holo_light);
		startButton = (Button) findViewById(R.id.activity_complete_profile_button_start);
		dobEditText = (EditText) findViewById(R.id.activity_complete_profile_edittext_dob);
		genderEditText = (EditText) findViewById(R.id.activity_complete_profile_edittext_gender);
		dobEditText.setOnClickListener(this);
		genderEditText.setOnClickListener(this);
		// Removing the key listener stops typing, so these fields change only through the date
		// picker and the gender dialog.
		dobEditText.setKeyListener(null);
		genderEditText.setKeyListener(null);
		
		// The stored date is parsed with DatePreference.formatter and shown in the summary format.
		// If parsing fails, the catch leaves ndate as the raw stored string.
		String dateStr = CoreApplication.getPrefsValue("dob");
		String ndate = dateStr;
		try {
			if (!TextUtils.isEmpty(dateStr)) {
				Date newDate = DatePreference.formatter().parse(dateStr);
				if(newDate != null) {
					ndate = DatePreference.summaryFormatter().format(newDate);
				}
			}
		} catch (Exception e) {
			Logger.e("Exception", e);
		}
		
		dobEditText.setText(ndate);
		genderEditText.setText(CoreApplication.getPrefsValue("gender"));
		
		enableLinxMatch = (CheckBox) findViewById(R.id.activity_complete_profile_checkbox_allow_linxmatch);
		// The listener fires only when the check state changes, and it sends the new state to the
		// server.
		enableLinxMatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveLinxMatchProfile(isChecked);
			}
		});
		
		// Sends chatlinx=1 each time the screen is created, whatever state the checkbox starts in.
		saveLinxMatchProfile(true);
		
		profilePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the factory as it is at tap time, which is set by the end of onCreate.
				SettingsActivity.showImagePicker(CompleteProfileActivity.this, mAlbumStorageDirFactory);
			}
		});

		startButton.setOnClickListener(this);

		// API level 8 and above uses the Froyo factory; older versions fall back to the base one.
		if (Build.VERSION.SDK_INT >= 8) {
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		} else {
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}
		
		// Runs last, after the views and the fetcher are ready.
		loadExistingImage();
	}
	

	/**
	 * Prefers the server copy named by the "photo_id" preference. Without one, it shows the local
	 * preview of a pending LinxMatch upload from the shared photoFiles list.
	 */
	private void loadExistingImage() {
		String myPhotoId = CoreApplication.getPrefsValue("photo_id");
		if (!TextUtils.isEmpty(myPhotoId) && mImageFetcher != null) {
			mImageFetcher.loadImage(RestUrlGenerator.generatePhotoUrl(myPhotoId),
					profilePhoto);
			uploadProgress.setVisibility(View.GONE);
		} else {
			Logger.d("(CoreApplication.photoFiles != null) ? " + (CoreApplication.photoFiles != null));
			if(CoreApplication.photoFiles != null) {
				// Each non-null entry sets the overlay visibility again, so the last non-null
				// entry decides it. For example, with a pending LinxMatch preview followed by an
				// ordinary entry, the preview is shown but the overlay ends up hidden.
				for(int i = 0; i < CoreApplication.photoFiles.size(); i++) {
					PhotoFile photoFile = CoreApplication.photoFiles.get(i);
					if(photoFile != null) {
						Logger.d("<photoFile.fileid> " + photoFile.fileid + " (photoFile.preview != null) ? " 
								+ (photoFile.preview != null) + " <photoFile.isForLinxMatch> " + photoFile.isForLinxMatch);
						if(photoFile.preview != null && photoFile.isForLinxMatch ==1) {
							uploadProgress.setVisibility(View.VISIBLE);
							profilePhoto.setImageBitmap(photoFile.preview);
						} else {
							uploadProgress.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}
	

	/**
	 * When performCrop returns false, no crop was started, so the image is decoded and uploaded at
	 * once. When it returns true, the cropped result comes back later as ImageUtils.PIC_CROP.
	 */
	public void processImage(Context ctx, int requestCode, final Intent data) {
		Logger.f("profile", "<requestCode> "  + requestCode + " PICK_FROM_CAMERA_REQUEST_CODE:  " + PICK_FROM_CAMERA_REQUEST_CODE + 
				" PICK_FROM_FILE_REQUEST_CODE: " + PICK_FROM_FILE_REQUEST_CODE + " ImageUtils.PIC_CROP: " + ImageUtils.PIC_CROP);
		switch (requestCode) {
			case PICK_FROM_CAMERA_REQUEST_CODE:
				// Camera results carry no data here; the photo path comes from
				// ImageUtils.mCurrentPhotoPath, and an empty path skips the whole branch.
				if (!TextUtils.isEmpty(ImageUtils.mCurrentPhotoPath)) {
					ImageUtils.galleryAddPic(getApplicationContext(),
						ImageUtils.mCurrentPhotoPath);
					mFileTemp = new File(ImageUtils.mCurrentPhotoPath);
					if(!ImageUtils.performCrop(mFileTemp.getPath(), this, -1)) {
						selectedBitmap = BitmapFactory.decodeFile(mFileTemp
								.getAbsolutePath());
						profilePhoto.setImageBitmap(selectedBitmap);
						uploadPic();
					}
				}
				// The path is cleared in every case, so a later camera result cannot reuse an old
				// file.
				ImageUtils.mCurrentPhotoPath = null;
				break;
	
			case PICK_FROM_FILE_REQUEST_CODE:
				if (data != null) {
					Uri uri = data.getData();
					Logger.d("(uri != null) ? " + (uri != null));
					if (uri != null) {
						Logger.d(uri.getPath());
						InputStream inputStream = null;
						FileOutputStream fileOutputStream = null;
						try {
							String state = Environment.getExternalStorageState();
							// "mounted" is the value of Environment.MEDIA_MOUNTED. Without
							// external storage, the copy goes to the app's internal files
							// directory.
							if ("mounted".equals(state)) {
								mFileTemp = new File(Environment.getExternalStorageDirectory(), "tmp.jpg");
							} else {
								mFileTemp = new File(getFilesDir(), "tmp.jpg");
							}
							// Copies the content URI into tmp.jpg, so later steps work on a plain
							// file path.
							inputStream = getContentResolver().openInputStream(data.getData());
							fileOutputStream = new FileOutputStream(mFileTemp);
							ImageUtils.copyStream(inputStream, fileOutputStream);
							if(!ImageUtils.performCrop(mFileTemp.getPath(), this, 300)) {
								selectedBitmap = BitmapFactory.decodeFile(mFileTemp.getAbsolutePath());
								profilePhoto.setImageBitmap(selectedBitmap);
								uploadPic();
							}
						} catch (FileNotFoundException e) {
							Logger.e("PICK_FROM_FILE_REQUEST_CODE FileNotFoundException", e);
						} catch (IOException e) {
							Logger.e("PICK_FROM_FILE_REQUEST_CODE IOException", e);
						} finally {
							if (fileOutputStream != null) {
								try {
									fileOutputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				break;
	
			case ImageUtils.PIC_CROP:
				if (data != null) {
					// The crop step returns the file path in the "image-path" extra. A missing
					// extra or missing data ends the branch silently.
					String path = data.getStringExtra("image-path");
					if (path != null) {
						mFileTemp = new File(path);
						selectedBitmap = BitmapFactory.decodeFile(path);
						profilePhoto.setImageBitmap(selectedBitmap);
						uploadPic();
					}
				}
				break;
			}
	}
	
	/**
	 * Starts UploadService for mFileTemp with mode 1, then records a PhotoFile with the preview
	 * bitmap, its MD5 checksum and isForLinxMatch=1 in the shared list. If an entry that has a
	 * preview has the same checksum, it is replaced in place; otherwise the new entry is appended.
	 */
	private void uploadPic() {
		Logger.f("profile", "<mFileTemp> "  + ((mFileTemp != null) ? mFileTemp.getAbsolutePath() : "mFileTemp is NULL") + 
				" selectedBitmap != null ? " + (selectedBitmap != null));
		if(mFileTemp != null) {
			uploadProgress.setVisibility(View.VISIBLE);
			// The photo stays unclickable until uploadResultReceiver reports a failure; its
			// success branch does not re-enable it.
			profilePhoto.setClickable(false);
			Logger.f("profile", "< file> " + mFileTemp.getAbsolutePath());
			Intent uploadIntent = new Intent(CompleteProfileActivity.this, UploadService.class);
			uploadIntent.putExtra("file", mFileTemp);
			uploadIntent.putExtra("mode", 1);
			startService(uploadIntent);
			String md5Sum = null;
			try {
				// If the checksum fails, md5Sum stays null and p.md5sum is not assigned.
				md5Sum = FileUtils.getMD5Checksum(Uri.fromFile(mFileTemp));
			} catch (Exception e) {
				Logger.e("Checksum-Exception: ", e);
			}
			Logger.f("profile","<md5> " + md5Sum + " - " + mFileTemp.getAbsolutePath() + " (selectedBitmap != null)?  " + (selectedBitmap != null));
			PhotoFile p = new PhotoFile();
			if(selectedBitmap != null) {
				p.preview = selectedBitmap;
			}
			if(!TextUtils.isEmpty(md5Sum)) {
				p.md5sum = md5Sum;
			}
			p.isForLinxMatch = 1;
			Logger.d("(CoreApplication.photoFiles != null) ? " + (CoreApplication.photoFiles != null));
			// When the shared list is null, the upload still runs but nothing is recorded for
			// loadExistingImage.
			if(CoreApplication.photoFiles != null) {
				if(CoreApplication.photoFiles.size() != 0) {
					// Replace an entry with the same checksum, otherwise append
					boolean notInPhotoFiles = true;
					for(int i = 0; i < CoreApplication.photoFiles.size(); i++) {
						PhotoFile p1 = CoreApplication.photoFiles.get(i);
						Logger.f("profile", "(p.preview != null) ? " + (p1.preview != null));
						// Entries without a preview are never matched, so they are never replaced.
						// For example, a list [no preview, preview "abc"] with a new "abc"
						// replaces index 1.
						if(p1.preview!= null) {
							Logger.f("profile", "<p.md5sum> " + p.md5sum + "  <p1.md5sum> " + p1.md5sum);
							if(p1.md5sum != null && p1.md5sum.equals(p.md5sum)) {
								Logger.d("CoreApplication.photoFiles.set i: " + i);
								notInPhotoFiles = false;
								CoreApplication.photoFiles.set(i, p);
								break;
							}
						}
					}
					if (notInPhotoFiles) {
						CoreApplication.photoFiles.add(p);
						Logger.f("profile", " added in photo files: " + p.md5sum);
					}
				} else {
					CoreApplication.photoFiles.add(p);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks are ignored, so processImage only sees successful results.
		if (resultCode == RESULT_OK) {
			processImage(this, requestCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.activity_complete_profile_edittext_dob:
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getSupportFragmentManager(), "datePicker");
				break;
			case R.id.activity_complete_profile_edittext_gender:
				showGenderOptions();
				break;
			// Starting only closes the screen, because each field is already sent to the server
			// when it is chosen.
			case R.id.activity_complete_profile_button_start:
				finish();
				break;
			default:
				break;
		}

	}

	/**
	 * Static nested fragment, so the fragment manager can rebuild it. It reaches the host through
	 * getActivity() and opens on today's date.
	 */
	public static class DatePickerFragment extends DialogFragment 
		implements DatePickerDialog.OnDateSetListener {
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// DatePicker months start at zero. For year 1990, month 0, day 5 this gives
			// "1990-1-5", with no zero padding, which is the value sent to the server.
			final String date = year + "-" + (month + 1) + "-" + day;

			Logger.d("<date> " + date);
			
			try {
				// The cast only works when the host is CompleteProfileActivity; any failure ends
				// in the catch below.
				EditText dobEditText = ((CompleteProfileActivity) getActivity()).dobEditText;
				dobEditText.setText(date);
				
				// The Calendar starts at the current time and only its date fields change; the
				// formatter ignores the time of day.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.DAY_OF_MONTH, day);
				Date dateRepresentation = cal.getTime();
				
				// With this pattern the field shows, for example, "January 05, 1990", while the
				// server and the stored preference get "1990-1-5".
				SimpleDateFormat s = new SimpleDateFormat("MMMMM dd, yyyy", Locale.getDefault());
				
				dobEditText.setText(s.format(dateRepresentation));
				
				RestUtil.editProfileField(CoreApplication.getContext(), 
						setEditProfileListener("dob", date), 
						"dob", date);
			} catch(Exception e) {
				Logger.e("Exception: ", e);
			}
		}
	}

	/**
	 * Builds a list dialog from the ProfileGenders array. The chosen item is lowercased, shown in
	 * the field and sent as the "gender" profile field.
	 */
	public void showGenderOptions() {
		final String[] items = getResources().getStringArray(R.array.ProfileGenders);
		
		try{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.settings_profile_gender));
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Lowercasing uses the default locale. An empty item returns before anything is
		    	// shown or sent.
		    	String value = items[item].toLowerCase(Locale.getDefault());
				if (TextUtils.isEmpty(value)) {
					return;
				}

		    	genderEditText.setText(value);

				RestUtil.editProfileField(CoreApplication.getContext(),
		    			setEditProfileListener("gender", value),
		    			"gender", value);
		    }
		});

		builder.setNegativeButton(getString(R.string.dialog_label_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		} catch(Exception e) {
			Logger.e("Exception: ", e);
		}
		
	}

	/**
	 * Static, so it holds no reference to the activity and only captures the key and value. It
	 * writes the preference only on status "ok" with a non-empty key and value; a null or failed
	 * response leaves the stored value as it was.
	 */
	private static Response.Listener<RestResponse> setEditProfileListener(final String key, final String value) {
		return new Response.Listener<RestResponse>() {
			@Override
			public void onResponse(RestResponse response) {
				if (response != null) {
					String jsonResponse = new Gson().toJson(response);
					Logger.d("setEditProfileListener - Response " + jsonResponse);
					if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
						if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
							CoreApplication.putPrefsValue(key, value);
						}
					}
				}
			}
		};
	}
	
	/**
	 * Maps the flag to "1" or "0" under "chatlinx". When offline, it shows a toast and sends
	 * nothing, so the stored preference keeps its old value.
	 */
	private void saveLinxMatchProfile(final boolean iChecked) {
		Map<String, String> settingsMap = new HashMap<String, String>();
		String newVal = "1";
		if (!iChecked) {
			newVal = "0";
		}
		settingsMap.put("chatlinx", newVal);

		if (Connectivity.isConnected(getBaseContext())) {
			RestUtil.putSettings(getApplicationContext(), putSettingsListener(iChecked), 
					putSettingsErrorListener(), settingsMap);
		} else {
			CoreApplication.showCenteredToast(getBaseContext(), "Failed to save LinxMatch settings. "  + getString(R.string.no_internet1), Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * On "ok" it stores the boolean itself under "chatlinx", not the "1" or "0" string that was
	 * sent.
	 */
	private Response.Listener<RestResponse> putSettingsListener(final boolean iChecked) {
		return new Response.Listener<RestResponse>() {
			@Override
			public void onResponse(RestResponse response) {
				if (response != null) {
					String jsonResponse = new Gson().toJson(response);
					Logger.d("putSettings - Response " + jsonResponse);
					if (!TextUtils.isEmpty(response.status)
							&& response.status.equals("ok")) {
						CoreApplication.putPrefsValue("chatlinx", iChecked);
					} else if ("error".equals(response.status)) {
						Logger.e("Failed to save settings");
					}
				}
			}
		};
	}
	
	/**
	 * A 401 opens the renew-session screen and closes this one. Other HTTP codes show an error
	 * dialog. Errors without a network response, or with status -1, are only logged.
	 */
	private Response.ErrorListener putSettingsErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e("putSettingsErrorListener - Response: \n<error> " + error.toString() +
						"\n<getLocalizedMessage> " + error.getLocalizedMessage() + 
						"\n<hashCode> " + error.hashCode());

				NetworkResponse response = error.networkResponse;
				if (response != null && response.statusCode != -1) {
					Logger.d("STATUS CODE " + response.statusCode);
					if (response.statusCode == 401) {
						CoreApplication.openRenewSessionScreenActivity(CompleteProfileActivity.this);
						CompleteProfileActivity.this.finish();
					} else {
						DialogUtils.showErrorDialog(CompleteProfileActivity.this, "",
								getString(R.string.error_request_failed));
					}
				}
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Lets image loading run fully again after onPause had told pending tasks to end early.
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing is turned off so that no fetch stays blocked. Pending tasks are told to end
		// early, and the cache is written out before the activity may be killed.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so upload results that arrive while
		// the screen is stopped are not received here.
		registerReceiver(uploadResultReceiver, new IntentFilter("com.syvotec.linx.service.ACTION_UPLOAD_RESULT"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(uploadResultReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The image cache is closed last, after onPause has flushed it.
		mImageFetcher.closeCache();
	}
	
	/* Upload result receiver */
	private BroadcastReceiver uploadResultReceiver = new BroadcastReceiver() {
		// Reads the PhotoFile from the "result" extra and updates the views inside runOnUiThread.
		// The overlay is hidden in every case.
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent != null) {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final PhotoFile uFile = (PhotoFile) intent.getParcelableExtra("result");
							Logger.d("uploadResultReceiver (uFile!= null) ? " + (uFile!= null));

							uploadProgress.setVisibility(View.GONE);

							// A non-empty fileid counts as success. Otherwise the placeholder
							// image returns, the photo becomes tappable again and an error toast
							// is shown.
							if (uFile != null && !TextUtils.isEmpty(uFile.fileid)) {
								Logger.d("" + uFile.fileid);
							} else {		
								profilePhoto.setImageResource(R.drawable.ic_contact_picture_holo_light);
								profilePhoto.setClickable(true);
								CoreApplication.showCenteredToast(context, getString(R.string.error_profile_photo), Toast.LENGTH_SHORT);
							}
						}
					});
				} catch(Exception e) {
					Logger.e("Exception: ", e);
				}
			}
		}
	};
}
