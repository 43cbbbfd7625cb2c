/*
 * Shows the app's terms page from the bundled assets in a WebView and sets the action bar title to
 * the app name.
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
public class TermsFragment extends Fragment
{
	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.activity_document_webview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		getActivity().getActionBar().setTitle(getString(R.string.app_name));

		webView = (WebView) getView().findViewById(R.id.activity_document_webview);
		webView.loadUrl("file:///android_asset/terms.html");
		
		super.onActivityCreated(savedInstanceState);
	}
}
