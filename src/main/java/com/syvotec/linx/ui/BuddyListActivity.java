/*
 * Lets the user check one or more contacts and returns them to the calling activity as a result.
 * Intent extras choose the adapter mode and whether one loader or two run. Each loader's id is
 * also the group position its rows go into, so results from loaders 4 and 6 fill separate groups
 * named from R.array.ContactGroups. Typing in the search box stores the text in mCurFilter and
 * restarts the running loaders, whose onCreateLoader reads that field. An ImageFetcher with an
 * image cache supplies contact thumbnails to the adapter, and its settings are toggled in onPause
 * and onResume.
 */
package com.syvotec.linx.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.ui.adapter.ContactsExpandableListAdapter;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.CustomEditText;
import com.syvotec.linx.view.OverScrollExpandableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BuddyListActivity extends SherlockFragmentActivity implements View.OnClickListener,
	LoaderManager.LoaderCallbacks<ArrayList<Contact>>{

	ActionBar actionBar;
	private ContactsContentLoader contentLoader;
	private ContactsExpandableListAdapter mAdapter;
	private OverScrollExpandableListView expandableList;
	
	private ImageFetcher mImageFetcher;
	
	private int mImageThumbSize;
	
	LinearLayout progressContainer;
	String mCurFilter;
	CustomEditText searchEditText;
	RelativeLayout searchViewHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_contacts);
		super.onCreate(savedInstanceState);
		
		Bundle b = getIntent().getExtras();
		// These defaults apply only when there are no extras. If the bundle exists but lacks a
		// key, getInt gives 0 and getBoolean gives false, so only loader 4 runs.
		int mode = ContactsExpandableListAdapter.MODE_SELECT;
		boolean extras = true;
		if (b != null) {
			mode = b.getInt("list-mode");
			extras = b.getBoolean("show-all");
			Logger.d("List Mode: " + mode + " Show buddies & phone contacts: " + extras);
		}
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Select Buddy");
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
		
		// Thumbnail size in pixels, taken from the dp_40 dimension and used for both the fetcher
		// and the rounded placeholder.
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_40);

		// The ImageFetcher takes care of loading images into our ImageView children asynchronously
		setImageFetcher(new ImageFetcher(getBaseContext(), mImageThumbSize));
		getImageFetcher().setLoadingRoundedImage(R.drawable.ic_contact_picture_holo_light, mImageThumbSize);
		getImageFetcher().addImageCache(getSupportFragmentManager(), CoreApplication.getImageCacheParams(getBaseContext()));
		
		expandableList = (OverScrollExpandableListView) findViewById(R.id.fragment_contacts_expandableListView);
		progressContainer = (LinearLayout) findViewById(R.id.progressContainer);
		
		List<String> groups = Arrays.asList(getResources().getStringArray(R.array.ContactGroups));
		mAdapter = new ContactsExpandableListAdapter(this, mode);
		// Groups must be set before any load finishes, because onLoadFinished adds children by
		// group position.
		mAdapter.setGroups(groups);
		mAdapter.setImageFetcher(getImageFetcher());
		expandableList.setAdapter(mAdapter);

		searchViewHolder = (RelativeLayout) findViewById(R.id.layout_search_linearlayout);
		searchEditText = (CustomEditText) findViewById(R.id.search_edittext);

		searchEditText.setHint(getString(R.string.search_contacts_hint));
		searchEditText.addTextChangedListener(textWatcher);
		// Hidden at first. The over-scroll listener shows it when the list is pulled down at its
		// top, and versions that fail the Gingerbread check show it at once.
		searchViewHolder.setVisibility(View.GONE);
		
		if (Utils.hasGingerbread()) {
			expandableList.setOverScrollListener(new OverScrollExpandableListView.OverScrollListener() {
				@Override
				public void onOverScroll(int deltaX, int deltaY, boolean clampedX,
						boolean clampedY) {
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
		
		// With show-all, both loaders start; otherwise only loader 4 does, and the text watcher
		// then skips restarting 6 because getLoader(6) returns null.
		if (extras) {
			getSupportLoaderManager().initLoader(4, null, this);
			getSupportLoaderManager().initLoader(6, null, this);
		} else {
			getSupportLoaderManager().initLoader(4, null, this);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPause sets exit-early to true and flushes the cache; this line sets exit-early back to
		// false when the activity returns.
		getImageFetcher().setExitTasksEarly(false);
	}
	
	@Override
	protected void onPause() {
		// Paired with onResume: pause-work is cleared, exit-early is set to true and the cache is
		// flushed before the activity leaves the foreground.
		getImageFetcher().setPauseWork(false);
		getImageFetcher().setExitTasksEarly(true);
		getImageFetcher().flushCache();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	public void setImageFetcher(ImageFetcher mImageFetcher) {
		this.mImageFetcher = mImageFetcher;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_activity_create_chatroom, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
           onBackPressed();
           break;
        case R.id.menu_create_chatroom_done:
        	// Only checked contacts count. With at least one, the whole list goes back under
        	// contacts and its first entry under contact, with RESULT_OK. With none, a toast asks
        	// for a buddy and the screen stays open.
        	ArrayList<Contact> list = mAdapter.getCheckItems();
        	Logger.d("selected: " + list.size());
        	if (list.size() > 0) {
        		Contact contact = list.get(0);
	        	Intent mIntent = new Intent();
	    		// If the first entry is null, the result is still RESULT_OK but carries no extras.
	    		if (contact != null) {
	    			mIntent.putExtra("contacts", list);
	    			mIntent.putExtra("contact", contact);
	    		}
	    		setResult(RESULT_OK, mIntent);
	    		finish();
        	} else {
        		CoreApplication.showCenteredToast(getBaseContext(), getString(R.string.dialog_buddy_required), Toast.LENGTH_SHORT);
        	}
        	break;
		default:
			break;
        }

        return super.onOptionsItemSelected(item);
    }
 
    @Override
	public void onBackPressed(){
    	// finish runs before the transition override so that the slide-out animation applies to
    	// closing.
    	finish();
    	overridePendingTransition(R.anim.slideout_right, R.anim.slidein_left);
    }
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		public void onTextChanged(CharSequence newFilter, int arg1, int arg2, int arg3) {
			// Returns early when the text equals the last filter, or both are null, so unchanged
			// text does not trigger a reload.
			if ((mCurFilter == null && newFilter == null) || (mCurFilter != null
					&& mCurFilter.equals(newFilter))) {
				return;
			}
				// Cleared text becomes an empty string here, not null. Loader 6 is restarted only
				// when onCreate created it.
				mCurFilter = newFilter.toString();
				getSupportLoaderManager().restartLoader(4, null, BuddyListActivity.this);
				if (getSupportLoaderManager().getLoader(6) != null)
					getSupportLoaderManager().restartLoader(6, null, BuddyListActivity.this);
		}
		
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}
		
		public void afterTextChanged(Editable arg0) {
		}
	};
	
	//================================================================================
	// UI Events
	//================================================================================

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			
		}
	}

	@Override
	public Loader<ArrayList<Contact>> onCreateLoader(int id, Bundle args) {
    		Logger.d("<mCurFilter> " + mCurFilter + " <id> " + id);
    		// The id passed in stays on the loader, and onLoadFinished uses it as the group
    		// position. mCurFilter is read now, so each restart picks up the latest text.
    		contentLoader = new ContactsContentLoader(this, id, mCurFilter);
		return contentLoader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Contact>> loader, ArrayList<Contact> contacts) {
		// Hidden on the first callback, so with two loaders the spinner goes away when either one
		// finishes.
		progressContainer.setVisibility(View.GONE);
		Logger.d("loader != null ? " + (loader!=null) + 
				"  contacts != null ? " + (contacts!=null));
		if (loader != null && contacts != null &&
				mAdapter != null && expandableList != null) {
			// Rows are added to the group whose position equals the loader id; for example, loader
			// 4 fills group 4 and loader 6 fills group 6.
			mAdapter.addChildren(loader.getId(), contacts);
			expandableList.expandGroup(loader.getId());
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Contact>> loader) {}
	
	@Override
	public void onUserInteraction() {
		// Each interaction restarts the UserActivityUpdater countdown.
		UserActivityUpdater.startActivityUpdaterCountDown(this);
		super.onUserInteraction();
	}
}
