/*
 * Shows the device's phone contacts in one expandable group and lets the user send each of them an
 * invitation by SMS or email. A single loader, built in onCreateLoader, fetches the contacts using
 * the shared filter field. The search box's text watcher updates that field and then restarts the
 * loader. Each finished load installs a fresh adapter holding one group. Tapping a contact's
 * invite control calls the static inviteContact, which picks SMS, email or a choice dialog from
 * the fields the contact has. Both invite methods are public and static and take any Activity as
 * parent, so other screens can call them.
 */
package com.syvotec.linx.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.ui.adapter.ContactsExpandableListAdapter;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.view.CustomEditText;
import com.syvotec.linx.view.OverScrollExpandableListView;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;

public class AddBuddyActivity extends SherlockFragmentActivity 
	implements LoaderManager.LoaderCallbacks<ArrayList<Contact>>{
	
	ActionBar actionBar;
	OverScrollExpandableListView expandableList;
	ContactsContentLoader contentLoader;
	ContactsExpandableListAdapter adapter;
	LinearLayout progressContainer;
	
	private CustomEditText searchEditText;
	private RelativeLayout searchViewHolder;
	
	/**
	 * Search text that onCreateLoader reads. It is null rather than an empty string when the box
	 * is cleared, so the loader then gets no filter.
	 */
	String filter = null;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_contacts);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.menu_invite_contact));
		
		expandableList = (OverScrollExpandableListView) findViewById(R.id.fragment_contacts_expandableListView);

		// This first adapter stays empty until a load finishes, when onLoadFinished installs a new
		// one.
		adapter = new ContactsExpandableListAdapter(this, ContactsExpandableListAdapter.MODE_INVITE);
		expandableList.setAdapter(adapter);
		
		adapter.setOnInviteClickListener(new ContactsExpandableListAdapter.OnInviteClickListener() {
			public void onInviteClick(Contact contact) {
				inviteContact(AddBuddyActivity.this, contact);
			}
		});
		
		progressContainer = (LinearLayout) findViewById(R.id.progressContainer);

		searchViewHolder = (RelativeLayout) findViewById(R.id.layout_search_linearlayout);
		searchEditText = (CustomEditText) findViewById(R.id.search_edittext);

		searchEditText.setHint(getString(R.string.search_contacts_hint));
		searchViewHolder.setVisibility(View.GONE);
		
		// Only the search action is consumed, and it closes the keyboard. Other actions return
		// false and keep their default handling.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Utils.hideSoftKey(AddBuddyActivity.this, searchEditText);
					handled = true;
				}
				return handled;
			}
		});

		// Called during onCreate, so the slide-in animation applies to this activity's entrance;
		// onBackPressed plays the reverse.
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
		
		searchEditText.addTextChangedListener(new TextWatcher() {
				
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			}
				
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
				
			public void afterTextChanged(Editable editable) {
				// Reload the phone contacts with the current search text as filter
				if (editable != null && editable.toString().length() > 0) {
					filter = editable.toString();
				} else {
					filter = null;
				}
				// The filter must be set before this restart, because the restarted loader is
				// created in onCreateLoader from that field.
				getSupportLoaderManager().restartLoader(6, null, AddBuddyActivity.this);
			}
				
		});
		// The search bar starts hidden and appears when the user pulls down past the top of the
		// list, that is, an over-scroll with deltaY below 1 while item 0 is the first visible row.
		// Where the Gingerbread check fails, the bar is shown from the start.
		if (Utils.hasGingerbread()) {
			expandableList.setOverScrollListener(new OverScrollExpandableListView.OverScrollListener() {
				@Override
				public void onOverScroll(int deltaX, int deltaY, boolean clampedX, boolean clampedY) {
					if (deltaY < 1) {
						if (expandableList.getFirstVisiblePosition() == 0) {
							searchViewHolder.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		} else {
			searchViewHolder.setVisibility(View.VISIBLE);
		} 

		// Starts the first load; later text changes restart the same id with the new filter.
		getSupportLoaderManager().initLoader(6, null, this);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
               onBackPressed();
               break;
        }

        // After the Up button runs onBackPressed, super is still called and its result returned.
        return super.onOptionsItemSelected(item);
    }
 
    @Override
	public void onBackPressed(){
    	// finish comes first so that the transition override that follows applies to the closing
    	// animation.
    	finish();
    	overridePendingTransition(R.anim.slideout_right, R.anim.slidein_left);
    }

	@Override
	public Loader<ArrayList<Contact>> onCreateLoader(int id, Bundle args) {
		// Ignores id and args: the loader is built with id 6 and whatever filter holds at this
		// moment.
		contentLoader = new ContactsContentLoader(this, 6, filter);
		return contentLoader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Contact>> loader, ArrayList<Contact> contacts) {
		// The progress view is hidden on every callback, even when contacts is null and the list
		// is left unchanged.
		progressContainer.setVisibility(View.GONE);

		if (loader != null) {
			if (contacts != null) {
					// Each result replaces the list, so the group is rebuilt on a fresh adapter.
					adapter = new ContactsExpandableListAdapter(this, ContactsExpandableListAdapter.MODE_INVITE);
					adapter.setOnInviteClickListener(new ContactsExpandableListAdapter.OnInviteClickListener() {
						public void onInviteClick(Contact contact) {
							inviteContact(AddBuddyActivity.this, contact);
						}
					});
					expandableList.setAdapter(adapter);
    				// The single group sits at index 0, which addChildren and expandGroup then
    				// target.
    				adapter.addGroup("Phone");
					adapter.addChildren(0, contacts);
					expandableList.expandGroup(0);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Contact>> loader) {}
	
	@Override
    protected void onStop() {
        super.onStop();
    }
	
	/**
	 * Builds the message from the user's name with id plus the invitation string, then picks a
	 * channel. With both a number and an email, the user chooses in a dialog. With only a number,
	 * an SMS compose intent is sent carrying sms_body and displayname. With only an email, a
	 * chooser for a mailto intent is shown. A null contact, or one with neither field, does
	 * nothing.
	 */
	public static void inviteContact(Activity parent, Contact contact) {
		String text = "Hi, " + JidUtils.getFullNameWithId() + " " + parent.getString(R.string.invitation_text);
		if (contact != null) {
			if (contact.number != null && contact.email != null) {
				showInviteOptions(parent, contact, text);
			} else if (contact.number != null) {
				Uri uri = Uri.parse("smsto:" + contact.number);
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra("sms_body", text);
				intent.putExtra("displayname", contact.displayname);
				parent.startActivity(intent);
			} else if (contact.email != null) {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts("mailto", contact.email, null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, parent.getString(R.string.invite_title));
				emailIntent.putExtra(Intent.EXTRA_TEXT, text);
				parent.startActivity(Intent.createChooser(emailIntent, "Send email..."));
			}
		}		
	}
	
	/**
	 * The option's position picks the channel: 0 sends the SMS and 1 the email, so the order of
	 * R.array.inviteOPtions must match. Any other position does nothing.
	 */
	public static void showInviteOptions(final Activity parent,final Contact contact, final String text) {
		String[] options = parent.getResources().getStringArray(R.array.inviteOPtions);

		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
					case 0:
						Uri uri = Uri.parse("smsto:" + contact.number);
						Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
						intent.putExtra("sms_body", text);
						parent.startActivity(intent);
						break;
					case 1:
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
								Uri.fromParts("mailto", contact.email, null));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, parent.getString(R.string.invite_title));
						emailIntent.putExtra(Intent.EXTRA_TEXT, text);
						parent.startActivity(Intent.createChooser(emailIntent, "Send email..."));
						break;
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onUserInteraction() {
		Logger.d("");
		// Each touch or key press restarts the countdown kept by UserActivityUpdater.
		UserActivityUpdater.startActivityUpdaterCountDown(this);
		super.onUserInteraction();
	}
}
