package com.syvotec.linx.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.ui.adapter.ContactsExpandableListAdapter;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.CustomEditText;
import com.syvotec.linx.view.OverScrollExpandableListView;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The contacts tab of MainActivity. The groups are the R.array.ContactGroups titles, and a group's
 * position is also the ContactsContentLoader mode and loader id that fills it: 3 new buddies, 4
 * all buddies, 6 phone contacts. Group 0 holds only the user's own entry. The buddies and phone
 * groups show the first GROUP_LIMIT contacts; their "See all" opens SeeAllContactsActivity in
 * that group's mode. A tapped contact opens LinxDialogFragment in the group's mode, and the own
 * entry opens the profile settings.
 */
public class ContactsFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<ArrayList<Contact>>, ExpandableListView.OnChildClickListener {

	/**
	 * Phone numbers that have no free SMS left. The phone group shows the free SMS label only for
	 * numbers not in here, and the contact dialog offers free SMS on the same rule. MessagingActivity1
	 * keeps it up to date from the server's remaining count.
	 */
	public static List<String> contactsWOFreeSMS = new ArrayList<String>();

	private static final int GROUP_ME = 0;
	private static final int GROUP_NEW_BUDDIES = 3;
	private static final int GROUP_BUDDIES = 4;
	private static final int GROUP_PHONE = 6;

	/**
	 * Contacts shown in a group that has "See all".
	 */
	private static final int GROUP_LIMIT = 10;

	private OverScrollExpandableListView expandableList;
	private LinearLayout progressContainer;
	private ContactsExpandableListAdapter adapter;
	private CustomEditText searchEditText;
	private ImageFetcher mImageFetcher;
	private String filter;

	/**
	 * MessagingActivity1 sends this when a number has used up its free SMS. Registered for the
	 * fragment's whole life, since the broadcast comes while the chat screen is in front.
	 */
	private final BroadcastReceiver phonebookGroupUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String min = intent.getStringExtra("min");
			if (!TextUtils.isEmpty(min) && !contactsWOFreeSMS.contains(min)) {
				contactsWOFreeSMS.add(min);
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_40);
		mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageFetcher.setLoadingRoundedImage(R.drawable.ic_contact_picture_holo_light, mImageThumbSize);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				CoreApplication.getImageCacheParams(getActivity()));
		getActivity().registerReceiver(phonebookGroupUpdateReceiver,
				new IntentFilter(CoreApplication.ACTION_PHONEBOOK_GROUP_UPDATE));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contacts, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		progressContainer = (LinearLayout) getView().findViewById(R.id.progressContainer);
		expandableList = (OverScrollExpandableListView) getView().findViewById(
				R.id.fragment_contacts_expandableListView);

		adapter = new ContactsExpandableListAdapter(getActivity(), ContactsExpandableListAdapter.MODE_REGULAR);
		adapter.setImageFetcher(mImageFetcher);
		adapter.setGroups(Arrays.asList(getResources().getStringArray(R.array.ContactGroups)));
		adapter.setOnSeeAllClickListener(new ContactsExpandableListAdapter.OnSeeAllClickListener() {
			@Override
			public void onSeeAllClick(int groupPosition) {
				Intent intent = new Intent(getActivity(), SeeAllContactsActivity.class);
				intent.putExtra("mode", groupPosition);
				startActivity(intent);
			}
		});
		expandableList.setAdapter(adapter);
		expandableList.setOnChildClickListener(this);
		// The group rows are headers only: a tap on one does not fold its contacts away.
		expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});

		List<Contact> me = new ArrayList<Contact>();
		me.add(getOwnContact());
		adapter.addChildren(GROUP_ME, me);
		expandGroups();

		searchEditText = (CustomEditText) getView().findViewById(R.id.search_edittext);
		searchEditText.setHint(getString(R.string.search_contacts_hint));
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Utils.hideSoftKey(getActivity(), searchEditText);
					handled = true;
				}
				return handled;
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && s.toString().length() > 0) {
					filter = s.toString();
				} else {
					filter = null;
				}
				// The loaders read the filter only when they are created.
				getLoaderManager().restartLoader(GROUP_NEW_BUDDIES, null, ContactsFragment.this);
				getLoaderManager().restartLoader(GROUP_BUDDIES, null, ContactsFragment.this);
				getLoaderManager().restartLoader(GROUP_PHONE, null, ContactsFragment.this);
			}
		});

		getLoaderManager().initLoader(GROUP_NEW_BUDDIES, null, this);
		getLoaderManager().initLoader(GROUP_BUDDIES, null, this);
		getLoaderManager().initLoader(GROUP_PHONE, null, this);
	}

	/**
	 * The user's own entry, from the profile preferences. With no roster type the adapter shows the
	 * "about" preference under it.
	 */
	private Contact getOwnContact() {
		Contact contact = new Contact();
		String firstName = CoreApplication.getPrefsValue(CoreApplication.PREF_KEY_FIRSTNAME);
		String lastName = CoreApplication.getPrefsValue(CoreApplication.PREF_KEY_LASTNAME);
		contact.unique_id = JidUtils.getUsername();
		// Same name rule as the roster rows: first and last name, else the unique id.
		if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
			contact.displayname = firstName + " " + lastName;
		} else {
			contact.displayname = contact.unique_id;
		}
		contact.jid = JidUtils.getUserAccount();
		String photoId = CoreApplication.getPrefsValue(CoreApplication.PREF_KEY_PHOTO_ID);
		contact.photoId = TextUtils.isEmpty(photoId) ? "NONE" : photoId;
		return contact;
	}

	private void expandGroups() {
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			expandableList.expandGroup(i);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(phonebookGroupUpdateReceiver);
		mImageFetcher.closeCache();
		super.onDestroy();
	}

	@Override
	public Loader<ArrayList<Contact>> onCreateLoader(int id, Bundle args) {
		ContactsContentLoader contentLoader = new ContactsContentLoader(getActivity(), id, filter);
		if (id == GROUP_BUDDIES || id == GROUP_PHONE) {
			contentLoader.setLimit(GROUP_LIMIT);
		}
		return contentLoader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Contact>> loader, ArrayList<Contact> contactsList) {
		progressContainer.setVisibility(View.GONE);
		if (contactsList != null) {
			adapter.addChildren(loader.getId(), contactsList);
			expandGroups();
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Contact>> loader) {
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		Logger.d("<groupPosition> " + groupPosition + " <childPosition> " + childPosition);
		Contact con = (Contact) adapter.getChild(groupPosition, childPosition);
		if (con != null) {
			if (groupPosition == GROUP_ME) {
				Intent profile = new Intent(getActivity(), ProfileSettingsActivity.class);
				profile.putExtra("isRoot", true);
				startActivity(profile);
			} else {
				LinxDialogFragment dialog = new LinxDialogFragment();
				Bundle extras = new Bundle();
				extras.putInt(LinxDialogFragment.DIALOG_KEY_MODE, groupPosition);
				extras.putParcelable("contact", con);
				if (groupPosition == GROUP_PHONE) {
					extras.putBoolean(LinxDialogFragment.DIALOG_KEY_FREE,
							!contactsWOFreeSMS.contains(con.number));
					// -1: the chat screen asks the server for the count.
					extras.putInt(LinxDialogFragment.DIALOG_KEY_REMAINING_FREE_SMS, -1);
				}
				dialog.setArguments(extras);
				dialog.show(getActivity().getSupportFragmentManager(), "dialog");
			}
		}
		return true;
	}
}
