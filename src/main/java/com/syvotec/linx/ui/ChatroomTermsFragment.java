/*
 * Sets the action bar title to the app name, then loads a bundled asset page into the inflated
 * layout's WebView once the host activity is ready.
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

/**
 * Shows the chat room terms page from the app assets in a WebView.
 */
@SuppressLint("NewApi")
public class ChatroomTermsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		// The container is passed only for layout parameters, since the fragment framework adds
		// the returned view itself.
		return inflater.inflate(R.layout.activity_document_webview, container, false);
	}

	private WebView webView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		getActivity().getActionBar().setTitle(getString(R.string.app_name));
		// The lookup works because onCreateView has already returned the layout that getView()
		// gives back.
		this.webView = (WebView) getView().findViewById(R.id.activity_document_webview);
		this.webView.loadUrl("file:///android_asset/chatroom_terms.html");
		super.onActivityCreated(savedInstanceState);
	}
}
