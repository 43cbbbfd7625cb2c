package com.syvotec.linx.account;

import static com.syvotec.linx.Backends.click;
import static com.syvotec.linx.Backends.next;
import static com.syvotec.linx.Backends.waitFor;
import static com.syvotec.linx.account.RegisterTest.lastDialog;
import static com.syvotec.linx.account.RegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.syvotec.linx.Backends;
import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.service.UploadService;
import com.syvotec.linx.ui.CodeVerifyActivity;
import com.syvotec.linx.ui.CompleteProfileActivity;
import com.syvotec.linx.ui.CreateProfileActivity;
import com.syvotec.linx.ui.HeartLinksGameActivity;
import com.syvotec.linx.ui.IntroScreensActivity;
import com.syvotec.linx.ui.MainActivity;
import com.syvotec.linx.view.CustomViewPager;
import com.syvotec.linx.view.DatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Job 3: the profile is created after registration, then completed when HeartLinks asks for it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    static CreateProfileActivity profileScreen(String number) {
        CodeVerifyActivity verify = RegisterTest.verifyScreen(number);
        type(verify, R.id.register_edittext_phone_number, Backends.rest().lastPin("63" + number));
        click(verify, R.id.activity_register_button_next);
        CreateProfileActivity create = next(verify, CreateProfileActivity.class);
        waitFor("the profile loaded", () -> CoreApplication.getPrefsValue("prev_userid") != null);
        return create;
    }

    /** Photo -> gallery -> (info) OK -> the picked image comes back; a crop app crops it when there is one. */
    static void pickPhoto(Activity a, int photo, boolean crop) throws Exception {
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
        while (shadowOf(a).getNextStartedActivityForResult() != null) {
            // earlier screen starts are listed here too
        }
        a.findViewById(photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).callOnActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        if (crop) {
            ShadowActivity.IntentForResult cropper = shadowOf(a).getNextStartedActivityForResult();
            shadowOf(a).callOnActivityResult(cropper.requestCode, Activity.RESULT_OK,
                    new Intent().putExtra("image-path", cropper.intent.getStringExtra("image-path")));
        }
    }

    /** Runs the photo upload the screen started, as Android runs an IntentService. */
    static void runUpload() {
        Intent upload;
        do {
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!UploadService.class.getName().equals(upload.getComponent().getClassName()));
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        waitFor("the photo set", () -> CoreApplication.getPrefsValue("photo_id") != null);
    }

    /** MainActivity itself needs the bound XMPPService, so only the start is checked. */
    static void assertStarted(Activity from, Class<?> to) {
        assertEquals(to.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    @Test
    public void theNewUserNamesThemselvesPicksAPhotoAndPassesTheIntroToTheMainScreen() throws Exception {
        CreateProfileActivity create = profileScreen("9171230030");
        type(create, R.id.activity_create_profile_edittext_first_name, "Pia");
        type(create, R.id.activity_create_profile_edittext_last_name, "Cruz");
        String uid = "pia" + System.nanoTime() % 100000;
        type(create, R.id.activity_create_profile_edittext_user_name, uid);
        create.findViewById(R.id.activity_create_profile_checkbox_allow_invite).performClick();
        pickPhoto(create, R.id.activity_create_profile_image, false);
        click(create, R.id.activity_create_profile_button_start);
        runUpload();
        IntroScreensActivity intro = next(create, IntroScreensActivity.class);
        assertEquals(uid, CoreApplication.getPrefsValue("unique_id"));
        assertTrue(CoreApplication.getBooleanPrefsValue("auto_invite", false));
        assertEquals("SKEY:" + CoreApplication.getSessionKey(), CoreApplication.getPrefsValue("account_password"));

        CustomViewPager pager = (CustomViewPager) intro.findViewById(R.id.viewPager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        TextView skip = (TextView) intro.findViewById(R.id.intro_skip);
        assertEquals(intro.getString(R.string.dialog_label_done), skip.getText().toString());
        skip.performClick();
        assertStarted(intro, MainActivity.class);
    }

    @Test
    public void aTakenUniqueIdIsRefused() {
        Backends.Account taken = Backends.registerThroughApp("+639171230031", "taken" + System.nanoTime() % 100000, "Ta", "Ken");
        CreateProfileActivity create = profileScreen("9171230032");
        type(create, R.id.activity_create_profile_edittext_first_name, "Other");
        type(create, R.id.activity_create_profile_edittext_last_name, "One");
        type(create, R.id.activity_create_profile_edittext_user_name, taken.uniqueId);
        click(create, R.id.activity_create_profile_button_start);
        waitFor("the error", () -> create.getString(R.string.error_duplicate_userid).equals(lastDialog()));
        assertEquals(null, shadowOf(create).getNextStartedActivity());
    }

    @Test
    public void theIntroIsSkippedOrSwipedOutOfAtTheEnd() {
        IntroScreensActivity intro = Robolectric.buildActivity(IntroScreensActivity.class).setup().get();
        intro.findViewById(R.id.intro_skip).performClick();
        assertStarted(intro, MainActivity.class);

        intro = Robolectric.buildActivity(IntroScreensActivity.class).setup().get();
        CustomViewPager pager = (CustomViewPager) intro.findViewById(R.id.viewPager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 100, 0));
        assertStarted(intro, MainActivity.class);
    }

    @Test
    public void heartLinksAsksToCompleteTheProfileDobGenderAndPhoto() throws Exception {
        Backends.registerThroughApp("+639171230033", "comp" + System.nanoTime() % 100000, "Com", "Plete");
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        HeartLinksGameActivity.showCheckSettingsDialog(host);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CompleteProfileActivity complete = next(host, CompleteProfileActivity.class);

        complete.findViewById(R.id.activity_complete_profile_edittext_dob).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) complete.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dateDialog = (DatePickerDialog) picker.getDialog();
        dateDialog.updateDate(1990, 2, 5);
        dateDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor("the dob saved", () -> "1990-3-5".equals(CoreApplication.getPrefsValue("dob")));

        complete.findViewById(R.id.activity_complete_profile_edittext_gender).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("the gender saved", () -> CoreApplication.getPrefsValue("gender") != null);

        pickPhoto(complete, R.id.activity_complete_profile_image, true);
        runUpload();
        assertNotNull(CoreApplication.getPrefsValue("photo_id"));

        CompleteProfileActivity again = Robolectric.buildActivity(CompleteProfileActivity.class).setup().get();
        assertEquals(DatePreference.summaryFormatter().format(DatePreference.formatter().parse("1990-03-05")),
                ((TextView) again.findViewById(R.id.activity_complete_profile_edittext_dob)).getText().toString());
    }
}
