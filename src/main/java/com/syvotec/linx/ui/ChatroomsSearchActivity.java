/*
 * Searches the chatrooms stored in a local content provider by room name and lets the user join,
 * leave or delete one from the results. Both search inputs, the action bar search view and the
 * older edit text, store the query in name and restart loader 0; onCreateLoader reads name, and
 * the finished cursor is swapped into the list adapter. Taps and long presses read the row's JID,
 * NODE and CATEGORY and hand them to serially run MucAsyncTask instances together with
 * mBoundService. mBoundService is bound in onStart and released in onStop. If no nickname is
 * known, a dialog saves one through a REST profile update before joining. A connection broadcast
 * receiver and the service connection feed updateStatusStr, which shows a status banner on the UI
 * thread through handler.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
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
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.ChatroomsActivityUpdater;
import com.syvotec.linx.service.MucAsyncTask;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.adapter.ChatroomCursorAdapter;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.CustomEditText;
import com.syvotec.linx.view.LinxSearchView;
import com.syvotec.linx.view.OverScrollListView;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.XmppMuc;
import com.syvotec.linx.xmpp.util.JidUtils;

/**
 * Acts as its own item click, long-click and cursor loader listener, so the list and the loader
 * callbacks all run against this activity's fields.
 */
public class ChatroomsSearchActivity extends SherlockFragmentActivity
implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Column names paired index by index with PROJECTION_TO, so both arrays must keep the same
     * length and order; for example ROOMNAME, at index 1, fills the child label view.
     */
    private static final String[] PROJECTION_FROM = new String[] {
            "_id",
            "ROOMNAME",
            "JID",
            "CATEGORY"};

    /**
     * View ids that receive the column at the same index of PROJECTION_FROM.
     */
    private static final int[] PROJECTION_TO = new int[] {
            R.id.expandable_list_child_mask,
            R.id.expandable_list_child_label,
            R.id.expandable_list_child_detail2,
            R.id.expandable_list_child_chatroom_participants};

    // UI Widgets
    private ActionBar actionBar;
    private OverScrollListView list;
    /**
     * Starts with a null cursor; onLoadFinished supplies the first real one after a search.
     */
    private ChatroomCursorAdapter adapter;
    /**
     * Banner for the XMPP connection state, shown and hidden only through Runnables posted by
     * updateStatusStr and onServiceConnected.
     */
    private TextView connectionStatus;
    /**
     * Stays null until the first onCreateOptionsMenu, which uses that null to tell a first menu
     * build from a rebuild.
     */
    private LinxSearchView searchView;
    /**
     * Holds the fallback search edit text, shown only on devices older than Honeycomb.
     */
    private RelativeLayout searchViewHolder;

    // ImageFetcher
    private ImageFetcher mImageFetcher;
    /**
     * Thumbnail edge in pixels, taken from the dp_40 dimension so it scales with screen density.
     */
    private int mImageThumbSize;

    /**
     * Current search term; both search paths assign it before restarting the loader, and
     * onCreateLoader wraps it in wildcards.
     */
    private String name;

    /**
     * Created with the activity on the main thread, so every Runnable posted here touches views on
     * the UI thread, even when the caller runs on another thread.
     */
    private Handler handler = new Handler();

    String filter = null;

    // XMPP Service
    private XMPPService mBoundService;
    /**
     * Set true as soon as bindService is requested and cleared on unbind or on an unexpected
     * disconnect; doUnbindService calls unbindService only while it is true.
     */
    private boolean mIsBound;

    /**
     * Builds the list, the image fetcher and the fallback search field; no loader is started here,
     * so the list stays empty until a query is submitted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_messages);

        // Transition
        overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);

        // Action Bar
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Search Chatroom");

        // Fetcher Stuff
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_40);
        // The fetcher loads round placeholder thumbnails of mImageThumbSize and keeps them in the
        // shared cache supplied by CoreApplication.
        mImageFetcher = new ImageFetcher(getBaseContext(), mImageThumbSize);
        mImageFetcher.setLoadingRoundedImage(R.drawable.ic_contact_picture_holo_light, mImageThumbSize);
        mImageFetcher.addImageCache(getSupportFragmentManager(), CoreApplication.getImageCacheParams(getBaseContext()));

        // List View
        connectionStatus = (TextView) findViewById(R.id.connection_status);
        list = (OverScrollListView) findViewById(R.id.fragment_messages_listView);
        adapter = new ChatroomCursorAdapter(this,
                R.layout.expandable_list_child_item,
                null,
                PROJECTION_FROM,
                PROJECTION_TO,
                Integer.MIN_VALUE,
                ChatroomCursorAdapter.ChatroomCursorAdapterMode.MODE_CHATROOM_MESSAGE);
        adapter.setImageFetcher(mImageFetcher);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        // Pausing image work during a fling keeps decoding off the frames of a fast scroll; every
        // other scroll state lets the work resume.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        // Search View
        searchViewHolder = (RelativeLayout) findViewById(R.id.layout_search_linearlayout);
        // Honeycomb and later use the action bar SearchView from onCreateOptionsMenu, so the
        // in-layout search bar is hidden there.
        if (Utils.hasHoneycomb()) {
            searchViewHolder.setVisibility(View.GONE);
        } else { // Version 2.x
            searchViewHolder.setVisibility(View.VISIBLE);
            final CustomEditText customEditText = (CustomEditText) findViewById(R.id.search_edittext);
            customEditText.setHint("Chatroom");
            customEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the keyboard's search action is consumed; an empty query still hides
                    // the keyboard but leaves name and the current results unchanged.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        if (customEditText != null) {
                            String query = customEditText.getText().toString();
                            if (!TextUtils.isEmpty(query)) {
                                Logger.d("Search: " + query);
                                name = query;
                                // restartLoader drops any previous loader 0, so onCreateLoader
                                // runs again with the new name instead of reusing the old query.
                                getSupportLoaderManager().restartLoader(0, null, ChatroomsSearchActivity.this);
                            }
                        }
                        Utils.hideSoftKey(ChatroomsSearchActivity.this, customEditText);
                        handled = true;
                    }
                    return handled;
                }
            });
        }
    }

    @Override
    protected void onStart() {
        // Binding here and unbinding in onStop keeps the service connection and the receiver
        // registration tied to the visible lifetime, so each register has exactly one matching
        // unregister.
        super.onStart();
        doBindService();
        // Listens only for the XMPP connection-changed action; each broadcast is passed to
        // connectivityReceiver and ends up in updateStatusStr.
        final IntentFilter intentFilter = new IntentFilter("com.syvotec.linx.action.XMPP.CONNECTION_CHANGED");
        registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the chatroom updater countdown whenever the screen returns to the foreground;
        // onUserLeaveHint stops it again.
        ChatroomsActivityUpdater.getInstance().startActivityUpdaterCountDown(this);
        // Lets the fetcher finish loads again after onPause told it to abandon them early.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mImageFetcher.setPauseWork(false);
        // Abandons pending image loads and writes the cache out, so nothing is lost if the process
        // dies while in the background.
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
        super.onDestroy();
        // The cache is closed only here, at the end of the activity's life, because onResume may
        // still use it after a pause.
        mImageFetcher.closeCache();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Runs when the user leaves the screen on purpose, for example by pressing Home, and stops
        // the chatroom updater and its countdown until onResume starts it again.
        ChatroomsActivityUpdater.stopExec();
        ChatroomsActivityUpdater.cancelCountDown();
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Casts the binder to XMPPService.LocalBinder, which works only because the service runs
        // in this process.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            mBoundService = ((XMPPService.LocalBinder)service).getService();
            Logger.d("Service connected <status> "+mBoundService.getConnectionStatus());
            final int status = mBoundService.getConnectionStatus();
            // When already connected the banner is simply hidden; any other status goes through
            // updateStatusStr to show its text.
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

        // Clearing mIsBound here means a later doUnbindService skips unbindService for this
        // connection.
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been
            // unexpectedly disconnected.
            mBoundService = null;
            mIsBound = false;
            Logger.d("Service disconnected");
        }
    };

    void doBindService() {
        // Establish a connection with the service using an explicit class name.
        Logger.d("doBindService");
        // BIND_AUTO_CREATE starts the service if it is not running, so mBoundService becomes
        // non-null only once onServiceConnected runs, after this call returns.
        bindService(new Intent(this, 
                XMPPService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        // Also checks whether the session has expired each time the activity starts.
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

    //------------------
    // Menu Overrides
    //------------------
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and sets up the action bar search view; it runs on the first build and
        // again whenever the menu is rebuilt.
        getSupportMenuInflater().inflate(R.menu.menu_activity_chatrooms_search, menu);
        // A one-element array so the flag can be set and read inside this method; it is true only
        // when no search view existed before this call.
        final boolean[] created = { false };
        if (searchView == null) created[0] = true;
        // Any failure while finding or styling the search view widgets is printed and swallowed,
        // so the menu is still returned without search support.
        try {
            final MenuItem searchViewItem = menu.findItem(R.id.menu_activity_chatrooms_search_search_chatroom);

            searchView = (LinxSearchView) searchViewItem.getActionView();

            // Replaces the built-in search and hint icons inside the SearchView with the app's own
            // search icon.
            final ImageView searchViewIcon = (ImageView) searchView.findViewById(R.id.abs__search_button);
            final ImageView searchViewHintIcon = (ImageView) searchView.findViewById(R.id.abs__search_mag_icon);
            searchViewIcon.setImageResource(R.drawable.ic_action_search);
            searchViewHintIcon.setImageResource(R.drawable.ic_action_search);

            // Keeps the search field expanded with the text box showing, instead of collapsing to
            // an icon.
            searchView.setIconifiedByDefault(false);
            searchView.setIconified(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting stores the query and restarts loader 0; typing alone never
                    // searches, because onQueryTextChange does nothing and returns true.
                    name = query;
                    getSupportLoaderManager().restartLoader(0, null, ChatroomsSearchActivity.this);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return true;
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean queryTextFocused) {
                        // When focus leaves an empty search box, the action view collapses and the
                        // query is cleared without submitting.
                        if (!queryTextFocused) {
                            if (searchView.getQuery().toString().length() == 0) {
                                searchViewItem.collapseActionView();
                                searchView.setQuery("", false);
                            }
                        }
                    }
                });
            searchView.setQueryHint(getString(R.string.search_chatrooms_hint));
            // On a menu rebuild the query is reset to empty with submit set to true.
            if (!created[0]) searchView.setQuery("", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The Up button behaves exactly like Back, finishing with the reverse slide animation.
            onBackPressed();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slideout_right, R.anim.slidein_left);
    }

    //-----------------------------
    // AdapterView.OnItemClickListener
    //-----------------------------

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        // The adapter returns its cursor moved to the clicked position. The loader passes a null
        // projection, so every column of the table is present, which is why NODE can be read
        // although PROJECTION_FROM does not list it.
        final Cursor c = (Cursor)adapter.getItem(position);

        final String roomJid = c.getString(c.getColumnIndex("JID"));
        final String category = c.getString(c.getColumnIndex("CATEGORY"));
        final String node = c.getString(c.getColumnIndex("NODE"));
        final String roomName = c.getString(c.getColumnIndex("ROOMNAME"));

        // Rows without a JID are ignored.
        if (!TextUtils.isEmpty(roomJid)) {
            // Handed to the task as its success callback: it starts a second serial task with the
            // integer 0, the stored username, the node and the category.
            Runnable onPostExecuteSuccess = new Runnable() {
                @Override
                public void run() {
                    String storedUsername =  JidUtils.getUsername();
                    AsyncTaskExecutionHelper.executeSerial(
                            new MucAsyncTask(ChatroomsSearchActivity.this, 0, mBoundService),
                            roomJid, storedUsername, node, category);
                }
            };

            // Handed to the task as its failure callback: it asks for a nickname, which then leads
            // to a join through setEditProfileListener.
            Runnable onPostExecuteFail = new Runnable() {
                @Override
                public void run() {
                    getNickDialog(roomJid, node, category, parent);
                }
            };

            // Runs a task built with the integer 6, the room name and both callbacks, passing the
            // JID, category, node, name and list as its arguments.
            AsyncTaskExecutionHelper.executeSerial(
                    new MucAsyncTask(this, 6, mBoundService, roomName, onPostExecuteSuccess, onPostExecuteFail),
                    roomJid, category, node, roomName, parent);
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
        // Reads the same row columns as onItemClick, except the room name, which this path does
        // not use.
        final Cursor c = (Cursor)adapter.getItem(position);

        final String roomJid = c.getString(c.getColumnIndex("JID"));
        final String category = c.getString(c.getColumnIndex("CATEGORY"));
        final String node = c.getString(c.getColumnIndex("NODE"));

        if (!TextUtils.isEmpty(roomJid)) {
            // joinedRooms is a static map keyed by room JID; a room found there opens the
            // leave/delete dialog instead of a join.
            if (XmppMuc.joinedRooms != null &&
                    XmppMuc.joinedRooms.containsKey(roomJid)) {
                Logger.d("joined");
                final Chatroom chatroom = XmppMuc.joinedRooms.get(roomJid);
                if (chatroom != null) {
                    showConfirmation(chatroom);
                }
            } else {
                String storedUsername =  JidUtils.getUsername();
                // With no stored username the nickname dialog comes first; otherwise the join task
                // runs at once when the network is up, or a toast reports no connection.
                if (TextUtils.isEmpty(storedUsername)) {
                    getNickDialog(roomJid, node, category, parent);
                } else {
                    if (Connectivity.isConnected(getBaseContext())) {
                        AsyncTaskExecutionHelper.executeSerial(
                                new MucAsyncTask(this, 0, mBoundService),
                                roomJid, storedUsername, node, category);
                    } else {
                        CoreApplication.showCenteredToast(getBaseContext(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
                    }
                }
            }
        }
        // Always returns true, which marks the long press as consumed so Android does not also
        // deliver a click.
        return true;
    }

    /**
     * Show {@link AlertDialog} confirmation for leaving or deleting the chatroom
     */
    public void showConfirmation(final Chatroom chatroom) {
        // Builds a dialog titled with the room name, with Leave always, Delete only for rooms the
        // user owns, and Cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(chatroom.roomName);
        builder.setPositiveButton(getString(R.string.dialog_label_leave), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (chatroom != null) {
                    if (Connectivity.isConnected(getBaseContext())) {
                        // Leave runs a serial task with the integer 1 and the room JID.
                        AsyncTaskExecutionHelper.executeSerial(
                                new MucAsyncTask(ChatroomsSearchActivity.this, 1, mBoundService),
                                chatroom.jid);
                    } else {
                        CoreApplication.showCenteredToast(getBaseContext(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
                    }
                    // Refreshes the list right after the task is queued or the toast shown,
                    // without waiting for the task to finish.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // The ownership check reads the local database; for a room the user does not own, the
        // dialog has no Delete button.
        if (DatabaseUtils.isOwnerOfRoom(chatroom.jid)) {
            builder.setNegativeButton(getString(R.string.dialog_label_delete), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (Connectivity.isConnected(getBaseContext())) {
                        // Delete runs with executeParallel, unlike the other tasks here, and takes
                        // the integer 3 and the room JID.
                        AsyncTaskExecutionHelper.executeParallel(
                                new MucAsyncTask(ChatroomsSearchActivity.this, 3, mBoundService),
                                chatroom.jid);
                    } else {
                        CoreApplication.showCenteredToast(getBaseContext(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
                    }
                    adapter.notifyDataSetChanged();
                }
            }); 
        }

        builder.setNeutralButton(getString(R.string.dialog_label_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Nickname prompt used before joining a room; the room values are kept in final parameters so
     * the listener can pass them to the join.
     */
    public void getNickDialog(final String roomJid, final String node, final String category, final ViewGroup parent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflating against parent with attachToRoot false resolves the layout params without
        // adding the view to the list.
        View view =  LayoutInflater.from(this).inflate(R.layout.layout_dialog_editttext, parent, false);
        final CustomEditText nickEditText = (CustomEditText) view.findViewById(R.id.customEditText1);
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.dialog_label_join),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String nickname = nickEditText.getText().toString();
                // An empty nickname sends no request; a non-empty one is saved as the profile
                // field unique_id through the REST API, and the join waits for the response.
                if (!TextUtils.isEmpty(nickname)) {
                    Response.Listener<RestResponse> responseListener = setEditProfileListener(nickname, roomJid, node, category);
                    RestUtil.editProfileField(ChatroomsSearchActivity.this, responseListener, 
                            "unique_id", nickname);
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.dialog_label_cancel),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the response handler that links a nickname update to a room join; group carries the
     * row's category.
     */
    private Response.Listener<RestResponse> setEditProfileListener(final String nickname, 
            final String roomJid,  final String node, final String group) {
        return new Response.Listener<RestResponse>() {
            @Override
            public void onResponse(RestResponse response) {
                // A null response, or one whose status is empty or neither "ok" nor "error", is
                // ignored with no message to the user.
                if (response != null) {
                    SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(CoreApplication.getContext());

                    String jsonResponse = new Gson().toJson(response);
                    Logger.d("setEditProfileListener - Response " + jsonResponse);

                    if (!TextUtils.isEmpty(response.status)) {
                        if (response.status.equals("ok")) {
                            // commit writes the nickname to the default preferences synchronously
                            // before the join task starts.
                            sharedPreferences.edit().putString("unique_id", nickname).commit();
                            if (Connectivity.isConnected(getBaseContext())) {
                                // Joins with the nickname just entered, for example "alex", rather
                                // than reading the stored username again.
                                AsyncTaskExecutionHelper.executeSerial(
                                        new MucAsyncTask(ChatroomsSearchActivity.this, 0, mBoundService),
                                        roomJid, nickname, node, group);
                            } else {
                                CoreApplication.showCenteredToast(getBaseContext(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
                            }
                        } else if (response.status.equals("error")) {
                            String errorMessage = CoreApplication.getContext().getString(R.string.error_profile_update_failed);
                            // The generic failure text is used unless the server's errorMessage is
                            // exactly "duplicate-userid", which gets its own message.
                            if (!TextUtils.isEmpty(response.errorMessage) &&
                                    response.errorMessage.equals("duplicate-userid")) {
                                errorMessage = CoreApplication.getContext().getString(R.string.error_duplicate_userid);
                            }
                            DialogUtils.showErrorDialog(ChatroomsSearchActivity.this, "", errorMessage);
                        }
                    }
                } 
            }
        };
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Matches the search term anywhere in ROOMNAME and leaves out rows whose category is 'My
        // Chat Rooms'; the term is bound as an argument, not pasted into the SQL.
        final String  selection = "ROOMNAME LIKE ? AND " +
                "CATEGORY != 'My Chat Rooms' ";
        // For example, name "java" becomes "%java%", which matches any room name containing
        // "java".
        final String[] selectionArgs = new String[] { "%" + name + "%" };

        Logger.f("disco", selection);
        // A null projection returns all columns, and rows come sorted by room name in ascending
        // order.
        return new CursorLoader(getBaseContext(),
                DatabaseClassifier.ChatroomsDB.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                "ROOMNAME ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        if (adapter != null) {
            Logger.d("WHAT Count: " + c.getCount());
            // swapCursor hands the new cursor to the adapter; the loader still owns the cursor and
            // closes it.
            adapter.swapCursor(c);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // Drops the adapter's reference before the loader closes its cursor, so the list never
            // reads a closed cursor.
            adapter.swapCursor(null);
        }
    }

    //-------------------------------------
    // BroadcastReceiver
    //-------------------------------------

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Leaves the parsing of the broadcast to XmppManager and receives only the resulting
            // status code and text, which it forwards to this activity's updateStatusStr.
            XmppManager.onConnectivityChangeReceived(context, intent, new XmppManager.OnConnectivityChangeReceivedListener() {

                @Override
                public void updateStatusStr(int status, String statusStr) {
                    ChatroomsSearchActivity.this.updateStatusStr(status, statusStr);
                }
            });
        }
    };

    //--------------------------
    // Status Update
    //--------------------------

    public void updateStatusStr(final int status, final String statusStr) {
        // Posted to the UI thread because callers, such as the receiver and the service
        // connection, may run off it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With no network at all the banner is hidden whatever the status; otherwise it is
                // shown only when statusStr is non-empty, green for CONNECTED and gray for other
                // states.
                if (!Connectivity.isConnectedOrConnecting(getApplicationContext())) {
                    connectionStatus.setVisibility(View.GONE);
                } else {
                    if (connectionStatus != null &&
                            !TextUtils.isEmpty(statusStr)) {
                        connectionStatus.setText(statusStr);
                        connectionStatus.setVisibility(View.VISIBLE);
                        
                        if (status == XmppManager.CONNECTED) {
                            connectionStatus.setBackgroundColor(getResources().
                                    getColor(R.color.tranparent_green1));
                        } else {
                            connectionStatus.setBackgroundColor(getResources().
                                    getColor(R.color.tranparent_gray));                    
                        }
                        connectionStatus.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // For CONNECTED, the green banner is hidden about 2000 ms after it was shown; other states
        // stay visible until the next update.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectionStatus != null) {
                    if (status == XmppManager.CONNECTED) {
                        connectionStatus.setVisibility(View.GONE);
                    }
                }
            }
        },2000);
    }

    @Override
    public void onUserInteraction() {
        Logger.d("");
        UserActivityUpdater.startActivityUpdaterCountDown(this);
        ChatroomsActivityUpdater.getInstance().startActivityUpdaterCountDown(this);
        super.onUserInteraction();
    }

    @SuppressLint("InflateParams")
    public void getNickDialog(final ViewGroup parent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view =  LayoutInflater.from(this).inflate(R.layout.layout_dialog_editttext, parent, false);
        final CustomEditText nickEditText = (CustomEditText) view.findViewById(R.id.customEditText1);
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.dialog_label_continue),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String nickname = nickEditText.getText().toString();
                if (!TextUtils.isEmpty(nickname)) {
                    // Uses the one-argument listener, so a successful update opens
                    // CreateChatroomActivity instead of a join task.
                    Response.Listener<RestResponse> responseListener = setEditProfileListener(nickname);
                    RestUtil.editProfileField(ChatroomsSearchActivity.this, responseListener, "unique_id", nickname);
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.dialog_label_cancel),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same response handling as the room-join listener, but on "ok" it saves the nickname and
     * opens CreateChatroomActivity.
     */
    private Response.Listener<RestResponse> setEditProfileListener(final String nickname) {
        return new Response.Listener<RestResponse>() {
            @Override
            public void onResponse(RestResponse response) {
                if (response != null) {
                    SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(CoreApplication.getContext());

                    String jsonResponse = new Gson().toJson(response);
                    Logger.d("setEditProfileListener - Response " + jsonResponse);

                    if (!TextUtils.isEmpty(response.status)) {
                        if (response.status.equals("ok")) {
                            sharedPreferences.edit().putString("unique_id", nickname).commit();
                            // isRoot is set to true for the screen that is opened; what that flag
                            // changes is decided by CreateChatroomActivity.
                            Intent addChatroomIntent = new Intent(ChatroomsSearchActivity.this, CreateChatroomActivity.class);
                            addChatroomIntent.putExtra("isRoot", true);
                            startActivity(addChatroomIntent);
                        } else if (response.status.equals("error")) {
                            // Error handling matches the join listener: the generic text, or the
                            // duplicate-userid message when the server reports that exact code.
                            String errorMessage = CoreApplication.getContext().getString(R.string.error_profile_update_failed);
                            if (!TextUtils.isEmpty(response.errorMessage) &&
                                    response.errorMessage.equals("duplicate-userid")) {
                                errorMessage = CoreApplication.getContext().getString(R.string.error_duplicate_userid);
                            }
                            DialogUtils.showErrorDialog(ChatroomsSearchActivity.this, "", errorMessage);
                        }
                    }
                } 
            }
        };
    }

}
