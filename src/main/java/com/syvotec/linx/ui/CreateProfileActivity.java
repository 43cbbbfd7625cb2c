/*
 * Runs the screen where the user enters a first name, last name and user name, picks an optional
 * photo, and submits them to the server. On start it reads the stored user ids. With neither id it
 * opens login and closes. With a userid it fetches the existing profile, fills the form and may
 * purge local chat data if the account changed. A camera shot or picked image is copied or cropped
 * into mFileTemp and previewed. On submit a PUT request carries the names while UploadService is
 * started separately for the file, and success stores names and credentials before opening the
 * intro screens.
 */
package com.syvotec.linx.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.PhotoFile;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.GsonRequest;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.service.DeleteAccountTask;
import com.syvotec.linx.service.UploadService;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.BaseAlbumDirFactory;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.FileUtils;
import com.syvotec.linx.util.FroyoAlbumDirFactory;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.CustomEditText;
import com.syvotec.linx.view.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class CreateProfileActivity extends SherlockFragmentActivity implements View.OnClickListener {
    /**
     * Request codes for the two image sources chosen in showImagePicker; processImage switches on
     * these and on 3, the code the crop step returns with, as its log line records.
     */
    public static final int PICK_FROM_CAMERA_REQUEST_CODE = 1;
    public static final int PICK_FROM_FILE_REQUEST_CODE = 2;

    //UI related
    private RoundedImageView profilePhoto;
    private CustomEditText firstNameEditText;
    private CustomEditText lastNameEditText;
    private CustomEditText uniqueIdEditText;
    private CheckBox inviteCheckBox;
    private Button startButton;

    /**
     * Both ids are read from preferences in onCreate. An empty tuserId sends onClick down the
     * branch that always validates and submits. A non-empty one lets onClick skip the request when
     * names are already stored.
     */
    private String tuserId;
    private String userId;
    private String firstName;
    private String lastName;
    private String uniqueId;

    private ProgressDialog progressDialog;

    /**
     * The image file createProfile hands to UploadService; processImage replaces it on each
     * camera, file or crop result, and it stays null if no photo was chosen.
     */
    private File mFileTemp;
    /**
     * Decoded copy of mFileTemp used for the on-screen preview and as the PhotoFile preview in
     * createProfile; it can be null if decoding fails.
     */
    private Bitmap selectedBitmap;

    private ImageFetcher mImageFetcher;
    /**
     * Pixel size of the R.dimen.dp_80 resource, used both as the fetcher's image size and as the
     * rounded placeholder size.
     */
    private int mImageThumbSize;

    /**
     * Chosen in onCreate by SDK level and read by the photo click listener only at click time, so
     * it is already set when the first click happens.
     */
    private ImageUtils.AlbumStorageDirFactory mAlbumStorageDirFactory = null;

    //Life cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate inflates any views. That is why this check
        // comes first.
        if (!Utils.hasHoneycomb()) {
            setTheme(R.style.Theme_Sherlock_NoActionBar);
        }
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_create_profile);
        overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);

        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_80);
        mImageFetcher = new ImageFetcher(this, mImageThumbSize);
        mImageFetcher.setLoadingRoundedImage(R.drawable.ic_contact_picture_holo_light, mImageThumbSize);
        mImageFetcher.addImageCache(getSupportFragmentManager(), CoreApplication.getImageCacheParams(this));

        profilePhoto = (RoundedImageView) findViewById(R.id.activity_create_profile_image);
        profilePhoto.setImageResource(R.drawable.ic_contact_picture_holo_light);

        startButton = (Button) findViewById(R.id.activity_create_profile_button_start);

        firstNameEditText = (CustomEditText) findViewById(R.id.activity_create_profile_edittext_first_name);
        firstNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        lastNameEditText = (CustomEditText) findViewById(R.id.activity_create_profile_edittext_last_name);
        lastNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        uniqueIdEditText = (CustomEditText) findViewById(R.id.activity_create_profile_edittext_user_name);

        // Reverts any edit that would make the user name invalid
        uniqueIdEditText.addTextChangedListener(new TextWatcher() {
            // The whole group is optional, so an empty field is valid. Otherwise the text must
            // start with a letter, contain only letters and digits, and have at most one
            // underscore. For example "ab_c1" passes, while "1ab", "a__b" and "a-b" fail.
            private final Pattern sPattern = Pattern.compile("(^[a-zA-Z][a-zA-Z0-9]*(_)?[a-zA-Z0-9]*)?", Pattern.CASE_INSENSITIVE);

            private boolean isValid(CharSequence text) {
                return sPattern.matcher(text).matches();
            }

            // Text from just before the current edit, set in beforeTextChanged, which runs ahead
            // of every afterTextChanged, so it is not null when the revert reads it.
            private String prevValue = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                prevValue = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The rejected edit is undone by restoring the earlier text. The cursor is then
                // moved to the end because setText resets the selection. The setText call itself
                // passes back through this watcher with the restored, valid text.
                if (!isValid(s)) {
                    uniqueIdEditText.setText(prevValue);
                    if (prevValue.length() > 0)
                        uniqueIdEditText.setSelection(prevValue.length());
                }
                prevValue = s.toString();
            }
        });

        TextView termsText = (TextView) findViewById(R.id.activity_create_profile_text_terms);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView privacyText = (TextView) findViewById(R.id.activity_create_profile_text_privacy);
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        inviteCheckBox = (CheckBox) findViewById(R.id.activity_create_profile_checkbox_allow_invite);
        inviteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox writes the "abm" preference at once on each toggle, and onClick
                // writes it again from the final checked state.
                CoreApplication.putPrefsValue("abm", isChecked);
            }
        });

        //Events
        profilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the static picker on SettingsActivity, not this class's showImagePicker,
                // passing the album factory chosen further down in onCreate.
                SettingsActivity.showImagePicker(CreateProfileActivity.this, mAlbumStorageDirFactory);
            }
        });

        startButton.setOnClickListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
        } else {
            mAlbumStorageDirFactory = new BaseAlbumDirFactory();
        }

        tuserId = CoreApplication.getPrefsValue("tuserid");
        userId = CoreApplication.getPrefsValue("userid");

        Logger.d("<tuserId> " + tuserId + "<userId> " + userId);
        // With no stored id of either kind the user is not signed in, so login is started and this
        // screen closes without loading anything.
        if (TextUtils.isEmpty(tuserId) && TextUtils.isEmpty(userId)) {
            CoreApplication.startLogin(this, null);

            finish();
        } else {
            // Only a full userid triggers a profile fetch; with just a tuserId the form starts
            // empty. The progress dialog opened here is dismissed by either listener.
            if (!TextUtils.isEmpty(userId)) {
                CoreApplication.putPrefsValue("account_username", userId);

                progressDialog = ProgressDialog.show(this, null, getString(R.string.dialog_loading), true);

                RestUtil.getProfile(userId, this, getProfileResponseListener(userId), getProfileErrorListener(userId));
            }
        }
    }

    /**
     * jid is the userid whose roster row is updated with the fetched names, photo id, unique id
     * and about text. It is also named in the failure log.
     */
    private Response.Listener<RestResponse> getProfileResponseListener(final String jid) {
        return new Response.Listener<RestResponse>() {
            @Override
            public void onResponse(RestResponse response) {
                if (response != null) {
                    String responseString = new Gson().toJson(response);
                    Logger.d("getProfile - Response " + responseString);

                    if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
                        RestResponse.Data data = response.data;
                        if (data != null) {
                            Logger.d(data.firstName);
                            // The account check must read prev_userid before it is overwritten
                            // with the returned userid. For example, if "alice" was stored and the
                            // server returns "bob", all local chat data is purged and "bob" is
                            // then saved.
                            String prevUserId = CoreApplication.getPrefsValue("prev_userid");

                            checkIfAccountIsSwitched(prevUserId, data.userid);

                            CoreApplication.putPrefsValue("prev_userid", data.userid);

                            ContentValues values = new ContentValues();
                            values.put("FNAME", data.firstName);
                            values.put("LNAME", data.lastName);
                            values.put("PHOTOID", data.photoId);
                            values.put("UNIQUE_ID", data.uniqueId);
                            values.put("ABOUT", data.about);

                            DatabaseUtils.updateRosterEntry(values, jid);

                            firstName = data.firstName;
                            lastName = data.lastName;
                            uniqueId = data.uniqueId;
                            // The field keeps the trimmed unique id, so the length check in
                            // updateFields and the later submit both see it without surrounding
                            // spaces.
                            if (!TextUtils.isEmpty(uniqueId)) {
                                uniqueId = uniqueId.trim();
                            }

                            updateFields(data.photoId);
                        }
                    } else if ("error".equals(response.status)) {
                        Logger.e("Failed to get profile of " + jid);
                    }
                }

                // The dismiss runs for every response, including null or error replies, but is
                // skipped while the activity is finishing so no detached dialog is touched.
                if (progressDialog != null && !CreateProfileActivity.this.isFinishing()) {
                    progressDialog.dismiss();
                }
            }
        };
    }

    /**
     * Copies the fetched names and photo into the form on the UI thread. The unique id goes
     * through the watcher from onCreate, so a value that fails its pattern is reverted there.
     */
    private void updateFields(final String photoId) {
        CreateProfileActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                firstNameEditText.setText(firstName);
                lastNameEditText.setText(lastName);
                uniqueIdEditText.setText(uniqueId);

                // A fetched unique id of 32 characters or fewer is locked so it cannot be changed.
                // A longer one shows the limit error and stays editable so the user can shorten
                // it. An empty id leaves the field as it is.
                if (!TextUtils.isEmpty(uniqueId)) {
                    if (uniqueId.trim().length() > 32) {
                        //show dialog
                        String errorMessage = getString(R.string.error_create_profile_max_char_username_reached);
                        DialogUtils.showErrorDialog(CreateProfileActivity.this, "Oops!", errorMessage);
                        uniqueIdEditText.setEnabled(true);
                        uniqueIdEditText.setFocusable(true);
                        uniqueIdEditText.setClickable(true);
                        uniqueIdEditText.showClearButton(true);
                    } else {
                        uniqueIdEditText.setEnabled(false);
                        uniqueIdEditText.setFocusable(false);
                        uniqueIdEditText.setClickable(false);
                        uniqueIdEditText.showClearButton(false);
                    }
                }

                // The photo is loaded through the fetcher's cache by the URL built from the server
                // photo id. With no photo id the placeholder set in onCreate stays.
                if (mImageFetcher != null && !TextUtils.isEmpty(photoId)) {
                    mImageFetcher.loadImage(RestUrlGenerator.generatePhotoUrl(photoId), profilePhoto);
                }
            }
        });
    }

    private Response.ErrorListener getProfileErrorListener(final String jid) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e("getProfileErrorListener - Response: "
                                + "\n<error> " + error.toString()
                                + "\n<getLocalizedMessage> " + error.getLocalizedMessage()
                                + "\n<hashCode> " + error.hashCode()
                );

                if (progressDialog != null && !isFinishing()) {
                    progressDialog.dismiss();
                }

                NetworkResponse networkResponse = error.networkResponse;
                // Without a networkResponse, or with status -1, no dialog is shown, only the log.
                // A 401 is also silent here, while any other status shows the generic
                // request-failed message.
                if (networkResponse != null && networkResponse.statusCode != -1) {
                    Logger.d("STATUS CODE " + networkResponse.statusCode);

                    String errorMessage = "";
                    if (networkResponse.statusCode != 401) {
                        errorMessage = getString(R.string.error_request_failed);

                        DialogUtils.showErrorDialog(CreateProfileActivity.this, "", errorMessage);
                    }
                }
            }
        };
    }

    public void showImagePicker() {
        final CharSequence[] items = {getString(R.string.create_profile_imagepicker_option1),
                getString(R.string.create_profile_imagepicker_option2)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0: {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, PICK_FROM_CAMERA_REQUEST_CODE);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, "Select..."), PICK_FROM_FILE_REQUEST_CODE);
                        break;
                    }

                }
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    public void processImage(Context context, int requestCode, Intent data) {
        Logger.f("profile", "<requestCode> " + requestCode + " PICK_FROM_CAMERA_REQUEST_CODE: "
                        + " " + PICK_FROM_CAMERA_REQUEST_CODE
                        + " PICK_FROM_FILE_REQUEST_CODE: " + PICK_FROM_FILE_REQUEST_CODE
                        + " ImageUtils.PIC_CROP: 3"
        );
        switch (requestCode) {
            case PICK_FROM_CAMERA_REQUEST_CODE: {
                // The camera path comes from the static ImageUtils.mCurrentPhotoPath, which is set
                // before the capture. It is cleared after use so a later result cannot pick up a
                // stale path.
                if (!TextUtils.isEmpty(ImageUtils.mCurrentPhotoPath)) {
                    ImageUtils.galleryAddPic(getApplicationContext(), ImageUtils.mCurrentPhotoPath);

                    mFileTemp = new File(ImageUtils.mCurrentPhotoPath);

                    // When performCrop returns false no crop runs, so the photo is decoded and
                    // shown directly. When it returns true the preview is set later by the crop
                    // result under code 3.
                    boolean isPerformCrop = ImageUtils.performCrop(mFileTemp.getPath(), this, -1);

                    if (!isPerformCrop) {
                        selectedBitmap = BitmapFactory.decodeFile(mFileTemp.getAbsolutePath());
                        profilePhoto.setImageBitmap(selectedBitmap);
                    }
                }

                ImageUtils.mCurrentPhotoPath = null;
                break;
            }
            case PICK_FROM_FILE_REQUEST_CODE: {
                if (data != null) {
                    Uri resultUri = null;

                    resultUri = data.getData();
                    Logger.d("(uri != null) ? " + (resultUri != null));
                    if (resultUri != null) {
                        Logger.d(resultUri.getPath());

                        InputStream inputStream = null;
                        FileOutputStream out = null;
                        try {
                            String state = Environment.getExternalStorageState();
                            // The picked content is copied to a file named tmp.jpg, on external
                            // storage when mounted and in the app's files directory otherwise.
                            // Each pick overwrites the previous copy, so the file exists for the
                            // upload and crop steps.
                            if (Environment.MEDIA_MOUNTED.equals(state)) {
                                mFileTemp = new File(Environment.getExternalStorageDirectory(), "tmp" + ".jpg");
                            } else {
                                mFileTemp = new File(getFilesDir(), "tmp" + ".jpg");
                            }
                            inputStream = getContentResolver().openInputStream(data.getData());
                            out = new FileOutputStream(mFileTemp);
                            ImageUtils.copyStream(inputStream, out);
                            boolean isPerformCrop = ImageUtils.performCrop(mFileTemp.getPath(), this, -1);

                            if (!isPerformCrop) {
                                selectedBitmap = BitmapFactory.decodeFile(mFileTemp.getAbsolutePath());
                                profilePhoto.setImageBitmap(selectedBitmap);
                            }
                        } catch (FileNotFoundException e) {
                            Logger.e("PICK_FROM_FILE_REQUEST_CODE FileNotFoundException", e);
                        } catch (IOException e) {
                            Logger.e("PICK_FROM_FILE_REQUEST_CODE IOException", e);
                        } finally {
                            // Both streams are closed in finally whether the copy succeeded or
                            // failed, the output first. A close failure is only printed so the
                            // other stream still gets closed.
                            if (out != null) {
                                try {
                                    out.close();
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
            }
            case 3: {
                // Result of the crop step
                if (data != null) {
                    String path = data.getStringExtra("image-path");

                    // A crop result without an "image-path" extra returns early. This leaves
                    // mFileTemp and the preview as they were and skips the closing log line.
                    if (path != null) {
                        mFileTemp = new File(path);
                        selectedBitmap = BitmapFactory.decodeFile(path);

                        profilePhoto.setImageBitmap(selectedBitmap);
                    } else {
                        return;
                    }
                }
                break;
            }
        }

        Logger.f("profile", "<mFileTemp> " + ((mFileTemp != null) ? mFileTemp.getAbsolutePath() : "mFileTemp is NULL") + " selectedBitmap != null ? " + (selectedBitmap != null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so a backed-out pick keeps any earlier photo in
        // mFileTemp.
        if (resultCode == RESULT_OK) {
            processImage(this, requestCode, data);
        }
    }

    /**
     * The profile request and the photo upload start independently; the upload is not tied to
     * whether the PUT later succeeds. The names are trimmed only for the URL, while the unchanged
     * fields are what the success listener stores.
     */
    private void createProfile(String firstName, String lastName, String uniqueId) {
        progressDialog = ProgressDialog.show(this, null, getString(R.string.dialog_sending), true);

        String url = RestUrlGenerator.generateCreateProfileUrl(firstName.trim(), lastName.trim(), uniqueId.trim());
        // Parameters travel in the URL built by RestUrlGenerator, and the null argument means no
        // request body is given.
        GsonRequest<RestResponse> profileSubmitRequest = new GsonRequest<RestResponse>(Request.Method.PUT, url, RestResponse.class,
                null,
                createProfileResponseListener(), createProfileErrorListener());

        // Tagging the request with this activity lets the shared queue find or cancel it by that
        // tag.
        profileSubmitRequest.setTag(this);

        VolleySingleton.getInstance(this).addToRequestQueue(profileSubmitRequest);

        if (mFileTemp != null) {
            Logger.f("profile", "< file> " + mFileTemp.getAbsolutePath());

            // UploadService receives the File itself as the "file" extra and mode 1; the upload
            // then runs outside this activity's lifecycle.
            Intent intent = new Intent(this, UploadService.class);
            intent.putExtra("file", mFileTemp);
            intent.putExtra("mode", 1);

            startService(intent);

            String md5sum = null;
            try {
                md5sum = FileUtils.getMD5Checksum(Uri.fromFile(mFileTemp));
            } catch (Exception e) {
                Logger.e("Checksum-Exception: ", e);
            }

            Logger.f("profile", "<md5> " + md5sum + " - " + mFileTemp.getAbsolutePath() + " (selectedBitmap != null)?  " + (selectedBitmap != null));

            PhotoFile p = new PhotoFile();
            if (selectedBitmap != null)
                p.preview = selectedBitmap;

            if (!TextUtils.isEmpty(md5sum))
                p.md5sum = md5sum;

            // The md5 checksum identifies the photo in the shared photoFiles list. An empty list
            // gets the new entry appended. Otherwise the first entry with a preview and an equal
            // md5 is replaced, and when none matches the list is left as it is.
            if (CoreApplication.photoFiles != null) {
                if (CoreApplication.photoFiles.size() == 0) {
                    CoreApplication.photoFiles.add(p);
                } else {
                    for (int i = 0; i < CoreApplication.photoFiles.size(); i++) {
                        PhotoFile photoFile = CoreApplication.photoFiles.get(i);

                        Logger.f("profile", "(p.preview != null) ? " + (photoFile.preview != null));
                        if (photoFile.preview != null && photoFile.md5sum != null && photoFile.md5sum.equals(p.md5sum)) {
                            Logger.d("CoreApplication.photoFiles.set i: " + i);
                            CoreApplication.photoFiles.set(i, p);
                            break;
                        }
                    }
                }
            }
        }
    }

    private Response.Listener<RestResponse> createProfileResponseListener() {
        return new Response.Listener<RestResponse>() {
            @Override
            public void onResponse(RestResponse response) {
                // Dismissing is wrapped because the dialog may already be detached if the activity
                // went away while the request ran.
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                if (response != null) {
                    String responseString = new Gson().toJson(response);
                    Logger.d("createProfile - Response " + responseString);

                    // On "ok" the submitted names are committed first. The account check then
                    // compares the stored prev_userid with the userid in the reply, so switching
                    // accounts purges local chat data before new credentials are written.
                    if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CreateProfileActivity.this);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("first_name", firstName);
                        editor.putString("last_name", lastName);
                        editor.putString("unique_id", uniqueId);
                        editor.commit();

                        String prevUserId = sharedPreferences.getString("prev_userid", null);

                        RestResponse.Data data = response.data;
                        if (data != null) {
                            checkIfAccountIsSwitched(prevUserId, data.userid);
                        }

                        // prev_userid and account_username both take the "userid" preference, not
                        // the userid from the reply. The account password becomes "SKEY:" followed
                        // by the stored session key, and a second commit saves these three values.
                        String userId = sharedPreferences.getString("userid", null);
                        editor.putString("prev_userid", userId);
                        editor.putString("account_username", userId);

                        String sessionKey = CoreApplication.getPrefsValue(sharedPreferences, "session_key");
                        String pass = "SKEY:" + sessionKey;
                        editor.putString("account_password", pass);
                        editor.commit();

                        Logger.d("<userId> " + userId);

                        startIntroScreenView();
                    } else {
                        String errorMessage = getString(R.string.error_create_profile_failed);

                        // The generic failure text is replaced only when the server reports
                        // exactly "duplicate-userid" as its error message.
                        if (!TextUtils.isEmpty(response.errorMessage) && response.errorMessage.equals("duplicate-userid")) {
                            errorMessage = CoreApplication.getContext().getString(R.string.error_duplicate_userid);
                        }

                        DialogUtils.showErrorDialog(CreateProfileActivity.this, "", errorMessage);
                    }
                }
            }
        };
    }

    private void checkIfAccountIsSwitched(String prevUserId, String userId) {
        // Nothing is purged when either id is null, as on a first sign-in with no prev_userid yet,
        // or when both ids are equal.
        if ((prevUserId != null && userId != null) && !prevUserId.equals(userId)) {
            purgeAllData();
        }
    }

    /**
     * Clears roster contacts, chatrooms, chat messages and group chat messages, so no data from
     * the previous account stays on the device.
     */
    private void purgeAllData() {
        DatabaseUtils.deleteAllRosterContacts();
        DatabaseUtils.deleteAllChatrooms(null);
        DatabaseUtils.deleteAllChatMessages();
        DatabaseUtils.deleteAllGroupChatMessages();
    }

    /**
     * Runs a DeleteAccountTask, then starts the connect service and opens the intro screens.
     */
    private void startIntroScreenView() {
        // After the task, the connect service is started and the intro screens opened. finish()
        // then removes this screen so going back from the intro does not return here.
        Runnable call = new Runnable() {
            public void run() {
                CoreApplication.startServiceIntent(getApplicationContext(), "com.syvotec.linx.action.CONNECT");
                Intent introIntent = new Intent(CreateProfileActivity.this, IntroScreensActivity.class);
                startActivity(introIntent);
                finish();
            }
        };

        // DeleteAccountTask is built with this activity, the value 2 and the runnable above, and
        // runs on the parallel executor with a single null argument.
        AsyncTaskExecutionHelper.executeParallel(new DeleteAccountTask(this, 2, call),
                new Object[1]);
    }

    private Response.ErrorListener createProfileErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                Logger.e("createProfileErrorListener - Response: "
                                + "\n<error> " + error.toString()
                                + "\n<getLocalizedMessage> " + error.getLocalizedMessage()
                                + "\n<hashCode> " + error.hashCode()
                );

                // shown records that the 401 path already took over the screen. This suppresses
                // the generic failure dialog below, which would otherwise be attached to a
                // finishing activity.
                boolean shown = false;
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.statusCode != -1) {
                    Logger.d("STATUS CODE " + networkResponse.statusCode);

                    // A 401 means the session is no longer accepted, so the renew-session screen
                    // is opened and this one closes instead of showing an error.
                    if (networkResponse.statusCode == 401) {
                        CoreApplication.openRenewSessionScreenActivity(CreateProfileActivity.this);

                        shown = true;

                        finish();
                    }
                }

                // Showing a dialog for a window that is going away can throw, so the attempt is
                // guarded and only logged.
                try {
                    if (!shown && !CreateProfileActivity.this.isFinishing()) {
                        String errorMessage = getString(R.string.error_create_profile_failed);
                        DialogUtils.showErrorDialog(CreateProfileActivity.this, "", errorMessage);
                    }
                } catch (Exception ee) {
                    Logger.e("showErrorDialog-Exception ", ee);
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_create_profile_button_start: {
                firstName = firstNameEditText.getText().toString();
                lastName = lastNameEditText.getText().toString();
                uniqueId = uniqueIdEditText.getText().toString();

                // Every character other than a letter or digit is removed before validation,
                // including the underscore the watcher allows. For example "john_doe" is submitted
                // as "johndoe", and "___" becomes empty and fails the empty-fields check.
                uniqueId = uniqueId.replaceAll("[^A-Za-z0-9]", "");

                boolean runInviteBuddyMeister = inviteCheckBox.isChecked();
                // The invite choice is saved under both "abm" and "auto_invite" before any
                // validation, so it is kept even if the submit is rejected.
                CoreApplication.putPrefsValue("abm", runInviteBuddyMeister);
                CoreApplication.putPrefsValue("auto_invite", runInviteBuddyMeister);

                Logger.d("<firstName> " + firstName + " <lastName> " + lastName + " <uniqueId> " + uniqueId + " <runAbm> " + runInviteBuddyMeister);

                // Without a tuserId every valid submit goes to the server. With one, names already
                // stored by an earlier successful create let the user skip straight to the intro
                // screens.
                if (TextUtils.isEmpty(tuserId)) {
                    Logger.d("no tuserid");

                    if (!TextUtils.isEmpty(firstName)
                            && !TextUtils.isEmpty(lastName)
                            && !TextUtils.isEmpty(uniqueId)
                            ) {
                        // The limit is 32 characters after stripping. A 33-character id shows the
                        // limit error and re-enables the field, which updateFields may have
                        // locked, so it can be edited.
                        if (uniqueId.trim().length() > 32) {
                            //show dialog
                            String errorMessage = getString(R.string.error_create_profile_max_char_username_reached);
                            DialogUtils.showErrorDialog(CreateProfileActivity.this, "Oops!", errorMessage);
                            uniqueIdEditText.setEnabled(true);
                            uniqueIdEditText.setFocusable(true);
                            uniqueIdEditText.setClickable(true);
                            uniqueIdEditText.showClearButton(true);
                        } else {
                            createProfile(firstName, lastName, uniqueId);
                        }
                    } else {
                        String errorMessage = getString(R.string.error_empty_fields);
                        DialogUtils.showErrorDialog(CreateProfileActivity.this, "", errorMessage);
                    }
                } else {
                    Logger.d("with tuserid: " + tuserId);
                    // All three preferences must be non-empty to skip the request; if any is
                    // missing the form is validated and submitted exactly as in the branch without
                    // a tuserId.
                    if (!TextUtils.isEmpty(CoreApplication.getPrefsValue("first_name"))
                            && !TextUtils.isEmpty(CoreApplication.getPrefsValue("last_name"))
                            && !TextUtils.isEmpty(CoreApplication.getPrefsValue("unique_id"))
                            ) {
                        startIntroScreenView();
                    } else {
                        if (!TextUtils.isEmpty(firstName)
                                && !TextUtils.isEmpty(lastName)
                                && !TextUtils.isEmpty(uniqueId)
                                ) {
                            if (uniqueId.trim().length() > 32) {
                                //show dialog
                                String errorMessage = getString(R.string.error_create_profile_max_char_username_reached);
                                DialogUtils.showErrorDialog(CreateProfileActivity.this, "Oops!", errorMessage);
                                uniqueIdEditText.setEnabled(true);
                                uniqueIdEditText.setFocusable(true);
                                uniqueIdEditText.setClickable(true);
                                uniqueIdEditText.showClearButton(true);
                            } else {
                                createProfile(firstName, lastName, uniqueId);
                            }
                        } else {
                            String errorMessage = getString(R.string.error_empty_fields);
                            DialogUtils.showErrorDialog(CreateProfileActivity.this, "", errorMessage);
                        }
                    }
                }

                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Lets the fetcher finish its image loads again after onPause told it to exit early.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // On pause, paused loading work is released and pending loads are told to exit early. The
        // cache is then flushed so loaded images persist while the screen is hidden.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);

        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The fetcher's cache is closed only here, after it was added in onCreate and flushed in
        // each onPause.
        mImageFetcher.closeCache();
    }
}
