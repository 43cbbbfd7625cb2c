/*
 * Shows the user's message threads in a list that a loader with id 0 fills. The static filter
 * field holds the search text, and each edit in the action bar search view or the fallback edit
 * text sets it and restarts the loader. A content observer, registered in onStart and removed in
 * onStop, restarts the same loader whenever chat messages or roster rows change, so deletions and
 * new messages refresh the list. A tap opens a thread through a background task that shows a
 * progress dialog, and a long press offers a delete that runs after confirmation. Thumbnail
 * loading pauses during flings, and the image cache is flushed on pause and closed on destroy.
 */
package com.syvotec.linx.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.MessageThread;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.adapter.MessageThreadListAdapter;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.TelephonyInfo;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.CustomEditText;
import com.syvotec.linx.view.LinxSearchView;
import com.syvotec.linx.view.OverScrollListView;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;

public class MessageThreadFragment extends RootFragment implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<MessageThread>>,
		AdapterView.OnItemLongClickListener {

	/**
	 * Request code for picking a contact in BuddyListActivity; onActivityResult acts only on
	 * results carrying this code.
	 */
	private static final int REQ_NEW_MSG = 0;

	private MessageThreadContentLoader contentLoader;
	private OverScrollListView list;
	private MessageThreadListAdapter adapter;
	/**
	 * Static, so every instance shares it; onCreateLoader reads it when a loader is built, so it
	 * must be set before restartLoader is called; null means no filtering.
	 */
	private static String filter;
	private LinearLayout emptyView;
	private Button startChatBtn;
	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;

	private SharedPreferences sharedPreferences;
	private View rootView;

	private RelativeLayout searchViewHolder;

	private CustomEditText searchEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Thumbnail edge in pixels, used both for fetched images and for the rounded placeholder
		// shown while they load.
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_80);
		mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageFetcher.setLoadingRoundedImage(R.drawable.ic_contact_picture_holo_light, mImageThumbSize);
		// The fetcher and its cache are set up here so they exist before onActivityCreated hands
		// the fetcher to the adapter.
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				CoreApplication.getImageCacheParams(getActivity()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_messages, container,
				false);
		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		emptyView = (LinearLayout) getView().findViewById(
				R.id.fragment_messages_emptyView);

		startChatBtn = (Button) getView().findViewById(R.id.btn_start_chat);
		startChatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getSherlockActivity(),
						BuddyListActivity.class);
				startActivityForResult(intent, REQ_NEW_MSG);
			}
		});

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Falls back to the app default colour when the user has stored none.
		int parentBackgroundColor = sharedPreferences.getInt(
				"display_background_color", CoreApplication.getDefaultColorOrDrawableResource(
						"display_background_color"));
		rootView.setBackgroundColor(parentBackgroundColor);

		list = (OverScrollListView) getView().findViewById(
				R.id.fragment_messages_listView);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		adapter = new MessageThreadListAdapter(getActivity(),
				MessageThreadListAdapter.MODE_CONTACTS);
		adapter.setImageFetcher(mImageFetcher);
		list.setAdapter(adapter);

		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Hold back image loading while the list is flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mImageFetcher.setPauseWork(true);
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});

		// The same preference key as the root background, so the list and the root view match.
		int listViewBackgroundColor = sharedPreferences
				.getInt("display_background_color",
						CoreApplication.getDefaultColorOrDrawableResource("display_background_color"));
		int dividerBackgroundColor = sharedPreferences
				.getInt("display_list_row_items_divider_background_color",
						CoreApplication.getDefaultColorOrDrawableResource("display_list_row_items_divider_background_color"));
		list.setBackgroundColor(listViewBackgroundColor);
		// setDivider replaces the divider height with the drawable's intrinsic height, so the
		// height from the layout is saved here and restored after the new colour drawable is set.
		int dividerHeight = list.getDividerHeight();
		list.setDivider(new ColorDrawable(dividerBackgroundColor));
		list.setDividerHeight(dividerHeight);

		searchViewHolder = (RelativeLayout) getView().findViewById(R.id.layout_search_linearlayout);
		searchEditText = (CustomEditText) getView().findViewById(
				R.id.search_edittext);
		searchEditText.setHint(getString(R.string.search_messages_hint));
		// Only the search IME action is consumed, and it just hides the keyboard; filtering
		// already happens on every keystroke through the text watcher.
		searchEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean done = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							Utils.hideSoftKey(getActivity(), searchEditText);
							done = true;
						}
						return done;
					}
				});
		searchEditText.setHint(getString(R.string.search_messages_hint));
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text sets filter to null, so the reload shows all threads rather than
				// matching an empty string.
				if (s != null && s.toString().length() > 0) {
					filter = s.toString();
				} else {
					filter = null;
				}
				getActivity().getSupportLoaderManager().restartLoader(0, null,
						MessageThreadFragment.this);
			}
		});
		// The in-layout search row starts hidden; onOptionsItemSelected shows it on devices
		// without Honeycomb.
		searchViewHolder.setVisibility(View.GONE);
		
		// Clears any query left in the static field by an earlier instance; initLoader reuses an
		// existing loader with id 0 instead of calling onCreateLoader.
		filter = null;
		getActivity().getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Undoes the early-exit flag set in onPause, so image loading resumes.
		mImageFetcher.setExitTasksEarly(false);
		Logger.d("");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unpausing first keeps work held by a fling from staying blocked; then pending tasks are
		// told to stop and cached images are written out.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		mImageFetcher.closeCache();
		Logger.d("onDestroy");
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		if (adapter != null) {
			// Opening runs on the parallel executor, so it does not wait behind deletions queued
			// on the serial one.
			MessageThread thread = (MessageThread) adapter.getItem(position);
			
			MessageThreadFragment.OpenMessageTask openMessageTask = new MessageThreadFragment.OpenMessageTask();
			AsyncTaskExecutionHelper.executeParallel(openMessageTask, thread);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again on every prepare, so the search view is rebuilt
		// and reset each time instead of keeping its old listeners and state.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(
				R.menu.menu_fragment_messages, menu);
		Logger.d("WHAT MessageThreadFragment onPrepareOptionsMenu");
		MenuItem item = menu.findItem(R.id.menu_fragment_messages_search_message);

		// Any failure while customising the search view is caught and printed, including a null
		// icon view, so the menu is still shown.
		try {
			final LinxSearchView searchView = (LinxSearchView) item.getActionView();
			
			searchView.reset();

			ImageView searchViewIcon = (ImageView) searchView
					.findViewById(R.id.abs__search_button);
			ImageView searchViewHintIcon = (ImageView) searchView
					.findViewById(R.id.abs__search_mag_icon);
			searchViewIcon.setImageResource(R.drawable.ic_action_search);
			searchViewHintIcon.setImageResource(R.drawable.ic_action_search);
			
			// Starts collapsed to the icon; expanding it is left to the user or to
			// onOptionsItemSelected.
			searchView.setIconifiedByDefault(true);
			searchView.setIconified(true);

			final MenuItem searchViewItem = item;
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Submitting only collapses the view, because onQueryTextChange has already
					// filtered.
					searchView.setIconified(true);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					Logger.d("WHAT QueryTextChanged2!: " + newText);
					// Same rule as the fallback edit text: an empty query becomes a null filter.
					if (newText != null && newText.length() > 0) {
						filter = newText;
					} else {
						filter = null;
					}

					getActivity().getSupportLoaderManager().restartLoader(0,
							null, MessageThreadFragment.this);

					return true;
				}
			});

			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View view, boolean queryTextFocused) {
					// When focus leaves and the query is empty, the action item collapses and the
					// query is cleared without submitting.
					if (!queryTextFocused) {
						if (!(searchView.getQuery().toString().length() > 0)) {
							searchViewItem.collapseActionView();
							searchView.setQuery("", false);
						}
					}
				}
			});
			searchView.setQueryHint(getString(R.string.search_messages_hint));
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Same action as the start-chat button: pick a contact and start a chat from the result.
		case R.id.menu_messages_new:
			Intent intent = new Intent(getSherlockActivity(),
					BuddyListActivity.class);
			startActivityForResult(intent, REQ_NEW_MSG);
			break;
		case R.id.menu_fragment_messages_search_message:
			try {
				// From Honeycomb on, the action view's iconified state is flipped; older devices
				// toggle the in-layout row instead, and clearing its text on hide fires
				// afterTextChanged, which resets filter and reloads.
				if (Utils.hasHoneycomb()) {
					LinxSearchView searchViewAni = (LinxSearchView) item
							.getActionView();
					searchViewAni.setIconified(!searchViewAni.isIconified() ? true
							: false);
				} else {
					if (searchViewHolder.getVisibility() == View.VISIBLE) {
						searchViewHolder.setVisibility(View.GONE);
						searchEditText.setText("");
						Utils.hideSoftKey(getActivity(), searchEditText);
					} else {
						searchViewHolder.setVisibility(View.VISIBLE);
						searchEditText.requestFocus();
						Utils.showSoftKey(getActivity());
					}
				}

			} catch (Exception t) {
				t.printStackTrace();
			}

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful pick that returns data is handled; a contact with a number opens in
		// SMS mode, and a smart number also gets the free-SMS flag with -1 as the remaining count.
		if (resultCode == Activity.RESULT_OK && data != null) {
			if (requestCode == REQ_NEW_MSG) {
				Contact contact = data.getParcelableExtra("contact");

				if (contact != null) {
					Intent intent = new Intent(getActivity(),
							MessagingActivity1.class);
					intent.putExtra("contact", contact);
					if (!TextUtils.isEmpty(contact.number)) {
						intent.putExtra("messaging_mode", MessagingActivity1.MODE_SMS);

						if (TelephonyInfo.isSmartNumber(contact.number)) {
							intent.putExtra("free_sms", true);
							intent.putExtra("no-remaining-free-sms", -1);
						}
					}
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public Loader<ArrayList<MessageThread>> onCreateLoader(int arg0, Bundle arg1) {
		// Both arguments are ignored; the loader takes the current static filter, so a restart is
		// the only way to apply a new query.
		contentLoader = new MessageThreadContentLoader(getActivity(), 0, filter);
		Logger.d("");
		return contentLoader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<MessageThread>> arg0,
			ArrayList<MessageThread> items) {
		// A non-empty result replaces the adapter items. An empty result clears the list, and shows
		// the empty view only when no chat messages are stored at all (not when a filter matches
		// nothing).
		if (items != null && items.size() > 0) {
			emptyView.setVisibility(View.GONE);
			if (adapter != null) {
				adapter.setItems(items);
				Logger.d("adapter: " + adapter.getCount());
			}
		} else {
			// An empty result shows the empty view only when the store holds no chat messages, so
			// a filter that matches nothing leaves the empty view as it was.
			if (DatabaseUtils.getChatMessagesCount() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				adapter.setItems(null);
			} else {
				adapter.setItems(null);
			}

		}

		// The loader's unread total goes to the main activity's tab badge; a failed cast or a
		// detached fragment skips it.
		try {
			if (getActivity() != null && arg0 != null) {
				((MainActivity) getActivity()).updateMessageTabCount(((MessageThreadContentLoader) arg0)
						.getTotalUnreadMessages());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The adapter keeps its last items; nothing is released here.
	 */
	@Override
	public void onLoaderReset(Loader<ArrayList<MessageThread>> arg0) {
	}

	/**
	 * The Handler is created when the fragment is constructed, so onChange runs on that thread's
	 * looper; any change restarts the loader with the current filter.
	 */
	private final ContentObserver messageObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {

			if (getActivity() != null)
			{
				if (getActivity().getSupportLoaderManager() != null)
					getActivity().getSupportLoaderManager().restartLoader(0,
							null, MessageThreadFragment.this);
			}
		}
	};

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.d("onDetach");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.d("onDestroyView");
	}

	@Override
	public void onStart() {
		super.onStart();

		Logger.d("onStart");
		// Both URIs are watched with descendants included, so changes to individual rows also
		// trigger a reload; nothing is registered while the activity is finishing.
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (getActivity().getContentResolver() != null) {
				getActivity()
						.getContentResolver()
						.registerContentObserver(DatabaseClassifier.ChatMessagesDB.CONTENT_URI,
								true, messageObserver);
				getActivity()
						.getContentResolver()
						.registerContentObserver(DatabaseClassifier.RosterDB.CONTENT_URI, true,
								messageObserver);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.d("onStop");
		if (messageObserver != null && getActivity() != null) {
			if (getActivity().getContentResolver() != null) {
				// Matches the registration in onStart, so the list reloads only while the fragment
				// is started.
				getActivity().getContentResolver().unregisterContentObserver(
						messageObserver);
			}
		}
	}

	/**
	 * Deletes one conversation by jid: the roster entry goes first for contacts of type 1, then
	 * every chat message row for that jid. The finally block clears the jid's notification even if
	 * deletion throws. Returns the number of message rows deleted, or 0 when no jid is given or
	 * deletion fails.
	 */
	private class MessageThreadDeleteTask extends
			AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			int count = 0;
			if (params != null && params.length > 0) {
				String jid = params[0];
				String selection = "jid == ?";
				try {
					Contact c = DatabaseUtils.getContactData(jid, null);
					if (c != null && c.type == 1) {
						DatabaseUtils.deleteRosterEntryFromDB(jid);
					}
					count = CoreApplication.getContext().getContentResolver()
							.delete(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, selection,
									new String[] { jid });
				} catch (Exception e) {
					Logger.e("delete:", e);
				} finally {
					MainActivity mainActivity = (MainActivity) getSherlockActivity();
					if (!TextUtils.isEmpty(jid) && mainActivity != null) {
						XMPPService xmppService = mainActivity.getXmppService();
						if (xmppService != null) {
							xmppService.clearNotification(jid);
						}
					}
				}
				Logger.d("Deleted thread ? " + count);
			}
			return count;
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (adapter != null) {
			MessageThread thread = (MessageThread) adapter.getItem(position);
			if (thread != null) {
				// The thread is identified by the jid of its latest message's sender; returning
				// true consumes the press so no item click follows.
				showMessageThreadOptions(thread.chatMessage.from.jid);
			}
		}
		return true;
	}

	public void showMessageThreadOptions(final String jid) {
		// A single option, so only index 0 reaches the confirmation.
		final CharSequence[] items = new CharSequence[] { getString(R.string.dialog_label_delete) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					showConfirmation(jid);
					break;
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void showConfirmation(final String jid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.dialog_confirm_delete_thread));

		builder.setPositiveButton(getString(R.string.dialog_label_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Serial execution makes deletions run one at a time in order; the list
						// refreshes through the content observer, not through this task's result.
						AsyncTaskExecutionHelper.executeSerial(
								new MessageThreadDeleteTask(), jid);
					}
				});

		builder.setNegativeButton(getString(R.string.dialog_label_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Shows a progress dialog, reads the stored "gamebots" value off the UI thread, and returns
	 * the sender contact of the thread's chat message. onPostExecute opens the messaging screen
	 * with that contact and the value, and dismisses the dialog whether or not a contact came
	 * back.
	 */
	private class OpenMessageTask extends AsyncTask<Object, Void, Object> {

		private String gamesJson;
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(getActivity());
        	progressDialog.setMessage("Opening message...");
			progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Read before the thread is checked, so it runs even when the thread or its message is
			// null.
			gamesJson = DatabaseUtils.getCDataDbValue("gamebots");
			MessageThread thread = (MessageThread) params[0];
			if (thread != null && thread.chatMessage != null) {
				return thread.chatMessage.from;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result != null)
			{
				try {
					if (result instanceof Contact && getActivity() != null) {
						Intent intent = new Intent(getActivity(), MessagingActivity1.class);
						Contact c = (Contact) result;
						intent.putExtra("contact", c);
						intent.putExtra("gamesJson", gamesJson);
						Contact chatPersonInfo = (Contact) result;
						// The free-SMS flag is added only for a jid that is neither valid nor a
						// chatroom and whose number is a smart number.
						if (!JidUtils.isValidJid(chatPersonInfo.jid) && !JidUtils.isFromChatroom(chatPersonInfo.jid)) {
							if (!TextUtils.isEmpty(chatPersonInfo.number)) {
								if (TelephonyInfo.isSmartNumber(chatPersonInfo.number)) {
									intent.putExtra("free_sms", true);
								}
							}
						}
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Dismissed in its own try so a failure in opening the screen still closes the dialog.
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
