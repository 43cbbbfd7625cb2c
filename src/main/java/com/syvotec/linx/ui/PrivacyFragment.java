/*
 * Shows a bundled privacy page: the fragment inflates a layout holding a WebView and, once the
 * activity exists, loads an HTML file from the app's assets into it.
 */
package com.syvotec.linx.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvotec.linx.R;

@SuppressLint("NewApi")
public class PrivacyFragment extends Fragment {

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_document_webview, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		getActivity().getActionBar().setTitle(getString(R.string.app_name));
		
		// getView() is non-null here, because onCreateView has already returned the inflated
		// layout.
		webView = (WebView) getView().findViewById(R.id.activity_document_webview);
		webView.loadUrl("file:///android_asset/privacy.html");
		
		super.onActivityCreated(savedInstanceState);
	}
}
