/*
 * Shows the chatrooms of one category, whose name arrives in the "get_rooms" extra, and lets the
 * user join, leave, delete or answer invitations for them. Rows come from a
 * ChatroomListContentLoader whose id is the list mode, built with the current search filter.
 * DiscoService refreshes the local rows from the server; that refresh is throttled through a
 * per-category maintenance entry, five minutes on resume and ten seconds for pull-to-refresh.
 * Broadcast receivers registered in onStart and removed in onStop track the connection and the
 * disco start, finish and failure; a finish for this category restarts the loader. Binding to
 * XMPPService in onStart gives the adapter and MucAsyncTask a service reference and installs a
 * listener that redraws the list on new messages.
 */
package com.syvotec.linx.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Group;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.DiscoService;
import com.syvotec.linx.service.MucAsyncTask;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.adapter.ChatroomCursorAdapter;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.DateUtils;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.CustomEditText;
import com.syvotec.linx.view.LinxSearchView;
import com.syvotec.linx.view.OverScrollListView;
import com.syvotec.linx.xmpp.LinxGroupChatInvitation;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.XmppMuc;
import com.syvotec.linx.xmpp.XmppNewMessageListener;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;

public class ChatroomListActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		LoaderManager.LoaderCallbacks<MatrixCursor>, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Column names handed to ChatroomCursorAdapter together with PROJECTION_TO; both arrays have
	 * four entries in matching order, so a column added or moved in one must be matched in the
	 * other.
	 */
	private static final String[] PROJECTION_FROM = { "_id",
			"ROOMNAME", "JID", "CATEGORY" };
	private static final int[] PROJECTION_TO = { R.id.expandable_list_child_mask,
			R.id.expandable_list_child_label, R.id.expandable_list_child_detail2, R.id.expandable_list_child_chatroom_participants };
	
	/**
	 * Set by onServiceConnected and setXmppService and cleared on disconnect; it can still be null
	 * when a tap starts a MucAsyncTask, and is passed on as it is.
	 */
	private XMPPService mBoundService;
	private SharedPreferences sharedPreferences;
	private OverScrollListView list;
	private LinxSearchView searchView;
	private RelativeLayout searchViewHolder;
	/**
	 * The values 0 to 2 are the indexes of the matching names in categories, which onResume relies
	 * on; any other category name maps to LMODE_ROOMS. The mode is also used as the loader id.
	 */
	public static final int LMODE_ACTIVE = 0;
	public static final int LMODE_INVITATIONS = 1;
	public static final int LMODE_MYCHATROOMS = 2;
	public static final int LMODE_ROOMS = 3;
	private ActionBar actionBar;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the main thread and may touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Category name from the "get_rooms" extra; when it is null or empty, onCreate builds no
	 * adapter or search field and onResume starts no loader.
	 */
	private String group;
	private TextView connectionStatus;
	/**
	 * Set to true as soon as bindService is called, not when the connection arrives, and back to
	 * false on unbind or disconnect; doUnbindService uses it so unbindService runs at most once
	 * per bind.
	 */
	private boolean mIsBound;
	/**
	 * Most recent loader from onCreateLoader; null until the first one exists, which is how
	 * startLoader decides between initLoader and restartLoader.
	 */
	private ChatroomListContentLoader chatroomListContentLoader;
	
	private ChatroomCursorAdapter adapter;
	/**
	 * Recomputed from group in each onResume before the loader starts.
	 */
	private int lMode = LMODE_ROOMS;
	private CustomEditText searchEditText;
	private SwipeRefreshLayout swipeRefreshLayout;
	
	// Image Fetcher
	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;
	
	/**
	 * Reads the category map from the database off the main thread. A non-empty result sets
	 * wCategories and rebuilds the menu if the create-room item is already there and hidden, so
	 * the item appears. If the menu has not been built yet, onCreateOptionsMenu reads wCategories
	 * itself later.
	 */
	public class GetUserRoomCategoriesTask extends AsyncTask<String, Void, Map<String, String>> {
		@Override
		protected Map<String, String> doInBackground(String... params) {
			return DatabaseUtils.getCategories();
		}
	
		@Override
		protected void onPostExecute(Map<String, String> result) {

			super.onPostExecute(result);
			try {
				if (result != null) {
					// An empty map counts like null: only "empty categories" is logged and
					// wCategories stays false.
					if (result.size() > 0) {
						Logger.d(result.size() + "  categories");
						wCategories = true;
						if (createRoom != null && !createRoom.isVisible())
							refreshMenu();
						return;
					}
				}
				Logger.d("empty categories");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static final String TAG_NAME = "name";
	public static final String TAG_NODE = "node";
	/**
	 * Time of the last finished load or disco completion; onRefresh measures the ten-second
	 * pull-to-refresh limit from it.
	 */
	private Date lastRefreshedDateTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the views once. The adapter, scroll pausing and search field are set up only for
		// a non-empty category, while the category lookup always runs at the end.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatroom_list);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			group = extras.getString("get_rooms");
		}
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// initialize the default image fetcher
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_40);
		// Thumbnails are decoded at the pixel size of dp_40, and the default chatroom icon is
		// shown rounded while an image loads.
		mImageFetcher = new ImageFetcher(getBaseContext(), mImageThumbSize);
		mImageFetcher.setLoadingRoundedImage(R.drawable.default_chatroom_icon, mImageThumbSize);
		mImageFetcher.addImageCache(getSupportFragmentManager(), CoreApplication.getImageCacheParams(getBaseContext()));
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		connectionStatus = (TextView) findViewById(R.id.connection_status);
		
		list = (OverScrollListView) findViewById(R.id.fragment_messages_listView);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#ff00ddff"),
				Color.parseColor("#ff99cc00"), Color.parseColor("#ffffbb33"),
				Color.parseColor("#ffff4444"));
		Logger.f("disco1", "groupName: "+group);

		if (!TextUtils.isEmpty(group)) {
			actionBar.setTitle(group);
			if (!TextUtils.isEmpty(group)) {
				// Only the "Invitations" category gets the invitation layout mode; every other
				// category uses the message mode.
				ChatroomCursorAdapter.ChatroomCursorAdapterMode mode = ChatroomCursorAdapter.ChatroomCursorAdapterMode.MODE_CHATROOM_MESSAGE;
				if (group.equals("Invitations")) {
					mode = ChatroomCursorAdapter.ChatroomCursorAdapterMode.MODE_CHATROOM_INVITATION;
				}
				// The adapter starts without a cursor; onLoadFinished supplies one through
				// swapCursor and onLoaderReset removes it.
				adapter = new ChatroomCursorAdapter(this,
						R.layout.expandable_list_child_item, null, PROJECTION_FROM, PROJECTION_TO,
						Integer.MIN_VALUE, mode);
				adapter.setImageFetcher(mImageFetcher);
				list.setAdapter(adapter);
				list.setDivider(null);
				list.setOnItemClickListener(this);
				list.setOnItemLongClickListener(this);
				list.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
						// Pause fetcher to ensure smoother scrolling when flinging
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
							mImageFetcher.setPauseWork(true);
						} else {
							mImageFetcher.setPauseWork(false);
						}
					}
	
					@Override
					public void onScroll(final AbsListView absListView, final int firstVisibleItem,
										 final int visibleItemCount, final int totalItemCount) {
					}
				});
				
				int listViewBackgroundColor = sharedPreferences.getInt("display_background_color", CoreApplication.getDefaultColorOrDrawableResource("display_background_color"));
				list.setBackgroundColor(listViewBackgroundColor);
				
				searchViewHolder = (RelativeLayout) findViewById(R.id.layout_search_linearlayout);
				searchEditText = (CustomEditText) findViewById(R.id.search_edittext);
				searchEditText.setHint(getString(R.string.search_chatrooms_hint));
				// The in-layout search field starts hidden; only the search menu item on
				// pre-Honeycomb devices shows it.
				searchViewHolder.setVisibility(View.GONE);
				
				searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	
					@Override
					public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
						boolean handled = false;
						// The search key only hides the keyboard, because filtering already
						// happens on each edit in afterTextChanged; returning true consumes the
						// search action and other actions pass through.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							
							Utils.hideSoftKey(ChatroomListActivity.this, searchEditText);
							handled = true;
						}
						return handled;
					}
				});
				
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
					// An emptied field sets filter to null rather than "". Restarting the loader
					// makes onCreateLoader build a new loader that reads the new filter; without
					// the restart the change would not show.
					if (s != null && s.toString().length() > 0) {
						filter = s.toString();
					} else {
						filter = null;
					}
					getSupportLoaderManager().restartLoader(lMode, null, ChatroomListActivity.this);
				}
				});
				}
			}
		// Runs on the parallel executor so the category query does not wait behind serial
		// MucAsyncTasks.
		AsyncTaskExecutionHelper.executeParallel(new GetUserRoomCategoriesTask());
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		Logger.d("refresh", "Content Changed");
	}
	
	private void startDiscoService() {
		// DiscoService gets the category under the same "get_rooms" key; its outcome comes back
		// only through the disco broadcasts handled by the receivers below.
		Logger.d("refresh", "Starting Service");
		Logger.jsonToString("disco1", group);
		Intent i = new Intent(this, DiscoService.class);
		i.putExtra("get_rooms", group);
		startService(i);		
	}

	@Override
	protected void onStart() {
		// Binding and the four registrations here are undone one for one in onStop; Android throws
		// IllegalArgumentException when unregistering a receiver that is not registered, so the
		// two lists must stay in step.
		super.onStart();
		doBindService();
		registerReceiver(connectivityReceiver,	new IntentFilter("com.syvotec.linx.action.XMPP.CONNECTION_CHANGED"));
		registerReceiver(discoServiceStartedReceiver,	new IntentFilter("com.syvotec.linx.action.XMPP.ACTION_DISCO_SERVICE_STARTED"));
		registerReceiver(discoServiceCompletedReceiver,	new IntentFilter("com.syvotec.linx.action.XMPP.ACTION_DISCO_SERVICE_COMPLETED"));
		registerReceiver(discoServiceNotCompletedReceiver,	new IntentFilter("com.syvotec.linx.action.XMPP.ACTION_DISCO_SERVICE_INCOMPLETE"));
	}
	
	// Category names whose index is the matching list mode
	private static final String[] categories = new String[] {"Active", "Invitations", "My Chat Rooms"};
	/**
	 * Current search text, or null for no filter; onCreateLoader reads it, so a change takes
	 * effect only after the loader is restarted.
	 */
	String filter = null;
	/**
	 * True once the category lookup found at least one category; it decides whether the
	 * create-room menu item is visible.
	 */
	boolean wCategories = false;

	@Override
	protected void onResume() {
		// Stops the previous loader before the mode is recomputed, so it does not deliver rows
		// while onResume decides whether a disco is needed.
		if (chatroomListContentLoader != null) 
			chatroomListContentLoader.stopLoading();
		
		mImageFetcher.setExitTasksEarly(false);
		
		if (!TextUtils.isEmpty(group)) {
			// group is chatroom category
			List<String> categoryList = Arrays.asList(categories);
			// Maps the category name to a mode by its index, for example "Invitations" gives 1,
			// LMODE_INVITATIONS; a name such as "Sports" is not in the array and gives 3,
			// LMODE_ROOMS.
			if (categoryList.contains(group)) {
				int position = categoryList.indexOf(group);
				lMode = position;
			} else {
				lMode = 3;
			}
			
			switch (lMode) {
			// Active and Invitations start no disco here; the spinner is only shown and is hidden
			// again by onLoadFinished, which hides it for every mode but LMODE_ROOMS.
			case LMODE_ACTIVE:
			case LMODE_INVITATIONS:
				setSwipeRefreshLayoutVisible(true);
				break;
			case LMODE_MYCHATROOMS:
			case LMODE_ROOMS:
				// is category new to local db ?
				boolean isCategoryExistingInChatroomMaintenance = DatabaseUtils.isChatroomCategoryExistingInChatroomMaintenance(group);
				Logger.f("maintenance", "is ChatroomCategory: "+group+" Existing?: "+isCategoryExistingInChatroomMaintenance+" mode: "+lMode);
				boolean isRefreshValid = true;
				if (!isCategoryExistingInChatroomMaintenance) {
					// category is new to local db
					DatabaseUtils.addOrUpdateChatroomsMaintenanceEntry(group); // add category entry to ch maintenance table
					startDiscoService();
				} else {
					// category is existing...
					// this category chatrooms have already been fetched in the past
					// can refresh ?
					Date chatroomCategoryLastUpdated = DatabaseUtils.getChatroomsMaintenanceLastUpdatedEntry(group);
					// The interval is in milliseconds, as the log below shows. Example: updated 3
					// minutes ago gives 180000, below 300000, so no disco runs and only the stored
					// rows are shown; 6 minutes gives 360000 and a disco starts.
					long dateTimeInterval = DateUtils.getInterval(chatroomCategoryLastUpdated, new Date());
					final long MINUTE = 60 * 1000;
					if (dateTimeInterval < (5 * MINUTE)) {
						// too early to refresh: 
						isRefreshValid = false;
					}
					Logger.f("maintenance", "Chatroom Category: "+group+" was refreshed "+dateTimeInterval+"ms ago... valid for refresh?: "+isRefreshValid);
					if (isRefreshValid) {
						startDiscoService();
					}
				}
				break;
			}
			
			// The loader runs whether or not a disco started, so stored rows appear at once; a
			// later disco completion restarts it with fresh rows.
			startLoader();
		}
		// Runs even without a category; notifyAdapter does nothing when no adapter was built.
		notifyAdapter();
		super.onResume();
	}

	private void startLoader() {
		// The first call creates the loader with the current mode; later calls restart it so
		// onCreateLoader builds a new one with the current mode and filter.
		if (chatroomListContentLoader == null) {
			Logger.f("ChatroomListContentLoader", "initLoader");
			getSupportLoaderManager().initLoader(lMode, null, this);
		} else {
			Logger.f("ChatroomListContentLoader", "restartLoader");
			getSupportLoaderManager().restartLoader(lMode, null, this);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Flush any cache to disk.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		Logger.d("disco", "onPause Disco");
		// The "stop" extra goes through startService, so the service receives the stop request as
		// a new start command while the screen is not in front.
		Intent i = new Intent(this, DiscoService.class);
		i.putExtra("stop", true);
		startService(i);
		if (chatroomListContentLoader != null)
			chatroomListContentLoader.stopLoading();
	}

	@Override
	protected void onStop() {
		Logger.d("");
		// Any load in progress is cancelled before the service is unbound and receivers removed.
		if (chatroomListContentLoader != null)
			chatroomListContentLoader.cancelLoad();
		// Clears the category that setXmppService set on the service, and must run before the
		// unbind below while the reference is still set.
		if (mBoundService != null) {
			mBoundService.setCurrentOpenedChatroomCategory(null);
		}
		doUnbindService();
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(discoServiceStartedReceiver);
		unregisterReceiver(discoServiceCompletedReceiver);
		unregisterReceiver(discoServiceNotCompletedReceiver);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Closes the image cache opened in onCreate; onPause already flushed it.
		mImageFetcher.closeCache();
		super.onDestroy();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
	} 
	
	
	private ServiceConnection mConnection = new ServiceConnection() {
    	// Stores the service, installs the message listener through setXmppService, hands the
    	// service to the adapter on the main thread, then shows the connection status or hides the
    	// banner when already connected.
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		// This is called when the XMPPService connection has been established, giving us the service object we can use to interact with the service.  Because we have bound to a explicit
    		// service that we know is running in our own process, we can cast its IBinder to a concrete class and directly access it.
    		mBoundService = ((XMPPService.LocalBinder)service).getService();
    		Logger.d("Service connected <status> "+mBoundService.getConnectionStatus());
    		setXmppService(((XMPPService.LocalBinder)service).getService());
    		ChatroomListActivity.this.runOnUiThread(new Runnable() {
				public void run() {

					// The adapter is null when the activity was opened without a category.
					if (ChatroomListActivity.this.adapter != null) {
						ChatroomListActivity.this.adapter.setmBoundService(mBoundService);
						notifyAdapter();
					}
				}
			});
    		int status = mBoundService.getConnectionStatus();
    		if (status == XmppManager.CONNECTED) {
    			handler.post(new Runnable() {
    				@Override
    				public void run() {
    					connectionStatus.setVisibility(View.GONE);
    				}
    			});
    		} else {
    			updateStatusStr(status, XmppManager.statusAsString(status));
    		}
    	}

    	// Clearing mIsBound here makes the doUnbindService in onStop skip unbindService for a
    	// connection that is already gone.
    	public void onServiceDisconnected(ComponentName className) {
    		// This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.  Because it is running in our same process, we should never see
    		// this happen.
    		mBoundService = null;
    		mIsBound = false;
    		setXmppService(null);
    		Logger.d("Service disconnected");
    	}
    	};
    	
    	
    /**
     * XmppManager reads the connectivity intent and reports the new status through the callback,
     * which is forwarded to the banner in updateStatusStr.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    		XmppManager.onConnectivityChangeReceived(context, intent, new XmppManager.OnConnectivityChangeReceivedListener() {
    			@Override
    			public void updateStatusStr(int status, String stat) {
    				Logger.i("Receive ng Change!");
    				ChatroomListActivity.this.updateStatusStr(status, stat);
    			}
    		});
    	}
    };
    
    private final BroadcastReceiver discoServiceStartedReceiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    		// Shows the spinner when a disco starts, unless a pull-to-refresh already shows it.
    		if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing())
    			setSwipeRefreshLayoutVisible(true);
    	}
    };
    
    private final BroadcastReceiver discoServiceCompletedReceiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    		// Acts only on broadcasts that name a category. lastRefreshedDateTime is stamped for
    		// any named category, but the maintenance entry, spinner and loader are touched only
    		// when the name equals this activity's category and the activity is not finishing.
    		Logger.d("refresh", "Ending Service");
    		Logger.f("refresh", "finished loading chatrooms! Intent: "+intent+" Chatroom Category: "+group);
    		if (intent != null) {
    			String chatroomGroupName = intent.getStringExtra("chatroom_grp_name");
    			Logger.f("refresh", "Intent ChatroomGroupname: "+chatroomGroupName);
    			if (!TextUtils.isEmpty(chatroomGroupName)) {
	    			lastRefreshedDateTime = new Date();
	    			if (!TextUtils.isEmpty(group) && group.equals(chatroomGroupName) && !ChatroomListActivity.this.isFinishing()) {
	    				// Stamping the entry here starts the five-minute throttle that onResume
	    				// checks from this completion.
	    				DatabaseUtils.addOrUpdateChatroomsMaintenanceEntry(chatroomGroupName);
	    				if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
	    					setSwipeRefreshLayoutVisible(false);
	    				// Restarting, not just notifying, is needed because only a new loader
	    				// query reads the rows the disco stored.
	    				getSupportLoaderManager().restartLoader(lMode, null, ChatroomListActivity.this);
	    			}
    			}
    		}
    	}
    };
    
    private final BroadcastReceiver discoServiceNotCompletedReceiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    		// The loader is stopped for any non-null intent, with or without a category name; the
    		// spinner is left as it is.
    		Logger.f("ChatroomListContentLoader", "Disco Not Completed!");
    		if (intent != null) {
    			String chatroomGroupName = intent.getStringExtra("chatroom_grp_name");
    			Logger.f("ChatroomListContentLoader", "Intent ChatroomGroupname: "+chatroomGroupName);
    			if (!TextUtils.isEmpty(chatroomGroupName)) {
    				// This deletes the entry for the broadcast's category. The next onResume for
    				// that category then treats it as new and runs the disco again without
    				// waiting 5 minutes.
    				DatabaseUtils.deleteChatroomsMaintenanceEntry(chatroomGroupName);
    			}
    			if (chatroomListContentLoader != null) {
    				chatroomListContentLoader.stopLoading();
    			}
    		}
    	}
    };
    
    void doBindService() {
    	// Establish a connection with the service.  We use an explicit class name because we want a specific service implementation that we know will be running in our own process (and thus
    	// won't be supporting component replacement by other applications).
    	Logger.d("doBindService");
    	// Binds with BIND_AUTO_CREATE, so the service is created if it is not running; the session
    	// expiration check runs on every onStart.
    	Intent serviceIntent = new Intent(this, XMPPService.class);
    	bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    	mIsBound = true;
    	CoreApplication.checkSessionExpiration(this);
    }

    void doUnbindService() {
    	Logger.d("mIsBound ? "+mIsBound);
    	if (mIsBound) {
    		// Detach our existing connection.
    		unbindService(mConnection);
    		mIsBound = false;
    	}
    }
    
    /**
     * runOnUiThread runs the update at once on the main thread and posts it otherwise, so this can
     * be called from any thread. It only redraws the current cursor; new rows need a loader
     * restart.
     */
    private void notifyAdapter() {
		if (adapter != null) {
			
			ChatroomListActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					adapter.notifyDataSetChanged();
				}
			});
		}
    	
    }
    
	public void setXmppService(final XMPPService xservice) {
	    // The listener and open category are set only when a category exists, while the reference
	    // below is stored in every case, including null from onServiceDisconnected.
	    if (xservice != null && group != null && !TextUtils.isEmpty(group)) {
	    	xservice.setCurrentOpenedChatroomCategory(group);
	    	xservice.setNewMessageListener(new XmppNewMessageListener() {
				
				@Override
				public void receivedNewMessage(final String from, String messageBody, final boolean silent_notification, Message newMessage) {
					
					Message.Type type = newMessage.getType();
					// Groupchat messages get no extra handling; like every other type they fall
					// through to notifyAdapter.
					if (type == Message.Type.groupchat) {
						
					} else if (type == Message.Type.normal && group.equals("Invitations")) {
						ExtensionElement x = newMessage.getExtension("jabber:x:conference");
						if (x != null && x instanceof LinxGroupChatInvitation) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									xservice.clearNotification(from);
								}
							});
						}
					}
					
					notifyAdapter();
				}
	
				@Override
				public void receivedMessageError(String from, String error_msg, boolean silent_notification) {
				}

			});
	    }
	    this.mBoundService = xservice;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuItem sort = null;
		if (lMode == LMODE_MYCHATROOMS) {
			getSupportMenuInflater().inflate(R.menu.menu_activity_mychatroom, menu);
			createRoom = menu.findItem(R.id.menu_mychatroom_add_chatroom);
			sort = menu.findItem(R.id.menu_mychatroom_sort);
			Logger.d("wCategories "+wCategories);
			// The create-room item is shown only after the category lookup found categories; that
			// task rebuilds the menu when it finishes later.
			if (wCategories) 
				createRoom.setVisible(true);
			 else 
				createRoom.setVisible(false);
			
		} else if (lMode == LMODE_ROOMS || lMode == LMODE_ACTIVE) {
			try {
			getSupportMenuInflater().inflate(R.menu.menu_activity_chatrooms_list, menu);
			sort = menu.findItem(R.id.menu_activity_chatrooms_list_sort);
			// searchView is kept between rebuilds, so null means this is the first build; later
			// rebuilds, such as after a sort change, reset the query to empty below.
			boolean isFirstTimeCreateOptions = searchView == null ? true : false;
			final MenuItem searchViewItem = menu.findItem(R.id.menu_activity_chatrooms_list_search_chatroom);
			searchView = (LinxSearchView) searchViewItem.getActionView();
			
			// The search button and hint icons are found by their ActionBarSherlock ids and both
			// given the same search icon.
			ImageView searchViewIcon = (ImageView) searchView.findViewById(R.id.abs__search_button);
			ImageView searchViewHintIcon = (ImageView) searchView.findViewById(R.id.abs__search_mag_icon);
			searchViewIcon.setImageResource(R.drawable.ic_action_search);
			searchViewHintIcon.setImageResource(R.drawable.ic_action_search);
			
			searchView.setIconifiedByDefault(true);
			searchView.setIconified(true);
	
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	
				@Override
				public boolean onQueryTextSubmit(String query) {
					searchView.setIconified(true);	
					return true;
				}
	
				@Override
				public boolean onQueryTextChange(String newText) {
					// Same rule as the in-layout field: empty text gives a null filter, and the
					// loader restarts on every change.
					if (newText != null && newText.length() > 0) {
						filter = newText;
					} else {
						filter = null;
					}
					getSupportLoaderManager().restartLoader(lMode, null, ChatroomListActivity.this);
	
					return true;
				}
			});
			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
	
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus collapses the search item only when the query is empty, so a typed
				// filter stays visible.
				if (!hasFocus) {
					if (searchView.getQuery().toString().length() == 0) {
						searchViewItem.collapseActionView();
						searchView.setQuery("", false);
					}
				}
				}
			});
			searchView.setQueryHint(getString(R.string.search_chatrooms_hint));
			if (!isFirstTimeCreateOptions) {
				searchView.setQuery("", true);
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (sort != null) {
			// "chatrooms_order" defaults to true, which shows the alphabetical sort icon; false
			// shows the other sort icon.
			boolean ChatroomListOrder = CoreApplication.getBooleanPrefsValue("chatrooms_order", true);
			if (ChatroomListOrder) {
				sort.setIcon(R.drawable.ic_sort_by_alpha_white_24dp);
			} else {
				sort.setIcon(R.drawable.ic_sort_white_24dp);
			}
			
		}
		
		return true;
	}
	
	public void showSortOptions() {
		try {
		// The choice index sets "chatrooms_order": 0, Name, stores true and 1, Participants,
		// stores false. The menu is rebuilt for the icon and startLoader restarts the loader,
		// since one exists by then.
		final String[] items = { "Name", "Participants" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Sort by:");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	boolean m = true;
		    	if (item == 1)
		    		m = false;
		    	CoreApplication.putPrefsValue("chatrooms_order", m);
		    	refreshMenu();
		    	startLoader();
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		} catch (Exception e) {
			Logger.e("Exception", e);
		}
	}

	/**
	 * Null until the My Chat Rooms menu is inflated; the category lookup checks it before
	 * rebuilding the menu.
	 */
	MenuItem createRoom;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_activity_chatrooms_list_clear_chatrooms:
			// Deleting the maintenance entry together with the rows means the next onResume treats
			// the category as new and starts a disco without waiting five minutes.
			DatabaseUtils.deleteChatroomsMaintenanceEntry(group);
			DatabaseUtils.deleteChatroomByCategory(group);
			getSupportLoaderManager().restartLoader(lMode, null, this);
			
			break;
		case R.id.menu_activity_chatrooms_list_sort:
		case R.id.menu_mychatroom_sort:
			showSortOptions();
			break;
		case R.id.menu_mychatroom_add_chatroom:
			String storedUsername = JidUtils.getUsername();
			// Without a stored username the one-argument nickname dialog opens, which goes on to
			// CreateChatroomActivity only after the server accepts the nickname.
			if (TextUtils.isEmpty(storedUsername)) {
				getNickDialog(searchViewHolder);
				break;
			}
			Intent i = new Intent(ChatroomListActivity.this, CreateChatroomActivity.class);
			i.putExtra("isRoot", true);
			startActivity(i);
			break;
		case R.id.menu_fragment_chatrooms_search_chatroom:
			searchView.setIconified(searchView.isIconified() ? false : true);
			// Before Honeycomb the in-layout search field is toggled as well: hiding it clears its
			// text and the keyboard, showing it focuses the field and opens the keyboard.
			if (!Utils.hasHoneycomb()) {
				if (searchViewHolder.getVisibility() == View.VISIBLE) {
					searchViewHolder.setVisibility(View.GONE);
					searchEditText.setText("");
					Utils.hideSoftKey(this, searchEditText);
					break;
				}
				searchViewHolder.setVisibility(View.VISIBLE);
				searchEditText.requestFocus();
				Utils.showSoftKey(this);
			}
			break;
			
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressLint("NewApi")
	private void refreshMenu() {
		// Honeycomb and later rebuild the platform menu directly; older versions use the support
		// call.
		if (Utils.hasHoneycomb()) {
			invalidateOptionsMenu();
		} else {
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onBackPressed() {
		// finish runs first, then the reverse slide, mirroring the animation set in onCreate.
		finish();
		overridePendingTransition(R.anim.slideout_right, R.anim.slidein_left);
	}

	public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
		// Reads the tapped row from the adapter's cursor by column name, so the loader's cursor
		// must include JID, CATEGORY, NODE, ROOMNAME and INVITATION; a row with an empty JID is
		// ignored.
		Cursor c = (Cursor) adapter.getItem(position);
		final String roomJid = c.getString(c.getColumnIndex("JID"));
		final String category = c.getString(c.getColumnIndex("CATEGORY"));
		final String node = c.getString(c.getColumnIndex("NODE"));
		String name = c.getString(c.getColumnIndex("ROOMNAME"));
		String invitation = c.getString(c.getColumnIndex("INVITATION"));
		if (!TextUtils.isEmpty(roomJid)) {
			// In invitation mode the row is turned into a Chatroom and the accept/reject dialog
			// decides. Otherwise a code-6 MucAsyncTask runs whose success runnable starts a code-0
			// task with the stored username, and whose failure runnable asks for a nickname.
			if (lMode == LMODE_INVITATIONS) {
				Chatroom chatroom = new Chatroom();
				chatroom.jid = roomJid;
				chatroom.group = new Group();
				chatroom.group.name = category;
				chatroom.group.node = node;
				chatroom.roomName = name;
				chatroom.groupChatInvitation = invitation;
				showInviteConfirmation(chatroom);
			} else {
				Runnable onPostExecuteSuccess = new Runnable() {
					
					@Override
					public void run() {
						String storedUsername = JidUtils.getUsername();
						AsyncTaskExecutionHelper.executeSerial(new MucAsyncTask(ChatroomListActivity.this, 0, mBoundService),roomJid, storedUsername, node, category);
					}
				};
				Runnable onPostExecuteFail = new Runnable() {
					
					@Override
					public void run() {
						getNickDialog(roomJid, node, category, parent);
					}
				};
				
				AsyncTaskExecutionHelper.executeSerial(new MucAsyncTask(ChatroomListActivity.this, 6, mBoundService, name, onPostExecuteSuccess, onPostExecuteFail), roomJid, category, node, name, parent);
			}
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,  long id) {
		// A room found in XmppMuc.joinedRooms offers leave or delete. Any other room starts the
		// code-0 task with the stored username, after a nickname prompt when none is stored, or
		// shows a toast when offline.
		Cursor c = (Cursor) adapter.getItem(position);
		final String roomJid = c.getString(c.getColumnIndex("JID"));
		final String category = c.getString(c.getColumnIndex("CATEGORY"));
		final String node = c.getString(c.getColumnIndex("NODE"));
		if (!TextUtils.isEmpty(roomJid)) {
			if (XmppMuc.joinedRooms != null && XmppMuc.joinedRooms.containsKey(roomJid)) {
				Logger.d("joined");
				Chatroom chatroom = XmppMuc.joinedRooms.get(roomJid);
				if (chatroom != null) {
					showConfirmation(chatroom);
				}
			} else {
				String storedUsername = JidUtils.getUsername();
				if (TextUtils.isEmpty(storedUsername)) {
					getNickDialog(roomJid, node, category, parent);
				} else {
					if (Connectivity.isConnected(getBaseContext())) {
						AsyncTaskExecutionHelper.executeSerial(new MucAsyncTask(ChatroomListActivity.this, 0, mBoundService), roomJid, storedUsername, node, category);
					} else {
						CoreApplication.showCenteredToast(getBaseContext(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
					}
				}
				
			}
		}
		// Always consumes the long press so the normal click handler does not fire as well.
		return true;
	}
	
	public void showLeaveOrDeleteConfirmation(final Chatroom longPressedChatroom, final ChatroomActivity2.CHATROOM_OPTIONS mode) {
		// Builds a non-cancelable yes/cancel dialog; a null room shows nothing. The title falls
		// back to "Chatroom" when the room has no name.
		if (longPressedChatroom != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (!TextUtils.isEmpty(longPressedChatroom.roomName)) {
				builder.setTitle(longPressedChatroom.roomName);
			} else {
				builder.setTitle("Chatroom");
			}
			String message = null;
			switch (mode) {
				case LEAVE: message = "Are you sure you want to leave the chatroom?";
					break;
				case DELETE: message = "Are you sure you want to delete the chatroom?";
					break;
			}
			if (!TextUtils.isEmpty(message)) {
				builder.setMessage(message);
			}
			
			builder.setPositiveButton(getString(R.string.dialog_label_yes),	new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int which) {
	
							// Connectivity is checked only after "yes" is pressed; offline, a
							// toast is shown and no task starts.
							if (Connectivity.isConnected(getBaseContext())) {
								switch (mode) {
								case LEAVE:
									Logger.d("Leaving Chatroom: "+longPressedChatroom.jid);
									// Leaving uses a code-1 task on the serial executor, and the
									// list is restarted afterwards only in Active mode.
									Runnable postLeaveRunnable = new Runnable() {
										
										@Override
										public void run() {
											// Wrapped in runOnUiThread so the toast and loader
											// restart run on the main thread, whichever thread
											// MucAsyncTask runs the runnable on.
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													CoreApplication.showCenteredToast(ChatroomListActivity.this, "Successfully left the room", Toast.LENGTH_SHORT);
													if (lMode == LMODE_ACTIVE) {
														// restart loader
														getSupportLoaderManager().restartLoader(lMode, null, ChatroomListActivity.this);
													}
												}
											});
											
										}
									};
									AsyncTaskExecutionHelper.executeSerial(new MucAsyncTask(ChatroomListActivity.this, 1, mBoundService, "Leaving Chatroom...", postLeaveRunnable, null),longPressedChatroom.jid);
									break;
								case DELETE:
									Logger.d("Deleting Chatroom: "+longPressedChatroom.jid);
									// Deleting uses a code-3 task on the parallel executor, and
									// the list is always restarted afterwards.
									Runnable postDeleteRunnable = new Runnable() {
										
										@Override
										public void run() {
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													CoreApplication.showCenteredToast(ChatroomListActivity.this, "Successfully deleted the room", Toast.LENGTH_SHORT);
													getSupportLoaderManager().restartLoader(lMode, null, ChatroomListActivity.this);
												}
											});
											
										}
									};
									AsyncTaskExecutionHelper.executeParallel(new MucAsyncTask(ChatroomListActivity.this, 3, mBoundService, "Deleting Chatroom...", postDeleteRunnable, null),longPressedChatroom.jid);
									break;
								}
								
							} else {
								CoreApplication.showCenteredToast(getBaseContext(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
							}
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(getString(R.string.dialog_label_cancel),
					new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
		}		
	}
	
	public void showConfirmation(final Chatroom chatroom) {
		// Leave is always offered, Delete only when the database records the user as owner of the
		// room, and Cancel only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(chatroom.roomName);
		
		builder.setPositiveButton(getString(R.string.dialog_label_leave),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (chatroom != null) {
							showLeaveOrDeleteConfirmation(chatroom, ChatroomActivity2.CHATROOM_OPTIONS.LEAVE);
						}
						
					}
				});
		if (DatabaseUtils.isOwnerOfRoom(chatroom.jid)) {
			builder.setNegativeButton(getString(R.string.dialog_label_delete),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							showLeaveOrDeleteConfirmation(chatroom, ChatroomActivity2.CHATROOM_OPTIONS.DELETE);
						}
					});
		}
		builder.setNeutralButton(getString(R.string.dialog_label_cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	

	
	// Shows the dialog to accept or reject a chatroom invitation
	public void showInviteConfirmation(final Chatroom chatroom) {
		// The message is the invitation text with the join question appended, or the question
		// alone when there is no invitation text.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg1;
		if (!TextUtils.isEmpty(chatroom.groupChatInvitation)) {
			msg1 = chatroom.groupChatInvitation;

			msg1 += "Accept and join the room?";
		} else {
			msg1 = "";
			msg1 += "Accept and join the room?";
		}

		builder.setMessage(msg1);
		builder.setPositiveButton(getString(R.string.dialog_label_yes),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// some stuff that will happen if user accepts the
						// invite
						String storedUsername = JidUtils.getUsername();
						// Without a stored username the nickname dialog used is the one that
						// joins the invited room once the nickname is saved.
						if (TextUtils.isEmpty(storedUsername)) {
							getNickDialog(chatroom.jid, chatroom.group.node, chatroom.group.name, list);
							dialog.dismiss();
							return;
						}
						// All of jid, node, category name and room name must be non-empty before
						// the code-6 task starts; otherwise the dialog only logs and closes.
						if (chatroom != null && chatroom.group != null) {
							
							if (Utils.areAllCharSequencesNonEmpty(chatroom.jid, chatroom.group.node, chatroom.group.name, chatroom.roomName)) {
								Runnable onPostExecuteSuccess = new Runnable() {
									
									@Override
									public void run() {
										// Success starts the code-0 task with the username
										// captured when "yes" was pressed.
										AsyncTaskExecutionHelper.executeParallel(new MucAsyncTask(ChatroomListActivity.this, 0, mBoundService), chatroom.jid, storedUsername, chatroom.group.node, chatroom.group.name);
										
									}
								};
								Runnable onPostExecuteFail = new Runnable() {
									
									@Override
									public void run() {
										getNickDialog(chatroom.jid, chatroom.group.node, chatroom.group.name, list);
										
									}
								};
								AsyncTaskExecutionHelper.executeParallel(new MucAsyncTask(ChatroomListActivity.this, 6, mBoundService, chatroom.roomName, onPostExecuteSuccess, onPostExecuteFail), chatroom.jid, chatroom.group.name, chatroom.group.node, chatroom.roomName);
							} else {
								Logger.e("showInviteConfirmation", "Check chatroom variable's property values...");
							}
						} else {
							Logger.e("showInviteConfirmation", "Chatroom or ChatroomGroup IS NULL");
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(getString(R.string.dialog_label_reject),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// some stuff that will happen if user rejects the
						// invite
						AsyncTaskExecutionHelper.executeParallel(new MucAsyncTask(ChatroomListActivity.this, 4, mBoundService),
								chatroom.jid);
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	public void getNickDialog(final String roomJid, final String node, final String category, ViewGroup parent) {
		// Asks for a nickname and, once the server saves it, continues with the room whose JID,
		// node and category are captured here. An empty nickname does nothing; the AlertDialog
		// button still closes the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.layout_dialog_editttext, parent, false);

		final CustomEditText nickEditText = (CustomEditText) view.findViewById(R.id.customEditText1);
		alertDialogBuilder.setView(view);
		alertDialogBuilder.setPositiveButton(
				getString(R.string.dialog_label_join), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						String nickname = nickEditText.getText().toString();
						if (!TextUtils.isEmpty(nickname)) {
							// The listener carries the room details so the join can continue after
							// the server response; "unique_id" is both the profile field sent and
							// the preference key written on success.
							Response.Listener<RestResponse> cb = setEditProfileListener(nickname, roomJid, node, category);
							String field = "unique_id";
							RestUtil.editProfileField(
									ChatroomListActivity.this, cb, field, nickname);
							dialog.dismiss();
						}
					}
				});

		alertDialogBuilder.setNegativeButton(
				getString(R.string.dialog_label_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	

	private Response.Listener<RestResponse> setEditProfileListener(final String nickname, final String roomJid, final String node, final String group) {
		// On status "ok" the nickname is written synchronously with commit, then the code-0 task
		// starts if online, else a toast is shown. On "error" a dialog shows, with a dedicated
		// message for "duplicate-userid". A null response or any other status is ignored.
		return new Response.Listener<RestResponse>() {
			
			@Override
			public void onResponse(RestResponse response) {
				if (response != null) {
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
					Gson gson = new Gson();
					String json = gson.toJson(response);
					Logger.d("setEditProfileListener - Response "+json);
					if (!TextUtils.isEmpty(response.status)) {
						if (response.status.equals("ok")) {
							sharedPreferences.edit().putString("unique_id", nickname).commit();
							if (Connectivity.isConnected(getBaseContext())) {
								// join chatroom
								AsyncTaskExecutionHelper.executeSerial(new MucAsyncTask(ChatroomListActivity.this, 0, mBoundService), roomJid, nickname, node, group);
							} else {
								CoreApplication.showCenteredToast(getBaseContext(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
							}
						} else if (response.status.equals("error")) {
							String errorMessage = CoreApplication.getContext().getString(R.string.error_profile_update_failed);
							if (!TextUtils.isEmpty(response.errorMessage) && response.errorMessage.equals("duplicate-userid")) {
								errorMessage = CoreApplication.getContext().getString(R.string.error_duplicate_userid);
							} 
							DialogUtils.showErrorDialog(ChatroomListActivity.this, "", errorMessage);
						}

					}
					
				}
				
			}
		};
	}
	
	
	@Override
	public Loader<MatrixCursor> onCreateLoader(int id, Bundle args) {
		String groupName = group;
		Logger.f("ChatroomListContentLoader", "GroupName: "+groupName);
		chatroomListContentLoader = new ChatroomListContentLoader(this, groupName, id, filter);
		return chatroomListContentLoader;
	}

	@Override
	public void onLoadFinished(Loader<MatrixCursor> loader, MatrixCursor c) {
		Logger.d("ChatroomListContentLoader","OnLoadFinished");
		if (c != null) {
			Logger.d("ChatroomListContentLoader","Rows: " + c.getCount() + " lMode: " + lMode);
			if (adapter != null)
				adapter.swapCursor(c);
			// The title shows the row count when there are rows, for example "Sports (12)", and
			// just the category name for zero rows.
			actionBar.setTitle(group + (c.getCount() > 0 ? " ("+c.getCount()+")" : ""));
			// In Rooms mode the spinner is left for the disco completion receiver to hide; every
			// other mode hides it here.
			if (lMode != LMODE_ROOMS)
				setSwipeRefreshLayoutVisible(false);
			lastRefreshedDateTime = new Date();
		} else {
			Logger.d("ChatroomListContentLoader", "MatrixCursor is NULL");
		}
	}
	
	@Override
	public void onLoaderReset(Loader<MatrixCursor> loader) {
		Logger.d("ChatroomListContentLoader", "onLoaderReset ");
		// Drops the old cursor so the list no longer reads from a loader that was reset.
		if (adapter != null)
			adapter.swapCursor(null);
	}
	
	public void updateStatusStr(final int stats, final String stat) {
		// Hides the banner when the device is neither connected nor connecting; otherwise a
		// non-empty status text is shown on green for CONNECTED and on gray for any other status.
		handler.post(new Runnable() {
			public void run() {
				if (!Connectivity.isConnectedOrConnecting(getApplicationContext())) {
					connectionStatus.setVisibility(View.GONE);
				} else if (connectionStatus != null && !TextUtils.isEmpty(stat)) {
					connectionStatus.setText(stat);
					connectionStatus.setVisibility(View.VISIBLE);
					if (stats == XmppManager.CONNECTED) {
						connectionStatus.setBackgroundColor(getResources()
								.getColor(R.color.tranparent_green1));
					} else {
						connectionStatus.setBackgroundColor(getResources()
								.getColor(R.color.tranparent_gray));
					}
					connectionStatus.setVisibility(View.VISIBLE);
				}
			}
		});
		// A CONNECTED banner is hidden again 2000 ms later; other statuses stay shown until the
		// next update.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (connectionStatus != null
						&& stats == XmppManager.CONNECTED) {
					connectionStatus.setVisibility(View.GONE);
				}
			}
		}, 2000);
	}
	
	
	public void onUserInteraction() {
		Logger.d("");
		// Each touch or key press restarts the user-activity countdown before the platform
		// handling runs.
		UserActivityUpdater.startActivityUpdaterCountDown(this);
		super.onUserInteraction();
	}

	@SuppressLint("InflateParams")
	public void getNickDialog(ViewGroup parent) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.layout_dialog_editttext, parent, false);

		final CustomEditText nickEditText = (CustomEditText) view.findViewById(R.id.customEditText1);
		alertDialogBuilder.setView(view);
		alertDialogBuilder.setPositiveButton(
				getString(R.string.dialog_label_continue), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						String nickname = nickEditText.getText().toString();
						
						if (!TextUtils.isEmpty(nickname)) {
							Response.Listener<RestResponse> cb = setEditProfileListener(nickname);
							String field = "unique_id";
							RestUtil.editProfileField(
									ChatroomListActivity.this, cb, field, nickname);
							dialog.dismiss();
						}
					}
				});

		alertDialogBuilder.setNegativeButton(
				getString(R.string.dialog_label_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	

	private Response.Listener<RestResponse> setEditProfileListener(final String nickname) {
		// On status "ok" the nickname is committed to "unique_id" and CreateChatroomActivity opens
		// as root; "error" shows the same error dialog as the join listener; anything else is
		// ignored.
		return new Response.Listener<RestResponse>() {
			
			@Override
			public void onResponse(RestResponse response) {
				if (response != null) {
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
					Gson gson = new Gson();
					String json = gson.toJson(response);
					Logger.d("setEditProfileListener - Response "+json);
					if (!TextUtils.isEmpty(response.status)) {
						if (response.status.equals("ok")) {
							sharedPreferences.edit().putString("unique_id", nickname).commit();
							Intent i = new Intent(ChatroomListActivity.this, CreateChatroomActivity.class);
							i.putExtra("isRoot", true);
							startActivity(i);
						} else if (response.status.equals("error")) {
							String errorMessage = CoreApplication.getContext().getString(R.string.error_profile_update_failed);
							if (!TextUtils.isEmpty(response.errorMessage) && response.errorMessage.equals("duplicate-userid")) {
								errorMessage = CoreApplication.getContext().getString(R.string.error_duplicate_userid);
							} 
							DialogUtils.showErrorDialog(ChatroomListActivity.this, "", errorMessage);
						}

					}
					
				}
				
			}
		};
	}

	private void setSwipeRefreshLayoutVisible(final boolean visible) {
		// Showing is posted at once and hiding is delayed by 1000 ms. new Handler() binds to the
		// calling thread's Looper, so callers must be on a thread that has one, as the main thread
		// does.
		Logger.d("refresh", "SetSwipeRefreshLayoutVisible: "+visible);
		if (visible) {
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {

					if (swipeRefreshLayout != null)
						swipeRefreshLayout.setRefreshing(visible);
				}
			});
		} else {
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {

					if (swipeRefreshLayout != null)
						swipeRefreshLayout.setRefreshing(visible);
				}
			}, 1000L);
		}
	}
		
	@Override
	public void onRefresh() {
		Logger.f("ChatroomListContentLoader", "lMode: "+lMode +" group: "+group);
		if (!TextUtils.isEmpty(group)) {
			if (lastRefreshedDateTime == null) {
				lastRefreshedDateTime = new Date();
			}
			long manualRefreshInterval = DateUtils.getInterval(lastRefreshedDateTime, new Date());
			Logger.f("ChatroomListContentLoader", "manual refresh was : "+manualRefreshInterval+"ms ago");
			final long SECOND = 1000;
			if (manualRefreshInterval > (10 * SECOND)) {
				if (lMode == LMODE_ROOMS || lMode == LMODE_MYCHATROOMS) {
					// manual refresh for chatroom category chatrooms
					// start (disco) loader
					startDiscoService();
				} else {
					setSwipeRefreshLayoutVisible(false);
				}
			} else {
				setSwipeRefreshLayoutVisible(false);
			}
			
		} else {
			setSwipeRefreshLayoutVisible(false);
		}
	}

}
