/*
 * Displays a bundled HTML asset named by the intent's data string in a WebView, with slide
 * animations on entry and exit. Back steps through the page history before leaving, and every exit
 * through back or the home button reports RESULT_OK. Each user interaction restarts the
 * UserActivityUpdater countdown.
 */
package com.syvotec.linx.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvotec.linx.R;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.util.Logger;

public class DocumentWebViewActivity extends SherlockActivity {

	private WebView webView;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);

		setContentView(R.layout.activity_document_webview);

		webView = (WebView) findViewById(R.id.activity_document_webview);
		if (getIntent() != null && getIntent().getDataString() != null) {
			String filename = getIntent().getDataString().split(":")[1];
			webView.loadUrl("file:///android_asset/" + filename + ".html");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and leaves the screen only when there is no earlier
		// page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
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
		setResult(RESULT_OK);
		finish();
		// The exit animation is set after finish so it replaces the default closing transition.
		overridePendingTransition(R.anim.slideout_right, R.anim.slidein_left);
	}

	@Override
	public void onUserInteraction() {
		Logger.d("");
		UserActivityUpdater.startActivityUpdaterCountDown(this);
		super.onUserInteraction();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
