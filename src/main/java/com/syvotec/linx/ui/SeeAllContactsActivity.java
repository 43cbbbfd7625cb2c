/*
 * Shows the contacts of one group in a single-group expandable list with a live search filter. The
 * "mode" extra is an index into the ContactGroups array; it serves as the title, the loader id and
 * the choice of what a tap does. Each text change stores the filter and restarts the loader, and
 * onCreateLoader passes that filter to ContactsContentLoader. When loading finishes,
 * onLoadFinished adds the results to group 0 and expands it. Every user interaction restarts the
 * UserActivityUpdater countdown.
 */
package com.syvotec.linx.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.ui.adapter.ContactsExpandableListAdapter;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.view.CustomEditText;
import com.syvotec.linx.view.OverScrollExpandableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SeeAllContactsActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<ArrayList<Contact>>, ExpandableListView.OnChildClickListener{
	
	OverScrollExpandableListView expandableList;
	LinearLayout progressContainer;
	ContactsExpandableListAdapter adapter;
	ActionBar actionBar;
	ContactsContentLoader contentLoader;
	List<String> groupList;
	private CustomEditText searchEditText;
	/**
	 * Current search text, or null when the field is empty; it is read only when a loader is
	 * created.
	 */
	private String filter;
	
	/**
	 * Stays 0 when the intent has no extras, which selects the first group and the own-profile
	 * click behaviour.
	 */
	private int mode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_contacts);
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		groupList = Arrays.asList(getResources().getStringArray( R.array.ContactGroups ));
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			mode = extras.getInt("mode");
		}
		// The mode must be a valid index into ContactGroups, otherwise get throws.
		actionBar.setTitle(groupList.get(mode));
		progressContainer = (LinearLayout)findViewById(R.id.progressContainer);
		expandableList = (OverScrollExpandableListView)findViewById(R.id.fragment_contacts_expandableListView);
		adapter = new ContactsExpandableListAdapter(this, ContactsExpandableListAdapter.MODE_REGULAR);
		expandableList.setAdapter(adapter);
		expandableList.setOnChildClickListener(this);
		// A single blank-titled group at index 0 holds every load result.
		adapter.addGroup(" ");
		searchEditText = (CustomEditText) findViewById(R.id.search_edittext);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// The search key only hides the keyboard, since filtering already happens on every
				// text change.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Utils.hideSoftKey(SeeAllContactsActivity.this, searchEditText);
					handled = true;
				}
				return handled;
			}
		});
		searchEditText.setHint(getString(R.string.search_contacts_hint));
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && s.toString().length() > 0) {
					filter = s.toString();
				}else{
					filter = null;
				}
				// Restarting with the same id replaces the running loader, so onCreateLoader runs
				// again and picks up the new filter.
				getSupportLoaderManager().restartLoader(mode, null, SeeAllContactsActivity.this);
			}
		});
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
		// Reuses an existing loader for this id if there is one; otherwise one is created through
		// onCreateLoader.
		getSupportLoaderManager().initLoader(mode, null, this);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home : 
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// The reverse slide animation is set after finish so it applies to this activity's exit.
		finish();
		overridePendingTransition(R.anim.slideout_right, R.anim.slidein_left);
	}

	@Override
	public Loader<ArrayList<Contact>> onCreateLoader(int id, Bundle arg1) {
		// The filter is captured at creation, so each loader only knows the filter that was
		// current when it was made.
		contentLoader = new ContactsContentLoader(this, id, filter);
		return contentLoader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Contact>> loader,
			ArrayList<Contact> contactsList) {
		// Progress is hidden even when the result is null, so a failed load leaves the list as it
		// was.
		progressContainer.setVisibility(View.GONE);
		if(loader != null && contactsList != null){
			adapter.addChildren(0, contactsList);
			expandableList.expandGroup(0);
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Contact>> loader) {

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Logger.d("<groupPosition> " + groupPosition + " <childPosition> " + childPosition);
		Contact con = (Contact) adapter.getChild(groupPosition, childPosition);
		if(con != null){
			// Mode 0 opens the user's own profile whatever contact was tapped. Mode 4 opens
			// messaging with the contact, and mode 6 opens SMS messaging only when SMS_ENABLED is
			// set, doing nothing otherwise. Any other mode shows LinxDialogFragment, with the
			// group position passed as its "mode".
			switch(mode){
			case 0:
				//Show My profile
				Intent profile = new Intent(SeeAllContactsActivity.this, ProfileSettingsActivity.class);
				profile.putExtra("isRoot", true);
				startActivity(profile);
				break;
				
			case 4:
				//Start messaging with that contact
				Intent messageIntent = new Intent(SeeAllContactsActivity.this, MessagingActivity1.class);
				messageIntent.putExtra("contact", con);
				startActivity(messageIntent);
				break;
				
			case 6:
				//Start SMS activity with that contact
				if(CoreApplication.SMS_ENABLED){
					Intent smsIntent = new Intent(SeeAllContactsActivity.this, MessagingActivity1.class);
					smsIntent.putExtra("contact", con);
					smsIntent.putExtra("messaging_mode", MessagingActivity1.MODE_SMS);
					startActivity(smsIntent);
				}
				break;
			
			default:
				//Show Dialog
				LinxDialogFragment dialog = new LinxDialogFragment();
				Bundle extras = new Bundle();
				extras.putInt("mode", groupPosition);
				extras.putParcelable("contact", con);
				dialog.setArguments(extras);
				dialog.show(getSupportFragmentManager(), "dialog");
				break;
			}
		}
		// Every child click is reported as handled, including ones where the contact was null or
		// SMS is disabled.
		return true;
	}
	
	@Override
	public void onUserInteraction() {
		Logger.d("");
		// Any touch or key press restarts the activity-updater countdown before normal handling.
		UserActivityUpdater.startActivityUpdaterCountDown(this);
		super.onUserInteraction();
	}
}
