/*
 * Shows the chat rooms of a contact taken from the launching intent, fetched over REST on every
 * resume and drawn by an adapter whose row images load asynchronously through an image fetcher.
 * Tapping a row runs one MUC task (mode 6) whose success callback chains a second task (mode 0)
 * that uses the stored username. Between start and stop the activity binds the XMPP service and
 * listens for connection-change broadcasts, driving a status banner that hides itself two seconds
 * after a connected state. The fetcher is paused while flinging, told to exit early while paused,
 * and its cache is closed on destroy.
 */
package com.syvotec.linx.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Chatrooms;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.Room;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.ChatroomsActivityUpdater;
import com.syvotec.linx.service.MucAsyncTask;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.adapter.UserChatroomsAdapter;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.OverScrollListView;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;

public class UserChatroomsActivity extends SherlockFragmentActivity implements OnItemClickListener{

	private ActionBar actionBar;
	private TextView connectionStatus;
	private ProgressBar progressBar;
	private TextView textViewProgressLoading;
	private LinearLayout progressLayout;
	private RelativeLayout searchViewHolder;
	/**
	 * Built while the activity is constructed, so it posts to the main thread; every banner change
	 * goes through it so view updates stay on the UI thread.
	 */
	private Handler handler = new Handler();
	private UserChatroomsAdapter adapter;
	private OverScrollListView list;
	private ImageFetcher mImageFetcher;
	/**
	 * Set when the service connects and cleared on disconnect; it is handed to each MucAsyncTask,
	 * so a tap before binding completes passes null.
	 */
	private XMPPService mBoundService;
	private int mImageThumbSize;
	/**
	 * Guards doUnbindService so unbindService is only called after a matching bindService.
	 */
	private boolean mIsBound;
	/**
	 * One list reused for every response: cleared and refilled, then handed to the adapter.
	 */
	ArrayList<Room> rooms = new ArrayList<Room>();
	Contact contact;
	Chatrooms chatrooms;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_messages);
		
		// Without extras, or without a "contact" extra, contact stays null, the default title is
		// kept and the empty-list message is never set.
		Bundle b =  getIntent().getExtras();
		if(b != null)
			contact = b.getParcelable("contact");
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		if(contact != null){
			Logger.jsonToString(contact);
			// For example, a displayname of "Sam" gives the title "Sam's rooms", and an empty
			// displayname gives "Chatrooms".
			actionBar.setTitle(TextUtils.isEmpty(contact.displayname) ? "Chatrooms" : contact.displayname +"'s rooms");
		}
		final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(UserChatroomsActivity.this);
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_40);

		// The ImageFetcher takes care of loading images into our ImageView children asynchronously
		mImageFetcher = new ImageFetcher(getBaseContext(), mImageThumbSize);
		// Rows show this rounded default icon at 40dp until their real image loads.
		mImageFetcher.setLoadingRoundedImage(R.drawable.default_chatroom_icon, mImageThumbSize);
		mImageFetcher.addImageCache(getSupportFragmentManager(), CoreApplication.getImageCacheParams(getBaseContext()));

		progressLayout = (LinearLayout) findViewById(R.id.progressContainer);
		textViewProgressLoading = (TextView) progressLayout.findViewById(R.id.textViewProgressLoading);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		connectionStatus = (TextView) findViewById(R.id.connection_status);
		searchViewHolder = (RelativeLayout) findViewById(R.id.layout_search_linearlayout);
		// The shared layout has a search bar that this screen does not use.
		searchViewHolder.setVisibility(View.GONE);

		list = (OverScrollListView) this.findViewById(R.id.fragment_messages_listView);
		adapter = new UserChatroomsAdapter(UserChatroomsActivity.this);
		adapter.setImageFetcher(mImageFetcher);
		list.setAdapter(adapter);
		list.setDivider(null);
		list.setOnItemClickListener(UserChatroomsActivity.this);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Pause fetcher to ensure smoother scrolling when flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mImageFetcher.setPauseWork(true);
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// The saved background colour wins; otherwise the application default for the same key is
		// used.
		final int listViewBackgroundColor = sharedPreferences.getInt("display_background_color", CoreApplication.getDefaultColorOrDrawableResource("display_background_color"));
		list.setBackgroundColor(listViewBackgroundColor);
	}

	private void getUserChatrooms(){
		// Only the spinner and text change here; onResume has already made the progress container
		// visible.
		textViewProgressLoading.setText("Getting rooms...");
		progressBar.setVisibility(View.VISIBLE);
		RestUtil.getUserChatrooms(UserChatroomsActivity.this, contact, new Response.Listener<Chatrooms>() {
			@Override
			public void onResponse(Chatrooms response) {
				// Stays true unless the status is "ok", data is non-null and at least one room
				// arrives, so any other response ends in the empty state.
				boolean isNull = true;
				String jsonResponse;
				try {
					if(response != null){
						jsonResponse = new Gson().toJson(response);
						Logger.d("getUserChatrooms - Response " + jsonResponse);
						if(!TextUtils.isEmpty(response.status) && response.status.equals("ok")){
							Logger.jsonToString(response);
							if(response.data != null){
								// The list is only replaced when data is present; a non-"ok"
								// status leaves the adapter showing the previous rooms.
								rooms.clear();
								rooms.addAll(response.data);
								isNull = rooms.size() > 0 ? false : true;
								adapter.setItems(rooms);
							}
						}
					}
				} catch (Exception e) {
					// A thrown exception is only printed and falls through to the empty state
					// below.
					e.printStackTrace();
				}
				if(isNull){
					// The spinner hides but the text stays; with a null contact it keeps saying
					// "Getting rooms...".
					progressBar.setVisibility(View.GONE);
					if(contact != null)
						textViewProgressLoading.setText(contact.displayname +" does not have active chat rooms.");
				}
				else{
					// With rooms present the whole progress area goes, uncovering the list.
					progressLayout.setVisibility(View.GONE);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					progressLayout.setVisibility(View.GONE);
					// Dismissing the error dialog runs finish, so a failed request closes the
					// screen.
					DialogUtils.showErrorDialog(UserChatroomsActivity.this, null, getString(R.string.failed_request), new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			// app icon in action bar clicked; go home
			onBackPressed();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Room item = adapter.getItem(position);
		if(item != null){
			// Both chained tasks below use the JID derived from the room name.
			final String roomJid = JidUtils.getRoomJid(item.name);
			Runnable onPostExecuteSuccess = new Runnable() {
				@Override
				public void run() {
					String storedUsername = JidUtils.getUsername();
					// Runs only after the first task reports success, passing the room's parent id
					// and name.
					AsyncTaskExecutionHelper.executeSerial( new MucAsyncTask(UserChatroomsActivity.this, 0, mBoundService), roomJid,  storedUsername, item.parent_id, item.parent_name );
				}
			};
			
			Runnable onPostExecuteFail = new Runnable() {
				@Override
				public void run() {
					CoreApplication.showCenteredToast(getBaseContext(), getString(R.string.error_request_failed), Toast.LENGTH_SHORT);
				}
			};
			// Mode 6 with the room's node_id and name; its success or failure runnable decides
			// whether the join step above runs or a toast appears.
			AsyncTaskExecutionHelper.executeSerial(new MucAsyncTask(UserChatroomsActivity.this, 6, mBoundService, item.name, onPostExecuteSuccess, onPostExecuteFail), roomJid, null, item.node_id, item.name, parent );
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Binding and receiver registration here are undone in onStop; the two must stay paired,
		// because unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		doBindService();
		final IntentFilter intentFilter = new IntentFilter("com.syvotec.linx.action.XMPP.CONNECTION_CHANGED");
		registerReceiver(connectivityReceiver, intentFilter);
	}
	
	@Override
	public void onBackPressed() {
		// Calling finish before overridePendingTransition plays the reverse slide for this exit.
		finish();
		overridePendingTransition(R.anim.slideout_right, R.anim.slidein_left);
	}

	@Override
	protected void onResume() {
		super.onResume();
		progressLayout.setVisibility(View.VISIBLE);
		// Refetching on each resume refreshes the list when the user comes back to this screen.
		getUserChatrooms();
		ChatroomsActivityUpdater.getInstance().startActivityUpdaterCountDown(this);
		mImageFetcher.setExitTasksEarly(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mImageFetcher.setPauseWork(false);
		// Stops pending image work while hidden; onResume sets the flag back to false.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		Logger.d("");
		doUnbindService();
		unregisterReceiver(connectivityReceiver);
	}

	@Override
	protected void onDestroy() {
		// Closed before super.onDestroy, while the activity is still alive.
		mImageFetcher.closeCache();
		super.onDestroy();
	}
	
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mBoundService = ((XMPPService.LocalBinder) service).getService();
			Logger.d("Service connected <status> " + mBoundService.getConnectionStatus());
			// Stores the same service again, through the setter that onServiceDisconnected also
			// uses.
			setXmppService(((XMPPService.LocalBinder) service).getService());
			if(adapter != null){
				// The adapter receives the service and its rows are redrawn, since rows may have
				// been drawn before the service was available.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setmBoundService(mBoundService);
						adapter.notifyDataSetChanged();
					}
				});
			}
			int status = mBoundService.getConnectionStatus();
			// A connected state only hides the banner; any other state is shown through
			// updateStatusStr with its text form.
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
		
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			mBoundService = null;
			// Cleared so that the later doUnbindService call skips unbindService for this
			// connection.
			mIsBound = false;
			setXmppService(null);
			Logger.d("Service disconnected");
		}
	};
	
	void doBindService() {
		// Establish a connection with the service. We use an explicit
		// class name because we want a specific service implementation that
		// we know will be running in our own process (and thus won't be
		// supporting component replacement by other applications).
		Logger.d("doBindService");
		bindService(new Intent(this, XMPPService.class), mConnection, Context.BIND_AUTO_CREATE);
		// Set as soon as bindService is called, before onServiceConnected runs.
		mIsBound = true;
	}

	void doUnbindService() {
		Logger.d("mIsBound ? " + mIsBound);
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// XmppManager reads the broadcast and calls back with a status code and its text,
			// which feed the banner.
			XmppManager.onConnectivityChangeReceived(context, intent, new XmppManager.OnConnectivityChangeReceivedListener() {
				@Override
				public void updateStatusStr(int stats, String stat) {
					UserChatroomsActivity.this.updateStatusStr(stats, stat);
				}
			});
		}
	};
	
	
	public void updateStatusStr(final int stats, final String stat) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// With no network connected or connecting, the banner is hidden whatever the
				// status says.
				if (!Connectivity.isConnectedOrConnecting(getApplicationContext())) {
					connectionStatus.setVisibility(View.GONE);
				} 
				else if (connectionStatus != null && !TextUtils.isEmpty(stat)) {
					connectionStatus.setText(stat);
					connectionStatus.setVisibility(View.VISIBLE);
					// Connected gets a green background and every other status gets grey.
					if (stats == XmppManager.CONNECTED) {
						connectionStatus.setBackgroundColor(getResources().getColor(R.color.tranparent_green1));
					} else {
						connectionStatus.setBackgroundColor(getResources().getColor(R.color.tranparent_gray));
					}
					connectionStatus.setVisibility(View.VISIBLE);
				}
			}
		});
		// Runs 2000 ms later and hides the banner only for CONNECTED, so a "connected" message
		// flashes green for two seconds while other states stay visible.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (connectionStatus != null && stats == XmppManager.CONNECTED){
					connectionStatus.setVisibility(View.GONE);
				}
			}
		}, 2000);
	}
	
	public void setXmppService(XMPPService xmppService) {
		// Also called with null on disconnect, which makes later taps pass a null service to the
		// tasks.
		this.mBoundService = xmppService;
	}
}
