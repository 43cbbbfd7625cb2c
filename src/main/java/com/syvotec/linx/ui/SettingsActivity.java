/*
 * Shows the app's settings and sends changed values to the server. Before Honeycomb the activity
 * inflates one preference XML and wires each sub-screen itself; from Honeycomb on it builds
 * headers and lets `isValidFragment` approve the fragments they open. Most handlers store changed
 * values as strings in the static `settingsMap` through `saveToSettingsMap`, and the whole map is
 * sent with `RestUtil.putSettings` when the user leaves the top-level screen, or through
 * `sendSettings`. Profile photos flow from the picker dialog through `onActivityResult` and
 * `processImage` to cropping or `UploadService`, and the upload result comes back through a
 * broadcast that updates the gallery preference. The static `handle*` methods get their context
 * and screen as arguments, so they read no instance fields.
 */
package com.syvotec.linx.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.EmailRegistrationResponse;
import com.syvotec.linx.api.PhotoFile;
import com.syvotec.linx.api.PhotoFiles;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.BitmapWorkerTask;
import com.syvotec.linx.service.ContactsQueryService;
import com.syvotec.linx.service.DeleteAccountTask;
import com.syvotec.linx.service.UploadService;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.BaseAlbumDirFactory;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.FroyoAlbumDirFactory;
import com.syvotec.linx.util.ImagePickerUtil;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.SystemInfo;
import com.syvotec.linx.util.TelephonyInfo;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.view.CustomEditText;
import com.syvotec.linx.view.CustomNumberPicker;
import com.syvotec.linx.view.GalleryPreference;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Preference activity for all settings; every pre-Honeycomb code path is guarded by
 * `Utils.hasHoneycomb()` being false, and every header path runs on API 11 and up.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

	/**
	 * Keys of the top-level sub-screens in `preference_settings`; each must match a key in that
	 * XML resource or the lookups in `onCreate` return null.
	 */
	public static final String SETTINGS_ITEM_PROFILE = "pref_profile";
	public static final String SETTINGS_ITEM_ACCOUNTS = "pref_accounts";
	public static final String SETTINGS_ITEM_LINXMATCH= "pref_linxmatch";
	public static final String SETTINGS_ITEM_MESSAGE= "pref_message";
	public static final String SETTINGS_ITEM_NOTIFICATIONS = "pref_notification";
	public static final String SETTINGS_ITEM_PERSONALIZE = "pref_personalize";
	public static final String SETTINGS_ITEM_FAQ = "pref_faq";
	public static final String SETTINGS_ITEM_TELL_A_FRIEND = "pref_tell_a_friend";
	public static final String SETTINGS_ITEM_FEEDBACK= "pref_feedback";
	public static final String SETTINGS_ITEM_ABOUT = "pref_about";

	
	/**
	 * Support action bar whose title `onBackPressed` compares with the settings title to decide
	 * whether to save.
	 */
	private ActionBar actionBar;

	/**
	 * Sub-screens found by key in `onCreate`; they are assigned only on pre-Honeycomb devices and
	 * stay null otherwise, so each use sits behind the same API check.
	 */
	PreferenceScreen profilePreferenceScreen;
	PreferenceScreen accountsPreferenceScreen;
	PreferenceScreen heartLinksPreferenceScreen;
	PreferenceScreen msgStoragePreferenceScreen;
	PreferenceScreen notificationsPreferenceScreen;
	PreferenceScreen personalizePreferenceScreen;
	PreferenceScreen faqPreferenceScreen;
	PreferenceScreen tellAFriendPreferenceScreen;
	PreferenceScreen feedbackPreferenceScreen;
	PreferenceScreen aboutPreferenceScreen;
	PreferenceScreen apiPreferenceScreen;
	/**
	 * First child of the profile screen; it receives photos from the `getUserPhotos` response and
	 * from upload broadcasts, and `processImage` reassigns it from its argument.
	 */
	GalleryPreference galleryPreference;

	/**
	 * Static map of setting key to string value waiting to be sent; it is shared by this activity
	 * and every static handler, and nothing in this class clears it, so each save sends all
	 * entries gathered so far in the process.
	 */
	private static Map<String, String> settingsMap = new HashMap<String, String>();

	// Keeps edit-text and list preferences in sync and records the value under "email"
	static OnPreferenceChangeListener onPreferenceChangeListener = new OnPreferenceChangeListener() {

		// Runs before the framework stores the value, with the raw new value from the dialog.
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference instanceof EditTextPreference) {
				((EditTextPreference) preference).setText(newValue.toString());
			} else if (preference instanceof ListPreference) {
				((ListPreference) preference).setValue(newValue.toString());
			}
			// The summary shows the new value as typed, with no formatting.
			preference.setSummary(newValue.toString());
			settingsMap.put("email", newValue.toString());
			// Returning false tells the framework not to apply the change itself, so the
			// `setText`/`setValue` calls above are what update the preference.
			return false;
		}
	};

	//for images
	private ImageUtils.AlbumStorageDirFactory mAlbumStorageDirFactory = null;
	/**
	 * Temporary image file set by `processImage`; if it is still non-null after the request-code
	 * switch and the file exists, it is uploaded uncropped, so clearing it is how a branch
	 * prevents that upload.
	 */
	private File mFileTemp;

	/**
	 * Registered in `onStart` and unregistered in `onStop`, so it only hears upload results while
	 * the activity is visible; the intent carries either a `PhotoFile` under "result" or an MD5
	 * under "failed_md5".
	 */
	private BroadcastReceiver uploadResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				PhotoFile uploadedFile = (PhotoFile) intent.getParcelableExtra("result");
				String failedMd5 = intent.getStringExtra("failed_md5");

				// A successful upload adds the photo to the gallery; a failure only asks the
				// gallery to refresh, so any pending placeholder can be redrawn.
				if (uploadedFile != null && !TextUtils.isEmpty(uploadedFile.fileid)) {
					Logger.d("" + uploadedFile.fileid);
					if (galleryPreference != null) {
						galleryPreference.addPhotoFile(uploadedFile);
					}
				} else if (!TextUtils.isEmpty(failedMd5) && galleryPreference != null) {
					galleryPreference.notifyGPChanged();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before `super.onCreate` so the window is created with it.
		if(!Utils.hasHoneycomb()){
			setTheme(R.style.Theme_GreenactionbarWithBack);
		}
		
		super.onCreate(savedInstanceState);
		
		// The up arrow is routed through `onOptionsItemSelected` to `onBackPressed`, so it follows
		// the same save path as the back key.
		actionBar = getSupportActionBar();
		
		actionBar.setTitle(getString(R.string.action_settings));
		actionBar.setDisplayHomeAsUpEnabled(true);

		//left to right slide
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);

		// Load the preferences from an XML resource
		try {

			// A key that maps to something other than a `PreferenceScreen` throws
			// `ClassCastException` here; it is only logged, and the affected fields stay null.
			if(!Utils.hasHoneycomb()){
				addPreferencesFromResource(R.xml.preference_settings);
				profilePreferenceScreen = (PreferenceScreen)getPreferenceScreen().findPreference(SETTINGS_ITEM_PROFILE);
				accountsPreferenceScreen = (PreferenceScreen)getPreferenceScreen().findPreference(SETTINGS_ITEM_ACCOUNTS);
				heartLinksPreferenceScreen = (PreferenceScreen)getPreferenceScreen().findPreference(SETTINGS_ITEM_LINXMATCH);
			}

		}catch(ClassCastException e){
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// This is a separate try block so that screens found above are still wired if the first
		// block failed; if the XML failed to load, `getPreferenceScreen()` is null and the
		// exception is caught below.
		try{


			if(!Utils.hasHoneycomb()){
				msgStoragePreferenceScreen = (PreferenceScreen)getPreferenceScreen().findPreference(SETTINGS_ITEM_MESSAGE);
				notificationsPreferenceScreen = (PreferenceScreen)getPreferenceScreen().findPreference(SETTINGS_ITEM_NOTIFICATIONS);
				personalizePreferenceScreen = (PreferenceScreen)getPreferenceScreen().findPreference(SETTINGS_ITEM_PERSONALIZE);
				faqPreferenceScreen = (PreferenceScreen)getPreferenceScreen().findPreference(SETTINGS_ITEM_FAQ);
				tellAFriendPreferenceScreen = (PreferenceScreen)getPreferenceScreen().findPreference(SETTINGS_ITEM_TELL_A_FRIEND);
				feedbackPreferenceScreen = (PreferenceScreen)getPreferenceScreen().findPreference(SETTINGS_ITEM_FEEDBACK);
				aboutPreferenceScreen = (PreferenceScreen)getPreferenceScreen().findPreference(SETTINGS_ITEM_ABOUT);
				// This runs after the screen fields are assigned, because it dereferences the FAQ,
				// feedback and tell-a-friend screens.
				addOnPreferenceClick();

				// The request is issued before `galleryPreference` is assigned on the next line;
				// the listener reads the field only when the response arrives and skips photos
				// while it is null.
				RestUtil.getUserPhotos(SettingsActivity.this, getUserPhotosListener());

				// This relies on the gallery being child 0 of the profile screen; any other type
				// there throws `ClassCastException`, which the outer catch logs.
				galleryPreference = (GalleryPreference) profilePreferenceScreen.getPreference(0);

				galleryPreference.setButtonOnClickListener(new GalleryPreference.ButtonOnClickListener() {
				    @Override
				    public void onClick() {
				    	// The anonymous listener reads `mAlbumStorageDirFactory` at click time, so
				    	// it sees the factory that is assigned further down in `onCreate`.
				    	showImagePicker(SettingsActivity.this, mAlbumStorageDirFactory);
				    }
				});


			}

		}catch (Exception e){
			e.printStackTrace();
		}

		
		
		// The factory is chosen by API level; `showImagePicker` passes it on as the album
		// directory source.
		if (Utils.hasFroyo()) {
		      mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		    } else {
		      mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}
		
		// Fetches the server-side settings; the call takes no listener, so its result is handled
		// inside `RestUtil`.
		RestUtil.getSettings(getApplicationContext());

		// Re-checks email verification with no listeners, so any outcome is handled by `RestUtil`
		// alone.
		RestUtil.checkEmailVerification(null, null);

	}

	@Override
	protected void onResume() {
		// Every handler is rebound on each resume, so summaries pick up values changed in
		// activities opened from here, such as the email stored after `EmailRegistrationActivity`.
		super.onResume();
		try{

			if(!Utils.hasHoneycomb()){

				// The profile screen is handed to `ProfileSettingsActivity`'s static handler; the
				// other handlers in this block are this class's own static methods.
				ProfileSettingsActivity.handlePreferences(this, this.profilePreferenceScreen);

				handleMessagePreferences(this, this.msgStoragePreferenceScreen);

				handleAccountsPreferences(this, this.accountsPreferenceScreen);

				handlePersonalizeSettings(this, this.personalizePreferenceScreen);

				handleAboutSettingsPreference(this.aboutPreferenceScreen, this);
			}

		}catch (Exception e){
			e.printStackTrace();
		}

	}
	
	@Override
	protected void onStart() {
		super.onStart();

		if(!Utils.hasHoneycomb()){
			// The action string must match the one the upload service broadcasts, or results are
			// never delivered here.
			registerReceiver(uploadResultReceiver, new IntentFilter(
					"com.syvotec.linx.service.ACTION_UPLOAD_RESULT"));
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if(!Utils.hasHoneycomb()){
			// This uses the same API check as `onStart`, so the receiver is never unregistered
			// without having been registered.
			unregisterReceiver(uploadResultReceiver);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// A nested `PreferenceScreen` opens in its own dialog on these API levels; that dialog's
		// window gets a copy of the activity background so the sub-screen looks the same.
		super.onPreferenceTreeClick(preferenceScreen, preference);

		try {

			if(!Utils.hasHoneycomb()){
				// Any of the checks can fail: the clicked item is not a screen, or the screen has
				// no dialog yet, and then nothing is restyled.
				if (preference != null)
					if (preference instanceof PreferenceScreen)
						if (((PreferenceScreen) preference).getDialog() != null){
						((PreferenceScreen) preference).getDialog().getWindow().getDecorView()
						.setBackgroundDrawable(
								this.getWindow().getDecorView().getBackground()
								.getConstantState().newDrawable());
						}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}



		// Returning false leaves further handling of the click to the framework.
		return false;
	}

	/**
	 * Attaches click handlers to the FAQ, feedback and tell-a-friend screens; these fields are set
	 * in `onCreate` just before this method is called.
	 */
	void addOnPreferenceClick(){
		try{
			faqPreferenceScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(final Preference preference) {
					
					// When there is a connection, the FAQ opens in an external browser; without
					// one, `DocumentWebViewActivity` shows the document named by the `linx:faq`
					// URI.
					if(Connectivity.isConnected(getApplicationContext())){
						Intent browserIntent=new Intent("android.intent.action.VIEW",
						Uri.parse("http://docs.example/en/app/faq/4739677/36/"));
						startActivity(browserIntent);
					}else{
						Intent termsIntent = new Intent(SettingsActivity.this, DocumentWebViewActivity.class);
						termsIntent.setData(Uri.parse("linx:faq"));
						startActivity(termsIntent);
					}

					// Returning false lets the framework go on with its default handling after the
					// intent has been started.
					return false;
				}
			});

			// With headers (API 11 and up) only FAQFragment's screen exists; Feedback and Tell a
			// Friend are headers that onHeaderClick handles.
			if(!Utils.hasHoneycomb()){
			feedbackPreferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{
				@Override
				public boolean onPreferenceClick(Preference preference) 
				{
					// Returning true marks the click as consumed, so the empty feedback screen is
					// not opened.
					sendFeedback();
					return true;
				}
			});

			tellAFriendPreferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{
				@Override
				public boolean onPreferenceClick(Preference preference) 
				{
					tellAFriend();
					return true;
				}
			});
			}


		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Lets the user enter a new API base URL and XMPP host; both are stored in app preferences and
	 * then handed to `DeleteAccountTask`.
	 */
	public void showEditAPIDialog(){
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("API & Xmpp URLS");
		final CustomEditText e1 = new CustomEditText(this);
		// The hints show the current base URL and an example host, so an empty field shows the
		// user what is expected.
		e1.setHint(RestUrlGenerator.BASE_URL + " (api)");
		final CustomEditText e2 = new CustomEditText(this);
		e2.setHint("chat.example (xmpp)");
		
		LinearLayout ll=new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(e1);
		ll.addView(e2);
		builder.setView(ll);

        builder.setPositiveButton(getString(R.string.dialog_label_update), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	String apiUrl = e1.getText().toString();
            	String xmppHost = e2.getText().toString();
            	
            	// Both fields are required; if either is empty, nothing is stored and the dialog
            	// just closes.
            	if(!TextUtils.isEmpty(apiUrl) && !TextUtils.isEmpty(xmppHost)){
            		
            		//must end with '/' char
            		if(!apiUrl.endsWith("/")){
            			// Example: an entry of "api/v2" is stored as "api/v2/", while "api/v2/" is
            			// left as it is.
            			apiUrl = apiUrl+"/";
            		}
            		
            		CoreApplication.putPrefsValue("linx_api_url", apiUrl);
            		CoreApplication.putPrefsValue("linx_xmpp_host", xmppHost);

                	// The new URL and host are passed as the task's two parameters, after the
                	// preferences were written above.
                	AsyncTaskExecutionHelper.executeParallel(new DeleteAccountTask(SettingsActivity.this, 0), apiUrl, xmppHost);
            	}
            	
            	dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.dialog_label_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	@TargetApi(11)
	@Override
	public void onBuildHeaders(List<Header> target) {
			// Used only on API 11 and up; headers come from `preference_headers`, and the list
			// selector is replaced afterwards.
			loadHeadersFromResource(R.xml.preference_headers, target);

			// `StateListDrawable` uses the first state set that matches, so pressed and focused
			// come first and the empty set, which matches everything, is added last as the
			// fallback to the list's own background.
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] {android.R.attr.state_pressed}, 
					new ColorDrawable(getResources().getColor(R.color.orange_button_bg)));
			states.addState(new int[] {android.R.attr.state_focused}, 
					new ColorDrawable(getResources().getColor(R.color.orange_button_bg)));
			states.addState(new int[] { }, 
					getListView().getBackground());
			getListView().setSelector(states);
	}

	@TargetApi(11)
	@Override
	public void onHeaderClick(Header header, int position) {
		// The base class runs first so any fragment the header names is shown; feedback and
		// tell-a-friend are then handled by header id.
		super.onHeaderClick(header, position);
		if (header.id == R.id.ll_tell_a_friend) {
			tellAFriend();
		} else if (header.id == R.id.ll_feedback) {
			sendFeedback();
		} 
	};

	@Override
	protected boolean isValidFragment(String fragmentName) {
		
		try {
		
			if(Utils.hasHoneycomb()){
				// This is the list of fragment classes the headers may open; a header pointing to
				// any other fragment is refused, so a new settings fragment must be added here.
				return ProfileSettingsFragment.class.getName().equals(fragmentName)
					|| AccountSettingsFragment.class.getName().equals(fragmentName)
					|| HeartLinksSettingsFragment.class.getName().equals(fragmentName)
					|| AboutSettingsFragment.class.getName().equals(fragmentName)
					|| MessageSettingsFragment.class.getName().equals(fragmentName)
					|| FAQFragment.class.getName().equals(fragmentName)
					|| PersonalizeSettingsFragment.class.getName().equals(fragmentName)
					|| NotificationSettingsFragment.class.getName().equals(fragmentName)
					|| PersonalizeSettingsFragment.class.getName().equals(fragmentName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached before Honeycomb, or if the check throws, so no fragment is accepted in those
		// cases.
		return false;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button uses the back path, so settings are saved whichever way the user
			// leaves.
			onBackPressed();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		//NOTE: refactor this! getSupportActionBar().getTitle() needs changing!!
		Logger.d("linx-android", "abc settingsMap: " + settingsMap);
		
		// Logs how many settings are pending; the check on size only controls logging.
		try {
			if (settingsMap != null && settingsMap.entrySet() != null && settingsMap.entrySet().size() > 0) {
				Logger.d("linx-android", "settingsMap size: "
						+ settingsMap.entrySet().size());
			}
			
			if(getSupportActionBar() != null && getSupportActionBar().getTitle()!= null){
				
				// Settings are saved only when the action bar shows the settings title, i.e. on
				// the top-level screen.
				if(getSupportActionBar().getTitle().equals(getString(R.string.action_settings))){
				
					if(Connectivity.isConnected(getBaseContext())){
						// The request is asynchronous, so `finish()` below runs without waiting
						// for the server's answer.
						RestUtil.putSettings(getApplicationContext(), putSettingsListener(settingsMap), putSettingsErrorListener(), settingsMap);
						
						// Compares the auto-invite value being sent with the last value recorded
						// under "auto_invite_ref", so a service start only happens when the
						// setting changed.
						String autoInvite = settingsMap.get("auto_invite");
						
						String prevAutoInvite = CoreApplication.getPrefsValue("auto_invite_ref");
						
						// Example: the recorded value is "0" and the map holds "1"; they differ,
						// "1" is recorded, and `ContactsQueryService` is started unless it is
						// already running.
						if(prevAutoInvite!= null && prevAutoInvite.equals(autoInvite)){
							
							Logger.d("abm", "No change in AUTO_INVITE settings!");
							
						}else{
						
							// The new value is recorded even when it is null, so the next
							// comparison is made against it.
							CoreApplication.putPrefsValue("auto_invite_ref", autoInvite);
							
							if(autoInvite != null){
								if(autoInvite.equalsIgnoreCase("1")){
									//Check service!
									if(!CoreApplication.isABMServiceRunning(this)){
				
										Logger.d("abm", "Auto-Invite is ENABLED! Starting ABM from SettingsActivity!");
				
										Intent intent = new Intent(this, ContactsQueryService.class);
										startService(intent);
									}else{
										Logger.d("abm", "ABM Service is already Running!");
									}
								}else{
									Logger.d("abm", "Auto-Invite is DISABLED!");
								}
							}
						}
					}else{
						// Offline, nothing is sent and the user is told, but the activity still
						// closes; the values stay in the static map for a later save.
						CoreApplication.showCenteredToast(getBaseContext(), "Failed to save settings. " + getString(R.string.no_internet1), Toast.LENGTH_LONG);
					}
				}
			}
			
		} catch (Exception e) {
			Logger.e("Exception: ", e);
		}
		
		// The activity closes whether or not saving was attempted; the reverse slide animation is
		// set right after `finish()`.
		finish();
		 //from in, out
		overridePendingTransition(R.anim.slideout_right, R.anim.slidein_left);
	}
	
	/**
	 * REST Put settings listener
	 * @param settingsMap - HashMap/Map to be saved
	 * @return Response.Listener<RestResponse> 
	 */
	private static Response.Listener<RestResponse> putSettingsListener(final Map<String, String> settingsMap) {
		// Only logs the outcome: an "ok" status does nothing more, an "error" status is logged,
		// and a null response is ignored.
		return new Response.Listener<RestResponse>() {

			@Override
			public void onResponse(RestResponse response) {
				if (response != null) {
					Gson gson = new Gson();
					String responseText = gson.toJson(response);

					Logger.d("putSettings - Response "
							+ responseText);

					if (!TextUtils.isEmpty(response.status)
							&& response.status.equals("ok")) {

					} else if ("error".equals(response.status)) {

						Logger.e("Failed to save settings");
					}

				}
			}
		};
	}
	
	/**
	 * REST Put settings error listener
	 * @return Response.ErrorListener 
	 */
	private static Response.ErrorListener putSettingsErrorListener() {

		// Logs the failure; an HTTP 401 response opens the renew-session screen through the
		// application context, because this static listener has no activity.
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				Logger.e("putSettingsErrorListener - Response: " 	+ "\n<error> "
						+ error.toString() + "\n<getLocalizedMessage> "
						+ error.getLocalizedMessage() + "\n<hashCode> "
						+ error.hashCode());
				
                NetworkResponse response = error.networkResponse;
                // `networkResponse` is null when the request got no HTTP response, so the status
                // code is read only when one exists.
                if(response != null && response.statusCode != -1){
                    Logger.d("STATUS CODE " + response.statusCode );
                    if(response.statusCode == 401){
                    	
                    	CoreApplication.openRenewSessionScreenActivity(CoreApplication.getContext());
                    }
                }
			}
		};
	}
	
	/**
	 * Static so other activities can offer the same two-option picker; option 0 passes the album
	 * directory factory to `ImagePickerUtil`, option 1 passes null, and `ImagePickerUtil` decides
	 * what each one does.
	 */
	public static void showImagePicker(final Activity activity, final ImageUtils.AlbumStorageDirFactory mAlbumStorageDirFactory){
		final String [] items			= new String [] {
				activity.getString(R.string.create_profile_imagepicker_option1), 
				activity.getString(R.string.create_profile_imagepicker_option2)
		};

		AlertDialog.Builder builder		= new AlertDialog.Builder(activity);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int item ) {
				switch (item) {
				case 0:

					// Only option 0 is wrapped in a try block; its exceptions are logged and the
					// dialog simply closes.
					try {
						ImagePickerUtil.showSetProfilePictureDialogInfo(activity, mAlbumStorageDirFactory);
					} catch (Exception e) {
						Logger.e("Exception: ", e);
					}
					break;

				case 1:
					ImagePickerUtil.showSetProfilePictureDialogInfo(activity, null);
					break;

				default:
					break;
				}
			}
		} );

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Logger.d("");

		// Only successful results are processed; a cancelled pick or crop neither updates
		// `mFileTemp` nor starts an upload.
		if (resultCode == RESULT_OK) {

			processImage(this, requestCode, data, galleryPreference);
		}

		super.onActivityResult(requestCode, resultCode, data);

	}
	/**
	 * Handles one step of the photo flow by request code: 1 after the camera, 2 after a pick from
	 * a file, 3 after cropping; the first two copy or locate the image and try to crop it, and any
	 * file left in `mFileTemp` is uploaded at the end.
	 */
	public void processImage(Context context, int requestCode, Intent data, GalleryPreference galPreference){
		
    	Uri uri = null;
    	
    	
    	Logger.d("(data != null) ? " + (data != null) + "<requestCode> " + requestCode 
    			+ " (galleryPreference != null) ? " + (galleryPreference != null));
    	
    	// The argument replaces the field, so a later crop result updates whatever gallery was
    	// passed here.
    	galleryPreference = galPreference;
    	

		switch (requestCode) {

		// picture taken with the camera
		case 1:

			// The camera path is kept in a static field of `ImageUtils`; when it is set, the photo
			// is added to the media gallery and a crop is attempted.
			if(!TextUtils.isEmpty(ImageUtils.mCurrentPhotoPath)){

				ImageUtils.galleryAddPic(getApplicationContext(), ImageUtils.mCurrentPhotoPath);

				mFileTemp = new File(ImageUtils.mCurrentPhotoPath);

				// If `performCrop` returns true the temp reference is cleared, so the uncropped
				// upload below is skipped for this result.
				if(ImageUtils.performCrop(mFileTemp.getPath(), this, -1)){
					mFileTemp = null;
				}
				
			}

			// The path is reset so a later result cannot reuse this photo.
			ImageUtils.mCurrentPhotoPath = null;

			break;


		// picture picked from a file
		case 2:

			if (data != null) {
				uri = data.getData();
				
				Logger.d("(uri != null) ? " + (uri != null));
				
				if(uri != null){
					Logger.d(uri.getPath());
				}else{
					// Without a URI the switch is left at once and no copy is made.
					break;
				}

				InputStream in = null;
				FileOutputStream out = null;

				try {
					// The copy goes to external storage when it is mounted, otherwise to the app's
					// files directory; the name is the same each time, so every pick overwrites
					// the previous copy.
					String state = Environment.getExternalStorageState();

					if (Environment.MEDIA_MOUNTED.equals(state)) {
						mFileTemp = new File(
								Environment.getExternalStorageDirectory(),
								"tmp.jpg");
					} else {
						mFileTemp = new File(getFilesDir(),
								"tmp.jpg");
					}

					in = getContentResolver().openInputStream(data.getData());
					out = new FileOutputStream(mFileTemp);

					// Copies the picked content into the temp file before cropping, so the crop
					// works on a local path rather than on a content URI.
					ImageUtils.copyStream(in, out);

					if(ImageUtils.performCrop(mFileTemp.getPath(), this, -1)){
						mFileTemp = null;
					}


				} catch (FileNotFoundException e) {
					// On a failed open or copy the reference is cleared, so a missing or partial
					// file is never uploaded.
					Logger.e("PICK_FROM_FILE_REQUEST_CODE FileNotFoundException", e);
					mFileTemp = null;
				} catch (IOException e) {
					Logger.e("PICK_FROM_FILE_REQUEST_CODE IOException", e);
					mFileTemp = null;
				} finally {
					// Each stream is closed in its own try block, so an error closing the output
					// stream still lets the input stream close.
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
			break;


		// cropped picture
		case 3:
			
			Logger.d(" (galleryPreference != null) ? "
							+ (galleryPreference != null));
			
			if (data != null) {
				// The crop activity returns the path of the cropped file under "image-path"; the
				// decoded bitmap is given to `BitmapWorkerTask` together with the gallery
				// preference.
				final String path = data.getStringExtra("image-path");
				if (path != null) {

					Bitmap selectedBitmap = BitmapFactory
							.decodeFile(path);

					BitmapWorkerTask task = new BitmapWorkerTask(
							galleryPreference, this);
					task.execute(selectedBitmap);
				} else {
					// Returning here also skips the upload block below; when `data` itself is null
					// the switch just breaks, and the upload block runs with whatever `mFileTemp`
					// holds.
					return;
				}
			}

			break;

		default:
			break;
		}
		
		
		
		// A file is uploaded uncropped only if no crop was started for it and no error cleared the
		// reference; mode 0 is passed to `UploadService` as given.
		if(mFileTemp != null){
			if (mFileTemp.exists()) {
				
				Logger.d("Uploading uncropped image..." + mFileTemp.getAbsolutePath());
				
				Intent intent = new Intent(this, UploadService.class);
				intent.putExtra("file", mFileTemp);
				intent.putExtra("mode", 0);
				
				startService(intent);
			}
		}
	}
	
	/**
	 * Binds the accounts screen by position: child 0 shows the stored "min" and child 1 shows the
	 * stored "email"; both come from the default shared preferences.
	 */
	public static void handleAccountsPreferences(final Context context, PreferenceScreen prefScreen){
		
		Logger.d("");
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
		
		final Preference mobileNumberPreference = prefScreen.getPreference(0);
		final Preference emailPreference = prefScreen.getPreference(1);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
        String min = preferences.getString("min", null);
        // The summary is set only when a number is stored; otherwise the XML summary stays.
        if(min != null && !TextUtils.isEmpty(min)){
            mobileNumberPreference.setSummary(min);

        }
        
        // An empty string is shown when no email is stored, which replaces any summary from the
        // XML.
        String email = sharedPrefs.getString("email", "");

        Logger.d("<email> " + email);
        emailPreference.setSummary(email);

        emailPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// This uses the context passed in, so the caller must be able to start activities
				// with it.
				Intent intent = new Intent(context, EmailRegistrationActivity.class);
                context.startActivity(intent);
				
				return false;
			}
		});
        
        CheckBoxPreference autoInvitePreference = (CheckBoxPreference) prefScreen.findPreference("auto_invite");
        // The map gets the checkbox state as it stands before the next line reloads it from
        // preferences; for example, a box showing unchecked with `true` stored puts "0" in the map
        // and then shows as checked.
        saveToSettingsMap("auto_invite", autoInvitePreference.isChecked());
        autoInvitePreference.setChecked(sharedPrefs.getBoolean("auto_invite", false));
        autoInvitePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 			
            @Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true lets the framework store the new checked state as well.
				saveToSettingsMap("auto_invite", newValue);
 				return true;
 			}
 		});
        
        
        Preference deleteAccountPreference = prefScreen.findPreference("delete_account");

        deleteAccountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Confirmation mode 0 is given the delete-account listeners, which run with the
                // server's answer.
                DialogUtils.showConfirmation(context, "Are you sure you want to delete your account? This is going to delete your account permanently.", 0, deleteAccountListener(context), deleteAccountErrorListener(context));

                return true;
            }
        });

        Preference logOutPreference = prefScreen.findPreference("logout");

        logOutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Logout depends on the stored email and its "email_verified" flag: "1" asks for
                // confirmation at once, "0" first asks the server, and any other case, including
                // an empty email or flag, asks the user to register an email.
                String emailVal = CoreApplication.getPrefsValue("email");
                String emailVerified = CoreApplication.getPrefsValue("email_verified");

                if(! TextUtils.isEmpty(emailVal) && ! TextUtils.isEmpty(emailVerified) && emailVerified.equals("1")) {
                    DialogUtils.showConfirmation(context, "Are you sure you want to log out? ", 1, null, null);
                }
                else if(! TextUtils.isEmpty(emailVal) && ! TextUtils.isEmpty(emailVerified) && emailVerified.equals("0")) {
                    // The server's answer decides the prompt; a null response, a status other than
                    // "ok", or missing data shows nothing.
                    RestUtil.checkEmailVerification(new Response.Listener<EmailRegistrationResponse>() {

                        @Override
                        public void onResponse(EmailRegistrationResponse response) {
                            if (response != null) {
                                Gson gson = new Gson();
                                String responseText = gson.toJson(response);

                                Logger.d("checkEmailVerificationListener - Response " + responseText);

                                if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {

                                    EmailRegistrationResponse.Data data = response.data;

                                    if(data != null) {

                                        Logger.d("<data.verified> " + data.verified + " <data.email> " + data.email);

                                        if(! TextUtils.isEmpty(data.verified) && data.verified.equals("1")) {
                                            DialogUtils.showConfirmation(context, "Are you sure you want to log out? ", 1, null, null);
                                        }
                                        else {
                                            DialogUtils.showConfirmation(context, "Please verify your email address to log out.", 3, null, null);
                                        }

                                    }

                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                Logger.e("errorListener - Response: "
                                        + "\n<error> " + error.toString()
                                        + "\n<getLocalizedMessage> " + error.getLocalizedMessage()
                                        + "\n<hashCode> " + error.hashCode());

                                // The error dialog uses the context captured from
                                // `handleAccountsPreferences`, so it appears over that screen.
                                DialogUtils.showErrorDialog(context, "", "Failed to check email verification. Please try again.");

                            }catch (Exception e){
                                Logger.e("Exception", e);
                            }
                        }
                    });
                }
                else {
                    DialogUtils.showConfirmation(context, "Please register your email address to log out.", 3, null, null);
                }

                return true;
            }
        });
	}

    /**
     * On an "ok" status the stored "unique_id" is removed, a toast is shown, and
     * `DeleteAccountTask` runs with a single null parameter; an "error" status shows a failure
     * toast, and any other status does nothing.
     */
    private static Response.Listener<RestResponse> deleteAccountListener(final Context context) {
        return new Response.Listener<RestResponse>() {

            @Override
            public void onResponse(RestResponse response) {
                if (response != null) {

                    try {
                        Gson gson = new Gson();
                        String responseText = gson.toJson(response);

                        Logger.d("deleteAccountListener - Response " + responseText);

                        if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {

                            CoreApplication.removePrefsValue("unique_id");

                            CoreApplication.showCenteredToast(context, "Your account was successfully deleted.", Toast.LENGTH_LONG);

                            AsyncTaskExecutionHelper.executeParallel(new DeleteAccountTask(context, 0), new Object[1]);

                        } else if ("error".equals(response.status)) {

                            Logger.e("Failed to delete account");

                            CoreApplication.showCenteredToast(context, "Failed to delete account. Please check your internet connection and try again.", Toast.LENGTH_LONG);
                        }
                    }catch (Exception e){
                            Logger.e("deleteAccountListener:Exception ", e);
                    }
                }
            }
        };
    }

    /**
     * Every network failure shows the same toast; the status code is only logged.
     */
    private static Response.ErrorListener deleteAccountErrorListener(final Context context) {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Logger.e("errorListener - Response: "
                        + "\n<error> " + error.toString()
                        + "\n<getLocalizedMessage> " + error.getLocalizedMessage()
                        + "\n<hashCode> " + error.hashCode());

                NetworkResponse response = error.networkResponse;
                if(response != null && response.statusCode != -1){
                    Logger.d(" STATUS CODE " + response.statusCode);
                }

                CoreApplication.showCenteredToast(context, "Failed to delete account. Please check your internet connection and try again.", Toast.LENGTH_LONG);


            }
        };
    }

	/**
	 * Use this to save onPrefChangeListeners
	 * @param key Preference's string value
	 * @param newValue Preference's on change value
	 */
    public static void saveToSettingsMap(String key, Object newValue){
    	
    	// Recreated if it is null, so callers never see a null map.
    	if(settingsMap == null){
    		settingsMap = new HashMap<String, String>();
    	}
    	
    	Logger.d("<key> " + key + " <newValue> " + newValue + " <settingsMap> " + settingsMap.entrySet().size());
    	
    	// Conversion rules: a `Boolean` gives "1" or "0", except "offline_route", which gives
    	// "sms" or ""; numbers use their decimal string; strings are stored as they are; any other
    	// type, including null, leaves the map unchanged. Example: ("offline_route", false) stores
    	// "", and ("limit", 2.5) stores "2.5".
    	String newVal = "1";
    	
    	if(newValue instanceof Boolean){
    		boolean v = (Boolean) newValue;
    		if(key.equals("offline_route")){
    			newVal = "sms";
    			if(v == false){
    				newVal ="";
    			}
    		}else{
    			if(v == false){
    				newVal = "0";
    			}
    		}
    		settingsMap.put(key, newVal);
    	}else if(newValue instanceof Integer || newValue instanceof Long || newValue instanceof Double){
    		// String concatenation formats the number, so an `Integer` 15 becomes "15" and a
    		// `Double` 15.0 becomes "15.0".
    		settingsMap.put(key, newValue + "");
    	}else if(newValue instanceof String){
    		settingsMap.put(key, newValue.toString());
    	}
    }
    
    /**
     * Sends the whole map without the title check or auto-invite handling of `onBackPressed`; it
     * uses the application context, so it works without an activity.
     */
    public static void sendSettings(){
    	if(Connectivity.isConnected(CoreApplication.getContext())){
    		RestUtil.putSettings(CoreApplication.getContext(), putSettingsListener(settingsMap), putSettingsErrorListener(), settingsMap);
		}else{
			CoreApplication.showCenteredToast(CoreApplication.getContext(), "Failed to save settings. " + CoreApplication.getContext().getString(R.string.no_internet1), Toast.LENGTH_LONG);
		}
    }

	
	@Override
    public void onUserInteraction() {
		Logger.d("");
        // Every touch or key press restarts the activity countdown before the event reaches the
        // base class.
        UserActivityUpdater.startActivityUpdaterCountDown(this);
        super.onUserInteraction();
    }

	/**
	 * Not static because it adds each photo to this instance's gallery; photos with an empty file
	 * id are skipped, and so is every photo while the gallery is still null.
	 */
	private Response.Listener<PhotoFiles> getUserPhotosListener() {
        return new Response.Listener<PhotoFiles>() {

            @Override

            public void onResponse(PhotoFiles response) {
                if (response != null) {
                    Gson gson = new Gson();
                    String responseText = gson.toJson(response);

					Logger.d("getUserPhotosListener - Response " + responseText);

                    if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {

                        ArrayList<PhotoFile> data = response.data;
						Logger.d("(data != null) ? " + (data != null));
	                	if(data != null){

		                	for(PhotoFile photoData : data){
		                		if(!TextUtils.isEmpty(photoData.fileid)){
		                			Logger.d("(galleryPreference != null) ? " + (galleryPreference != null));
		                			if(SettingsActivity.this.galleryPreference != null){
		                				SettingsActivity.this.galleryPreference.addPhotoFile(photoData);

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

	
	private void tellAFriend(){
		// The invitation starts with the user's full name and id from `JidUtils`, followed by the
		// invitation text resource.
		String message = "Hi, " + JidUtils.getFullNameWithId() + " " + getString(R.string.invitation_text);
		
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
		sharingIntent.setType("text/plain");
		// Sent as plain text with the app name as subject; the system picks or asks for the
		// receiving app.
		startActivity(sharingIntent);
	}
	
	private void sendFeedback(){
        // Collects device details to add below the user's feedback in an email.
        SystemInfo sysInfo = SystemInfo.getInstance(this);
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);
        
        ArrayList<String> systemInfoFields = new ArrayList<String>();
        
        String opSys = sysInfo.getOsVersion();
        
        String appVersion = getResources().getString(R.string.app_name) + " v" + sysInfo.getVersionName();
        
        String phoneModel = sysInfo.getPhoneModel();
        String userCountry = sysInfo.getTimezone();
        String imei = "";
        
        // With two SIMs both IMEIs are joined, e.g. "A(IMEI1) B(IMEI2)"; otherwise only the first
        // one is used.
        if(telephonyInfo.isDualSIM()){
        	imei = telephonyInfo.getImeiSIM1() + "(IMEI1) " + telephonyInfo.getImeiSIM2() + "(IMEI2)";
        }else{
        	imei = telephonyInfo.getImeiSIM1();
        }
        
        String cellPhone = null;
        
        // The number is null when no SIM is ready, so that line is left out of the body.
        if(telephonyInfo.isSIM1Ready() && telephonyInfo.isSIM2Ready()){
        	cellPhone = telephonyInfo.getNumberSIM1() + "(SIM1) " + telephonyInfo.getNumberSIM2() + "(SIM2)";
        	
        }else if(telephonyInfo.isSIM1Ready()){
        	cellPhone = telephonyInfo.getNumberSIM1();
        }else if(telephonyInfo.isSIM2Ready()){
        	cellPhone = telephonyInfo.getNumberSIM2();
        }
        

        // The list position decides the label in the loop below, so the order of these seven
        // fields must match the switch cases 0 to 6.
        systemInfoFields.add(0,JidUtils.getUsername());
        systemInfoFields.add(1, appVersion);
        systemInfoFields.add(2, opSys);
        systemInfoFields.add(3, phoneModel);
        systemInfoFields.add(4, userCountry);
        systemInfoFields.add(5, imei);
        systemInfoFields.add(6, cellPhone);
        
        StringBuilder textBody = new StringBuilder();
        textBody.append("Type your message here...");
        textBody.append("\n\n\n\n\n\n");
        textBody.append("-------------Additional Information-------------");
        textBody.append("\n\n");
        
        // `i` counts every field, including null ones, so labels stay aligned; for example, a null
        // username at 0 is skipped, and index 1 still gets the version label.
        int i = 0;
        for(String val : systemInfoFields){
            if(val != null){
                switch (i){
                    case 0:
                        val = "Username: " + val;
                        break;
                    case 1:
                        val = "App(Linx) Version: " + val;
                        break;
                    case 2:
                        val = "Android OS Version: " + val;
                        break;
                    case 3:
                        val = "Phone Model: " + val;
                        break;
                    case 4:
                        val = "TimeZone: " + val;
                        break;
                    case 5:
                        val = "IMEI: " + val;
                        break;
                    case 6:
                        val = "CellPhone Number: " + val;
                        break;

                }

                textBody.append(val + "\n");
            }


            // The counter is incremented outside the null check, which keeps the positional labels
            // correct.
            i++;
        }
        
        textBody.append("\n\n");

		// The recipient address comes from a string resource.
		String[] TO = {getResources().getString(R.string.feedback_email)};

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(Intent.EXTRA_TITLE, "Linx Feedback Form");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback Form");
		emailIntent.putExtra(Intent.EXTRA_TEXT, textBody.toString());

		try {
			// The chooser lets the user pick a mail app; if none can handle the intent, a toast is
			// shown instead.
			startActivity(Intent.createChooser(emailIntent, "Send Feedback"));

			Logger.i("Finished sending email...", "");
		} catch (ActivityNotFoundException ex) {
			CoreApplication.showCenteredToast(this, "There is no email client installed.", Toast.LENGTH_SHORT);
		}

	}
	
	 /**
	  * Binds the message screen; the "delete old" switches are written straight to app preferences
	  * and take effect at once, while "offline_route" and the emoji options go through
	  * `settingsMap` to the server.
	  */
	 public static void handleMessagePreferences(final Context context, final PreferenceScreen prefScreen){
			
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

	        CheckBoxPreference deleteOldSwitchPreference = (CheckBoxPreference) prefScreen.findPreference("delete_old_switch");
	        deleteOldSwitchPreference.setChecked(sharedPrefs.getBoolean("delete_old_switch", false));
	        deleteOldSwitchPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

	 			@Override
	 			public boolean onPreferenceChange(Preference preference, Object newValue) {
	 				
	 				if(newValue instanceof Boolean){
	 					boolean v = (Boolean) newValue;
	 					CoreApplication.putPrefsValue("delete_old_switch", v);
	 					
	 					// Turning the switch on trims stored chat messages at once; turning it off
	 					// deletes nothing.
	 					if(v){
	 						DatabaseUtils.deleteExcessChatMessages(null);
	 					}
	 				}
	 				return true;
	 			}
	 		});
	        
	        final Preference chatMessagesLimitPreference = prefScreen.findPreference("chat_messages_limit");
	        
	        // The limit is stored as an int, with a default of 200; the picker dialog writes it
	        // back with `putInt`, so the type must stay int.
	        int limit = sharedPrefs.getInt("chat_messages_limit", 200);
	        
	        Logger.d("LIMIT: " + limit);
	        
	        chatMessagesLimitPreference.setSummary(limit + " messages per conversation");
	        
	        chatMessagesLimitPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The summary preference is passed to the dialog so that it can update the
					// text after a new value is set.
					createNumberPickerDialogForChatMsgLimit(context, chatMessagesLimitPreference);
					
					return true;
				}
			});

			CheckBoxPreference offlineRoutePreference = (CheckBoxPreference) prefScreen.findPreference("offline_route");
			offlineRoutePreference.setChecked(sharedPrefs.getBoolean("offline_route", false));
			offlineRoutePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The boolean becomes "sms" or "" through the special case in
					// `saveToSettingsMap`.
					saveToSettingsMap("offline_route", newValue);
					return true;
				}
			});



		 CheckBoxPreference emojis_suggestions_chat = (CheckBoxPreference) prefScreen.findPreference("emojis_suggestions_chat");
		 // The emoji options default to on when nothing is stored, unlike the other checkboxes
		 // here.
		 emojis_suggestions_chat.setChecked(sharedPrefs.getBoolean("emojis_suggestions_chat", true));
		 emojis_suggestions_chat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			 @Override
			 public boolean onPreferenceChange(Preference preference, Object newValue) {
				 saveToSettingsMap("emojis_suggestions_chat", newValue);
				 return true;
			 }
		 });

			//chatgroups
			CheckBoxPreference deleteOldChatGroupSwitchPreference = (CheckBoxPreference) prefScreen.findPreference("delete_old_chatgroup_switch");
			deleteOldChatGroupSwitchPreference.setChecked(sharedPrefs.getBoolean("delete_old_chatgroup_switch", false));
			deleteOldChatGroupSwitchPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					if(newValue instanceof Boolean){
						boolean v = (Boolean) newValue;
						CoreApplication.putPrefsValue("delete_old_chatgroup_switch", v);

						if(v){
							// The same as the chat switch above, but for group messages.
							DatabaseUtils.deleteExcessChatGroupMessages(null);
						}
					}
					return true;
				}
			});


			final Preference chatGrpMessagesLimitPreference = prefScreen.findPreference("chat_chatgroup_messages_limit");

			// Group limits use a separate key with the same default of 200.
			int grplimit = sharedPrefs.getInt("chat_chatgroup_messages_limit", 200);

			Logger.d("CHATGRP MSG LIMIT: " + grplimit);

			chatGrpMessagesLimitPreference.setSummary(grplimit + " messages per chatroom");

			chatGrpMessagesLimitPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					createNumberPickerDialogForChatGrpMsgLimit(context, chatGrpMessagesLimitPreference);

					return true;
				}
			});




		 CheckBoxPreference emojis_suggestions_groupchat = (CheckBoxPreference) prefScreen.findPreference("emojis_suggestions_groupchat");
		 emojis_suggestions_groupchat.setChecked(sharedPrefs.getBoolean("emojis_suggestions_groupchat", true));
		 emojis_suggestions_groupchat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			 @Override
			 public boolean onPreferenceChange(Preference preference, Object newValue) {
				 saveToSettingsMap("emojis_suggestions_groupchat", newValue);
				 return true;
			 }
		 });


	    }

	  /**
	   * Binds the notification screen; the two sound switches are written straight to app
	   * preferences, while vibrate, tone and show-notification changes go through `settingsMap`.
	   */
	  public static void handleNotificationPreferences(final Context context, final PreferenceScreen prefScreen){
		 SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		 CheckBoxPreference notificationChatroomSoundPreference = (CheckBoxPreference) prefScreen.findPreference("notification_chatroom_sound");
		 notificationChatroomSoundPreference.setChecked(sharedPrefs.getBoolean("notification_chatroom_sound", false));
		 notificationChatroomSoundPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			 @Override
			 public boolean onPreferenceChange(Preference preference, Object newValue) {

				 if(newValue instanceof Boolean){
					 boolean v = (Boolean) newValue;
					 CoreApplication.putPrefsValue("notification_chatroom_sound", v);
				 }
				 return true;
			 }
		 });


		 CheckBoxPreference notificationChatroomVibratePreference = (CheckBoxPreference) prefScreen.findPreference("notification_chatroom_vibrate");
		 notificationChatroomVibratePreference.setChecked(sharedPrefs.getBoolean("notification_chatroom_vibrate", false));
		 notificationChatroomVibratePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			 @Override
			 public boolean onPreferenceChange(Preference preference, Object newValue) {
				 saveToSettingsMap("notification_chatroom_vibrate", newValue);
				 return true;
			 }
		 });

		 final RingtonePreference notificationChatroomTonePreference = (RingtonePreference) prefScreen.findPreference("notification_chatroom_tone");

         // The stored tone is a URI string; its title is looked up to use as the summary, and
         // "Default" is shown when nothing is stored.
         String savedChatroomTone = sharedPrefs.getString("notification_chatroom_tone", null);
         Logger.d("tone", "SavedChatroom Tone: " + savedChatroomTone);

         if(savedChatroomTone != null) {
             Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(savedChatroomTone));
             String ringtoneTitle = ringtone.getTitle(context);
             notificationChatroomTonePreference.setSummary(ringtoneTitle);
             // Only the chatroom tone also sets the preference's default value to the saved URI.
             notificationChatroomTonePreference.setDefaultValue(Uri.parse(savedChatroomTone));

         }else{
             notificationChatroomTonePreference.setSummary( "Default");
         }

				 notificationChatroomTonePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			 			@Override
			 			public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // The raw value goes into the map, and its ringtone title is shown
                                // as the summary.
                                saveToSettingsMap("notification_chatroom_tone", newValue);

                                String ringtoneTitle = getRingtoneTitle(context, newValue.toString());

					 			notificationChatroomTonePreference.setSummary(ringtoneTitle);

			 				return true;
			 			}
						});

		 		CheckBoxPreference notificationChatroomShowNotificationsPreference = (CheckBoxPreference) prefScreen.findPreference("notification_chatroom_show_notifications");
		 		notificationChatroomShowNotificationsPreference.setChecked(sharedPrefs.getBoolean("notification_chatroom_show_notifications", false));
		 		notificationChatroomShowNotificationsPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

		 			@Override
		 			public boolean onPreferenceChange(Preference preference, Object newValue) {
		 				saveToSettingsMap("notification_chatroom_show_notifications", newValue);
		 				return true;
		 			}
		 		});


				CheckBoxPreference notificationMessageSoundPreference = (CheckBoxPreference) prefScreen.findPreference("notification_message_sound");
				notificationMessageSoundPreference.setChecked(sharedPrefs.getBoolean("notification_message_sound", false));
				notificationMessageSoundPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {

						if(newValue instanceof Boolean){
							boolean v = (Boolean) newValue;
							CoreApplication.putPrefsValue("notification_message_sound", v);
						}
						return true;
					}
				});


				CheckBoxPreference notificationMessageVibratePreference = (CheckBoxPreference) prefScreen.findPreference("notification_message_vibrate");
				notificationMessageVibratePreference.setChecked(sharedPrefs.getBoolean("notification_message_vibrate", false));
				notificationMessageVibratePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						saveToSettingsMap("notification_message_vibrate", newValue);
						return true;
					}
				});

				final RingtonePreference notificationMessageTonePreference = (RingtonePreference) prefScreen.findPreference("notification_message_tone");

				// Same lookup as for the chatroom tone, without setting a default value.
				String savedMessageTone = sharedPrefs.getString("notification_message_tone", null);
				if(savedMessageTone != null) {
					Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(savedMessageTone));
					String ringtoneTitle = ringtone.getTitle(context);


					notificationMessageTonePreference.setSummary(ringtoneTitle);
				}else{
					notificationMessageTonePreference.setSummary( "Default");
				}

					notificationMessageTonePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							saveToSettingsMap("notification_message_tone", newValue);

							String ringtoneTitle = getRingtoneTitle(context, newValue.toString());

							notificationMessageTonePreference.setSummary(ringtoneTitle);
							return true;
						}
					});

				CheckBoxPreference notificationMessageShowNotificationsPreference = (CheckBoxPreference) prefScreen.findPreference("notification_message_show_notifications");
				notificationMessageShowNotificationsPreference.setChecked(sharedPrefs.getBoolean("notification_message_show_notifications", false));
				notificationMessageShowNotificationsPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						saveToSettingsMap("notification_message_show_notifications", newValue);
						return true;
					}
				});
	 }

	  /**
	   * Binds the about screen by position: 0 shows the version name, and 1 to 3 open terms,
	   * privacy and licenses; reordering the XML children would break these casts.
	   */
	  public static void handleAboutSettingsPreference(final PreferenceScreen prefScreen, final Activity activity){
		  PreferenceScreen versionPreference = (PreferenceScreen) prefScreen.getPreference(0);
		  
			 try {
				 // If the package cannot be found, the error is only logged and the version
				 // summary is left as it was.
				 PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				 versionPreference.setSummary(pInfo.versionName);
				 
			 } catch (PackageManager.NameNotFoundException e) {
			 e.printStackTrace();
			 }
			
			PreferenceScreen termsPreferenceScreen = (PreferenceScreen) prefScreen.getPreference(1);


			 PreferenceScreen privacyPreferenceScreen = (PreferenceScreen) prefScreen.getPreference(2);
               PreferenceScreen licensesPreferenceScreen = (PreferenceScreen) prefScreen.getPreference(3);

            termsPreferenceScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Terms and privacy are opened in `DocumentWebViewActivity` through `linx:`
                    // URIs, and licenses in an external browser.
                    Intent termsIntent = new Intent(activity, DocumentWebViewActivity.class);
                    termsIntent.setData(Uri.parse("linx:terms"));
                    activity.startActivity(termsIntent);
                    return true;
                }
            });

        privacyPreferenceScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent termsIntent = new Intent(activity, DocumentWebViewActivity.class);
                termsIntent.setData(Uri.parse("linx:privacy"));
                activity.startActivity(termsIntent);
                return true;
            }
        });

        licensesPreferenceScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent=new Intent("android.intent.action.VIEW", Uri.parse("http://docs.example/app/licenses/5043015/43"));
                activity.startActivity(browserIntent);

                return true;
            }
        });

	  }

	  /**
	   * Children 0 and 1 of the personalize screen each open their own activity, started from the
	   * context passed in.
	   */
	  public static void handlePersonalizeSettings(final Context context, final PreferenceScreen prefScreen){
		  Preference chatroomPreference = prefScreen.getPreference(0);

		  chatroomPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

	 			@Override
	 			public boolean onPreferenceClick(Preference preference) {
	 				Logger.d("chatroomPreference");

	 				context.startActivity(new Intent(context, PersonalizeChatroomsActivity.class));
	 				return true;
	 			}
	 		});

		  Preference displayListPreference = prefScreen.getPreference(1);
		  displayListPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

	 			@Override
	 			public boolean onPreferenceClick(Preference preference) {
	 				Logger.d("displayListPreference");

	 				context.startActivity(new Intent(context, PersonalizeDisplayListActivity.class));
	 				return true;
	 			}
	 		});		  
	  }

    /**
     * Resolves the URI through `RingtoneManager` and returns that ringtone's title for the given
     * context.
     */
    private static String getRingtoneTitle(Context context, String value){
        Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(value.toString()));
        return ringtone.getTitle(context);
    }
	  
	  /**
	   * Dialog for the per-conversation message limit; the picker allows 2 to 1000 and starts at
	   * the stored value or 200.
	   */
	  private static void createNumberPickerDialogForChatMsgLimit(final Context context, final Preference chatMsgLimit){
		  AlertDialog.Builder alert = new AlertDialog.Builder(context);
		  alert.setTitle("Chat Message Limit");

		  LinearLayout linear = new LinearLayout(context);
		  linear.setOrientation(LinearLayout.VERTICAL);

		  TextView text = new TextView(context);
		  text.setText("Set number of messages to save");
		  text.setPadding(10, 10, 10, 10);

		  // The second argument is passed to `CustomNumberPicker` as given.
		  final CustomNumberPicker numberPicker = new CustomNumberPicker(context, 1);
		  numberPicker.setOrientation(LinearLayout.VERTICAL);
		  numberPicker.setEditTextEditable(true);


		  SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		  int limit = sharedPrefs.getInt("chat_messages_limit", 200);

		  Logger.d("LIMIT val: " + limit);

		  numberPicker.setMaxValue(1000);
		  numberPicker.setMinValue(2);
		  // The bounds are set before the value, so the default 200 falls within 2 to 1000 when it
		  // is applied.
		  numberPicker.setValue(limit);

		  LinearLayout.LayoutParams elementParams =
		  new LinearLayout.LayoutParams(
				        LinearLayout.LayoutParams.MATCH_PARENT,
				        LinearLayout.LayoutParams.WRAP_CONTENT);

		  numberPicker.setLayoutParams(elementParams);
		  numberPicker.setGravity(Gravity.CENTER);

		  linear.addView(text);
		  linear.addView(numberPicker);

		  alert.setView(linear);

		  alert.setPositiveButton("Set", new DialogInterface.OnClickListener(){

							public void onClick(DialogInterface dialog, int which){

									  // Updates the summary, writes the int, and then trims
									  // messages; `commit` writes synchronously, so the stored
									  // limit is in place before the trim call.
									  chatMsgLimit.setSummary(numberPicker.getValue() + " messages per conversation");

									  SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
										Editor editor = sharedPrefs.edit();
										editor.putInt("chat_messages_limit", numberPicker.getValue());
										editor.commit();

										DatabaseUtils.deleteExcessChatMessages(null);
									}

							});

		  // Cancel only closes the dialog; the stored limit and the summary stay unchanged.
		  alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int whichButton) {
								    // Canceled.
								  }
								});

		  alert.show();

		  }

	  /**
	   * The same as the conversation dialog, but reads and writes the group limit key and trims
	   * group messages.
	   */
	  private static void createNumberPickerDialogForChatGrpMsgLimit(final Context context, final Preference chatGrpMsgLimit){
		  AlertDialog.Builder alert = new AlertDialog.Builder(context);
		  alert.setTitle("Chat Group Message Limit");

		  LinearLayout linear = new LinearLayout(context);
		  linear.setOrientation(LinearLayout.VERTICAL);

		  TextView text = new TextView(context);
		  text.setText("Set number of chatgroup messages to save");
		  text.setPadding(10, 10, 10, 10);

		  final CustomNumberPicker numberPicker = new CustomNumberPicker(context, 1);
		  numberPicker.setOrientation(LinearLayout.VERTICAL);
		  numberPicker.setEditTextEditable(true);


		  SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		  int limit = sharedPrefs.getInt("chat_chatgroup_messages_limit", 200);

		  Logger.d("LIMIT val: " + limit);

		  numberPicker.setMaxValue(1000);
		  numberPicker.setMinValue(2);
		  numberPicker.setValue(limit);

		  LinearLayout.LayoutParams elementParams =
				  new LinearLayout.LayoutParams(
						  LinearLayout.LayoutParams.MATCH_PARENT,
						  LinearLayout.LayoutParams.WRAP_CONTENT);

		  numberPicker.setLayoutParams(elementParams);
		  numberPicker.setGravity(Gravity.CENTER);

		  linear.addView(text);
		  linear.addView(numberPicker);

		  alert.setView(linear);

		  alert.setPositiveButton("Set", new DialogInterface.OnClickListener(){

			  public void onClick(DialogInterface dialog, int which){

				  // The summary text here says "conversation", while `handleMessagePreferences`
				  // shows "chatroom" for this preference.
				  chatGrpMsgLimit.setSummary(numberPicker.getValue() + " messages per conversation");

				  SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
				  Editor editor = sharedPrefs.edit();
				  editor.putInt("chat_chatgroup_messages_limit", numberPicker.getValue());
				  editor.commit();

				  DatabaseUtils.deleteExcessChatGroupMessages(null);
			  }

		  });

		  alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  // Canceled.
			  }
		  });

		  alert.show();

	  }
}
