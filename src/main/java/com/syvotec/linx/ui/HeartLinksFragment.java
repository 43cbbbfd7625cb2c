/*
 * Shows a fixed two-name list in the messages layout through a plain ArrayAdapter, with dark
 * one-pixel dividers, and hides the layout's search bar.
 */
package com.syvotec.linx.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvotec.linx.R;
import com.syvotec.linx.view.OverScrollListView;

public class HeartLinksFragment extends SherlockFragment {

	/**
	 * These two names are the only rows the list ever shows.
	 */
	String[] dummies = new String[] { "Alex", "Sam" };
	OverScrollListView list;
	RelativeLayout searchViewHolder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_messages, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Options-menu participation is enabled, though no menu callbacks are shown here.
		setHasOptionsMenu(true);
		list = (OverScrollListView) getView().findViewById(R.id.fragment_messages_listView);
		list.setDivider(new ColorDrawable(Color.DKGRAY));
		list.setDividerHeight(1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_heartlinks_item,
				R.id.list_heart_links_text_name, dummies);
		list.setAdapter(adapter);

		searchViewHolder = (RelativeLayout) getView().findViewById(R.id.layout_search_linearlayout);
		// The search bar belonging to the shared layout is hidden on this screen.
		searchViewHolder.setVisibility(View.GONE);

	}

}
