/*
 * Shows a list of partner contacts in the layout shared with the messages screen. A search box
 * above the list is hidden at first and appears when the list is overscrolled at its top; on
 * devices below API level 9 it is always shown. Tapping a row parses that contact's email field as
 * a URI and opens it with an ACTION_VIEW intent. Back and the home button both finish the activity
 * with a reverse slide, and each user interaction restarts the activity updater countdown.
 */
package com.syvotec.linx.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.ui.adapter.ContactsListAdapter;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.view.CustomEditText;
import com.syvotec.linx.view.OverScrollListView;

import java.util.ArrayList;

/**
 * Activity for showing the partners and their details
 * 
 */
public class PartnersActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {
	/** Layout: Overscroll list */
	private OverScrollListView list;
	/** Layout: Search **/
	private CustomEditText searchEditText;
	/** Layout: Search view container */
	private RelativeLayout searchViewHolder;

	/**
	 * List adapter
	 */
	private ContactsListAdapter adapter;

	/** Activity action bar */
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_messages); // Shared with Messages Fragment
		// Slides in from the right on opening; onBackPressed plays the mirrored pair on closing.
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The title is this screen's entry in the More menu items.
		actionBar.setTitle(MoreFragment.moreItems.get(MoreFragment.GRID_ITEM_PARTNERS));

		list = (OverScrollListView) findViewById(R.id.fragment_messages_listView);

		// Set up the adapter
		adapter = new ContactsListAdapter(this, 1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		// Set the search view
		searchViewHolder = (RelativeLayout) findViewById(R.id.layout_search_linearlayout);
		searchEditText = (CustomEditText) findViewById(R.id.search_edittext);
		searchEditText.setHint(getString(R.string.search_messages_hint));
		searchViewHolder.setVisibility(View.GONE);

		if (Build.VERSION.SDK_INT >= 9) {
			// Gingerbread and up

			list.setOverScrollListener(new OverScrollListView.OverScrollListener() {
				@Override
				public void onOverScroll(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
					// Show the search view when overscrolled at the top
					if (scrollY < 1 && list.getFirstVisiblePosition() == 0) {
						// Nothing on this screen hides the search view again, so once revealed it
						// stays visible.
						searchViewHolder.setVisibility(View.VISIBLE);
					}
				}
			});
		} else {
			// Below Gingerbread, set to always show
			searchViewHolder.setVisibility(View.VISIBLE);
		}

		// Fill in with partners
		adapter.setItems(getDummyPartners());

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home goes through onBackPressed so that it closes with the same reverse slide as the
			// back key.
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		finish();

		// Called after finish() so that the closing animation replaces the default exit
		// transition.
		overridePendingTransition(R.anim.slideout_right, R.anim.slidein_left);
	}

	/**
	 * Builds the list shown in onCreate: one contact whose email field holds a web address,
	 * because onItemClick opens that field as a URI.
	 */
	public ArrayList<Contact> getDummyPartners() {
		ArrayList<Contact> dummyPartners = new ArrayList<Contact>();
		Contact partner = new Contact();

		partner.displayname = "Smart";
		partner.email = "http://www.smart.com.ph/";
		partner.photoId2 = R.drawable.partner_smart;

		dummyPartners.add(partner);
		return dummyPartners;
	}

	@Override
	public void onUserInteraction() {
		Logger.d("");
		// Every touch or key event restarts the countdown before the normal interaction handling
		// runs.
		UserActivityUpdater.startActivityUpdaterCountDown(this);
		super.onUserInteraction();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter != null) {
			// The position comes from the clicked row, so it indexes within the adapter's items
			// when the list is non-empty.
			if (adapter.getCount() > 0) {
				Contact contact = adapter.getItem(position);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contact.email));
				startActivity(browserIntent);
			}
		}
	}
}
