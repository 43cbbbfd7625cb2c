/*
 * Hosts ImagePreviewFragment full screen and passes the launching intent's extras to it unchanged
 * as its arguments; the KEY_EXTRA_* constants are the extra names callers use. Every user
 * interaction restarts the user-activity countdown.
 */
package com.syvotec.linx.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvotec.linx.R;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.util.Logger;

public class ImagePreviewActivity extends SherlockFragmentActivity {
	public static final String KEY_EXTRA_MODE = "mode";
	public static final String KEY_EXTRA_PATH = "path";
	public static final String KEY_EXTRA_URI = "uri";
	public static final String KEY_EXTRA_CONTACT = "contact";
	public static final String KEY_EXTRA_BITMAP = "bitmap";
	public static final String KEY_EXTRA_IMAGE_CACHED_ID = "cached_id";
	public static final String KEY_EXTRA_CHATROOM = "chatroom";
	public static final String KEY_EXTRA_CHATROOM_NAME = "chatroom_name";
	public static final String KEY_EXTRA_PHOTOID = "photoId";
	public static final String KEY_EXTRA_URL = "url";

	public static final String KEY_EXTRA_ACTIVITY = "from_activity_name";
	public static final int ACTIVITY_MESSAGING = 1;
	public static final int ACTIVITY_CHATROOM = 2;

	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Image Preview");
		// On recreation the fragment manager restores the existing fragment, so adding another
		// would stack a duplicate.
		if (savedInstanceState != null) return;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ImagePreviewFragment fragment = new ImagePreviewFragment();
		fragment.setArguments(getIntent().getExtras());
		ft.add(android.R.id.content, fragment);
		ft.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			// Up finishes without the slide-out animation that the back key plays.
			finish();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slideout_right, R.anim.slidein_left);
	}

	@Override
	public void onUserInteraction() {
		Logger.d("");
		UserActivityUpdater.startActivityUpdaterCountDown(this);
		super.onUserInteraction();
	}
}
