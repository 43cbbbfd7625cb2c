/*
 * Shows a match screen for a candidate passed as the "contact" parcelable extra. It loads the
 * candidate's photo and the user's own photo (its id read from prefs) through one ImageFetcher
 * into two rounded views sized from the screen width, and shows both unique ids. Tapping the text
 * field runs a background lookup of the stored contact by the candidate's unique id; if one is
 * found, it opens MessagingActivity1 with that contact and finishes. The button just goes back.
 * The fetcher is created in onCreate, and onResume, onPause and onDestroy all use it, so they
 * depend on onCreate having set it.
 */
package com.syvotec.linx.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.syvotec.linx.R;
import com.syvotec.linx.api.ChatLinxCandidate;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.Utils.ScreenDimension;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.RoundedImageView;

public class MatchFoundActivity extends SherlockFragmentActivity implements
        OnClickListener {
    private int mImageThumbSize;
    private ImageFetcher mImageFetcher;
    RoundedImageView matchedPhoto, yourPhoto;
    /**
     * Stays null when there are no extras or no "contact" key; then both photos keep the
     * placeholder, the ids are not set and startMessaging does nothing.
     */
    ChatLinxCandidate matchBuddy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_match_found);

        Bundle b = getIntent().getExtras();
        Logger.d("(b != null) ? " + (b != null));
        if (b != null) {
            matchBuddy = b.getParcelable("contact");
        }

        // This pixel size serves both as the fetcher's image size and as the size of the rounded
        // loading placeholder.
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_200);
        setImageFetcher(new ImageFetcher(getBaseContext(), mImageThumbSize));
        getImageFetcher().setLoadingRoundedImage(
                R.drawable.ic_contact_picture_holo_light, mImageThumbSize);
        getImageFetcher().addImageCache(getSupportFragmentManager(),
                CoreApplication.getImageCacheParams(getBaseContext()));

        matchedPhoto = (RoundedImageView) findViewById(R.id.roundedImageView1);
        matchedPhoto
                .setImageResource(R.drawable.ic_contact_picture_holo_light);
        yourPhoto = (RoundedImageView) findViewById(R.id.roundedImageView2);
        yourPhoto.setImageResource(R.drawable.ic_contact_picture_holo_light);

        ScreenDimension screenDimension = Utils.getScreenDimension(this);
        int offset = getResources().getDimensionPixelOffset(R.dimen.dp_20);

        // The matched photo is a square as wide as the screen minus twice the offset, with that
        // offset on every side. For example, width 1080 and offset 60 give 960x960.
        LayoutParams lp = new LayoutParams(screenDimension.width - 2 * offset,
                screenDimension.width - 2 * offset);
        lp.setMargins(offset, offset, offset, offset);
        matchedPhoto.setLayoutParams(lp);

        // The user's photo is a square a third of (width - offset), right-aligned below the
        // matched photo. For width 1080 and offset 60 it is 340x340, with top margin -(340+60) =
        // -400. Below the matched photo's bottom margin of 60, that puts its top 340 above the
        // matched photo's bottom edge, so both bottoms line up and the small photo overlaps the
        // large one's corner.
        LayoutParams lp2 = new LayoutParams(
                (screenDimension.width - offset) / 3,
                (screenDimension.width - offset) / 3);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp2.addRule(RelativeLayout.BELOW, R.id.roundedImageView1);
        lp2.setMargins(0, -((screenDimension.width - offset) / 3 + offset), 0,
                0);
        yourPhoto.setLayoutParams(lp2);

        TextView match1 = (TextView) findViewById(R.id.match1);
        TextView match2 = (TextView) findViewById(R.id.match2);

        if (matchBuddy != null) {
            getImageFetcher().loadImage(
                    RestUrlGenerator.generatePhotoUrl(matchBuddy.photo_id),
                    matchedPhoto);
            // If no own photo id is stored, the user's view keeps the placeholder image.
            String myPhotoId = CoreApplication.getPrefsValue("photo_id");
            if (!TextUtils.isEmpty(myPhotoId)) {
                getImageFetcher().loadImage(
                        RestUrlGenerator.generatePhotoUrl(myPhotoId), yourPhoto);
            }
            match1.setText(matchBuddy.unique_id);
            match2.setText(CoreApplication.getPrefsValue("unique_id"));
        }

        Button chatLaterButton = (Button) findViewById(R.id.button1);
        chatLaterButton.setOnClickListener(this);

        // A click on the field starts messaging instead of typing here, so the field acts as a
        // trigger.
        EditText editText = (EditText) findViewById(R.id.editText1);
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("start messaging");
                startMessaging();
            }
        });

    }

    /**
     * The task reads its id from its constructor, so the execute argument is an empty array; an
     * empty or missing unique id starts no task.
     */
    private void startMessaging() {
        if (matchBuddy != null && !TextUtils.isEmpty(matchBuddy.unique_id)) {
            AsyncTaskExecutionHelper.executeParallel(
                    new GetContactAsyncTask(matchBuddy.unique_id), new String[0]);
        }
    }

    /**
     * Runs the database lookup off the main thread and handles the result on the UI thread in
     * onPostExecute.
     */
    private class GetContactAsyncTask extends AsyncTask<String, Void, Contact> {

        String uId;

        public GetContactAsyncTask(String uId) {
            this.uId = uId;
        }

        @Override
        protected Contact doInBackground(String... params) {
            Contact contact = null;
            if (!TextUtils.isEmpty(uId)) {
                contact = DatabaseUtils.getContactUsingUniqueId(uId);
            }
            return contact;
        }

        @Override
        protected void onPostExecute(Contact result) {
            super.onPostExecute(result);
            // A null result (no stored contact for that id) does nothing, leaving the user on this
            // screen.
            if (result != null) {
                try {
                    // Skips the launch if the activity is already closing before the lookup
                    // returns; finish then takes the match screen off the back stack.
                    if (!MatchFoundActivity.this.isFinishing()) {
                        Intent intent = new Intent(MatchFoundActivity.this,
                                MessagingActivity1.class);
                        intent.putExtra("contact", result);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    Logger.e("Exception", e);
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets image work run again after onPause told the fetcher to exit early.
        getImageFetcher().setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Work is unpaused so pending loads can see the exit-early flag and stop, then the cache
        // is flushed while the activity is in the background.
        getImageFetcher().setPauseWork(false);
        getImageFetcher().setExitTasksEarly(true);
        getImageFetcher().flushCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getImageFetcher().closeCache();
    }

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    public void setImageFetcher(ImageFetcher mImageFetcher) {
        this.mImageFetcher = mImageFetcher;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Only the "chat later" button is routed here; it behaves like the back key.
        case R.id.button1:
            onBackPressed();
            break;
        default:
            break;
        }
    }

}
