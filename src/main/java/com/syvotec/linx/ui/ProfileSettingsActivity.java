/*
 * Lets the user edit profile fields and manage profile photos on a preference screen. Before
 * Honeycomb the activity loads the preferences itself, wires the gallery button and fetches the
 * user's photos; from Honeycomb on it hosts a ProfileSettingsFragment instead. Photo results flow
 * from onActivityResult into processImage, which either starts a crop, hands a cropped bitmap to
 * BitmapWorkerTask, or sends an uncropped file to UploadService, whose result broadcast adds the
 * photo to the gallery. Field edits pass through the static change listener to
 * RestUtil.editProfileField, and the reply listener updates summaries, broadcasts name changes or
 * clears the field on error. The static fields are set by handlePreferences, so it must run before
 * any edit is handled.
 */
package com.syvotec.linx.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.PhotoFile;
import com.syvotec.linx.api.PhotoFiles;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.BitmapWorkerTask;
import com.syvotec.linx.service.UploadService;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.util.BaseAlbumDirFactory;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.FroyoAlbumDirFactory;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.emoji.EmojioneUtils;
import com.syvotec.linx.view.DatePreference;
import com.syvotec.linx.view.GalleryPreference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class ProfileSettingsActivity extends SherlockPreferenceActivity {

	private ActionBar actionBar;
	/**
	 * Set by handlePreferences and used by the static listeners to render emoji summaries and show
	 * error dialogs; it holds whichever Context was passed last.
	 */
	private static Context currentContext;
	/**
	 * Static so the static change listener and reply listener can compare against them and read
	 * their keys; both are assigned in handlePreferences.
	 */
	private static EditTextPreference aboutPreference,nickPreference;
	/**
	 * Read from the "isRoot" intent extra; the fragment is added only when it is true, and it is
	 * reset to false afterwards.
	 */
	private boolean isRoot = false;
	/**
	 * Taken from screen index 0 on the pre-Honeycomb path and replaced by whatever processImage
	 * receives; the receivers and the photo listener do nothing with it while it is null.
	 */
	GalleryPreference galleryPreference;
	private ImageUtils.AlbumStorageDirFactory mAlbumStorageDirFactory = null;
	/**
	 * File still waiting to be uploaded uncropped; processImage nulls it once a crop has been
	 * started, so that the original is not uploaded as well.
	 */
	private File mFileTemp;
	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.settings_header1));
		actionBar.setDisplayHomeAsUpEnabled(true);

		isRoot = getIntent().getBooleanExtra("isRoot", false);
		overridePendingTransition(R.anim.slidein_right,R.anim.slideout_left);
		// Pre-Honeycomb path: the preferences live in this activity, and index 0 of the screen
		// must be a GalleryPreference or the cast fails.
		if (!Utils.hasHoneycomb()) {
			addPreferencesFromResource(R.xml.preferences_profile);
			galleryPreference=(GalleryPreference) getPreferenceScreen()
					.getPreference(0);
			galleryPreference.setButtonOnClickListener(new GalleryPreference.ButtonOnClickListener() {
				@Override
				public void onClick() {
					Logger.d("");
					// The picker gets mAlbumStorageDirFactory, which is assigned at the end of
					// onCreate, before any click can arrive.
					SettingsActivity.showImagePicker(ProfileSettingsActivity.this, mAlbumStorageDirFactory);
				}
			});
			handlePreferences(this,this.getPreferenceScreen());
			// Fetched once per creation; each returned photo is added to galleryPreference by
			// getUserPhotosListener.
			RestUtil.getUserPhotos(this, getUserPhotosListener());

		} else if (isRoot && savedInstanceState == null) {
			// Added only on first creation; when savedInstanceState is non-null the fragment
			// manager restores the fragment, so adding it again would duplicate it.
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, new ProfileSettingsFragment())
					.commit();
			isRoot = false;
		}
		// Chosen by API level and later passed to the image picker.
		if (Utils.hasFroyo()) {
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		} else {
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}
	}

	/**
	 * Validates that a preference is a valid fragment by checking the Fragment
	 * class name.
	 * 
	 * @param fragmentName
	 *            Name of the fragment class to validate
	 * @return <code>true</code> if and only if the class name is equal to
	 *         {@link ProfileSettingsFragment}
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return ProfileSettingsFragment.class.getName().equals(fragmentName);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ((item.getItemId())) {
		
		// Up navigation reuses the back behaviour, so the reverse slide animation plays; the item
		// still goes on to super.
		case android.R.id.home:
			onBackPressed();	
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onBackPressed() {
		this.finish();
		overridePendingTransition(R.anim.slideout_right,
				R.anim.slidein_left);
	
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d("");
		// Cancelled or failed results are ignored; the current galleryPreference field is passed
		// along with the result.
		if (resultCode == RESULT_OK) {
			processImage(this, requestCode, data, galleryPreference);
		}
	}
private BroadcastReceiver uploadProgressReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	};
	/**
	 * A result with a PhotoFile that has a non-empty fileid counts as a success and is added to
	 * the gallery. A non-empty "failed_md5" counts as a failure and refreshes the gallery and
	 * shows a toast. An intent with neither does nothing.
	 */
	private BroadcastReceiver uploadResultReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null){
				PhotoFile uFile = intent.getParcelableExtra("result");
				String md5 = intent.getStringExtra("failed_md5");
				if(uFile != null && !TextUtils.isEmpty(uFile.fileid)){
					Logger.jsonToString("upload-service",uFile);
					Logger.f("upload-service","uFile-id: "+uFile.fileid);
					if(galleryPreference != null){
						galleryPreference.addPhotoFile(uFile);
					}
				}else {
					if(!TextUtils.isEmpty(md5)){
						if(galleryPreference != null){
							galleryPreference.notifyGPChanged();
						}
						
						CoreApplication.showCenteredToast(ProfileSettingsActivity.this, getString(R.string.error_profile_photo), Toast.LENGTH_SHORT);
					}
					
				}
			}
			
		}
	};
	@Override
	protected void onStart() {
		super.onStart();
		// Both receivers are registered on every start and removed in onStop.
		registerReceiver(
				uploadProgressReceiver,
				new IntentFilter("com.syvotec.linx.service.ACTION_UPLOAD_PROGRESS"));
		registerReceiver(
				uploadResultReceiver,
				new IntentFilter("com.syvotec.linx.service.ACTION_UPLOAD_RESULT"));

	}
	@Override
	protected void onStop() {
		super.onStop();
		// Mirrors the two registrations in onStart; unregistering without a prior register would
		// throw.
		unregisterReceiver(uploadProgressReceiver);
		unregisterReceiver(uploadResultReceiver);

	}
	/**
	 * Dispatches on request code: 1 and 2 produce a local file and try to start a crop, 3 takes
	 * the crop output. The passed preference is stored in the field so later crop results and the
	 * upload receiver update it.
	 */
	public void processImage(Context context,int requestCode, Intent data, GalleryPreference galPreference) {
			Logger.d("(data != null) ? "+(data != null) + "<requestCode> "+requestCode + " (galleryPreference != null) ? "+(galleryPreference !=null) );
			galleryPreference = galPreference;
			final int REQUEST_TAKE_PHOTO = 1;
			final int REQUEST_PICK_PHOTO = 2;
			final int REQUEST_CROP_PHOTO = 3;
			 File f = null;
			switch (requestCode) {


			case REQUEST_TAKE_PHOTO:
				 // Needs a non-empty path from ImageUtils. The photo is added to the system
				 // gallery, then a crop is attempted. If performCrop reports that it started,
				 // mFileTemp is cleared so the final upload step skips the original.
				 if(!TextUtils.isEmpty(ImageUtils.mCurrentPhotoPath)) {
				 	ImageUtils.galleryAddPic(getApplicationContext(),ImageUtils.mCurrentPhotoPath);
				 	f = new File(ImageUtils.mCurrentPhotoPath);
					mFileTemp = f;
				 	if(ImageUtils.performCrop(mFileTemp.getPath(), this, -1)){
					 mFileTemp = null;
				 	}
				    
				 }
				 // Cleared in every case so a later result cannot reuse a stale camera path.
				 ImageUtils.mCurrentPhotoPath = null;
				 
				break;

			case REQUEST_PICK_PHOTO:
				if (data != null) {
					Uri uri = data.getData();
					Logger.d("(uri != null) ? " + (uri != null));
					if (uri != null) {
						Logger.d(uri.getPath());
						
						FileOutputStream out = null;
						InputStream in = null;
						try {
							
							 // The picked content is copied to "tmp.jpg" on external storage when
							 // it is mounted, otherwise in the app's files directory; each pick
							 // overwrites the same file.
							 String state = Environment.getExternalStorageState();
							    if (Environment.MEDIA_MOUNTED.equals(state)) {
							    	mFileTemp = new File(
											Environment
													.getExternalStorageDirectory(),
											"tmp.jpg");
							    }
							    else {
							    	mFileTemp = new File(this.getFilesDir(), "tmp.jpg");
							    }
							    in = getContentResolver().openInputStream(data.getData());
							    
								
							out = new FileOutputStream(mFileTemp);
							ImageUtils.copyStream(in, out);
							
						  // As with the camera branch, a started crop clears mFileTemp so only the
						  // cropped image is handled later.
						  if(ImageUtils.performCrop(mFileTemp.getPath(), this, -1)){
							  mFileTemp = null;
						  }
									
								

						} catch (FileNotFoundException e) {
							Logger.e("PICK_FROM_FILE_REQUEST_CODE FileNotFoundException", e);
							mFileTemp = null;
						} catch (IOException e) {
							Logger.e("PICK_FROM_FILE_REQUEST_CODE IOException", e);
							mFileTemp = null;
						} finally {
							// Both streams are closed independently so a failure closing one does
							// not leave the other open.
							if (out != null) {

								try {
									out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (in != null) {

								try {
									in.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						
					
						

					}
				}
				break;

			case REQUEST_CROP_PHOTO:
				Logger.d(" (galleryPreference != null) ? "+(galleryPreference !=null) );
				// The crop activity returns a file path in "image-path"; the decoded bitmap goes
				// to BitmapWorkerTask with the gallery preference. A missing path returns early
				// and skips the upload step below.
				if (data != null) {
					String selectedImagePath = data.getStringExtra("image-path");
				if(selectedImagePath != null) {
					Bitmap selectedBitmap = BitmapFactory.decodeFile(selectedImagePath);
					BitmapWorkerTask task = new BitmapWorkerTask(galleryPreference,this);
					task.execute(selectedBitmap);
				} else {
					return;
				}
				}
               break;
			}
			
			

			// Reached after the take or pick branches when no crop was started, so the file is
			// uploaded as-is.
			if (mFileTemp != null && mFileTemp.exists()) {
				
				
					Logger.d("Uploading uncropped image..." + mFileTemp.getAbsolutePath());
					Intent i = new Intent(ProfileSettingsActivity.this, UploadService.class);
					i.putExtra("file", mFileTemp);
					i.putExtra("mode",0);
					startService(i);
			}
	}
	/**
	 * Binds the screen by position: indexes 1 to 8 must be first name, last name, nick, about,
	 * date, gender, rooms and view-profile in that order. Reordering the XML breaks the casts.
	 */
	public static void handlePreferences(Context context,PreferenceScreen preferenceScreen) {
		currentContext = context;
		
		final EditTextPreference namePreference = (EditTextPreference) preferenceScreen
				.getPreference(1);
		final EditTextPreference lastNamePreference = (EditTextPreference) preferenceScreen
				.getPreference(2);
		nickPreference = (EditTextPreference) preferenceScreen
				.getPreference(3);
		// Debug builds force the nick field on; otherwise its enabled state comes from the XML.
		if(CoreApplication.DEBUGGABLE) nickPreference.setEnabled(true);
		aboutPreference = (EditTextPreference) preferenceScreen
				.getPreference(4);
		final DatePreference agePreference = (DatePreference) preferenceScreen
				.getPreference(5);
		final ListPreference genderPreference = (ListPreference) preferenceScreen
				.getPreference(6);
		Preference myRoomsPreference = preferenceScreen
				.getPreference(7);
		Preference viewProfilePreference = preferenceScreen
				.getPreference(8);
		

		EditText nickEditText = nickPreference.getEditText();
		if (nickEditText != null) {
			nickEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
			nickEditText.addTextChangedListener(new TextWatcher() {

				
			    // The whole group is optional, so an empty string matches. Otherwise it must start
			    // with a letter, then letters or digits with at most one underscore: "ab_1"
			    // matches, "a__b" and "1a" do not.
			    private final Pattern sPattern= Pattern
			        .compile("(^[a-zA-Z][a-zA-Z0-9]*(_)?[a-zA-Z0-9]*)?", Pattern.CASE_INSENSITIVE);
				
			    private boolean isValid(CharSequence s) {
			    	boolean isMatch = sPattern.matcher(s).matches();
			    	Logger.d("edit-profile", "Souce: "+s + " IsMatch: "+isMatch);
		        return isMatch;
			    }
				private String prevValue = null;

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					// Holds the text before each edit so an invalid result can be rolled back.
					prevValue = s.toString();
					
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Revert to the last valid nick when the new text does not match
					if(!isValid(s)){
						
						// setText runs the watcher again with the old, valid text, so the rollback
						// does not recurse further. Example: "ab" plus "-" gives "ab-", which
						// fails and reverts to "ab".
						nickPreference.getEditText().setText(prevValue);
	        	        // Puts the cursor back at the end, position 2 in the example; an empty
	        	        // previous value needs no move.
	        	        if( prevValue.length() > 0){
	        	         nickPreference.getEditText().setSelection(prevValue.length());
	        	        }
	        	    }
					// s is the same Editable, which now holds the reverted text, so prevValue
					// stays a valid nick.
					prevValue = s.toString();
				
				}
			});
			
		}
		namePreference.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		lastNamePreference.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		aboutPreference.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		// Summaries mirror the stored values. The about text is rendered with emoji images in the
		// colour "#ffb70000".
		if (namePreference.getText() != null)
			namePreference.setSummary(namePreference.getText());
		if (lastNamePreference.getText() != null)
			lastNamePreference.setSummary(lastNamePreference.getText());
		if (nickPreference.getText() != null)
			nickPreference.setSummary(nickPreference.getText());
		if (aboutPreference.getText() != null){
			String about = aboutPreference.getText().toString();
			if(!TextUtils.isEmpty(about))
				aboutPreference.setSummary(TextFormatter.getSmiledText(context, about,0,about.length(), "#ffb70000",EmojioneUtils.EmojiSize.SMALL));
		
		}
		if (genderPreference.getValue() != null)
			genderPreference.setSummary(genderPreference.getValue());
		// Starts empty and is filled only if the stored "dob" parses with
		// DatePreference.formatter. It is reformatted for display; a parse error leaves it empty.
		agePreference.setSummary("");
		String agePref = CoreApplication
				.getPrefsValue("dob");
		Logger.d("WHAT agePref:" + agePref);
		if (agePref != null) {
			try {
				Date formattedDate = DatePreference.formatter().parse(
						agePref);
				agePref = DatePreference.summaryFormatter().format(
						formattedDate);
				agePreference.setSummary(agePref);
			} catch (ParseException e) {
				Logger.e(e.getMessage());
			}

		}
		viewProfilePreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent i = new Intent(context,
								ProfileActivity.class);
						context.startActivity(i);
						return true;
					}
				});

		agePreference.setOnDateChangedListener(new DatePreference.OnDateChangedListener() {

			@Override
			public void onDateChanged(String date) {

				Logger.d("<date> " + date);
				// Each date change is sent to the server as "dob" immediately; the reply goes
				// through setEditProfileListener for this preference.
				RestUtil.editProfileField(CoreApplication.getContext(),
						setEditProfileListener(agePreference),
						"dob", date);
			}
		});

		myRoomsPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The contact serves only to check the "userid" pref. The rooms list opens
						// only when that value is non-empty, and the click is consumed either way.
						Contact contact = new Contact();
						contact.jid = CoreApplication
								.getPrefsValue("userid");

						if (!TextUtils.isEmpty(contact.jid)) {

							Intent i = new Intent(context, ChatroomListActivity.class);
							i.putExtra("get_rooms", "My Chat Rooms");
							context.startActivity(i);
						}
						return true;
					}

				});

		namePreference
				.setOnPreferenceChangeListener(onPreferenceChangeListener);
		lastNamePreference
				.setOnPreferenceChangeListener(onPreferenceChangeListener);
		nickPreference
				.setOnPreferenceChangeListener(onPreferenceChangeListener);
		aboutPreference
				.setOnPreferenceChangeListener(onPreferenceChangeListener);
		genderPreference
				.setOnPreferenceChangeListener(onPreferenceChangeListener);
	}

	/**
	 * Always returns false so the framework does not persist the value itself. Instead it writes
	 * the value with setText or setValue, then sends it to the server. For example, name "Ann"
	 * gives summary "Ann", setText("Ann") and editProfileField(key, "Ann"). A blank nick is
	 * refused with nothing changed. Other preference types only get their summary updated.
	 */
	static Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			Logger.d("profile","Nick Pref: "+(nickPreference == preference));
			// A blank nick is rejected without saving
			if (preference == nickPreference && newValue != null && newValue.toString().trim().length() == 0) {
				return false;
			}else {
				preference.setSummary(newValue.toString());
				if (preference instanceof EditTextPreference) {
					String value = newValue.toString();
					EditTextPreference p = (EditTextPreference) preference;
					p.setText(value);
					// The plain-text summary set above is replaced by the emoji-rendered one for
					// the about field.
					if(p.getKey().equals(aboutPreference.getKey()) && !TextUtils.isEmpty(value)){
						p.setSummary(TextFormatter.getSmiledText(currentContext, value,0,value.length(), "#ffb70000",EmojioneUtils.EmojiSize.SMALL));
					}
					Logger.d("onPreferenceChange " + preference.getKey()
							+ " = " + newValue.toString());

					RestUtil.editProfileField(CoreApplication.getContext(),
							setEditProfileListener(preference),
							preference.getKey(), newValue.toString());

					return false;

				} else if (preference instanceof ListPreference) {
					ListPreference p = (ListPreference) preference;
					p.setValue(newValue.toString());
					RestUtil.editProfileField(CoreApplication.getContext(),
							setEditProfileListener(preference),
							preference.getKey(), newValue.toString());

					return false;
					
				}

			}

			return false;
		}

	};

	/**
	 * Builds a reply handler bound to one preference. On "ok" it refreshes the about summary and,
	 * for first_name, last_name and unique_id, broadcasts "profile_update" with a Contact display
	 * name. On "error" it removes the stored value, clears the summary and shows a dialog.
	 */
	private static Response.Listener<RestResponse> setEditProfileListener(
			final Preference preference) {
		return new Response.Listener<RestResponse>() {
			@Override
			public void onResponse(RestResponse response) {
				if (response != null) {
					String json = new Gson().toJson(response);
					Logger.d("setEditProfileListener - Response " + json);
					if (!TextUtils.isEmpty(response.status)) {
						if (response.status.equals("ok")) {
							String key = preference.getKey();
							// The new value is read from the summary, which the change listener
							// already set to what was sent.
							String val = preference.getSummary().toString();
							if(preference instanceof EditTextPreference && !TextUtils.isEmpty(val) && key.equals(aboutPreference.getKey())){
								preference.setSummary(TextFormatter.getSmiledText(currentContext, val, 0, val.length(), "#ffb70000", EmojioneUtils.EmojiSize.SMALL));
							}
							
							if (!TextUtils.isEmpty(key)
									&& !TextUtils.isEmpty(val)
									&& (key.equals("first_name")
											|| key.equals("last_name")
											|| key.equals("unique_id"))) {
								Logger.d(
										"pref",
										"UniqueId: "
												+ CoreApplication
														.getPrefsValue("unique_id"));

							
								Contact contact = new Contact();
								if(key.equals("first_name")){
									// The changed part is joined with the other stored name part:
									// val "Ann" with stored last_name "Lee" gives "Ann Lee".
									contact.displayname = new StringBuilder(String.valueOf(val)).append(" ").append(CoreApplication
												.getPrefsValue("last_name")).toString();
								}else if(key.equals("last_name")){
									contact.displayname = new StringBuilder(String.valueOf(CoreApplication
											.getPrefsValue("first_name"))).append(" ").append(val).toString();
								}else{
									contact.displayname = val;
								}
								Intent i = new Intent(
										"profile_update");
								i.putExtra("result", contact);
								CoreApplication.getContext().sendBroadcast(i);
							}

						} else if (response.status.equals("error")) {

							// Defaults to the generic failure text; only the server message
							// "duplicate-userid" selects the specific one.
							String errorMsg = CoreApplication.getContext()
									.getString(
											R.string.error_profile_update_failed);

							if (!TextUtils.isEmpty(response.errorMessage)) {

								if (response.errorMessage
										.equals("duplicate-userid")) {
									errorMsg = CoreApplication
											.getContext()
											.getString(
													R.string.error_duplicate_userid);
								}
							}
							// The key is removed from the default shared preferences so the
							// rejected value does not remain stored locally.
							PreferenceManager
									.getDefaultSharedPreferences(
											CoreApplication.getContext())
									.edit().remove(preference.getKey())
									.commit();
							preference.setSummary(null);

							DialogUtils.showErrorDialog(currentContext, "",
									errorMsg);
						}
					}

				}

			}
		};
	}

	@Override
	public void onUserInteraction() {
		Logger.d("");
		// Each touch or key event restarts the activity updater countdown before normal handling.
		UserActivityUpdater.startActivityUpdaterCountDown(this);
		super.onUserInteraction();
	}



	/**
	 * On "ok", each PhotoFile with a non-empty fileid is added to galleryPreference; entries
	 * without an id are skipped. Nothing is added while the preference is null. An "error" status
	 * is only logged.
	 */
	private Response.Listener<PhotoFiles> getUserPhotosListener() {
		return new Response.Listener<PhotoFiles>() {
			@Override
			public void onResponse(PhotoFiles response) {
				if (response != null) {
					String json = new Gson().toJson(response);
					Logger.d("getUserPhotosListener - Response " + json);
					if (!TextUtils.isEmpty(response.status)
							&& response.status
									.equals("ok")) {
						
						
						ArrayList<PhotoFile> data = response.data;
							Logger.d("(data != null) ? "+(data != null));
						if (data != null) {

							for (PhotoFile photoData : data) {
								if (!TextUtils.isEmpty(photoData.fileid)) {
									Logger.d("(galleryPreference != null) ? "+(galleryPreference !=null) );
									if (galleryPreference != null) {
										galleryPreference
												.addPhotoFile(photoData);
										Logger.d(RestUrlGenerator.generatePhotoUrl(photoData.fileid));
									}
								}
							}
						}

					} else if ("error"
							.equals(response.status)) {

						Logger.e(response.status);

					}

				}
			}
		};

	}
}
