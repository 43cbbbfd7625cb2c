/*
 * Shows one group chat room's message list and the compose editor, and routes every send and
 * moderation action to the host activity. onCreate reads the room and loader id from the arguments
 * and builds the message adapter, the image fetcher, two participant popup menus sized to the
 * user's owner or admin role, and the game bot list from stored JSON. onCreateView wires the
 * editor, emoji suggestions and the option, sticker and game panels. onResume starts a cursor
 * loader on the group chat table filtered by this room, and onLoadFinished swaps each result into
 * the adapter. The host must implement OnChatActionListener, and two broadcast receivers, live
 * between onStart and onStop, refresh rows and menus.
 */
package com.syvotec.linx.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.GameBots;
import com.syvotec.linx.api.GameBots.GameBot;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier.ChatroomParticipantsStatusMapObject;
import com.syvotec.linx.provider.DatabaseClassifier.GroupchatDB;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.adapter.GameBotsGridAdapter;
import com.syvotec.linx.ui.adapter.GridAdapter;
import com.syvotec.linx.ui.adapter.GroupChatCursorAdapter;
import com.syvotec.linx.ui.adapter.GroupChatCursorAdapter.OnGroupChatClickListener;
import com.syvotec.linx.ui.adapter.GroupChatCursorAdapter.OnGroupChatLongClickListener;
import com.syvotec.linx.ui.adapter.GroupChatCursorAdapter.OnRoomDestroyedListener;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.BaseAlbumDirFactory;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.EdittextEmoticonHandler;
import com.syvotec.linx.util.EdittextEmoticonHandler.onTextChangeListener;
import com.syvotec.linx.util.FroyoAlbumDirFactory;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.ActionItem;
import com.syvotec.linx.view.QuickAction;
import com.syvotec.linx.xmpp.XmppMuc;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, OnClickListener,
        OnItemClickListener {

    /**
     * Action ids given to the ActionItems built in onCreate and switched on in
     * actionItemClickListener. Each value must stay distinct, because the id alone picks the
     * branch.
     */
    private static final int QUICK_ACTION_ITEM_PROFILE          = 1;
    private static final int QUICK_ACTION_ITEM_MUTE_UNMUTE      = 2;
    private static final int QUICK_ACTION_ITEM_SEND_PRIVATE_MSG = 3;
    private static final int QUICK_ACTION_ITEM_KICK             = 4;
    private static final int QUICK_ACTION_ITEM_BAN              = 5;
    private static final int QUICK_ACTION_ITEM_SILENCE          = 6;
    private static final int QUICK_ACTION_ITEM_ASSIGN_ADMIN     = 7;

    /**
     * Column names passed to GroupChatCursorAdapter as its from-columns. The loader queries with a
     * null projection, so the cursor carries every column of the table, including "url", which the
     * click listeners read.
     */
    private static final String[] PROJECTION_FROM = { "_id",
        "date", "from_me",
        "jid", "message",
        "read"
    };

    /**
     * Target view ids passed to the adapter alongside PROJECTION_FROM.
     */
    private static final int[] PROJECTION_TO = { R.id.left_time,
        R.id.left_user_name, R.id.left_message
    };
    /**
     * Backs the games grid. It is filled in onCreate from the stored JSON and shares mImageFetcher
     * with the message adapter.
     */
    private GameBotsGridAdapter gameBotGridAdapter;

    /*
     * Game bots loaded from the stored game bots JSON
     */
    private List<GameBot> gameBots;
    /**
     * Raw game bot JSON, read in onCreate, or empty when nothing is stored. showParticipantOptions
     * searches it as plain text for a participant's nick, so any nick that appears anywhere in
     * this text is treated as a bot.
     */
    private String gamesJson = "";

    /**
     * Loader for this room's messages. onResume obtains or starts it, and destroyContentLoader
     * clears it.
     */
    private Loader<Cursor> loader;
    /**
     * Read from the "loader_id" argument, or 0 when absent. It is used for every getLoader,
     * initLoader and destroyLoader call in this class.
     */
    private int loaderId;

    /**
     * Group chat room that associated with this fragment
     */
    private Chatroom chatroom;

    /**
     * RoomJid associated with this fragment
     */
    private String roomJid;

    /**
     * Cursor adapter that will hold the list data
     */
    private GroupChatCursorAdapter mAdapter;

    /**
     * Message list. scrollToBottom and the panel buttons select its last row, which holds the
     * newest message because the loader sorts ascending by date.
     */
    private ListView list;

    /**
     * Container for showing more options in editor (ex: games, stickers)
     */
    private LinearLayout addOptionsContainer;

    /**
     * Grid of additional editor options (gallery, camera, games)
     */
    private GridView addOptionsGridView;

    /**
     * Image button used to toggle the add options view
     */
    private ImageButton optionsButton;

    /**
     * Edit text where user enter their messages
     */
    public EditText editText;

    /**
     * Image button used to launch stickers view
     */
    private ImageButton emoticonsButton;

    /**
     * Image button used to send messages
     */
    private ImageButton sendButton;

    /**
     * Measured by the global layout listener in onActivityCreated to tell whether the soft
     * keyboard is showing.
     */
    private View activityRootView;

    /**
     * Default shared preferences. onActivityCreated reads them for the chat background color.
     */
    private SharedPreferences sharedPreferences;

    /* Loader manager used to start the cursor loader */
    private LoaderManager loaderManager = null;

    /**
     * Shared by the message adapter and the games grid. onPause tells it to exit tasks early and
     * flushes its cache, and onResume lets work run again.
     */
    private ImageFetcher mImageFetcher;

    /**
     * Two popup menus built from the same ActionItem objects. Enabling or retitling an item in
     * showParticipantOptions therefore changes it in both menus.
     */
    private QuickAction quickActionNormal;
    private QuickAction quickActionGameBot;

    /**
     * Created once in onCreate. The mute, ban, silence and admin items flip between paired titles,
     * and the click handler reads the current title to choose the action.
     */
    private ActionItem profileItem;
    private ActionItem privateMsgItem;
    private ActionItem muteUnmuteItem;
    private ActionItem kickItem;
    private ActionItem banUnbanItem;
    private ActionItem silenceUnsilenceItem;
    private ActionItem assignUnassignAsAdmin;

    /**
     * Inserts chosen emoji and emoticons into editText. Its text listener toggles the send button
     * icon between the enabled and plain drawables.
     */
    private EdittextEmoticonHandler mEmoticonHandler;

    /**
     * Container for grid view of game bots
     */
    private GridView gridviewGames;

    /**
     * boolean to track whether editor options are opened or not.
     */
    private boolean isEditorOptionsOpen;

    /**
     * Hosts the StickerTabFragment that onActivityCreated installs through a child fragment
     * transaction.
     */
    private FrameLayout stickerHolder;

    /**
     * Absolute path of the file the camera app is asked to write. dispatchTakePictureIntent sets
     * it, and onActivityResult for request 12 consumes it and then clears it.
     */
    private String mCurrentPhotoPath;

    /**
     * Picked by SDK level in onCreate and passed to ImageUtils.setUpPhotoFile when a photo is
     * taken.
     */
    private ImageUtils.AlbumStorageDirFactory mAlbumStorageDirFactory = null;
    /**
     * Loading indicator, hidden when the first cursor arrives in onLoadFinished.
     */
    private LinearLayout progressContainer;

    /**
     * Layout that will hold the emoji suggestions container
     */
    private FrameLayout flEmojiSuggestionsContainer;

    /**
     * GridView showing emoji suggestions for the word being typed.
     */
    private GridView gvEmojiSuggestions;

    /**
     * Reacts to the participant list refresh broadcast. Rows are redrawn only when the "room"
     * extra equals chatroom.roomName, the room name and not the jid. Menu items are recomputed for
     * any broadcast the fragment receives. Any exception, a null chatroom for example, is caught
     * and printed.
     */
    private final BroadcastReceiver muteParticipantReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && mAdapter != null) {
                    String roomBareJid = intent.getStringExtra("room");
                    if (!TextUtils.isEmpty(roomBareJid) && roomBareJid.equals(chatroom.roomName)) {
                        mAdapter.notifyDataSetChanged();
                    }
                    updateRoomParticipantQuickActionOptions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same handling as muteParticipantReceiver, registered for the affiliation refresh action.
     * Both receivers exist only between onStart and onStop.
     */
    private final BroadcastReceiver updateAffiliationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && mAdapter != null) {
                    String roomBareJid = intent.getStringExtra("room");
                    if (!TextUtils.isEmpty(roomBareJid) && roomBareJid.equals(chatroom.roomName)) {
                        mAdapter.notifyDataSetChanged();
                    }
                    updateRoomParticipantQuickActionOptions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Runs the action picked in either popup menu. The selected jid is always read from
     * quickActionNormal, because the sender icon listener stores it there before either menu is
     * shown.
     */
    private QuickAction.OnActionItemClickListener actionItemClickListener = new QuickAction.OnActionItemClickListener() {
        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            final ActionItem actionItem = source.getActionItem(pos);

            final String selJid = quickActionNormal.getSelectedJid();

            Logger.f("mute", "<actionId> " + actionId + " <selJid> " + selJid);

            switch (actionId) {
            // The profile screen gets a Contact whose unique_id is the resource part of the
            // occupant jid, together with the room jid.
            case QUICK_ACTION_ITEM_PROFILE:
                Contact contact = new Contact();
                contact.unique_id = JidUtils.getResource(selJid);
                Logger.d("getProfile: <id> " + contact.unique_id);
                Intent i = new Intent(getActivity(), ProfileActivity.class);
                i.putExtra("contact", contact);
                i.putExtra("chatroom", chatroom.jid);
                i.putExtra("profile-mode", 1);
                startActivity(i);
                break;
            case QUICK_ACTION_ITEM_MUTE_UNMUTE:
                // The title set in showParticipantOptions decides the branch. chat_option3
                // confirms a mute and chat_option4 an unmute. This comparison is case-sensitive,
                // unlike the branches below, and a title matching neither string does nothing.
                if (actionItem.getTitle().equals(getString(R.string.chat_option3))) {
                    confirmMute(selJid, actionItem);
                } else if (actionItem.getTitle()
                        .equals(getString(R.string.chat_option4))) {
                    confirmUnmute(selJid, actionItem);
                }
                break;
            case QUICK_ACTION_ITEM_SEND_PRIVATE_MSG:
                // Passes the full occupant jid, the room jid with the nick as resource.
                sendPrivateMsgDialog(selJid, null);
                break;
            case QUICK_ACTION_ITEM_KICK:
                confirmKick(selJid);
                break;
            case QUICK_ACTION_ITEM_BAN:
                // A title equal to chat_option7, ignoring case, confirms a ban, and any other
                // title confirms an unban. The silence and admin branches below follow the same
                // rule with chat_option9 and chat_option11.
                if (actionItem.getTitle().equalsIgnoreCase(
                        getString(R.string.chat_option7))) {
                    confirmBan(selJid, actionItem);
                } else {
                    confirmUnban(selJid, actionItem);
                }
                break;
            case QUICK_ACTION_ITEM_SILENCE:
                if (actionItem.getTitle().equalsIgnoreCase(
                        getString(R.string.chat_option9))) {
                    confirmSilence(selJid, actionItem);
                } else {
                    confirmUnsilence(selJid, actionItem);
                }
                break;
            case QUICK_ACTION_ITEM_ASSIGN_ADMIN:
                if (actionItem.getTitle().equalsIgnoreCase(
                        getString(R.string.chat_option11))) {
                    confirmAssignAsAdmin(selJid, actionItem);
                } else {
                    confirmUnassignAsAdmin(selJid, actionItem);
                }
                break;
            }
        }
    };

    /**
     * Callback to the hosting activity for chat actions.
     */
    private OnChatActionListener mOnChatActionCallback;

    /**
     * Set through the adapter's room destroyed callback. While it is true, the send button ignores
     * taps.
     */
    private boolean isRoomDestroyed;

    /**
     * Holds the {@link ChatFragment.OnChatFragmentLoadedListener} callback
     */
    private OnChatFragmentLoadedListener onChatFragmentLoadedListener;

    /**
     * boolean used to indicate whether we should scroll to bottom to load
     * most recent chats.
     */
    private boolean canScrollToBottomOnLoadFinished = true;

    /**
     * boolean used to indicate that this is the initial load of the fragment.
     */
    private boolean firstTimeLoad = true;

    /**
     * Lets the host learn when the first cursor after a start has been shown.
     */
    public interface OnChatFragmentLoadedListener {
        public void onFinishLoading();
    }

    public void setOnChatFragmentLoadedListener(OnChatFragmentLoadedListener onChatFragmentLoadedListener) {
        this.onChatFragmentLoadedListener = onChatFragmentLoadedListener;
    }

    /* Actions the hosting chat room activity performs for this fragment. */
    public interface OnChatActionListener {
        /**
         * Called with true in onActivityCreated and with false in onDestroyView for this room's
         * jid.
         */
        public void onUpdateActiveUser(String roomJid, boolean isActive);

        /**
         * Returns whether the message was accepted. sendGroupChat passes -1 as stickerIndex for
         * typed text and clears the editor only in that case.
         */
        public boolean onSendGroupChat(String roomJid, String body, int stickerIndex);

        public boolean onSendSticker(String roomJid, String selectedSticker);

        public void onMuteParticipant(String jid, boolean shouldMute);

        public void onKickOccupant(String nick);

        public void onBanOccupant(String nick);

        public void onUnbanOccupant(String nick);

        public void onSilenceOccupant(String jid);

        public void onUnsilenceOccupant(String jid);

        public void onAssignOccupantAsAdmin(String jid);

        public void onUnassignOccupantAsAdmin(String jid);

        public boolean onSendPrivateMessage(String to, String textSelected);
    }

    /**
     * Stops pending image loads while the fragment is not in the foreground. onResume switches
     * early exit off again but does not touch the pause flag.
     */
    @Override
    public void onPause() {
        Logger.f("close", roomJid);
        super.onPause();
        if (mImageFetcher != null) {
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }
    }

    /**
     * Reuses a loader already registered under loaderId and starts one only when none exists.
     * destroyContentLoader nulls the field, so the next onResume registers a fresh loader.
     * Failures are printed, not thrown.
     */
    @Override
    public void onResume() {
        Logger.f("close", roomJid);
        super.onResume();
        try {
            if (getLoaderManager() != null) {
                loaderManager = getLoaderManager();
            }
            if (loader == null && loaderManager != null) {
                loader = loaderManager.getLoader(loaderId);
                if (loader == null) {
                    loader = loaderManager.initLoader(loaderId, null, this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mImageFetcher != null) {
            mImageFetcher.setExitTasksEarly(false);
        }

    }

    /**
     * Registers both receivers. They must be unregistered in onStop, because Android throws when a
     * registered receiver is leaked or when an unregistered one is unregistered.
     */
    @Override
    public void onStart() {
        super.onStart();
        firstTimeLoad = true;
        getActivity().registerReceiver(muteParticipantReceiver,
                new IntentFilter("com.syvotec.linx.action.PARTICIPANTS_LIST_REFRESH"));
        getActivity().registerReceiver(updateAffiliationReceiver,
                new IntentFilter("com.syvotec.linx.action.XMPP.REFRESH_AFFILIATION_TO_ROOM"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(muteParticipantReceiver);
        getActivity().unregisterReceiver(updateAffiliationReceiver);
    }

    /**
     * Re-reads the owner and admin roles from the database and adds or removes the moderation
     * items to match. With neither role, the items are removed from the menus that exist.
     * Otherwise they are added without a null check, which relies on onCreate having built both
     * menus.
     */
    private void updateRoomParticipantQuickActionOptions() {
        boolean isRoomOwner = false, isRoomAdministrator = false;
        if (!TextUtils.isEmpty(roomJid)) {
            isRoomOwner = DatabaseUtils.isOwnerOfRoom(roomJid);
            isRoomAdministrator = DatabaseUtils.isAdminOfRoom(roomJid);
        }

        if (isRoomOwner == false && isRoomAdministrator == false) {
            if (quickActionNormal != null) {
                quickActionNormal.removeActionItem(kickItem);
                quickActionNormal.removeActionItem(banUnbanItem);
                quickActionNormal.removeActionItem(silenceUnsilenceItem);
                if (isRoomOwner == false) {
                    quickActionNormal.removeActionItem(assignUnassignAsAdmin);
                }
            }
            if (quickActionGameBot != null) {
                quickActionGameBot.removeActionItem(kickItem);
                quickActionGameBot.removeActionItem(banUnbanItem);

            }
        } else {
            if (isRoomOwner || isRoomAdministrator) {
                quickActionNormal.addActionItem(kickItem);
                quickActionNormal.addActionItem(banUnbanItem);
                quickActionNormal.addActionItem(silenceUnsilenceItem);
                if (isRoomOwner) {
                    quickActionNormal.addActionItem(assignUnassignAsAdmin);
                }
                quickActionGameBot.addActionItem(kickItem);
                quickActionGameBot.addActionItem(banUnbanItem);
            }
        }
    }

    /**
     * Expects the "loader_id" int and the "room" Chatroom parcelable in the arguments. roomJid
     * stays null when either the bundle or the room is missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        Logger.d(new StringBuilder("Bundle:").append(b != null).toString());
        if (b != null) {
            loaderId = b.getInt("loader_id", 0);
            chatroom = (Chatroom) b.getParcelable("room");
            if (chatroom != null) {
                roomJid = chatroom.jid;
                Logger.d("<roomJid> " + roomJid + "<roomName> " + chatroom.roomName);
            }
        }

        Logger.f("close", roomJid);

        // Starts with a null cursor. onLoadFinished supplies the cursor later.
        mAdapter = new GroupChatCursorAdapter(getActivity(),
                R.layout.list_message_item, null, PROJECTION_FROM,
                PROJECTION_TO, Integer.MIN_VALUE, 1);

        gameBotGridAdapter = new GameBotsGridAdapter(getActivity());

        // Image setup is guarded. If it throws, neither adapter gets a fetcher and the error is
        // only logged.
        try {
            // Thumbnail size is the dp_40 dimension converted to pixels.
            final int mImageThumbSize = getResources().getDimensionPixelSize(
                    R.dimen.dp_40);
            mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
            mImageFetcher.setLoadingRoundedImage(R.drawable.ic_contact_picture_holo_light,
                    mImageThumbSize);

            // The ImageFetcher takes care of  loading images into our ImageView children
            // asynchronously
            mImageFetcher.addImageCache(getFragmentManager(), CoreApplication.getImageCacheParams(getActivity()));

            gameBotGridAdapter.setImageFetcher(mImageFetcher);
            mAdapter.setImageFetcher(mImageFetcher);
        } catch (Exception e) {
            Logger.e("", e);
        }

        // Roles at creation time. The broadcast receivers update the menus afterwards through
        // updateRoomParticipantQuickActionOptions.
        boolean isRoomOwner = false, isRoomAdministrator = false;

        if (!TextUtils.isEmpty(roomJid)) {
            isRoomOwner = DatabaseUtils.isOwnerOfRoom(roomJid);
            isRoomAdministrator = DatabaseUtils.isAdminOfRoom(roomJid);
        }

        profileItem = new ActionItem(QUICK_ACTION_ITEM_PROFILE,
                getString(R.string.chat_option2));
        muteUnmuteItem = new ActionItem(QUICK_ACTION_ITEM_MUTE_UNMUTE,
                getString(R.string.chat_option3));
        privateMsgItem = new ActionItem(QUICK_ACTION_ITEM_SEND_PRIVATE_MSG,
                getString(R.string.chat_option5));

        kickItem = new ActionItem(QUICK_ACTION_ITEM_KICK,
                getString(R.string.chat_option6));
        banUnbanItem = new ActionItem(QUICK_ACTION_ITEM_BAN,
                getString(R.string.chat_option7));
        silenceUnsilenceItem = new ActionItem(QUICK_ACTION_ITEM_SILENCE,
                getString(R.string.chat_option9));
        assignUnassignAsAdmin = new ActionItem(QUICK_ACTION_ITEM_ASSIGN_ADMIN,
                getString(R.string.chat_option11));

        // Both menus start with profile and mute. Only the normal menu gets the private message
        // item.
        quickActionNormal = new QuickAction(getActivity(),
                1);
        quickActionGameBot = new QuickAction(getActivity(),
                1);
        quickActionNormal.addActionItem(profileItem);
        quickActionNormal.addActionItem(muteUnmuteItem);
        quickActionNormal.addActionItem(privateMsgItem);

        quickActionGameBot.addActionItem(profileItem);
        quickActionGameBot.addActionItem(muteUnmuteItem);

        // Owners and admins get kick, ban and silence in the normal menu, and only owners also get
        // the admin item. The game bot menu gets only kick and ban.
        if (isRoomOwner || isRoomAdministrator) {
            quickActionNormal.addActionItem(kickItem);
            quickActionNormal.addActionItem(banUnbanItem);
            quickActionNormal.addActionItem(silenceUnsilenceItem);
            if (isRoomOwner) {
                quickActionNormal.addActionItem(assignUnassignAsAdmin);
            }
            quickActionGameBot.addActionItem(kickItem);
            quickActionGameBot.addActionItem(banUnbanItem);
        }

        quickActionNormal.setOnActionItemClickListener(actionItemClickListener);
        quickActionGameBot.setOnActionItemClickListener(actionItemClickListener);

        // The jid is stored before the empty check. The menu handler reads it back from
        // quickActionNormal whichever menu is shown.
        mAdapter.setIconClickListener(new GroupChatCursorAdapter.OnSenderIconClickListener() {
            @Override
            public void onSenderIconClicked(final String jid, View v) {
                quickActionNormal.setSelectedJid(jid);
                if (!TextUtils.isEmpty(jid)) {
                    showParticipantOptions(jid, v);
                }
            }
        });

        // A tap reads the row's _id, message and url and opens the message options with mode 1,
        // which adds Resend.
        mAdapter.setOnGroupChatClickListener(new OnGroupChatClickListener() {
            @Override
            public void onGroupChatClicked(Cursor c) {
                int _id = c.getInt(c.getColumnIndex("_id"));
                Uri uri = ContentUris.withAppendedId(GroupchatDB.CONTENT_URI,
                        _id);
                String message = c.getString(c
                        .getColumnIndex("message"));
                String url = c.getString(c
                        .getColumnIndex("url"));

                Logger.d("resend message: " + uri.toString());
                showMessageOptions(uri, message, url, 1, c);

            }

            @Override
            public void onPhotoClicked(String url, String photoId, String packetId) {
                Logger.d("onPhotoClick: " + url);
                Intent imagePrevIntent = new Intent(getActivity(), ImagePreviewActivity.class);
                imagePrevIntent.putExtra("photoId", photoId);
                imagePrevIntent.putExtra("url", url);
                if (!TextUtils.isEmpty(roomJid)) {
                    Chatroom chatroom = new Chatroom();
                    chatroom.jid = roomJid;
                    chatroom.roomName = JidUtils.getName(roomJid);
                    imagePrevIntent.putExtra("chatroom", chatroom.jid);
                }
                imagePrevIntent.putExtra("cached_id", packetId);
                startActivity(imagePrevIntent);
            }
        });

        mAdapter.setLongClickListener(new OnGroupChatLongClickListener() {
            @Override
            public void onGroupChatLongClick(Cursor c) {
                try {
                    int _id = c.getInt(c.getColumnIndex("_id"));

                    Uri uri = ContentUris.withAppendedId(GroupchatDB.CONTENT_URI, _id);
                    String message = c.getString(c.getColumnIndex("message"));
                    String url = c.getString(c.getColumnIndex("url"));
                    // The "read" column is used as the delivery status that picks the dialog mode
                    // below.
                    int delivery_status = c.getInt(c.getColumnIndex("read"));

                    Logger.d("pres", "delivery_status: " + delivery_status);

                    // status 4 is skipped; status 3 offers resend
                    if (delivery_status != 4) {
                        if (delivery_status == 3) {
                            showMessageOptions(uri, message, url, 1, c);
                        } else {
                            showMessageOptions(uri, message, url, 0, c);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Only records the flag. Sending is blocked from then on through isRoomDestroyed in
        // onClick.
        mAdapter.setRoomDestroyedListener(new OnRoomDestroyedListener() {
            @Override
            public void onRoomDestroyed(String jid) {
                setRoomDestroyed(true);
                Logger.d("OnRoomDestroyedListener <jid> " + jid
                        + " <isRoomDestroyed> " + isRoomDestroyed());
            }
        });

        // SDK level 8 or higher uses FroyoAlbumDirFactory, and lower levels use
        // BaseAlbumDirFactory.
        if (Build.VERSION.SDK_INT >= 8) {
            mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
        } else {
            mAlbumStorageDirFactory = new BaseAlbumDirFactory();
        }

        // Malformed JSON or a missing data field is caught here. gameBots can then stay null,
        // which onItemClick checks before indexing.
        try {
            gamesJson = DatabaseUtils.getCDataDbValue("gamebots");
            if (!TextUtils.isEmpty(gamesJson)) {
                GameBots bots = new Gson().fromJson(gamesJson, GameBots.class);

                gameBots = bots.data;

                if (bots != null && gameBots != null) {
                    gameBotGridAdapter.setList(gameBots);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs through a new Handler on the calling thread, so the menu opens after the current click
     * handling returns. It classifies the participant as bot or not, reads their stored status,
     * enables and retitles the shared items, picks a menu and hides the keyboard.
     */
    private void showParticipantOptions(final String jid, final View v) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    String nick = JidUtils.getResource(jid);

                    Logger.d("selected jid: " + jid + " <nick> " + nick
                            + " <gamesJson> " + gamesJson);
                    // show becomes false when the nick occurs anywhere in the games JSON. For
                    // example, the nick "quiz" matches JSON containing "quizmaster".
                    boolean show = true;
                    if (!TextUtils.isEmpty(gamesJson)) {
                        show = (!gamesJson.contains(nick));
                    }

                    // showPrivateMsg turns false only when the room is known and show is still
                    // true, which selects quickActionNormal. A nick found in the games JSON, or an
                    // unknown room, leaves it true and selects quickActionGameBot.
                    boolean showPrivateMsg = true;
                    if (chatroom != null && !TextUtils.isEmpty(roomJid)) {
                        // Full occupant jid, used only in the log line below.
                        String jidWRoom = chatroom.jid + "/" + nick;

                        ChatroomParticipantsStatusMapObject chatParticipantsStatusMapObj = DatabaseUtils
                                .getChatroomParticipantStatus(nick, chatroom.jid);
                        if (chatParticipantsStatusMapObj != null) {
                            boolean isRoomOwner = DatabaseUtils
                                    .isOwnerOfRoom(roomJid);
                            boolean isMuted = chatParticipantsStatusMapObj.isMuted;
                            boolean isBanned = chatParticipantsStatusMapObj.isBanned;
                            boolean isKicked = chatParticipantsStatusMapObj.isKicked;
                            boolean isSilenced = chatParticipantsStatusMapObj.isSilenced;
                            int affiliation = chatParticipantsStatusMapObj.affiliation;

                            Logger.f("mute", jidWRoom + " isMuted ? " + isMuted +
                                    " isBanned ? " + isBanned + " isKicked ? " + isKicked +
                                    " isSilenced ? " + isSilenced + " affiliation ? " + affiliation);
                            // For an affiliation of 3 or higher, kick, ban and silence are enabled
                            // only for the room owner. Below 3 they are enabled, except that kick
                            // is disabled once the participant is already kicked.
                            if (affiliation >= 3) {
                                boolean enabled = false;
                                if (isRoomOwner) {
                                    enabled = true;
                                }
                                banUnbanItem.setEnabled(enabled);
                                silenceUnsilenceItem.setEnabled(enabled);
                                kickItem.setEnabled(enabled);
                            } else {
                                banUnbanItem.setEnabled(true);
                                silenceUnsilenceItem.setEnabled(true);
                                kickItem.setEnabled(true);
                                if (isKicked) {
                                    kickItem.setEnabled(false);
                                }
                            }

                            // Titles mirror the stored state, so the click handler's title
                            // comparison picks the opposite action. A muted participant shows
                            // chat_option4, which leads to confirmUnmute.
                            if (isMuted) {
                                muteUnmuteItem.setTitle(getString(R.string.chat_option4));
                            } else {
                                muteUnmuteItem.setTitle(getString(R.string.chat_option3));
                            }

                            if (isBanned) {
                                banUnbanItem.setTitle(getString(R.string.chat_option8));
                            } else {
                                banUnbanItem.setTitle(getString(R.string.chat_option7));
                            }

                            if (isSilenced) {
                                silenceUnsilenceItem.setTitle(getString(R.string.chat_option10));
                            } else {
                                silenceUnsilenceItem.setTitle(getString(R.string.chat_option9));
                            }

                            // Only owners retitle the admin item. Affiliation 3 shows
                            // chat_option12 and leads to unassign. Values 0 and 4 keep whatever
                            // title the previous selection left. Any other value shows
                            // chat_option11.
                            if (isRoomOwner) {
                                switch (affiliation) {
                                case 0:
                                case 4:
                                    break;
                                case 3:
                                    assignUnassignAsAdmin.setTitle(getString(R.string.chat_option12));
                                    break;
                                default:
                                    assignUnassignAsAdmin.setTitle(getString(R.string.chat_option11));
                                    break;
                                }
                            }
                        } else {
                            Logger.f("mute", "ChatroomParticipantsStatusMapObject NULL");
                        }

                        if (quickActionNormal != null && muteUnmuteItem != null) {
                            if (show) {
                                showPrivateMsg = false;
                            }
                        }
                    }

                    // When a participant has no stored status, nothing above is retitled, and the
                    // menu opens with the titles and enabled states left from the previous
                    // selection.
                    if (showPrivateMsg) {
                        quickActionGameBot.show(v);
                    } else {
                        quickActionNormal.show(v);
                    }

                    // Hides the soft keyboard once the popup is shown.
                    if (editText != null) {
                        Utils.hideSoftKey(getActivity(),editText);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The menu passes the occupant's full jid. The new conversation's Contact uses that jid for
     * both its jid and its display name.
     */
    public void sendPrivateMsgDialog(String roomJid, ViewGroup parent) {
        Intent intent = new Intent(getActivity(), MessagingActivity1.class);
        Contact contact = new Contact();
        contact.jid = roomJid;
        contact.displayname = roomJid;
        intent.putExtra("contact", contact);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        addOptionsContainer = (LinearLayout) view
                .findViewById(R.id.relativeLayout2);

        stickerHolder = (FrameLayout) view.findViewById(R.id.sticker_container);

        // setFilters replaces the whole filter array, so the single length filter below is the
        // only input filter on this field.
        editText = (EditText) view.findViewById(R.id.messaging_edittext_content);
        //restricts chat editor to 160 characters
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(160);
        editText.setFilters(filterArray);

        // Tapping the editor, or any focus change on it, clears isEditorOptionsOpen. The next
        // keyboard layout then closes an open panel instead of hiding the keyboard.
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isEditorOptionsOpen = false;
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                isEditorOptionsOpen = false;
            }
        });

        // The suggestions row is hidden before every edit and shown again after the edit only when
        // candidates are found. flEmojiSuggestionsContainer is assigned further down in
        // onCreateView, and this watcher reads it only when text changes.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {
                if (flEmojiSuggestionsContainer.getVisibility() == View.VISIBLE) {
                    flEmojiSuggestionsContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged (Editable s) {
                // Suggestions run only while the grid is visible, which the
                // "emojis_suggestions_groupchat" preference controls.
                if (gvEmojiSuggestions.getVisibility() == View.VISIBLE) {
                    // Lowercased with a fixed locale, so the search does not depend on the device
                    // language.
                    String editableText = s.toString().toLowerCase(Locale.ENGLISH);
                    String selectedSnippet = null;
                    int selection = editText.getSelectionStart();
                    int position = 0;
                    int length = 0;

                    // find the word under the cursor
                    Pattern pattern = Pattern.compile("\\w+");
                    Matcher matcher = pattern.matcher(editableText);

                    // Takes the first run of word characters whose start and end bracket the
                    // cursor, ends included. For "hi smile" with the cursor at 8, the run 3..8
                    // matches, giving position 3 and length 8; length holds an end index, not a
                    // size.
                    while (matcher.find()) {
                        position = matcher.start();
                        length = matcher.end();

                        if (position <= selection && selection <= length) {
                            selectedSnippet = editableText.subSequence(position, length).toString();
                            break;
                        }
                    }

                    // When no word contains the cursor, the whole text is searched. The offsets
                    // then cover the trimmed text.
                    if (selectedSnippet == null) {
                        selectedSnippet = editableText.trim();
                        // indexOf locates the first occurrence of the trimmed text. For "  ?? "
                        // this gives "??", position 2 and length 4. Empty text gives "" at 0 to 0.
                        position = editableText.indexOf(selectedSnippet);
                        length = position + selectedSnippet.length();
                    }

                    if (TextFormatter.isValidForEmojiSearch(selectedSnippet)) {
                        Logger.d("emoji", "Searching shortnames list for " + selectedSnippet);
                        ArrayList<String> emojiShortnameList = TextFormatter.getEmojiCandidates(selectedSnippet);

                        if (!emojiShortnameList.isEmpty()) {
                            Logger.d("emoji", "Found something for " + selectedSnippet + " Size: " + emojiShortnameList.size());
                            flEmojiSuggestionsContainer.setVisibility(View.VISIBLE);

                            // A new adapter is built for every edit that finds candidates.
                            GridAdapter emojiSuggestionsAdapter = new GridAdapter(getActivity(), 8);
                            emojiSuggestionsAdapter.setList(new ArrayList<String>(emojiShortnameList));
                            gvEmojiSuggestions.setAdapter(emojiSuggestionsAdapter);

                            // The word's offsets are captured at the time of this edit. The click
                            // listener below uses them later.
                            final int currentWordStartIndex = position;
                            final int currentWordEndIndex = length;

                            gvEmojiSuggestions.setOnItemClickListener(new OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    String emojiSelected = ((GridAdapter) parent.getAdapter()).getItem(position).toString();
                                    // Editable.replace changes the EditText's own text in place,
                                    // removing the typed word between the captured offsets. The
                                    // insert below then adds the emoji at the cursor, and the
                                    // returned string is only logged.
                                    String editTextReplacedValue = editText.getText().replace(currentWordStartIndex, currentWordEndIndex, "").toString();
                                    Logger.d("emoji", "Emoji Clicked: " + emojiSelected + " Replacing EditText Value To: " + editTextReplacedValue);
                                    mEmoticonHandler.insert(emojiSelected);
                                }
                            });
                        } else {
                            Logger.d("emoji", "Found NOTHING for " + selectedSnippet + " Size: " + emojiShortnameList.size());
                        }
                    }
                }
            }
        });

        flEmojiSuggestionsContainer = (FrameLayout) view.findViewById(R.id.flEmojiSuggestionsContainer);
        gvEmojiSuggestions = (GridView) view.findViewById(R.id.gvEmojiSuggestions);
        // Defaults to showing suggestions when the preference has never been set.
        if (CoreApplication.getBooleanPrefsValue("emojis_suggestions_groupchat", true)) {
            gvEmojiSuggestions.setVisibility(View.VISIBLE);
        } else {
            gvEmojiSuggestions.setVisibility(View.GONE);
        }

        mEmoticonHandler = new EdittextEmoticonHandler(editText);
        mEmoticonHandler.setTextListener(new onTextChangeListener() {
            @Override
            public void onTextChanged(CharSequence text) {
                if (text.length() > 0) {
                    sendButton.setImageResource(R.drawable.icon_send_enabled2);
                } else {
                    sendButton.setImageResource(R.drawable.icon_send);
                }
            }

        });
        // The fragment's onClick handles this button, the emoticon button and the options button.
        sendButton = (ImageButton) view.findViewById(R.id.ibSendMessage);
        sendButton.setOnClickListener(this);

        emoticonsButton = (ImageButton) view.findViewById(R.id.ibSmileysAndSticker);
        emoticonsButton.setOnClickListener(this);

        optionsButton = (ImageButton) view.findViewById(R.id.ibOptions);
        optionsButton.setOnClickListener(this);

        list = (ListView) view.findViewById(R.id.activity_messaging_list);
        // A null divider removes the separator lines between message rows.
        list.setDivider(null);

        if (mAdapter != null) {
            list.setAdapter(mAdapter);
        }

        // Grid positions map to actions in the switch below: 0 is the gallery, 1 the camera and 2
        // the games. The order of R.array.GroupChatAddOptions must follow this mapping.
        addOptionsGridView = (GridView) view.findViewById(R.id.gridview);
        final GridAdapter gridAdapter = new GridAdapter(getActivity(), 9);
        List<String> moreItems = Arrays.asList(getResources().getStringArray(R.array.GroupChatAddOptions));
        gridAdapter.setList(moreItems);
        addOptionsGridView.setAdapter(gridAdapter);
        addOptionsGridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = null;
                switch (position) {
                //Photo from gallery
                case 0:
                    // The gallery pick uses request code 11, which onActivityResult turns into an
                    // image preview.
                    if(Connectivity.isConnected(getActivity())){
                        i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, 11);
                    } else {
                        CoreApplication.showCenteredToast(getActivity(), "Internet connection is required to send images.", Toast.LENGTH_SHORT);
                    }
                    break;
                case 1:
                    //snap photo
                    if(Connectivity.isConnected(getActivity())){
                        if (CoreApplication.isIntentAvailable(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE)) {
                            dispatchTakePictureIntent(12);
                        }
                    }else{
                        CoreApplication.showCenteredToast(getActivity(), "Internet connection is required to send images.", Toast.LENGTH_SHORT);
                    }
                    break;
                case 2:
                    // games
                    addOptionsGridView.setVisibility(View.GONE);
                    gridviewGames.setVisibility(View.VISIBLE);
                    break;
                }
            }
        });

        // Assigned after the add options listener above. That listener reads gridviewGames only
        // when tapped, so the field is set by then.
        gridviewGames = (GridView) view.findViewById(R.id.gridview_games);
        activityRootView = view.findViewById(R.id.activity_messaging_root);

        gridviewGames.setAdapter(gameBotGridAdapter);
        // Game taps go to the fragment's onItemClick, which indexes gameBots by position.
        gridviewGames.setOnItemClickListener(this);

        try {
            progressContainer = (LinearLayout) view
                    .findViewById(R.id.progressContainer);
            view.findViewById(R.id.textViewProgressLoading).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Reports the user active in this room, installs the sticker panel, marks the room's messages
     * read, starts keyboard detection and applies the saved background color.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.f("tabs", roomJid);
        if (mOnChatActionCallback != null && !TextUtils.isEmpty(roomJid)) {
            mOnChatActionCallback.onUpdateActiveUser(roomJid, true);
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
        StickerTabFragment stickerTabFragment = new StickerTabFragment();
        stickerTabFragment.setOnItemSelectedListener(new GridAdapter.OnStickerItemSelectedListener() {
            @Override
            public void onItemSelected(String filename) {
                sendSticker(filename);
            }
        });
        stickerTabFragment.setEmoticonsListener(new EmoticonsFragment.OnEmojiSelectedListener() {
            @Override
            public void onEmojiSelected(String item) {
                mEmoticonHandler.insert(item);
            }
        });
        // replace swaps out any sticker fragment already in the container, so re-running this step
        // leaves a single instance.
        getChildFragmentManager().beginTransaction().replace(R.id.sticker_container, stickerTabFragment).commit();

        DatabaseUtils.markGroupchatAsRead(roomJid);
        final Utils.ScreenDimension dimension = Utils.getScreenDimension(getActivity());
        //show or dismiss editor options based on whether or not soft keyboard is open or closed
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The height the root view has and this layout lacks. For example, on a 1920 px
                // screen with the root at 1920 and this view at 1000, the difference of 920
                // exceeds 640, a third of the screen height, so the keyboard counts as open.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                if (heightDiff > (dimension.height / 3)) { // if more than 1/3 of
                    // screen size,

                    // consider
                    // it a
                    // keyboard
                    if (addOptionsContainer.getVisibility() == View.VISIBLE) {
                        // If a panel was just opened by a button, the keyboard is hidden so the
                        // panel stays. Otherwise the keyboard wins and the panels close. The flag
                        // is cleared either way.
                        if (isEditorOptionsOpen) {
                            Utils.hideSoftKey(getActivity(), editText);
                        } else {
                            stickerHolder.setVisibility(View.GONE);
                            addOptionsContainer.setVisibility(View.GONE);
                        }
                    }
                    isEditorOptionsOpen = false;
                }
            }
        });

        // -1 is the default meaning no custom color. Because -1 is also the int of opaque white, a
        // stored white leaves the default background.
        int backgroundColor = sharedPreferences.getInt("chatgroup_messaging_background_color", -1);
        if (backgroundColor != -1) {
            list.setBackgroundColor(backgroundColor);
            View parent = (View) list.getParent();
            if (parent != null) {
                parent.setBackgroundColor(backgroundColor);
            }
        }
    }

    /**
     * Resends through the XMPP service of a ChatroomActivity2 host. It needs a bound service, a
     * valid room jid and an authenticated session, and otherwise shows failed_request. Other hosts
     * do nothing.
     */
    private void resendGroupChat(Cursor cursor) {
        if (getActivity() != null && getActivity() instanceof ChatroomActivity2) {
            XMPPService mBoundService = ((ChatroomActivity2) getActivity()).getXmppService();
            if (mBoundService != null && JidUtils.isValidJid(chatroom.jid)
                    && mBoundService.isAuthenticated()) {

                mBoundService.resendGroupChat(cursor);

                if (editText != null) {
                    editText.setText(null);
                }
            } else {
                CoreApplication.showCenteredToast(getActivity(), getActivity()
                        .getString(R.string.failed_request), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Selects rows whose room_bareaddress equals roomJid. String.valueOf turns a null roomJid into
     * the text "null". The ascending sort by date, then server_date, puts the newest message last.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "room_bareaddress == ?";
        Logger.f("close", selection);
        return new CursorLoader(getActivity(), GroupchatDB.CONTENT_URI, null,
                selection, new String[] { String.valueOf(roomJid) }, "date ASC, server_date ASC");
    }

    /**
     * The swapped-out cursor stays owned by the loader. Only the first result triggers a scroll,
     * so later updates don't pull the user away from older messages they are reading.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }
        if (mAdapter != null) {
            Logger.f("close", roomJid + " <mAdapter> " + mAdapter.getCount() + " cursorCount: " + cursor.getCount());

            mAdapter.swapCursor(cursor);

            if (canScrollToBottomOnLoadFinished) {
                canScrollToBottomOnLoadFinished = false;
                scrollToBottom();
            }
        }

        Logger.d("first", "FirstTime: " + firstTimeLoad);

        if (firstTimeLoad) {
            firstTimeLoad = false;
            if (onChatFragmentLoadedListener != null) {
                onChatFragmentLoadedListener.onFinishLoading();
            }
        }
    }

    /**
     * Drops the adapter's reference before the loader closes the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.f("close", roomJid + " onLoaderReset");
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Selects the last row on the UI thread, and skips the scroll when the activity is gone or
     * finishing.
     */
    private void scrollToBottom() {
        try {
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (list != null && mAdapter != null) {
                            list.setSelection(mAdapter.getCount() - 1);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Yes asks a ChatroomActivity2 host to remove the destroyed room. Other hosts do nothing.
     */
    public void confirmExit() {
        Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("This room has been destroyed. Do you want to exit "
                + chatroom.roomName + "?");
        builder.setPositiveButton(getString(R.string.dialog_label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() instanceof ChatroomActivity2) {
                            ChatroomActivity2 activity2 = (ChatroomActivity2) getActivity();
                            activity2.removeDestroyedRoom();
                        }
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
     * Shows only the nick, the resource part, in the question, but the full jid is what
     * kickOccupant forwards. The ban and unban dialogs below do the same.
     */
    public void confirmKick(final String roomJidWithNick) {
        Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to kick "
                + JidUtils.getResource(roomJidWithNick) + "?");
        builder.setPositiveButton(getString(R.string.dialog_label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        kickOccupant(roomJidWithNick);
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
     * On yes, mute is requested and the shared item is retitled to chat_option4 at once, without
     * waiting for the server. The next tap on that item therefore leads to unmute.
     */
    public void confirmMute(final String jid, final ActionItem actionItem) {
        Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to mute "
                + JidUtils.getResource(jid) + "?");
        builder.setPositiveButton(getString(R.string.dialog_label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mute(jid, true);
                        actionItem
                                .setTitle(getString(R.string.chat_option4));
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
     * Mirror of confirmMute. It requests an unmute and sets the title back to chat_option3.
     */
    public void confirmUnmute(final String jid, final ActionItem actionItem) {
        Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to unmute "
                + JidUtils.getResource(jid) + "?");
        builder.setPositiveButton(getString(R.string.dialog_label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mute(jid, false);
                        actionItem
                                .setTitle(getString(R.string.chat_option3));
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
     * On yes, the ban is requested and the title becomes chat_option8. Any title other than
     * chat_option7 then routes the next tap to confirmUnban.
     */
    public void confirmBan(final String roomJidWithNick,
            final ActionItem actionItem) {
        Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to ban "
                + JidUtils.getResource(roomJidWithNick) + "?");
        builder.setPositiveButton(getString(R.string.dialog_label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        banOccupant(roomJidWithNick);

                        actionItem
                                .setTitle(getString(R.string.chat_option8));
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
     * Mirror of confirmBan. It sets the title back to chat_option7.
     */
    public void confirmUnban(final String roomJidWithNick,
            final ActionItem actionItem) {
        Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to unban "
                + JidUtils.getResource(roomJidWithNick) + "?");
        builder.setPositiveButton(getString(R.string.dialog_label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unbanOccupant(roomJidWithNick);

                        actionItem
                                .setTitle(getString(R.string.chat_option7));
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
     * On yes, silence is requested and the title becomes chat_option10. Any title other than
     * chat_option9 then routes the next tap to confirmUnsilence.
     */
    public void confirmSilence(final String jid, final ActionItem actionItem) {
        Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to silence "
                + JidUtils.getResource(jid) + "?");
        builder.setPositiveButton(getString(R.string.dialog_label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        silence(jid);

                        actionItem.setTitle(getString(R.string.chat_option10));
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
     * Mirror of confirmSilence. It sets the title back to chat_option9.
     */
    public void confirmUnsilence(final String jid, final ActionItem actionItem) {
        Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to unsilence "
                + JidUtils.getResource(jid) + "?");
        builder.setPositiveButton(getString(R.string.dialog_label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unsilence(jid);
                        actionItem.setTitle(getString(R.string.chat_option9));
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
     * On yes, the promotion is requested and the title becomes chat_option12. The next tap then
     * leads to unassign.
     */
    public void confirmAssignAsAdmin(final String jid,
            final ActionItem actionItem) {
        Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to Assign "
                + JidUtils.getResource(jid) + " as Admin?");
        builder.setPositiveButton(getString(R.string.dialog_label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        assignAsAdmin(jid);
                        actionItem
                                .setTitle(getString(R.string.chat_option12));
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
     * Mirror of confirmAssignAsAdmin. It sets the title back to chat_option11.
     */
    public void confirmUnassignAsAdmin(final String jid, final ActionItem actionItem) {
        Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to Unassign "
                + JidUtils.getResource(jid) + " as Admin?");
        builder.setPositiveButton(getString(R.string.dialog_label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unassignAsAdmin(jid);
                        actionItem.setTitle(getString(R.string.chat_option11));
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // show add options view
        case R.id.ibOptions:
            if (addOptionsContainer.getVisibility() == View.GONE) {
                isEditorOptionsOpen = true;
                addOptionsContainer.setVisibility(View.VISIBLE);
                stickerHolder.setVisibility(View.GONE);
                gridviewGames.setVisibility(View.GONE);
                addOptionsGridView.setVisibility(View.VISIBLE);

                if (list != null) {
                    // Keeps the newest message in view after the panel takes screen space.
                    list.setSelection(mAdapter.getCount() - 1);
                }
            } else {
                if (stickerHolder.getVisibility() == View.VISIBLE) {
                    isEditorOptionsOpen = true;
                    stickerHolder.setVisibility(View.GONE);
                    addOptionsGridView.setVisibility(View.VISIBLE);
                } else if (gridviewGames.getVisibility() == View.VISIBLE) {
                    isEditorOptionsOpen = true;
                    gridviewGames.setVisibility(View.GONE);
                    addOptionsGridView.setVisibility(View.VISIBLE);
                } else {
                    isEditorOptionsOpen = false;
                    addOptionsContainer.setVisibility(View.GONE);
                }
            }
            break;
        // show sticker view
        case R.id.ibSmileysAndSticker:
            Logger.d("chatfragment",
                    "addOptionsContainer: " + addOptionsContainer.getVisibility());
            if (addOptionsContainer.getVisibility() == View.GONE) {
                addOptionsContainer.setVisibility(View.VISIBLE);
                stickerHolder.setVisibility(View.VISIBLE);
                addOptionsGridView.setVisibility(View.GONE);

                if (gridviewGames.getVisibility() == View.VISIBLE) {
                    gridviewGames.setVisibility(View.GONE);
                }

                if (list != null) {
                    list.setSelection(mAdapter.getCount() - 1);
                }

                isEditorOptionsOpen = true;
            } else {
                if (gridviewGames.getVisibility() == View.VISIBLE) {
                    gridviewGames.setVisibility(View.GONE);
                    stickerHolder.setVisibility(View.VISIBLE);
                    isEditorOptionsOpen = true;
                } else if (addOptionsGridView.getVisibility() == View.VISIBLE) {
                    addOptionsGridView.setVisibility(View.GONE);
                    stickerHolder.setVisibility(View.VISIBLE);
                    isEditorOptionsOpen = true;
                } else {
                    addOptionsContainer.setVisibility(View.GONE);
                    isEditorOptionsOpen = false;
                }
            }
            break;
        // send messages
        case R.id.ibSendMessage:
            Logger.d("isRoomDestroyed ? " + isRoomDestroyed);
            if (!isRoomDestroyed) {
                if (Connectivity.isConnected(getActivity())) {
                    String msg;
                    if (editText.getText() != null) {
                        msg = editText.getText().toString().trim();
                        if (!TextUtils.isEmpty(msg)) {
                            sendGroupChat(msg, -1);
                        }
                    }
                } else {
                    CoreApplication.showCenteredToast(getActivity(),
                            getString(R.string.no_internet1), Toast.LENGTH_LONG);
                }
            }
            break;
        }
    }

    /**
     * The position indexes gameBots directly, so the grid must show bots in the same order as the
     * list that onCreate set on it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Logger.d("gameBots != null ? " + (gameBots != null) + " - " + position);
        if (gameBots != null && gameBots.size() > 0) {
            showOptions(gameBots.get(position));
        }
    }

    /**
     * Kept as a field because the dialog listener in showOptions reads the chosen label by index.
     * showOptions resets it on every call.
     */
    String[] gameItemMenu = { "Start" };

    /**
     * Offers only Start unless the bot's userid matches, ignoring case, an occupant of this room
     * in XmppMuc.joinedRooms. Then Start, Stop, Rank, Scores and Help are offered. Exceptions are
     * logged, and no dialog appears.
     */
    public void showOptions(final GameBot gameBot) {
        try {
            gameItemMenu = new String[] { "Start" };
            // offer the full menu only when the bot is already in the room
            if (XmppMuc.joinedRooms != null) {
                Chatroom chatroom1 = XmppMuc.joinedRooms.get(chatroom.jid);
                if (chatroom1 != null && chatroom1.occupants != null) {
                    if (gameBot != null) {
                        for (String gb : chatroom1.occupants) {
                            Logger.f("muc", "occupant: " + gb);
                            if (gb.equalsIgnoreCase(gameBot.userid)) {
                                gameItemMenu = new String[] { "Start", "Stop",
                                        "Rank", "Scores", "Help" };
                                break;
                            }
                        }
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(gameItemMenu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Posts the chosen label, lowercased, for example "scores", with the bot's
                    // unique id and the room name. A response of status "ok" currently triggers
                    // nothing beyond logging.
                    RestUtil.postGameBot(getActivity(), gameBot.unique_id,
                            gameItemMenu[item].toLowerCase(Locale.getDefault()),
                            chatroom.roomName,
                            new Response.Listener<RestResponse>() {
                        @Override
                        public void onResponse(RestResponse response) {
                            String jsonResponse = new Gson().toJson(response);
                            Logger.f("bot", "postGameBot - Response " + jsonResponse);
                            if (!TextUtils.isEmpty(response.status) && response.status
                                    .equals("ok")) {
                                //Reserved for status = ok
                            }
                        }
                    }, RestUtil.errorListener("postGameBot")
                            );
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Logger.e("Exception", e);
        }
    }

    /**
     * Replaces the editor text with the chosen quick text but does not send it.
     */
    public void showQuickTexts(){
        final String[] items = getResources().getStringArray(R.array.QuickTexts);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select a message:");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                editText.setText(items[item]);

            }
        });

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Send group chat message to service
     */
    private void sendGroupChat(String message, int stickerId) {
        Logger.d("<roomJid> " + roomJid);
        if (!TextUtils.isEmpty(roomJid) && mOnChatActionCallback != null) {
            if (mOnChatActionCallback.onSendGroupChat(roomJid, message, stickerId)) {
                if (stickerId == -1 && editText != null) {
                    editText.setText(null);
                }
                scrollToBottom();
            } else {
                CoreApplication.showCenteredToast(getActivity(), "Message not sent. Please try again.", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Clears the editor and scrolls only when the host accepts the sticker. A refusal shows
     * nothing.
     */
    private void sendSticker(String filename) {
        Logger.d("<roomJid> " + roomJid);
        if (!TextUtils.isEmpty(roomJid) && mOnChatActionCallback != null) {
            if (mOnChatActionCallback.onSendSticker(roomJid, filename)) {

                editText.setText(null);
                scrollToBottom();
            }
        }
    }

    /**
     * This helper and those below skip an empty jid or a missing host callback, and otherwise
     * forward to the matching OnChatActionListener method.
     */
    private void mute(String jid, boolean mute) {
        if (!TextUtils.isEmpty(jid) && mOnChatActionCallback != null) {
            mOnChatActionCallback.onMuteParticipant(jid, mute);
        }
    }

    private void kickOccupant(String nick) {
        if (!TextUtils.isEmpty(nick) && mOnChatActionCallback != null) {
            mOnChatActionCallback.onKickOccupant(nick);
        }
    }

    private void banOccupant(String nick) {
        if (!TextUtils.isEmpty(nick) && mOnChatActionCallback != null) {
            mOnChatActionCallback.onBanOccupant(nick);
        }
    }

    private void unbanOccupant(String nick) {
        if (!TextUtils.isEmpty(nick) && mOnChatActionCallback != null) {
            mOnChatActionCallback.onUnbanOccupant(nick);
        }
    }

    private void silence(String jid) {
        if (!TextUtils.isEmpty(jid) && mOnChatActionCallback != null) {
            mOnChatActionCallback.onSilenceOccupant(jid);
        }
    }

    private void unsilence(String jid) {
        if (!TextUtils.isEmpty(jid) && mOnChatActionCallback != null) {
            mOnChatActionCallback.onUnsilenceOccupant(jid);
        }
    }

    private void assignAsAdmin(String jid) {
        if (!TextUtils.isEmpty(jid) && mOnChatActionCallback != null) {
            mOnChatActionCallback.onAssignOccupantAsAdmin(jid);
        }
    }

    private void unassignAsAdmin(String jid) {
        if (!TextUtils.isEmpty(jid) && mOnChatActionCallback != null) {
            mOnChatActionCallback.onUnassignOccupantAsAdmin(jid);
        }
    }

    /**
     * Runs before onCreate, so roomJid is still null in this log line on first attach. A host that
     * doesn't implement OnChatActionListener makes attach fail with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        Logger.d("<roomJid> " + roomJid);
        super.onAttach(activity);
        try {
            mOnChatActionCallback = (OnChatActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onSendGroupChatListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Request 11 previews the picked image's uri, and
        // request 12 previews the captured file. Both previews carry the request code as "mode"
        // and the room jid.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 11:
                if (resultCode == Activity.RESULT_OK) {
                    Intent imagePrevIntent = new Intent(getActivity(), ImagePreviewActivity.class);
                    imagePrevIntent.putExtra("mode", requestCode);
                    imagePrevIntent.putExtra("uri", data.getData().toString());
                    imagePrevIntent.putExtra("chatroom", chatroom.jid);
                    startActivity(imagePrevIntent);
                } else {
                    CoreApplication.showCenteredToast(getActivity(), "Action Pick Image Failed.", Toast.LENGTH_LONG);
                }
                break;
                case 12:
                if (resultCode == Activity.RESULT_OK) {
                    // A null path, when setting up the photo file failed, skips the preview
                    // entirely. The path is cleared after use, so each capture is previewed once.
                    if (mCurrentPhotoPath != null) {
                        ImageUtils.galleryAddPic(getActivity(), mCurrentPhotoPath);
                        Intent imagePrevIntent = new Intent(getActivity(), ImagePreviewActivity.class);
                        imagePrevIntent.putExtra("mode", requestCode);
                        imagePrevIntent.putExtra("path", mCurrentPhotoPath);
                        imagePrevIntent.putExtra("chatroom", chatroom.jid);
                        startActivity(imagePrevIntent);
                        mCurrentPhotoPath = null;
                    }
                } else {
                    CoreApplication.showCenteredToast(getActivity(), "Action Take Photo Failed.", Toast.LENGTH_LONG);
                }
                break;
            }
        }
    }

    /**
     * Dispatch take picture intent that writes to a new photo file
     */
    private void dispatchTakePictureIntent(int actionCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            File f = ImageUtils.setUpPhotoFile(getActivity(), mAlbumStorageDirFactory, mCurrentPhotoPath);
            mCurrentPhotoPath = f.getAbsolutePath();
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        } catch (IOException e) {
            Logger.e("IOException: ", e);
            mCurrentPhotoPath = null;
        }
        startActivityForResult(takePictureIntent, actionCode);
    }

    /**
     * Stops and abandons the loader before destroying it, then nulls the field so onResume
     * registers a new one.
     */
    public void destroyContentLoader() {
        if (loaderManager != null) {
            loader = loaderManager.getLoader(loaderId);
            if (loader != null) {
                loader.stopLoading();
                loader.abandon();
            }
            loaderManager.destroyLoader(loaderId);
            loader = null;
        }
    }

    /**
     * The loader is destroyed before super.onDestroyView, while the view still exists. Afterwards
     * the room is reported inactive, the counterpart of the call in onActivityCreated.
     */
    @Override
    public void onDestroyView() {

        Logger.f("close", roomJid);
        destroyContentLoader();
        super.onDestroyView();
        ImageUtils.unbindDrawables(getView());
        if (!TextUtils.isEmpty(roomJid) && mOnChatActionCallback != null) {
            mOnChatActionCallback.onUpdateActiveUser(roomJid, false);
        }
    }

    public boolean isRoomDestroyed() {
        return isRoomDestroyed;
    }

    public void setRoomDestroyed(boolean isRoomDestroyed) {
        this.isRoomDestroyed = isRoomDestroyed;
    }

    /**
     * Builds a one to three item menu: Delete always, Copy only when url is null or empty, and
     * Resend when mode is 1. Choices are matched by label text, because the position of an item
     * shifts with which items are present.
     */
    @TargetApi(11)
    public void showMessageOptions(final Uri uri, final String message, String url, final int mode, final Cursor cursor) {
        final ArrayList<String> items = new ArrayList<String>();
        items.add(getString(R.string.dialog_label_delete));

        if(url == null || TextUtils.isEmpty(url)){
            items.add(getString(R.string.dialog_label_copy));
        }

        // mode 1 offers resending the message
        if (mode == 1) {
            items.add(getString(R.string.dialog_label_resend));
        }

        String[] itemsArr = new String[items.size()];
        final String[] itemsArr1 = items.toArray(itemsArr);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(itemsArr1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                if (items.get(item).equals(getString(R.string.dialog_label_delete))) {
                    showDeleteConfirmation(uri);
                } else if (items.get(item).equals("Copy")) {
                    // Before Honeycomb the android.text ClipboardManager takes plain text. Newer
                    // levels use android.content.ClipboardManager with a ClipData clip.
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(message);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("copied", message);
                        clipboard.setPrimaryClip(clip);
                    }
                } else if (items.get(item).equals(getString(R.string.dialog_label_resend))) {
                    if (Connectivity.isConnected(CoreApplication.getContext())) {
                        if (cursor != null) {
                            resendGroupChat(cursor);
                        }
                    } else {
                        CoreApplication.showCenteredToast(CoreApplication.getContext(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showDeleteConfirmation(final Uri uri) {
        Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.dialog_confirm_delete_msg));
        builder.setPositiveButton(getString(R.string.dialog_label_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The deletion runs off the UI thread through a serial executor, one
                        // delete at a time.
                        AsyncTaskExecutionHelper.executeSerial(
                                new MessageDeleteTask(), new Uri[] { uri });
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
     * Deletes the first given uri through the content resolver and returns the row count, 0 when
     * nothing matched or the delete threw. The count is only logged, because no onPostExecute is
     * defined.
     */
    private class MessageDeleteTask extends AsyncTask<Uri, Void, Integer> {
        @Override
        protected Integer doInBackground(Uri... params) {
            int mAffected = 0;
            if (params != null && params.length > 0) {
                Uri uri = params[0];
                try {
                    mAffected = CoreApplication.getContext().getContentResolver()
                            .delete(uri, null, null);
                } catch (Exception e) {
                    Logger.e("delete:", e);

                }

                Logger.d("Deleted message ? " + mAffected);
            }
            return mAffected;
        }
    }

    /**
     * Returns false and closes the panel when the editor options container is open, and true when
     * it is already closed.
     */
    public boolean canFinishActivity() {
        boolean canFinishActivity = true;
        if (addOptionsContainer.getVisibility() == View.VISIBLE) {
            canFinishActivity = false;
            addOptionsContainer.setVisibility(View.GONE);
        }
        return canFinishActivity;
    }

    /**
     * Redraws the current rows without requerying the loader.
     */
    public void refreshData() {
        if (mAdapter != null) {
            Logger.d("WHAT", "Refreshing Data");
            mAdapter.notifyDataSetChanged();
        }
    }
}
