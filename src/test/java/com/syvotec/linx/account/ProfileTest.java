/*
 * Checks the profile made after PIN verification, the intro pager that follows it, and the profile
 * completion that HeartLinks asks for. profileForm reaches a filled CreateProfileActivity through
 * RegisterTest's verify screen. pickPhoto stands in for the gallery, and optionally for a crop
 * app, by answering the app's activity results itself. runUpload then runs the queued
 * UploadService and waits until photo_id is set. assertMainStarted checks only that MainActivity
 * was started, because that screen needs the bound XMPPService.
 */
package com.syvotec.linx.account;

import static com.syvotec.linx.Backends.click;
import static com.syvotec.linx.Backends.next;
import static com.syvotec.linx.Backends.waitFor;
import static com.syvotec.linx.account.RegisterTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.syvotec.linx.Backends;
import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.service.UploadService;
import com.syvotec.linx.ui.*;
import com.syvotec.linx.view.CustomViewPager;
import com.syvotec.linx.view.DatePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The profile created after registration, the intro, and the profile completed for HeartLinks. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Photo -> "Choose from Gallery" -> OK -> the picked image comes back; a crop app, when given, crops it. */
    static void pickPhoto(Activity a, int photo, boolean crop) throws Exception {
        // A 32x32 JPEG in the cache directory is what the gallery hands back.
        File image = new File(a.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (crop) {
            ComponentName cropper = new ComponentName("com.android.camera", "com.android.camera.CropImage");
            IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("image/*");
            shadowOf(a.getPackageManager()).addActivityIfNotPresent(cropper);
            shadowOf(a.getPackageManager()).addIntentFilterForActivity(cropper, filter);
        }
        // Queued starts are drained first, so the next entry taken is the gallery chooser this
        // click opens.
        while (shadowOf(a).getNextStartedActivityForResult() != null) {
            // earlier screen starts are listed here too
        }
        a.findViewById(photo).performClick();
        // Item 1 of the photo dialog is "Choose from Gallery", which the positive button then
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's start of the chooser be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // The result carries the chooser's own request code, so it reaches the app's gallery
        // branch.
        shadowOf(a).callOnActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        if (crop) {
            IntentForResult cropping = shadowOf(a).getNextStartedActivityForResult();
            // The crop result returns the same image-path extra the app put into its crop intent.
            shadowOf(a).callOnActivityResult(cropping.requestCode, Activity.RESULT_OK,
                    new Intent().putExtra("image-path", cropping.intent.getStringExtra("image-path")));
        }
    }

    /** Runs the upload the screen asked for, as Android runs an IntentService. */
    static void runUpload() {
        Intent upload;
        // Services other than UploadService are dropped; the loop expects an upload to have been
        // queued.
        do {
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!UploadService.class.getName().equals(upload.getComponent().getClassName()));
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        // A non-null photo_id marks the upload as done, which is why a second upload must clear it
        // first.
        waitFor("the photo set", () -> CoreApplication.getPrefsValue("photo_id") != null);
    }

    static CreateProfileActivity profileForm(String number, String first, String last, String uid) {
        CodeVerifyActivity verify = RegisterTest.verifyScreen(number);
        RegisterTest.enterPin(verify, Backends.rest().lastPin("63" + number));
        CreateProfileActivity create = next(verify, CreateProfileActivity.class);
        // prev_userid is set once the verified account's profile has loaded into the prefs.
        waitFor("the profile loaded", () -> CoreApplication.getPrefsValue("prev_userid") != null);
        type(create, R.id.activity_create_profile_edittext_first_name, first);
        type(create, R.id.activity_create_profile_edittext_last_name, last);
        type(create, R.id.activity_create_profile_edittext_user_name, uid);
        return create;
    }

    /** MainActivity needs the bound XMPPService, so only its start is checked. */
    static void assertMainStarted(Activity from) {
        assertEquals(MainActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        // The intro finishes itself when it hands over to MainActivity.
        assertTrue(from.isFinishing());
    }

    @Before
    public void forgetEarlierTests() {
        Backends.forgetApp();
    }

    @Test
    public void theNewUserNamesThemselvesAddsAPhotoAndPassesTheIntroToTheMainScreen() throws Exception {
        String uid = "pia" + System.nanoTime() % 100000;
        CreateProfileActivity create = profileForm("9171230030", "Pia", "Cruz", uid);
        // Ticking allow-invite is what makes auto_invite true, as asserted below.
        create.findViewById(R.id.activity_create_profile_checkbox_allow_invite).performClick();
        pickPhoto(create, R.id.activity_create_profile_image, false);
        click(create, R.id.activity_create_profile_button_start);
        runUpload();
        IntroScreensActivity intro = next(create, IntroScreensActivity.class);
        assertEquals(uid, CoreApplication.getPrefsValue("unique_id"));
        assertTrue(CoreApplication.getBooleanPrefsValue("auto_invite", false));

        CustomViewPager pager = (CustomViewPager) intro.findViewById(R.id.viewPager);
        // On the last page the skip label reads Done.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        TextView skip = (TextView) intro.findViewById(R.id.intro_skip);
        assertEquals(intro.getString(R.string.dialog_label_done), skip.getText().toString());
        skip.performClick();
        assertMainStarted(intro);
    }

    @Test
    public void aTakenUniqueIdIsRefused() {
        // The first account holds the unique id, and the second form reuses it.
        Backends.Account taken = Backends.registerThroughApp("+639171230031", "taken" + System.nanoTime() % 100000, "Ta", "Ken");
        CreateProfileActivity create = profileForm("9171230032", "Other", "One", taken.uniqueId);
        click(create, R.id.activity_create_profile_button_start);
        waitFor("the error", () -> create.getString(R.string.error_duplicate_userid).equals(RegisterTest.lastDialog()));
        // On a refused id, no next screen is started.
        assertNull(shadowOf(create).getNextStartedActivity());
    }

    @Test
    public void theIntroIsSkippedOrSwipedOutOfAtTheEnd() {
        IntroScreensActivity intro = Robolectric.setupActivity(IntroScreensActivity.class);
        intro.findViewById(R.id.intro_skip).performClick();
        assertMainStarted(intro);

        // A new intro is built to check the other way out, a swipe.
        intro = Robolectric.setupActivity(IntroScreensActivity.class);
        CustomViewPager pager = (CustomViewPager) intro.findViewById(R.id.viewPager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // On the last page a drag from x 300 to x 20 over 100 ms swipes past the end, which also
        // leaves the intro.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 150, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 20, 100, 0));
        assertMainStarted(intro);
    }

    @Test
    public void heartLinksAsksToCompleteTheProfileDobGenderAndPhoto() throws Exception {
        Backends.registerThroughApp("+639171230033", "comp" + System.nanoTime() % 100000, "Com", "Plete");
        FragmentActivity game = Robolectric.setupActivity(FragmentActivity.class);
        HeartLinksGameActivity.showCheckSettingsDialog(game);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CompleteProfileActivity complete = next(game, CompleteProfileActivity.class);

        complete.findViewById(R.id.activity_complete_profile_edittext_dob).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) complete.getSupportFragmentManager().findFragmentByTag("datePicker");
        ((DatePickerDialog) picker.getDialog()).updateDate(1990, 2, 5);
        ((DatePickerDialog) picker.getDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor("the dob saved", () -> "1990-3-5".equals(CoreApplication.getPrefsValue("dob")));

        complete.findViewById(R.id.activity_complete_profile_edittext_gender).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("the gender saved", () -> CoreApplication.getPrefsValue("gender") != null);
        pickPhoto(complete, R.id.activity_complete_profile_image, false); // no cropper: sent as picked
        runUpload();
        // Clearing photo_id makes runUpload wait for the second, cropped upload rather than see
        // the first one.
        CoreApplication.removePrefsValue("photo_id");
        pickPhoto(complete, R.id.activity_complete_profile_image, true);
        runUpload();

        // A fresh screen has to show the saved date in DatePreference's summary format;
        // "1990-03-05" parses to the same day as the saved "1990-3-5".
        CompleteProfileActivity again = Robolectric.setupActivity(CompleteProfileActivity.class);
        assertEquals(DatePreference.summaryFormatter().format(DatePreference.formatter().parse("1990-03-05")),
                ((TextView) again.findViewById(R.id.activity_complete_profile_edittext_dob)).getText().toString());
    }
}
