/*
 * Runs one conversation screen, either an XMPP chat with a contact or chatroom participant, or an
 * SMS or free-SMS thread with a phone number. onCreate reads the contact and mode from the intent
 * extras, or from an ACTION_SENDTO intent, and then sets up the input field, the option and
 * sticker panels and the action bar for that mode. It also starts a CursorLoader whose message
 * rows feed MessageCursorAdapter. onStart binds XMPPService and registers receivers that update
 * the title, typing state, block state and connection banner, and onStop undoes both under the
 * same contact check. Sending uses the bound service when the jid is usable, and otherwise the
 * REST free-SMS call or SmsTools on a chosen SIM, with each sent item written to the message
 * database.
 */
package com.syvotec.linx.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.MessageItem;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.adapter.GridAdapter;
import com.syvotec.linx.ui.adapter.MessageCursorAdapter;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.BaseAlbumDirFactory;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.EdittextEmoticonHandler;
import com.syvotec.linx.util.FroyoAlbumDirFactory;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.LinxLocationManager;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.SmsTools;
import com.syvotec.linx.util.StringUtils;
import com.syvotec.linx.util.TelephonyInfo;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.util.bitmap.onBitmapDownloaded;
import com.syvotec.linx.view.RoundedImageView;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.XmppNewMessageListener;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.packet.RosterPacket;

/**
 * Activity displaying messages in a list view and a text entry field to enter
 * new messages.
 */
public class MessagingActivity1 extends SherlockFragmentActivity implements
    View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
    onBitmapDownloaded {

  // Possible values for the messaging_mode parameter
  public static final int MODE_CONTACT = 0;
  public static final int MODE_HEARTLINK = 1;
  /**
   * Read from the "messaging_mode" extra. MODE_SMS is also forced when the screen is opened with
   * ACTION_SENDTO, and it makes the loader select rows by number instead of jid.
   */
  public static final int MODE_SMS = 2;

  // Message list adapter params
  private static final int[] PROJECTION_TO = new int[] {
      R.id.left_time, R.id.left_user_name, R.id.left_message
  };
  /**
   * Handed to MessageCursorAdapter together with PROJECTION_TO. The CursorLoader requests a null
   * projection, so the cursor carries every column of the message table whatever this list holds.
   */
  private static final String[] PROJECTION_FROM = new String[] {
      "_id", "date", "from_me", "jid", "name", "message", "read", "url", "url_desc"
  };

  // Modes for XmppTask
  public static final int MODE_ADD = 0;

  /**
   * XmppTask modes. Each expects a different argument in doInBackground: a String user id for
   * MODE_ADD, a Boolean for MODE_BLOCK_UNBLOCK and a String jid for MODE_PRIVACY_LIST. The mode
   * also decides whether a progress dialog is shown.
   */
  public static final int MODE_BLOCK_UNBLOCK = 1;

  public static final int MODE_PRIVACY_LIST = 2;

  /**
   * Delay in milliseconds before a received chat state is written into the action bar title.
   */
  private static final int TIME_UPDATE_CHATSTATE = 1000;
  private EditText editText;
  private ListView list;
  private TextView connectionStatus;
  /**
   * Created on the main thread when the activity is constructed. Receivers and callbacks post
   * through it before touching views.
   */
  private Handler handler = new Handler();
  private Contact contact;
  private TextView nonBuddyPrompt;
  private MessageCursorAdapter mAdapter;
  private ImageUtils.AlbumStorageDirFactory mAlbumStorageDirFactory = null;
  private LinearLayout addOptionsContainer;
  private ImageButton sendButton, locButton;
  private GridView gridview;
  private GridAdapter gridAdapter;
  private TextView msgLimitTv;
  private ImageView dummyView;
  private FrameLayout stickerHolder;
  private FrameLayout flEmojiSuggestionsContainer;
  private GridView gvEmojiSuggestions;
  private EdittextEmoticonHandler mEmoticonHandler;
  private ActionBar actionBar;
  /**
   * Stays 0 (MODE_CONTACT) when the intent has no extras.
   */
  private int messaging_mode;
  /**
   * Set in onCreate when the contact's jid is a chatroom address. Chatroom conversations never
   * show the location button, never attach a location to outgoing items, and hide Add when no
   * roster type is known.
   */
  private boolean isFromChatroom = false;
  private String gamesJson;
  /**
   * isEditorOptionsOpen is true while the sticker panel was opened from the option grid, and the
   * keyboard listener then hides the soft keyboard instead of resetting the panels. isJidBlocked
   * is refreshed by XmppTask and decides whether Block or Unblock appears in the menu.
   */
  boolean isEditorOptionsOpen, forFreeSMS, isJidBlocked = false;
  /**
   * Free SMS quota. A negative value on entry triggers a server lookup in onCreate, and the value
   * is clamped to 0 whenever it is shown.
   */
  int remainingFreeSMS = 0;
  private Resources resources;
  private ProgressDialog progressDialog;
  /**
   * Whether outgoing chat items carry the stored "location" preference. It is persisted as
   * "location_on" and forced to false while device location is disabled.
   */
  private boolean isLocationOn;

  /* XMPPService */
  private XMPPService mBoundService;
  /**
   * Set right after bindService and cleared on unbind or disconnect, so doUnbindService calls
   * unbindService at most once per bind.
   */
  private boolean mIsBound;
  /**
   * Registered in onStart for connection-change broadcasts. XmppManager reads the intent and calls
   * back with a status code and text, which updateStatusStr shows in the banner.
   */
  private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      XmppManager.onConnectivityChangeReceived(context, intent, new XmppManager.OnConnectivityChangeReceivedListener() {
        @Override
        public void updateStatusStr(int status, String statusStr) {
          MessagingActivity1.this.updateStatusStr(status, statusStr);
        }
      });
    }
  };

  private BroadcastReceiver rosterTypeReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        // Ignored unless the broadcast's contact has the same jid as the open one and carries a
        // non-empty roster type. A matching update hides the non-buddy prompt, copies the new
        // display name and roster type into the open contact, and rebuilds the menu so buddy
        // actions appear.
        final Contact contact = intent.getParcelableExtra("contact");
        if (contact != null && contact.jid.equals(MessagingActivity1.this.contact.jid)
            && !TextUtils.isEmpty(contact.roster_entry_type)) {
          handler.post(new Runnable() {

            @Override
            public void run() {
              nonBuddyPrompt.setVisibility(View.GONE);
              if (actionBar != null) {
                if (!TextUtils.isEmpty(contact.displayname)) {
                  actionBar.setTitle(contact.displayname);
                  MessagingActivity1.this.contact.displayname = contact.displayname;
                }

                MessagingActivity1.this.contact.roster_entry_type = contact.roster_entry_type;
                // invalidateOptionsMenu exists from Honeycomb on, and older devices use the
                // support-library variant instead.
                if (Utils.hasHoneycomb()) {
                  refreshMenu();
                } else {
                  supportInvalidateOptionsMenu();
                }
              }
            }
          });
        }
      }
    }
  };

  /**
   * Shows the peer's typing state in the title one second after the broadcast. "composing" appends
   * the is-typing text and "paused" the stopped-typing text, while any other state leaves just the
   * display name.
   */
  private BroadcastReceiver chatStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String newState = null, fromJid = null;
      if (intent != null) {
        newState = intent.getStringExtra(XMPPService.KEY_NEW_STATE);
        fromJid = intent.getStringExtra(XMPPService.KEY_FROMJID);
      }

      if (fromJid.equals(contact.jid)) {
        final String nState = newState;
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (actionBar != null && !TextUtils.isEmpty(contact.displayname) && !TextUtils.isEmpty(nState)) {
              String chatState = "";
              if (nState.equalsIgnoreCase("composing")) {
                chatState = getString(R.string._is_typing_);
              } else if (nState.equalsIgnoreCase("paused")) {
                chatState = getString(R.string.stopped_typing);
              }
              actionBar.setTitle(contact.displayname + chatState);
            }
          }
        }, TIME_UPDATE_CHATSTATE);
      }
    }
  };

  /**
   * A paused broadcast for the open jid sets isComposing, so the next text change in
   * updateChatState reports a chat state to the service again.
   */
  private BroadcastReceiver chatStatePausedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        String jid = intent.getStringExtra("jid");
        if (!TextUtils.isEmpty(jid) && contact != null && jid.equals(contact.jid)) {
          isComposing = true;
        }
      }
    }
  };

  /**
   * After a profile update for this jid, the contact is reloaded from the database and the action
   * bar title is reset. If the contact has a photo, its URL is loaded into dummyView, and the new
   * icon arrives through onDownloaded.
   */
  private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        String jid = intent.getStringExtra("pubsub_profile_update_from_jid");
        if (!TextUtils.isEmpty(jid) && contact != null && jid.equals(contact.jid)) {
          Contact updated = DatabaseUtils.getContactData(jid, null);
          if (updated != null) {
            contact = updated;
            if (mImageFetcher != null && !TextUtils.isEmpty(contact.photoId)) {
              String imageUrl = RestUrlGenerator.generatePhotoUrl(contact.photoId);
              Logger.d(imageUrl + " dummyView ? " + (dummyView != null));
              if (dummyView != null)
                mImageFetcher.loadImage(imageUrl, dummyView);
            }
            actionBar.setTitle(contact.displayname);
          }
        }
      }
    }
  };

  /**
   * On connect, it marks this jid as the open conversation, clears its notification and checks the
   * privacy list in the background to learn whether the jid is blocked. It then hides or shows the
   * connection banner.
   */
  private ServiceConnection mConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      mBoundService = ((XMPPService.LocalBinder) service).getService();

      Logger.d("Service connected " + "<status> " + mBoundService.getConnectionStatus() + " - " + XmppManager.statusAsString(mBoundService.getConnectionStatus()) + " isAuthenticated ? " + mBoundService.isAuthenticated());

      // Tells the service which conversation is visible. onStop sets this back to null.
      mBoundService.setCurrentOpenedMessageContactJid(contact.jid);
      mBoundService.clearNotification(contact.jid);

      if (contact != null)
        AsyncTaskExecutionHelper.executeParallel(new XmppTask(MODE_PRIVACY_LIST), contact.jid);

      // When the service is already connected, the banner is hidden directly. Any other status is
      // shown through updateStatusStr.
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

      // The listener only writes log lines. It neither updates the list nor clears notifications.
      mBoundService.setNewMessageListener(new XmppNewMessageListener() {

        @Override
        public void receivedNewMessage(String fromJid, String messageBody, boolean silent_notification, Message newMessage) {
          Logger.d("WHAT newMessagefromJid: " + fromJid + " current contactJid: " + contact.jid);
          if (fromJid.equals(contact.jid)) {
            Logger.d("jdjd", "Clearing notif");
          }
        }

        @Override
        public void receivedMessageError(String from, final String errorBody, final boolean silent_notification) {
          Logger.d("XmppNewMessageListener", "receivedMessageError from: " + from + " error: " + errorBody);
        }
      });
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Android calls this when the connection to the service is lost, not on a normal unbind.
      // Clearing mIsBound keeps doUnbindService from unbinding again.
      mBoundService = null;
      mIsBound = false;
      Logger.d("Service disconnected");
    }
  };

  /**
   * Deletes one message row by its content URI off the main thread. An exception is logged and
   * counts as 0 rows deleted, and with no onPostExecute the count is only logged.
   */
  private class MessageDeleteTask extends AsyncTask<Uri, Void, Integer> {
    @Override
    protected Integer doInBackground(Uri... params) {
      int deletedRaw = 0;
      if (params != null && params.length > 0) {
        final Uri uri = params[0];
        try {
          deletedRaw =
              CoreApplication.getContext().getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
          Logger.e("delete:", e);
        }
        Logger.d("Deleted message ? " + deletedRaw);
      }
      return Integer.valueOf(deletedRaw);
    }
  }

  /**
   * Passes the address in params[0] to DatabaseUtils.updateSmsMessage on a background thread.
   */
  private class SmsReadUpdaterTask extends AsyncTask<Object, Void, Object> {
    @Override
    protected Object doInBackground(Object... params) {
      if (params != null && params.length > 0) {
        String address = (String) params[0];
        DatabaseUtils.updateSmsMessage(address);
      }
      return null;
    }
  }

  /**
   * Builds the screen in this order: image fetcher, views and text listeners, contact and mode
   * from the extras or a SENDTO intent, chatroom lookup, action bar and input setup per mode,
   * message adapter and loader, sticker fragment, and a keyboard layout listener. mImageFetcher
   * and resources must exist before the watcher, the receivers or the adapter use them.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_messaging);
    overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
    // Thumbnail size in pixels. It is used for the fetcher's cache and for cropping downloaded
    // action bar icons in onDownloaded.
    mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_80);

    // init for caching
    mImageFetcher = new ImageFetcher(this, mImageThumbSize);
    mImageFetcher.setLoadingRoundedImage(R.drawable.ic_contact_picture_holo_light, mImageThumbSize);
    mImageFetcher.addImageCache(getSupportFragmentManager(), CoreApplication.getImageCacheParams(this));
    // Routes bitmaps fetched by this fetcher to onDownloaded.
    mImageFetcher.setBitmapCallback(this);

    resources = getResources();
    actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    sendButton = (ImageButton) findViewById(R.id.imageButton1);
    sendButton.setOnClickListener(this);
    locButton = (ImageButton) findViewById(R.id.imageButton2);
    locButton.setOnClickListener(this);
    connectionStatus = (TextView) findViewById(R.id.connection_status);
    nonBuddyPrompt = (TextView) findViewById(R.id.prompt_nonbuddy);
    // Never attached to the layout. loadImage calls target it so that a fetch runs and
    // onDownloaded can set the action bar icon.
    dummyView = new ImageView(this);

    gridview = (GridView) findViewById(R.id.gridview);
    addOptionsContainer = (LinearLayout) findViewById(R.id.relativeLayout2);
    stickerHolder = (FrameLayout) findViewById(R.id.sticker_container);
    flEmojiSuggestionsContainer =
        (FrameLayout) findViewById(R.id.flEmojiSuggestionsContainer);
    gvEmojiSuggestions = (GridView) findViewById(R.id.gvEmojiSuggestions);

    // Starting panel state: option grid visible and sticker panel hidden.
    addOptionsContainer.setVisibility(View.VISIBLE);
    stickerHolder.setVisibility(View.GONE);
    gridview.setVisibility(View.VISIBLE);
    if (list != null) {
      list.setSelection(mAdapter.getCount() - 1);
    }

    editText = (EditText) findViewById(R.id.messaging_edittext_content);
    // Tapping or focusing the field clears isEditorOptionsOpen, so the next keyboard show restores
    // the grid and closes the sticker panel.
    editText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        isEditorOptionsOpen = false;
      }
    });

    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        isEditorOptionsOpen = false;
      }
    });

    // Drives the character counter and the emoji shortname suggestions as the user types.
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // The counter shows the current length against a fixed 480. For example, 12 typed
        // characters format the text with 12 and 480, but msgLimitTv is only made visible in the
        // SMS modes.
        int textLength = editText.getText().length();

        msgLimitTv.setText(resources.getString(R.string.characters_remaining, textLength, 480));
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Any edit hides the suggestion strip first, and afterTextChanged shows it again only if
        // the current word still has candidates.
        if (flEmojiSuggestionsContainer.getVisibility() == View.VISIBLE)
          flEmojiSuggestionsContainer.setVisibility(View.GONE);
      }

      @Override
      public void afterTextChanged(Editable s) {
        // gvEmojiSuggestions is made visible in onCreate from the "emojis_suggestions_chat"
        // preference (default true), so suggestions are searched only while that preference is on.
        if (gvEmojiSuggestions.getVisibility() == View.VISIBLE) {
          String rawText = s.toString().toLowerCase(Locale.ENGLISH);
          String editableText = rawText.trim();
          int selection = editText.getSelectionStart();

          // \w+ matches runs of letters, digits and underscores, so a shortname joined by
          // underscores counts as one word.
          Pattern p = Pattern.compile("\\w+");
          Matcher m = p.matcher(rawText);

          // bounds of the word under the cursor, or of the whole trimmed text if none contains it
          int start = rawText.indexOf(editableText), end = start + editableText.length();
          String currentWord = editableText;
          // A word touching the cursor at either end counts as the current word. For example, in
          // "hi smi" with the cursor at 6 the match "smi" spans 3..6 and is picked. When no word
          // contains the cursor, currentWord stays the whole trimmed text, and start and end
          // cover that text.
          while (m.find()) {
            if (m.start() <= selection && selection <= m.end()) {
              start = m.start();
              end = m.end();
              currentWord = rawText.subSequence(start, end).toString();
              break;
            }
          }

          // TextFormatter decides whether the word qualifies for a search. An empty candidate list
          // only writes a log line and leaves the strip hidden.
          if (TextFormatter.isValidForEmojiSearch(currentWord)) {
            Logger.d("emoji", "Searching shortnames list for " + currentWord);
            final ArrayList<String> emojiShortnameList =
                TextFormatter.getEmojiCandidates(currentWord);
            if (!emojiShortnameList.isEmpty()) {
              Logger.d("emoji", "Found something for " + currentWord + " Size: "
                  + emojiShortnameList.size());
              flEmojiSuggestionsContainer.setVisibility(View.VISIBLE);

              // A new adapter is built on every qualifying keystroke. GridAdapter gets 8 here, 2
              // for the option grid and 7 for the option grid in SMS modes.
              GridAdapter emoticonSuggestionsAdapter =
                  new GridAdapter(MessagingActivity1.this, 8);
              emoticonSuggestionsAdapter.setList(new ArrayList<String>(
                  emojiShortnameList));
              gvEmojiSuggestions.setAdapter(emoticonSuggestionsAdapter);

              // These bounds index into the untrimmed, lower-cased copy of the text. They are
              // captured so the listener can remove that span from the field later.
              final int currentWordStartIndex = start;
              final int currentWordEndIndex = end;
              {
                // Each new candidate list replaces the click listener, so the captured word bounds
                // always belong to the latest search.
                gvEmojiSuggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  @Override
                  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String emojiSelected = ((GridAdapter) parent.getAdapter()).getItem(position).toString();
                    // Editable.replace changes the field in place, removing the typed word before
                    // the chosen item goes to the emoticon handler, and the returned string is
                    // only logged. For example, "hi smi" with bounds 3..6 becomes "hi " before
                    // insert runs.
                    String editTextReplacedValue =
                        editText.getText()
                            .replace(currentWordStartIndex, currentWordEndIndex, "")
                            .toString();
                    Logger.d("emoji", "Emoji Clicked: " + emojiSelected + " Replacing EditText Value To: " + editTextReplacedValue);
                    mEmoticonHandler.insert(emojiSelected);
                  }
                });
              }
            } else {
              Logger.d("emoji", "Found NOTHING for " + currentWord + " Size: " + emojiShortnameList.size());
            }
          }
        }
      }
    });
    // Looked up after the watcher is attached but before any text is set in this method, so the
    // watcher does not run with msgLimitTv still null during onCreate.
    msgLimitTv = (TextView) findViewById(R.id.msgLimitTv);
    msgLimitTv.setVisibility(View.GONE);

    // Reads the extras "messaging_mode", "contact", "free_sms" and "no-remaining-free-sms".
    // Without extras the mode stays MODE_CONTACT, and contact stays null unless the SENDTO branch
    // below builds one.
    Bundle b = getIntent().getExtras();
    if (b != null) {
      messaging_mode = b.getInt("messaging_mode", MODE_CONTACT);
      contact = b.getParcelable("contact");

      forFreeSMS = b.getBoolean("free_sms");
      remainingFreeSMS = b.getInt("no-remaining-free-sms");
    }

    Logger.d("MODE_CONTACT = 0; MODE_HEARTLINK = 1; MODE_SMS = 2;" + "<messaging_mode> "
        + messaging_mode + " <contact != null> " + (contact != null) + " <gamesJson> " + gamesJson
        + " <forFreeSMS> " + forFreeSMS + " <remainingFreeSMS> " + remainingFreeSMS);

    // Only on first creation: an ACTION_SENDTO intent turns the screen into an SMS conversation
    // with a contact built from the target number, and an optional "sms_body" extra fills the
    // field.
    if (savedInstanceState == null) {
      Intent intent = getIntent();
      if (intent == null) {
        return;
      }

      if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
        String destionationNumber = intent.getDataString();
        String smsBody = intent.getStringExtra("sms_body");
        String displayname = intent.getStringExtra("displayname");
        try {
          // Prefers the URI's scheme-specific part, which Uri returns already decoded, and
          // otherwise URL-decodes the whole data string. For smsto:555-1234 the part is 555-1234,
          // and the stripping below turns it into 5551234.
          if (intent.getData() != null && !TextUtils.isEmpty(intent.getData().getSchemeSpecificPart()))
            destionationNumber = intent.getData().getSchemeSpecificPart();
          else
            destionationNumber = URLDecoder.decode(destionationNumber, "UTF-8");
        } catch (Exception e) {
          Logger.e("Exception ", e);
        }
        Logger.d("<destionationNumber> " + destionationNumber);
        // Removes dashes and also any smsto: or sms: prefix that survives when the whole decoded
        // data string was used.
        destionationNumber = destionationNumber.replace("-", "").replace("smsto:", "").replace("sms:", "");
        contact = new Contact();
        contact.number = destionationNumber;
        if (!TextUtils.isEmpty(displayname))
          contact.displayname = displayname;
        else
          contact.displayname = destionationNumber;
        // With MODE_SMS the loader selects by number and the UI takes the SMS branch below.
        messaging_mode = MODE_SMS;
        if (smsBody != null) {
          editText.setText(smsBody);
        }
      }
    }

    // Default option grid adapter. In SMS modes it is replaced before being attached to the grid.
    gridAdapter = new GridAdapter(this, 2);
    List<String> moreItems =
        Arrays.asList(getResources().getStringArray(R.array.MessageAddOptions));

    Logger.d("(contact != null) ? " + (contact != null) + " <messaging_mode> " + messaging_mode + " MODE_CONTACT[0] MODE_HEARTLINK[1] MODE_SMS[2]");

    if (contact != null) {
      try {
        // In a chatroom jid, the resource is taken as the user's unique id and the bare address as
        // the room. The photo id and roster data are looked up by that unique id, and a server
        // search runs when no photo id is stored.
        if (JidUtils.isFromChatroom(contact.jid)) {
          isFromChatroom = true;
          String uniqueId = JidUtils.getResource(contact.jid);
          String chatroomId = JidUtils.getBareAddress(contact.jid);

          contact.photoId = DatabaseUtils.getPhotoIdFromPhotoIdMap(uniqueId);

          Logger.d("contact isFromChatroom " + "<uniqueId> "
              + uniqueId + " <chatroomId> " + chatroomId + " <jid> "
              + contact.jid);

          Contact contactFromRoster = DatabaseUtils.getContactUsingUniqueId(uniqueId);

          if (contactFromRoster != null) {
            contact.roster_entry_type = contactFromRoster.roster_entry_type;
            contact.type = contactFromRoster.type;
          }

          // searchUser answers asynchronously, and its listener sets the action bar icon from the
          // returned photo id.
          if (TextUtils.isEmpty(contact.photoId))
            searchUser(uniqueId);
        }
      } catch (Exception e) {
        Logger.e("Exception-searchUser ", e);
      }

      Logger.d("(contact isFromChatroom) ? " + isFromChatroom);

      // && binds tighter than ||, so this reads isFromChatroom || (not SMS mode && valid jid),
      // which is the chat branch. Everything else, including every SMS-mode contact, takes the SMS
      // branch.
      if (isFromChatroom || messaging_mode != MODE_SMS
          && JidUtils.isValidJid(contact.jid)) {
        editText.setHint(getString(R.string.type_hint));

        int abTitleId;
        // The title view's id differs by platform: a framework-looked-up id from Honeycomb on,
        // android.R.id.title before. If the view is not found, the exception is caught and the
        // title stays non-clickable.
        if (Utils.hasHoneycomb()) {
          abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
        } else {
          abTitleId = android.R.id.title;
        }

        try {
          TextView actionBarTitle = (TextView) findViewById(abTitleId);
          actionBarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Opening the profile from the title needs both a number and a buddy roster type.
              if (!TextUtils.isEmpty(contact.number) && JidUtils.isBuddy(contact.roster_entry_type)) {
                Intent profileIntent = new Intent(MessagingActivity1.this, ProfileActivity.class);
                profileIntent.putExtra("contact", contact);
                startActivity(profileIntent);
              }
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
        }

        Logger.jsonToString(contact);
        if (!TextUtils.isEmpty(contact.displayname)) {
          // A chatroom display name is itself jid-shaped. Its resource is shown as the nick and
          // its name part as the room, as in "nick (room)", and the brackets are dropped when the
          // room part is empty.
          if (isFromChatroom) {
            String nick = JidUtils.getResource(contact.displayname);
            String room = JidUtils.getName(contact.displayname);
            actionBar.setTitle(nick + (!TextUtils.isEmpty(room) ? " (" + room + ")" : ""));
          } else {
            actionBar.setTitle(contact.displayname);
          }
        } else {
          actionBar.setTitle(contact.number);
        }

        // for buddy
        updateActionBarIcon(contact.photoId);

        // Roster type "none" means neither side has a presence subscription, so the non-buddy
        // prompt is shown. Chatroom participants never get it here.
        if (!TextUtils.isEmpty(contact.roster_entry_type)
            && contact.roster_entry_type.equals(RosterPacket.ItemType.none.toString())
            && !isFromChatroom) {
          // For all non-buddy
          nonBuddyPrompt.setVisibility(View.VISIBLE);
        }
      } else {
        // SMS branch: a phone icon replaces the home affordance and the connection banner stays
        // hidden.
        editText.setHint(getString(R.string.type_sms_hint));

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setIcon(R.drawable.ic_phonecontact);

        connectionStatus.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(contact.number)) {
          Logger.jsonToString(contact);
          Logger.d(" <forFreeSMS> " + forFreeSMS);

          // A negative quota from the caller triggers a server lookup. The hint shows the clamped
          // value right away and is updated again when the answer arrives.
          if (forFreeSMS) {
            if (remainingFreeSMS < 0) {
              showRemainingFreeSMS();
            }
            displayRemainingFreeSMS();
          }

          if (!TextUtils.isEmpty(contact.displayname)) {
            actionBar.setTitle(contact.displayname);
          }

          // The jid becomes the subtitle whenever it differs from the display name.
          if (contact.displayname != null && !contact.displayname.equals(contact.jid)) {
            actionBar.setSubtitle(contact.jid);
          }
        }
      }
    }

    Logger.d("WHAT messaging+mode : " + messaging_mode + " <forFreeSMS> " + forFreeSMS);

    // SMS modes cap input at 480 characters with a LengthFilter, show the counter, use the 7 grid
    // variant and hide the location button, because location is only attached to chat items.
    if (messaging_mode == MODE_SMS || forFreeSMS) {
      {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(480);
        editText.setFilters(FilterArray);
      }

      int textLength = editText.getText().length();

      msgLimitTv.setText(resources.getString(R.string.characters_remaining, textLength, 480));
      msgLimitTv.setVisibility(View.VISIBLE);
      gridAdapter = new GridAdapter(this, 7);
      locButton.setVisibility(View.GONE);
    } else {
      // Only non-chatroom chats show the location toggle here. The keyboard listener below later
      // shows or hides it again.
      if (!isFromChatroom)
        locButton.setVisibility(View.VISIBLE);
    }

    gridAdapter.setList(moreItems);
    gridview.setAdapter(gridAdapter);
    gridview.setOnItemClickListener(this);

    if (CoreApplication.getBooleanPrefsValue("emojis_suggestions_chat", true)) {
      gvEmojiSuggestions.setVisibility(View.VISIBLE);
    } else {
      gvEmojiSuggestions.setVisibility(View.GONE);
    }

    // The emoticon handler wraps the field and reports every text change. Each change feeds
    // updateChatState and switches the send icon between its enabled and idle images.
    mEmoticonHandler = new EdittextEmoticonHandler(editText);
    mEmoticonHandler.setTextListener(new EdittextEmoticonHandler.onTextChangeListener() {
      @Override
      public void onTextChanged(CharSequence text) {
        Logger.f("chatstate", "mEmoticonHandler: <text> " + text);
        updateChatState(text);

        if (text.length() > 0) {
          // send button
          sendButton.setImageResource(R.drawable.icon_send_enabled2);

        } else {
          sendButton.setImageResource(R.drawable.icon_send);
        }
      }
    });

    // Chosen by API level. It is used later for camera photo files and screenshots.
    if (Utils.hasFroyo()) {
      mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
    } else {
      mAlbumStorageDirFactory = new BaseAlbumDirFactory();
    }

    /* Messages List View */
    list = (ListView) findViewById(R.id.activity_messaging_list);
    list.setDivider(null);

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
    // set color
    int bgcolor = pref.getInt("chatgroup_messaging_background_color", -1);
    if (bgcolor != -1) {
      list.setBackgroundColor(bgcolor);

      // update parent
      View parent = (View) list.getParent();
      if (parent != null) {
        parent.setBackgroundColor(bgcolor);
      }
    }

    // Starts without a cursor. onLoadFinished swaps in the loader's cursor, and onLoaderReset
    // removes it.
    mAdapter =
        new MessageCursorAdapter(MessagingActivity1.this, R.layout.list_message_item, null, PROJECTION_FROM, PROJECTION_TO, Integer.MIN_VALUE, 0);
    mAdapter.setImageFetcher(mImageFetcher);
    mAdapter.setOnMessageClickListener(new MessageCursorAdapter.OnMessageClickListener() {
      // A tap always offers Resend (mode 1), while a long press offers it only for rows whose
      // "read" value is 3.
      @Override
      public void onMessageClicked(Cursor c) {
        int _id = c.getInt(c.getColumnIndex("_id"));
        Uri uri =
            ContentUris.withAppendedId(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, _id);
        String message = c.getString(c.getColumnIndex("message"));
        String url = c.getString(c.getColumnIndex("url"));
        Logger.d("resend message: " + uri.toString());
        showMessageOptions(uri, message, url, 1, c);
      }

      @Override
      public void onPhotoClicked(String url, String photoId, String packetId) {
        Logger.d("onPhotoClick: " + url);

        Intent imagePrevIntent =
            new Intent(MessagingActivity1.this, ImagePreviewActivity.class);
        imagePrevIntent.putExtra("photoId", photoId);
        imagePrevIntent.putExtra("url", url);
        imagePrevIntent.putExtra("contact", contact);
        imagePrevIntent.putExtra("cached_id", packetId);

        startActivity(imagePrevIntent);
      }
    });

    mAdapter.setReadListener(new MessageCursorAdapter.OnMessageReadListener() {
      @Override
      public void onMessageRead(Uri uri) {
        Logger.d(uri.toString());
        updateChatState(null);
      }
    });

    mAdapter.setLongClickListener(new MessageCursorAdapter.OnMessageLongClickListener() {
      @Override
      public void onMessageLongClicked(Cursor c) {
        try {
          int _id = c.getInt(c.getColumnIndex("_id"));
          Uri uri =
              ContentUris.withAppendedId(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, _id);
          String message =
              c.getString(c.getColumnIndex("message"));
          String url =
              c.getString(c.getColumnIndex("url"));
          // 3 is also the delivery_status that sendMessage stores for messages kept locally while
          // the service is not authenticated.
          int readStatus =
              c.getInt(c.getColumnIndex("read"));

          // resend is offered only for messages with status 3
          if (readStatus == 3) {
            showMessageOptions(uri, message, url, 1, c);
          } else {
            showMessageOptions(uri, message, url, 0, c);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    mAdapter.setContact(contact);
    list.setAdapter(mAdapter);

    // Loader id 0. onCreateLoader returns null when there is no contact.
    getSupportLoaderManager().initLoader(0, null, this);

    // The sticker fragment gets the same extras bundle. A picked sticker is sent right away, while
    // a picked emoji is inserted into the text field.
    Fragment stickerTabFragment = new StickerTabFragment();
    stickerTabFragment.setArguments(b);
    ((StickerTabFragment) stickerTabFragment)
        .setOnItemSelectedListener(new GridAdapter.OnStickerItemSelectedListener() {
          @Override
          public void onItemSelected(String filename) {
            sendSticker(filename);
          }
        });
    ((StickerTabFragment) stickerTabFragment)
        .setEmoticonsListener(new EmoticonsFragment.OnEmojiSelectedListener() {
          @Override
          public void onEmojiSelected(String item) {
            mEmoticonHandler.insert(item);
          }
        });

    FragmentTransaction fragmentTransaction =
        getSupportFragmentManager().beginTransaction();
    fragmentTransaction.add(R.id.sticker_container, stickerTabFragment).commit();

    final View activityRootView = findViewById(android.R.id.content);
    final Utils.ScreenDimension dimension = Utils.getScreenDimension(MessagingActivity1.this);

    // Keyboard detection: when the content view is shorter than the root view by more than a third
    // of the screen height, the soft keyboard counts as open. On a 1920-pixel-high screen the
    // threshold is 640 pixels.
    activityRootView.getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

          @Override
          public void onGlobalLayout() {
            int heightDiff =
                activityRootView.getRootView().getHeight() - activityRootView.getHeight();
            if (heightDiff > dimension.height / 3) {
              Logger.d("visible");
              if (!isFromChatroom)
                locButton.setVisibility(View.VISIBLE);

              // With the sticker panel open, the keyboard is hidden again. Otherwise the option
              // grid returns and the sticker panel closes.
              if (isEditorOptionsOpen) {
                Utils.hideSoftKey(getApplicationContext(), editText);
              } else {
                gridview.setVisibility(View.VISIBLE);
                stickerHolder.setVisibility(View.GONE);
              }
            } else {
              // With the keyboard closed, the location toggle is hidden in every mode.
              locButton.setVisibility(View.GONE);
            }
          }
        });
  }

  /**
   * Fetches the free SMS quota for contact.number, but only when online and when
   * TelephonyInfo.isSmartNumber accepts the number. A spinner covers the request, and an accepted
   * answer updates the quota, the ContactsFragment.contactsWOFreeSMS set and the hint.
   */
  private void showRemainingFreeSMS() {
    if (Connectivity.isConnected(this)
        && !TextUtils.isEmpty(contact.number)
        && TelephonyInfo.isSmartNumber(contact.number)) {
      try {
        // The dialog object is reused across calls.
        if (progressDialog == null) {
          progressDialog = new ProgressDialog(this);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
      } catch (Exception e) {
        e.printStackTrace();
      }
      RestUtil.getRemainingSMS(MessagingActivity1.this, new Response.Listener<RestResponse>() {
        @Override
        public void onResponse(RestResponse response) {
          dismissProgressDialog();
          Gson gson = new Gson();
          String json = gson.toJson(response);
          Logger.f("free", "sendFreeSmsListener - Response " + json);
          // A status other than "ok", or a count that is not all digits, leaves the quota and hint
          // as they were.
          if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
            String sms_remaining = response.sms_remaining;
            try {
              // isDigitsOnly rejects a sign, so "-1" is ignored. "3" sets the quota to 3 and
              // removes the number from contactsWOFreeSMS, while "0" adds it.
              if (!TextUtils.isEmpty(sms_remaining) && TextUtils.isDigitsOnly(sms_remaining)) {
                remainingFreeSMS = Integer.parseInt(sms_remaining);
                if (remainingFreeSMS > 0) {
                  ContactsFragment.contactsWOFreeSMS.remove(contact.number);
                } else {
                  ContactsFragment.contactsWOFreeSMS.add(contact.number);
                }
                displayRemainingFreeSMS();
              }
            } catch (Exception e) {
              Logger.e("getRemainingSMSListener: ", e);
            }
          }
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          Logger.e("errorListener - Response: \n<error> " + error.toString() + "\n<getLocalizedMessage> "
              + error.getLocalizedMessage() + "\n<hashCode> " + error.hashCode());
          // On a network error the hint still shows the current, clamped quota.
          handler.post(new Runnable() {
            @Override
            public void run() {
              dismissProgressDialog();
              displayRemainingFreeSMS();
            }
          });
        }
      }, contact.number);
    } else {
      // Offline shows a toast. An online number that isSmartNumber rejects gets nothing, and the
      // quota stays as it is.
      if (!Connectivity.isConnected(this)) {
        CoreApplication.showCenteredToast(this, "Free SMS is not available offline. " +
            "Please check your internet connection and try again.", Toast.LENGTH_SHORT);
      }
    }
  }

  /**
   * Clamps the quota to 0 and writes it into the hint as "[remaining/maximum]". For example, with
   * 3 remaining and a maximum of 10 the hint ends in "[3/10]".
   */
  private void displayRemainingFreeSMS() {
    try {
      if (editText != null) {
        if (remainingFreeSMS < 0)
          remainingFreeSMS = 0;

        editText.setHint(getString(R.string.type_free_sms_hint)
            + " ["
            + remainingFreeSMS
            + "/"
            + CoreApplication.FREE_SMS_MAX_AMD
            + "]");
      }
    } catch (Exception e) {
      Logger.e("getRemainingSMSListener: ", e);
    }
  }

  private void dismissProgressDialog() {
    try {
      if (progressDialog != null)
        progressDialog.dismiss();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the photo URL from the id and resolves the icon on a serial background task, so cache
   * and resource decoding stay off the main thread.
   */
  private void updateActionBarIcon(String photoId) {
    String imageUrl = RestUrlGenerator.generatePhotoUrl(photoId);
    Logger.d("updateActionBarIcon1 " + imageUrl);
    AsyncTaskExecutionHelper.executeSerial(new getIconFromCacheAsyncTask(), new String[] {
      imageUrl
    });
  }

  /**
   * Returns a rounded action bar icon. The app launcher icon is used when JidUtils.equalsLINX
   * matches the contact's jid, otherwise the cached photo. Without a cached photo, a placeholder
   * is returned while loadImage fetches the real one, which arrives through onDownloaded.
   */
  private class getIconFromCacheAsyncTask extends
      AsyncTask<String, String, BitmapDrawable> {
    @Override
    protected BitmapDrawable doInBackground(String... params) {
      BitmapDrawable drawable = null;
      if (params != null) {
        try {
          if (params.length > 0 && mImageFetcher != null) {
            String url = params[0];
            drawable =
                mImageFetcher.getCachedRoundedBitmapDrawable(url, mImageThumbSize);
            // Icons built here are cropped to the dp_40 dimension, while onDownloaded crops to
            // mImageThumbSize from dp_80.
            int dimen = (int) getResources().getDimension(R.dimen.dp_40);
            Logger.d(url);
            if (contact != null && JidUtils.equalsLINX(contact.jid)) {
              Bitmap bitmap =
                  BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
              drawable =
                  new BitmapDrawable(getResources(), RoundedImageView
                      .getCroppedBitmap(bitmap, dimen));
            } else {
              if (drawable == null) {
                mImageFetcher.loadImage(url, dummyView);
                Bitmap bitmap =
                    BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_contact_picture_holo_light);
                drawable =
                    new BitmapDrawable(getResources(), RoundedImageView
                        .getCroppedBitmap(bitmap, dimen));
              }
              Logger.d("drawable? " + ((drawable != null) ? true : false));
            }
          }
        } catch (Exception e) {
          Logger.e("getCachedRoundedBitmapDrawable: ", e);
        }
      }
      return drawable;
    }

    @Override
    protected void onPostExecute(BitmapDrawable result) {
      super.onPostExecute(result);

      // A null result, from an exception or from a missing fetcher, leaves the current icon in
      // place.
      if (result != null) {
        actionBar.setIcon(result);
        Logger.d("set drawable");
      }
    }
  }

  /**
   * Binding and all five receivers are set up only when a contact exists. onStop uses the same
   * check, so registrations and unregistrations stay paired.
   */
  @Override
  protected void onStart() {
    super.onStart();
    Logger.d("");
    if (contact != null) {
      doBindService();
      registerReceiver(chatStateReceiver, new IntentFilter("com.syvotec.linx.action.XMPP.CHATSTATE_CHANGED"));
      registerReceiver(chatStatePausedReceiver, new IntentFilter("com.syvotec.linx.action.XMPP.CHATSTATE_PAUSED"));
      registerReceiver(connectivityReceiver, new IntentFilter("com.syvotec.linx.action.XMPP.CONNECTION_CHANGED"));
      registerReceiver(rosterTypeReceiver, new IntentFilter("com.syvotec.linx.action.ACTION_ROSTER_TYPE_UPDATE"));
      registerReceiver(profileUpdateReceiver, new IntentFilter("com.syvotec.linx.action.ACTION_ROSTER_PUBSUB_PROFILE_UPDATE"));
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Undoes the early exit set in onPause so image loading resumes.
    mImageFetcher.setExitTasksEarly(false);
    CoreApplication.isXmppServiceRunning(this);

    // Chat modes only. isLocationOn is re-derived: device location off forces false, otherwise the
    // stored "location_on" is used with true as default. The value is persisted, and updates
    // restart when the location client is already connected.
    if (messaging_mode != MODE_SMS && !forFreeSMS) {
      // Runs with the previous isLocationOn. updateLocationButton below runs this check again with
      // the recomputed value.
      checkLocationConnectivity();

      boolean isEnabled = LinxLocationManager.isLocationEnabled(this);
      if (isEnabled) {
        isLocationOn =
            CoreApplication.getBooleanPrefsValue("location_on", true);
      } else {
        isLocationOn = false;
      }

      CoreApplication.putPrefsValue("location_on", isLocationOn);
      updateLocationButton();
      if (isLocationOn) {
        if (LinxLocationManager.getInstance().isGoogleApiClientConnected()) {
          Logger.f("loc", "startLocationUpdates");
          startLocationUpdates();
        }
      }
    }
  }

  /**
   * Lets the fetcher drop pending work and writes its cache out. Location updates stop only under
   * the same conditions that let onResume start them.
   */
  @Override
  public void onPause() {
    super.onPause();
    mImageFetcher.setPauseWork(false);
    mImageFetcher.setExitTasksEarly(true);
    mImageFetcher.flushCache();

    if (messaging_mode != MODE_SMS && !forFreeSMS) {
      if (isLocationOn) {
        if (LinxLocationManager.getInstance().isGoogleApiClientConnected()) {
          Logger.f("loc", "stop location updates");
          stopLocationUpdates();
        }
      }
    }
  }

  protected void startLocationUpdates() {
    LinxLocationManager.getInstance().startLocationUpdates();
  }

  /**
   * Clearing "location_updates" records the stop. The toggle and checkLocationConnectivity set it
   * back to true.
   */
  protected void stopLocationUpdates() {
    CoreApplication.putPrefsValue("location_updates", false);
    LinxLocationManager.getInstance().stopLocationUpdates();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The cache is closed only here, while onPause only flushes it.
    mImageFetcher.closeCache();
  }

  /**
   * Clears the open-jid marker first so the service no longer treats the conversation as visible.
   * It then clears the notification, unbinds and unregisters the receivers registered in onStart.
   */
  @Override
  protected void onStop() {
    super.onStop();
    Logger.d("");
    if (mBoundService != null) {
      mBoundService.setCurrentOpenedMessageContactJid(null);
    }

    if (contact != null) {
      if (mBoundService != null) {
        mBoundService.clearNotification(contact.jid);
      }
      doUnbindService();
      unregisterReceiver(connectivityReceiver);
      unregisterReceiver(chatStateReceiver);
      unregisterReceiver(rosterTypeReceiver);
      unregisterReceiver(chatStatePausedReceiver);
      unregisterReceiver(profileUpdateReceiver);
    }
  }

  /**
   * Back first closes an open sticker panel and restores the option grid. Only when no panel is
   * open does it leave, with the reverse slide animation.
   */
  @Override
  public void onBackPressed() {
    gridAdapter.notifyDataSetChanged();
    if (stickerHolder.getVisibility() == View.VISIBLE) {
      stickerHolder.setVisibility(View.GONE);
      gridview.setVisibility(View.VISIBLE);
    } else {
      super.onBackPressed();
      overridePendingTransition(R.anim.slideout_right, R.anim.slidein_left);
    }
  }

  /**
   * The bind intent's data URI names the conversation: the jid when it qualifies, otherwise the
   * number. BIND_AUTO_CREATE starts the service if needed. mIsBound is set before
   * onServiceConnected arrives, and contact must be non-null, which onStart ensures.
   */
  void doBindService() {
    Intent intent = new Intent(this, XMPPService.class);

    // && binds tighter than ||, so the jid is used when it is non-empty and either it is a valid
    // jid not from API_NGIN or the chat is a chatroom.
    if (!TextUtils.isEmpty(contact.jid)
        && (!JidUtils.isFromAPI_NGIN(contact.jid) && JidUtils.isValidJid(contact.jid)
            || isFromChatroom)) {
      Uri chatURI = Uri.parse(contact.jid);
      intent.setData(chatURI);
    } else if (!TextUtils.isEmpty(contact.number)) {
      Uri chatURI = Uri.parse(contact.number);
      intent.setData(chatURI);
    }

    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    mIsBound = true;
    CoreApplication.checkSessionExpiration(this);
    Logger.d("<mIsBound> " + mIsBound + " <contact.jid> " + contact.jid + " <contact.number> " + contact.number);
  }

  void doUnbindService() {
    if (mIsBound) {
      unbindService(mConnection);
      mIsBound = false;
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void refreshMenu() {
    invalidateOptionsMenu();
  }

  /**
   * imageButton1 is send and imageButton2 the location toggle. Without connectivity, send shows a
   * toast but still goes on to sendMessage.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {

      case R.id.imageButton1:
        if (contact != null) {
          if (!Connectivity.isConnected(getBaseContext())) {
            CoreApplication.showCenteredToast(getBaseContext(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
          }

          if (!TextUtils.isEmpty(editText.getText())) {
            sendMessage(editText.getText().toString());
          }
        }
        break;
      case R.id.imageButton2:
        // Toggling needs device location. When it is off, a dialog offers the system location
        // settings instead.
        boolean isEnabled = LinxLocationManager.isLocationEnabled(this);
        if (isEnabled) {
          if (isLocationOn) {
            stopLocationUpdates();
            isLocationOn = false;
          } else {
            CoreApplication.putPrefsValue("location_updates", true);
            startLocationUpdates();
            isLocationOn = true;
          }
          CoreApplication.putPrefsValue("location_on", isLocationOn);
          updateLocationButton();
        } else {
          AlertDialog.Builder dialog = new AlertDialog.Builder(this);
          dialog.setTitle(getString(R.string.location_off));
          dialog.setMessage(getString(R.string.turn_on_location));
          dialog.setPositiveButton(
              getString(R.string.dialog_label_settings),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Intent myIntent =
                      new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                  startActivity(myIntent);
                }
              });
          dialog.setNegativeButton(
              getString(R.string.dialog_label_cancel),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
              });
          dialog.show();
        }
        break;
      default:
        ;
    }
  }

  /**
   * Matches the icon to isLocationOn, then makes sure a location source is being set up while the
   * toggle is on.
   */
  private void updateLocationButton() {
    Logger.f("loc", "isLocationOn ? " + isLocationOn);
    if (isLocationOn) {
      locButton.setImageResource(R.drawable.ic_location_on);
    } else {
      locButton.setImageResource(R.drawable.ic_location_off);
    }

    checkLocationConnectivity();
  }

  /**
   * With the toggle on and either the client disconnected or no "location" value stored yet, it
   * re-enables "location_updates" and builds the client. With the toggle off it does nothing.
   */
  private void checkLocationConnectivity() {
    String location = CoreApplication.getPrefsValue("location");
    if (isLocationOn) {
      Logger.f("loc", "<isLocationOn> " + isLocationOn + " <location> " + location);
      if (!LinxLocationManager.getInstance().isGoogleApiClientConnected() || TextUtils.isEmpty(location)) {
        // init location
        CoreApplication.putPrefsValue("location_updates", true);
        LinxLocationManager.getInstance().buildGoogleApiClient(this);
      }
    }
  }

  /**
   * Routes one message. With a bound service and a valid jid or chatroom it goes over XMPP, or is
   * stored with delivery status 3 when not authenticated. Otherwise a number sends it as free SMS
   * through REST or as a normal SMS. Outside chatrooms, an enabled location toggle attaches the
   * stored location under the label "location".
   */
  private void sendMessage(String message) {
    if (mBoundService != null && (JidUtils.isValidJid(contact.jid) || isFromChatroom)) {
      String location = "", label = "";
      if (!isFromChatroom) {
        if (isLocationOn) {
          label = "location";
          location = CoreApplication.getPrefsValue("location");
          // A missing stored location starts client setup, but this message still goes out with an
          // empty value.
          if (TextUtils.isEmpty(location))
            LinxLocationManager.getInstance().buildGoogleApiClient(this);
        }
      }
      Logger.f("loc", "isLocationOn ? " + isLocationOn + " <location> " + location);

      if (mBoundService.isAuthenticated()) {

        boolean isSingleEmojiMessage = false;
        String trimmedMsg = message.trim();
        // A message that starts with ':' and is empty once emoji shortnames are removed goes out
        // as a single-emoji item instead of text. If removeSmiledText strips ":smile:", then
        // ":smile:" goes to sendSingleEmoji while ":smile: hi" keeps "hi" and is sent as text.
        if (trimmedMsg.length() > 0 && trimmedMsg.charAt(0) == ':') {
          String removedSmileyText =
              TextFormatter.removeSmiledText(MessagingActivity1.this, trimmedMsg, 0, trimmedMsg.length())
                  .trim();
          if (removedSmileyText.length() == 0)
            isSingleEmojiMessage = true;
        }

        if (isSingleEmojiMessage) {
          sendSingleEmoji(message.trim());
        } else {
          MessageItem messageItem = new MessageItem();
          messageItem.jid = contact.jid;
          messageItem.name = contact.displayname;
          messageItem.message = message;
          messageItem.label = label;
          messageItem.value = location;
          // direction 1 is set on every item this activity builds for the user's own messages.
          messageItem.direction = 1;

          mBoundService.sendMessage(messageItem);
        }
      } else {
        // not authenticated: only store the message locally
        Message newMessage = new Message(contact.jid, Message.Type.chat);
        newMessage.setBody(message);

        // The Message object is built only to obtain a stanza id for packet_id. Device and server
        // dates both take the same current UTC time.
        long dateTime = StringUtils.getCurrentDeviceDateUTC();
        MessageItem mItem = new MessageItem();
        mItem.direction = 1;
        mItem.jid = contact.jid;
        mItem.name = contact.displayname;
        mItem.message = message;
        // Status 3 is the value the long-press handler checks before offering Resend.
        mItem.delivery_status = 3;
        mItem.device_date = dateTime;
        mItem.server_date = dateTime;
        mItem.packet_id = newMessage.getStanzaId();
        mItem.url = "";
        mItem.urlDesc = "";
        mItem.label = label;
        mItem.value = location;
        DatabaseUtils.addChatMessageToDB(mItem);
      }

      if (editText != null) {
        editText.setText(null);
      }

      scrollToBottom();
    } else {
      // Without an XMPP route, the number decides: free SMS uses the REST call behind a spinner,
      // otherwise checkSIMAndSend picks the SIM. With neither a route nor a number, nothing is
      // sent.
      if (!TextUtils.isEmpty(contact.number)) {
        Logger.d("<forFreeSMS> " + forFreeSMS);
        if (forFreeSMS) {
          progressDialog = new ProgressDialog(MessagingActivity1.this);
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          progressDialog.setMessage("Sending...");
          progressDialog.setCancelable(true);
          progressDialog.show();
          RestUtil.sendSMS(this, sendFreeSmsListener(message), sendFreeSmsErrorListener(), contact.number, message);
        } else {
          checkSIMAndSend(message, contact.number, null);
        }
      }
    }
  }

  /**
   * On "ok" it shows the server's remaining count in the hint and broadcasts
   * ACTION_PHONEBOOK_GROUP_UPDATE with the number once the count is "0". It then stores the sent
   * message with status 1 and clears the field. Any other status offers to send it as a normal SMS
   * instead.
   */
  private Response.Listener<RestResponse> sendFreeSmsListener(final String message) {
    return new Response.Listener<RestResponse>() {
      @Override
      public void onResponse(RestResponse response) {
        dismissProgressDialog();
        if (response != null) {
          Gson gson = new Gson();
          String json = gson.toJson(response);
          Logger.d("sendFreeSmsListener - Response " + json);
          if (!TextUtils.isEmpty(response.status)
              && response.status.equals("ok")) {
            final String sms_remaining = response.sms_remaining;
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // An empty sms_remaining skips this whole block, including storing the sent
                // message.
                if (editText != null && !TextUtils.isEmpty(sms_remaining)) {
                  if (sms_remaining.equals("0")) {
                    if (!TextUtils.isEmpty(contact.number)) {
                      Logger.f("free", "sendBroadcast");
                      Intent intent = new Intent("ACTION_PHONEBOOK_GROUP_UPDATE");
                      intent.putExtra("min", contact.number);
                      sendBroadcast(intent);
                    }
                  }

                  editText.setHint(getString(R.string.type_free_sms_hint)
                      + " ["
                      + sms_remaining
                      + "/"
                      + CoreApplication.FREE_SMS_MAX_AMD
                      + "]");

                  // The row's jid is the number, so the SMS-mode loader, which selects by number,
                  // lists it.
                  Message newMessage = new Message(contact.jid);
                  String packet_id = newMessage.getStanzaId();
                  long dateTime = StringUtils.getCurrentDeviceDateUTC();
                  MessageItem mItem = new MessageItem();
                  mItem.direction = 1;
                  mItem.jid = contact.number;
                  mItem.name = contact.displayname;
                  mItem.message = message;
                  mItem.delivery_status = 1;
                  mItem.device_date = dateTime;
                  mItem.server_date = dateTime;
                  mItem.packet_id = packet_id;
                  DatabaseUtils.addChatMessageToDB(mItem);
                  editText.setText(null);
                  scrollToBottom();
                }
              }
            });
          } else {
            try {
              DialogUtils.showDialogWithTwoOptions(MessagingActivity1.this, null,
                  getString(R.string.error_send_free_sms_failed),
                  getString(R.string.dialog_label_cancel),
                  getString(R.string.dialog_label_send), null, new Runnable() {
                    @Override
                    public void run() {
                      if (contact != null && !TextUtils.isEmpty(contact.number)) {
                        checkSIMAndSend(message, contact.number, null);
                      }
                    }
                  });
            } catch (Exception e) {
              Logger.e("Exception", e);
            }
          }
        }
      }
    };
  }

  /**
   * Always closes the spinner and shows a failure dialog. A 401 response also opens the session
   * renewal screen and finishes this activity.
   */
  private Response.ErrorListener sendFreeSmsErrorListener() {
    return new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Logger.e("sendFreeSmsErrorListener - Response: \n<error> " + error.toString() + "\n<getLocalizedMessage> " + error.getLocalizedMessage() + "\n<hashCode> " + error.hashCode());
        try {
          dismissProgressDialog();
          DialogUtils.showErrorDialog(MessagingActivity1.this, "",
              getString(R.string.error_send_free_sms_failed1));
        } catch (Exception e) {
          Logger.e("Exception", e);
        }

        NetworkResponse response = error.networkResponse;
        if (response != null) {
          if (response.statusCode != -1) {
            Logger.d("STATUS CODE " + response.statusCode);
            if (response.statusCode == 401) {
              CoreApplication.openRenewSessionScreenActivity(MessagingActivity1.this);
              finish();
            }
          }
        }
      }
    };
  }

  /**
   * A sticker goes as a file item with urlDesc "local" and the sticker filename as url. When the
   * service is bound but not authenticated, nothing is sent, but the field is still cleared and
   * the list scrolled.
   */
  private void sendSticker(String filename) {
    if (mBoundService != null && (isFromChatroom || JidUtils.isValidJid(contact.jid))) {
      if (mBoundService.isAuthenticated()) {
        MessageItem mItem = new MessageItem();
        mItem.jid = contact.jid;
        mItem.name = contact.displayname;
        mItem.urlDesc = "local";
        mItem.url = filename;
        if (!isFromChatroom) {
          if (isLocationOn) {
            mItem.label = "location";
            mItem.value = CoreApplication.getPrefsValue("location");
          }
        }
        Logger.f("loc", "isLocationOn ? " + isLocationOn + " <location> " + mItem.value);
        mBoundService.sendFile(mItem);
      }

      if (editText != null) {
        editText.setText(null);
      }

      scrollToBottom();
    }
  }

  /**
   * Same pattern as sendSticker, but with urlDesc "single_emoji" and the trimmed shortname text as
   * url.
   */
  private void sendSingleEmoji(String emojiShortname) {
    if (mBoundService != null && (isFromChatroom || JidUtils.isValidJid(contact.jid))) {
      if (mBoundService.isAuthenticated()) {
        MessageItem mItem = new MessageItem();
        mItem.jid = contact.jid;
        mItem.name = contact.displayname;
        mItem.urlDesc = "single_emoji";
        mItem.url = emojiShortname;
        if (!isFromChatroom) {
          if (isLocationOn) {
            mItem.label = "location";
            mItem.value = CoreApplication.getPrefsValue("location");
          }
        }
        Logger.f("loc", "isLocationOn ? " + isLocationOn + " <location> " + mItem.value);
        mBoundService.sendFile(mItem);
      }

      if (editText != null) {
        editText.setText(null);
      }

      scrollToBottom();
    }
  }

  /**
   * On dual-SIM devices, a SIM counts only if it is ready and has a non-empty network name. Two
   * such SIMs ask the user, one is used directly by its index (0 or 1), and none shows a toast.
   * Single-SIM devices always send on index 0.
   */
  private void checkSIMAndSend(String message, String simNumber, String smsPacketID) {

    TelephonyInfo mTelephonyInfo = TelephonyInfo.getInstance(this);

    Logger.d("simNumber : " + simNumber);
    Logger.d("isDualSIM : " + mTelephonyInfo.isDualSIM());
    Logger.d("areSimsReady : " + mTelephonyInfo.isSIM1Ready() + " and "
        + mTelephonyInfo.isSIM2Ready());

    {
      if (mTelephonyInfo.isDualSIM()) {

        ArrayList<Integer> readySims = new ArrayList<Integer>();
        if (mTelephonyInfo.isSIM1Ready() && !TextUtils.isEmpty(mTelephonyInfo.getNetworkSIM1()))
          readySims.add(0);
        if (mTelephonyInfo.isSIM2Ready() && !TextUtils.isEmpty(mTelephonyInfo.getNetworkSIM2()))
          readySims.add(1);

        if (readySims.size() > 1)
          showSendSmsOptions(simNumber, message, smsPacketID);
        else if (readySims.size() == 1) {
          Logger.d("sms", "Dual sim but only one is active");
          sendSMS(readySims.get(0), message, smsPacketID);
        } else if (readySims.size() == 0) {
          Logger.d("sms", "getNetworkSim -No SIM or Unhandled API");
          CoreApplication.showCenteredToast(this,
              "No SIM", Toast.LENGTH_LONG);
        }
      } else {
        sendSMS(0, message, smsPacketID);
      }
    }
  }

  /**
   * Lists the two SIM network names, and the tapped position, 0 or 1, is the SIM index passed to
   * sendSMS.
   */
  private void showSendSmsOptions(String simNumber, String message, String packetId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    TelephonyInfo mTelephonyInfo = TelephonyInfo.getInstance(this);

    String[] sims = new String[] {
        mTelephonyInfo.getNetworkSIM1(), mTelephonyInfo.getNetworkSIM2()
    };

    builder.setItems(sims, new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int item) {
        sendSMS(item, message, packetId);
      }
    });
    builder.setTitle("Choose SIM to send:");

    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * The sent-broadcast intent carries an id: the current time in milliseconds for a new message,
   * or the existing packet id on resend. A suffix goes only on the transmitted text, never on the
   * stored one: a longer invite when the adapter holds no rows yet, a short tag otherwise.
   */
  private void sendSMS(int simNumber, String message, String messageID) {
    SmsTools sms = new SmsTools(this);

    String ID = System.currentTimeMillis() + "";
    if (messageID != null)
      ID = messageID;
    Logger.d("sms", "ID is time: " + ID);

    Intent data = new Intent("com.syvotec.linx.SMS_SENT");
    data.putExtra("id", ID);

    String linxSpecificMessage = message;
    if (mAdapter.getCount() <= 0)
      linxSpecificMessage = linxSpecificMessage + " [ reply free via Linx App http://chat.example ]";
    else
      linxSpecificMessage = linxSpecificMessage + " [ via Linx App ]";

    sms.sendSMS(contact.number, linxSpecificMessage, data, simNumber);

    // A new message gets a row with status 1 keyed by the generated id, while a resend only sets
    // the existing row's delivery status to 1.
    if (messageID == null) {
      long dateTime = StringUtils.getCurrentDeviceDateUTC();
      MessageItem mItem = new MessageItem();
      mItem.direction = 1;
      mItem.jid = contact.number;
      mItem.name = contact.displayname;
      mItem.message = message;
      mItem.delivery_status = 1;
      mItem.device_date = dateTime;
      mItem.server_date = dateTime;
      mItem.packet_id = ID;
      DatabaseUtils.addChatMessageToDB(mItem);
    } else {
      DatabaseUtils.changeMessageDeliveryStatus(messageID, 1, false);
    }

    if (editText != null) {
      editText.setText(null);
    }

    scrollToBottom();
  }

  /**
   * Selects the adapter's last row. sendMessage, sendSMS and the other send paths call it after
   * sending, and onLoadFinished calls it once on the first load.
   */
  private void scrollToBottom() {
    if (list != null) {
      list.setSelection(mAdapter.getCount() - 1);
    }
  }

  /**
   * Hands the message row's cursor to the service. Unless the service is bound and authenticated
   * and the jid is usable, it shows a failure toast instead.
   */
  private void resendMessage(Cursor cursor) {
    if (mBoundService != null && mBoundService.isAuthenticated() && (isFromChatroom
        || JidUtils.isValidJid(contact.jid))) {
      mBoundService.resendMessage(cursor);

      if (editText != null)
        editText.setText(null);
    } else {
      CoreApplication.showCenteredToast(MessagingActivity1.this,
          getString(R.string.failed_request), Toast.LENGTH_LONG);
    }
  }

  /**
   * Reads the text, jid and "pid" from the row and resends through checkSIMAndSend with that
   * packet id, so sendSMS updates the existing row instead of inserting a new one.
   */
  private void resendSMS(Cursor cursor) {
    if (cursor != null) {
      try {
        String message =
            cursor.getString(cursor.getColumnIndex("message"));
        String toJID =
            cursor.getString(cursor.getColumnIndex("jid"));
        String packetID =
            cursor.getString(cursor.getColumnIndex("pid"));

        checkSIMAndSend(message, toJID, packetID);
      } catch (Exception e) {
        Logger.e("Exception: ", e);
      }
    }
  }

  /**
   * Selects messages by jid, or by number in SMS mode, oldest first by date and then server_date.
   * Returns null without a contact.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    CursorLoader cursorLoader = null;
    if (contact != null) {
      String selection = "jid == ?";
      // String.valueOf turns a null jid into the text "null", so the query never gets a null
      // argument.
      String[] selectionArgs = new String[] { String.valueOf(contact.jid) };
      if (messaging_mode == MODE_SMS) {
        selectionArgs = new String[] { String.valueOf(contact.number) };
      }

      String sortOrder = "date ASC, server_date ASC";

      Logger.f("sms", "[MODE_SMS: 2 MODE_CONTACT: 0] <messaging_mode> " + messaging_mode + " - " + selection + " " + selectionArgs[0]);

      cursorLoader = new CursorLoader(getBaseContext(),
          DatabaseClassifier.ChatMessagesDB.CONTENT_URI,
          null,
          selection, selectionArgs, sortOrder);
    }

    return cursorLoader;
  }

  /**
   * Only the first load jumps to the end, so later reloads keep the user's scroll position unless
   * a send scrolls.
   */
  private boolean canScrollToBottomOnLoadFinished = true;

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
    if (mAdapter != null) {
      mAdapter.swapCursor(c);
      if (canScrollToBottomOnLoadFinished) {
        canScrollToBottomOnLoadFinished = false;
        scrollToBottom();
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    if (mAdapter != null) {
      mAdapter.swapCursor(null);
    }
  }

  /**
   * Starts true so the first keystroke sends a chat state. It is set false after each send and
   * true again by the paused broadcast.
   */
  private boolean isComposing = true;

  /**
   * Sends when the text is empty or isComposing is set, so while typing only the first change
   * after each pause reaches the service. For example, after a pause, typing "abc" reports only
   * "a", and clearing the field reports again.
   */
  private void updateChatState(CharSequence text) {
    if (mBoundService != null) {
      if (JidUtils.isValidJid(contact.jid)) {
        Logger.f("chatstate", "<jid> " + contact.jid + " <text> " + text + " isComposing? " + isComposing);
        if (TextUtils.isEmpty(text) || isComposing) {
          Logger.f("chatstate", "<jid> " + contact.jid + " <text> " + text);
          mBoundService.updateChatState(JidUtils.getUserAccount(), contact.jid, text);
          isComposing = false;
        }
      }
    }
  }

  /**
   * Builds the items in order: Delete, Copy only for messages without a url, and Resend only for
   * mode 1. The text of the tapped item picks the action.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void showMessageOptions(final Uri uri, final String message, String url,
      int mode, final Cursor cursor) {

    ArrayList<String> items = new ArrayList<String>();
    items.add(getString(R.string.dialog_label_delete));

    if (TextUtils.isEmpty(url))
      items.add(getString(R.string.dialog_label_copy));

    if (mode == 1)
      items.add(getString(R.string.dialog_label_resend));

    final String[] itemsArr = new String[items.size()];
    final String[] itemsArr1 = items.toArray(itemsArr);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setItems(itemsArr1, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        if (items.get(item).equals(getString(R.string.dialog_label_delete))) {
          showDeleteConfirmation(uri);
        } else if (items.get(item).equals("Copy")) {
          // Below API 11 the legacy text ClipboardManager is used, while newer devices get a
          // plain-text ClipData labelled "copied".
          if (Build.VERSION.SDK_INT < 11) {
            ClipboardManager clipboard =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(message);
          } else {
            android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = android.content.ClipData.newPlainText("copied", message);
            clipboard.setPrimaryClip(clip);
          }
        } else if (items.get(item).equals(getString(R.string.dialog_label_resend))) {

          // SMS mode or a non-jid contact resends as SMS, through REST for free SMS or through the
          // SIM picker with the row's packet id otherwise. Chat messages need connectivity and go
          // through the service.
          if (messaging_mode == MODE_SMS || !JidUtils.isValidJid(contact.jid)) {
            if (forFreeSMS) {
              RestUtil.sendSMS(MessagingActivity1.this, sendFreeSmsListener(message), sendFreeSmsErrorListener(), contact.number, message);
            } else {
              if (uri != null) {
                resendSMS(cursor);
              }
            }
          } else {
            if (Connectivity.isConnected(getBaseContext())) {
              if (cursor != null)
                resendMessage(cursor);
            } else {
              CoreApplication.showCenteredToast(getBaseContext(),
                  getString(R.string.no_internet1), Toast.LENGTH_LONG);
            }
          }
        }
      }
    });

    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Yes deletes the row on a serial background task, and No only closes the dialog.
   */
  public void showDeleteConfirmation(final Uri uri) {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(MessagingActivity1.this);
    builder.setMessage(getString(R.string.dialog_confirm_delete_msg));
    builder.setPositiveButton(getString(R.string.dialog_label_yes),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            AsyncTaskExecutionHelper.executeSerial(new MessageDeleteTask(), uri);
          }
        });
    builder.setNegativeButton(
        getString(R.string.dialog_label_no),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Option grid positions: 0 picks from the gallery (request 11), 1 opens the camera (request 12),
   * 2 shows quick texts and 3 toggles the sticker panel. Any other position shows a toast, and
   * both image options need connectivity.
   */
  @TargetApi(16)
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Logger.d("");
    switch (position) {
      case 0: // Gallery
        if (Connectivity.isConnected(MessagingActivity1.this)) {
          Intent i =
              new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
          startActivityForResult(i, 11);
        } else {
          CoreApplication.showCenteredToast(this, "Internet connection is required to send images.", Toast.LENGTH_SHORT);
        }
        break;

      case 1: // Camera
        if (Connectivity.isConnected(MessagingActivity1.this)) {
          if (CoreApplication.isIntentAvailable(MessagingActivity1.this,
              MediaStore.ACTION_IMAGE_CAPTURE)) {
            dispatchTakePictureIntent(12);
          }
        } else {
          CoreApplication.showCenteredToast(this, "Internet connection is required to send images.", Toast.LENGTH_SHORT);
        }
        break;

      case 2: // Quick Texts
        showQuickTexts();
        break;

      case 3: // Stickers
        // Closing clears the tapped cell's background. Opening sets isEditorOptionsOpen so the
        // keyboard listener hides the soft keyboard.
        RelativeLayout gridItemRl = (RelativeLayout) view.findViewById(R.id.grid_container);
        if (stickerHolder.getVisibility() == View.VISIBLE) {
          isEditorOptionsOpen = false;
          stickerHolder.setVisibility(View.GONE);
          gridItemRl.setBackgroundColor(0);
        } else {
          isEditorOptionsOpen = true;
          stickerHolder.setVisibility(View.VISIBLE);
        }

        break;

      default:
        CoreApplication.showCenteredToast(MessagingActivity1.this, "Coming soon...", Toast.LENGTH_SHORT);
    }
  }

  /**
   * Takes a screenshot of the activity, saves it through the album factory and adds it to the
   * gallery. It then opens the preview in mode 13 with the path, the bitmap and the contact.
   */
  private void startScreenCapture() {
    // capture screenshot
    Bitmap bitmap = ImageUtils.takeScreenshot(this);

    // save bitmap to gallery
    File newFile = ImageUtils.convertBitmapToFile(bitmap, mAlbumStorageDirFactory);
    ImageUtils.refreshGallery(this, newFile);

    CoreApplication.showCenteredToast(this, "Image saved at " + newFile.getAbsolutePath(), Toast.LENGTH_SHORT);

    // preview bitmap
    Intent imageScreenshotIntent = new Intent(this, ImagePreviewActivity.class);
    imageScreenshotIntent.putExtra("path", newFile.getAbsolutePath());
    imageScreenshotIntent.putExtra("bitmap", bitmap);
    imageScreenshotIntent.putExtra("contact", contact);
    imageScreenshotIntent.putExtra("mode", 13);
    startActivity(imageScreenshotIntent);
  }

  /**
   * Picking a quick text replaces the whole field rather than inserting at the cursor.
   */
  public void showQuickTexts() {
    final String[] items =
        getResources().getStringArray(R.array.QuickTexts);

    AlertDialog.Builder builder = new AlertDialog.Builder(MessagingActivity1.this);
    builder.setTitle("Select a message:");
    builder.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        editText.setText(items[item]);
      }
    });
    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        dialog.dismiss();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * The file the camera writes to. dispatchTakePictureIntent sets it, and it is cleared once the
   * preview has been started.
   */
  private String mCurrentPhotoPath;
  private int mImageThumbSize;
  private ImageFetcher mImageFetcher;

  /**
   * Request 11 forwards the picked image URI and request 12 the captured file path to
   * ImagePreviewActivity, with the request code as its mode. A result other than RESULT_OK shows a
   * toast.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case 11:
        if (resultCode == RESULT_OK) {
          Intent imagePrevIntent =
              new Intent(MessagingActivity1.this, ImagePreviewActivity.class);
          imagePrevIntent.putExtra("mode", requestCode);
          imagePrevIntent.putExtra("uri", data.getData().toString());
          imagePrevIntent.putExtra("contact", contact);
          startActivity(imagePrevIntent);
        } else {
          CoreApplication.showCenteredToast(this, "Action Pick Image Failed.", Toast.LENGTH_LONG);
        }
        break;

      case 12:
        if (resultCode == RESULT_OK) {
          // A null path, left after file setup failed, skips the preview even on RESULT_OK.
          if (mCurrentPhotoPath != null) {
            ImageUtils.galleryAddPic(MessagingActivity1.this, mCurrentPhotoPath);

            Intent imagePrevIntent =
                new Intent(MessagingActivity1.this, ImagePreviewActivity.class);
            imagePrevIntent.putExtra("mode", requestCode);
            imagePrevIntent.putExtra("path", mCurrentPhotoPath);
            imagePrevIntent.putExtra("contact", contact);
            startActivity(imagePrevIntent);

            mCurrentPhotoPath = null;
          }
        } else {
          CoreApplication.showCenteredToast(this, "Action Take Photo Failed.", Toast.LENGTH_LONG);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Creates the output file first and passes it as EXTRA_OUTPUT. If setup throws, the camera still
   * opens without an output path and mCurrentPhotoPath stays null, so onActivityResult opens no
   * preview.
   */
  private void dispatchTakePictureIntent(int actionCode) {

    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

    File f = null;

    try {
      f = ImageUtils.setUpPhotoFile(this, mAlbumStorageDirFactory, mCurrentPhotoPath);
      mCurrentPhotoPath = f.getAbsolutePath();
      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
    } catch (IOException e) {
      Logger.e("IOException: ", e);
      mCurrentPhotoPath = null;
    }
    startActivityForResult(takePictureIntent, actionCode);
  }

  /**
   * Shows the status text in the banner, green for CONNECTED and gray otherwise, but not in SMS
   * mode, and hides the banner when there is no network at all. A second post hides it after 2
   * seconds if the status was CONNECTED.
   */
  public void updateStatusStr(final int stats, final String stat) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!Connectivity.isConnectedOrConnecting(getApplicationContext()))
          connectionStatus.setVisibility(View.GONE);
        else if (connectionStatus != null && !TextUtils.isEmpty(stat)) {
          connectionStatus.setText(stat);

          if (stats == XmppManager.CONNECTED) {
            connectionStatus.setBackgroundColor(getResources().getColor(R.color.tranparent_green1));
          } else {
            connectionStatus.setBackgroundColor(getResources().getColor(R.color.tranparent_gray));
          }

          if (messaging_mode != MODE_SMS)
            connectionStatus.setVisibility(View.VISIBLE);
        }
      }
    });

    // Once connected, hide the status after 2 seconds
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (connectionStatus != null) {
          if (stats == XmppManager.CONNECTED)
            connectionStatus.setVisibility(View.GONE);
        }
      }
    }, 2000);
  }

  /**
   * Sets up actions by conversation kind. Chat contacts get Add, Accept or Re-invite by roster
   * type, Block or Unblock by isJidBlocked, and profile and chatrooms for buddies, while SMS
   * contacts get only Call. Returns false, and no menu, without a contact or when the contact's
   * jid resource appears in gamesJson.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.menu_activity_messaging, menu);

    MenuItem menuInviteItem = menu.findItem(R.id.menu_contacts_invite);
    MenuItem menuAcceptItem = menu.findItem(R.id.menu_contact_accept);

    MenuItem menuOverflowItem = menu.findItem(R.id.menu_overflow);
    menuOverflowItem.setVisible(true);

    MenuItem menuAddItem = menu.findItem(R.id.menu_add);
    MenuItem menuCallItem = menu.findItem(R.id.menu_call);
    MenuItem menuBlockItem = menu.findItem(R.id.menu_block);
    MenuItem menuUnBlockItem = menu.findItem(R.id.menu_unblock);
    MenuItem menuViewProfileItem = menu.findItem(R.id.menu_profile);
    MenuItem menuChatrooms = menu.findItem(R.id.menu_activity_profile_chat_rooms);

    // Hidden unless the contact is a buddy
    menuChatrooms.setVisible(false);

    Logger.d("(contact != null) ?" + (contact != null));

    if (contact != null) {

      String uId = JidUtils.getResource(contact.jid);

      // -Game Players
      boolean visible = true;
      if (!TextUtils.isEmpty(gamesJson) && gamesJson.contains(uId))
        visible = false;

      if (visible) {
        // -Single Chat
        // -Buddy
        if (isFromChatroom
            || (messaging_mode != MODE_SMS && JidUtils.isValidJid(contact.jid))) {
          menuInviteItem.setVisible(false);
          menuCallItem.setVisible(false);
          menuViewProfileItem.setVisible(false);
          if (!TextUtils.isEmpty(contact.roster_entry_type)) {

            // Roster types follow XMPP subscriptions: with "from" the peer is subscribed to the
            // user's presence, so Accept is offered, and with "to" the user is subscribed to the
            // peer's, so Add becomes Re-invite.
            if (JidUtils.isBuddy(contact.roster_entry_type)) {
              // contact that is buddy
              menuAddItem.setVisible(false);
              menuViewProfileItem.setVisible(true);
              menuAcceptItem.setVisible(false);

              // show chatroom
              menuChatrooms.setVisible(true);
              if (TextUtils.isEmpty(contact.jid))
                menuOverflowItem.setVisible(false);
            } else if (contact.roster_entry_type.equals(RosterPacket.ItemType.from.toString())) {
              menuAddItem.setVisible(false);
              menuAcceptItem.setVisible(true);
            } else if (contact.roster_entry_type.equals(RosterPacket.ItemType.to.toString())) {
              menuAddItem.setTitle("Re-invite");
            } else {
              // For all non-buddy
              nonBuddyPrompt.setVisibility(View.VISIBLE);
            }
          } else {
            menuAddItem.setTitle("Add");
            // For all non-buddy
            nonBuddyPrompt.setVisibility(View.VISIBLE);

            if (isFromChatroom)
              menuAddItem.setVisible(false);
          }

          Logger.d("<isJidBlocked> " + isJidBlocked);
          if (isJidBlocked) {
            // -Blocked
            // Allow unblock
            menuUnBlockItem.setVisible(true);
            menuBlockItem.setVisible(false);
          } else {
            // -Non blocked
            // Allow block
            menuBlockItem.setVisible(true);
            menuUnBlockItem.setVisible(false);
          }

          return true;
        }

        // -SMS
        else {
          // -For free or otherwise
          // Allow call
          menuAddItem.setVisible(false);
          menuBlockItem.setVisible(false);
          menuUnBlockItem.setVisible(false);
          menuViewProfileItem.setVisible(false);

          if (!TextUtils.isEmpty(contact.number)) {
            menuCallItem.setVisible(true);
          } else {
            // hide the overflow / menu icon
            menuOverflowItem.setVisible(false);
          }

          return true;
        }
      }
    }

    return false;
  }

  /**
   * Handled items still fall through to the superclass, whose result is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Up behaves like Back, so an open sticker panel closes first.
      case android.R.id.home:
        onBackPressed();
        break;
      case R.id.menu_contacts_invite:
        AddBuddyActivity.inviteContact(this, contact);
        break;

      // Accept and Add both send an add request. For a chatroom contact, the account from its
      // unique id is used, or a search by the jid's resource runs when the unique id is missing.
      case R.id.menu_contact_accept:
      case R.id.menu_add:
        if (Connectivity.isConnected(getApplicationContext())) {
          if (contact != null) {
            if (isFromChatroom) {
              if (!TextUtils.isEmpty(contact.unique_id))
                AsyncTaskExecutionHelper.executeParallel(new XmppTask(MODE_ADD), JidUtils.getAccount(contact.unique_id));
              else {
                String resource = JidUtils.getResource(contact.jid);
                searchUser(resource);
              }
            } else
              AsyncTaskExecutionHelper.executeParallel(new XmppTask(MODE_ADD), contact.jid);
          }
        } else {
          CoreApplication.showCenteredToast(getBaseContext(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
        }
        break;
      case R.id.menu_call:
        if (contact != null) {
          // Calls the jid when present, otherwise the number. ACTION_CALL places the call directly
          // rather than opening the dialer.
          String min = null;

          if (!TextUtils.isEmpty(contact.jid)) {
            min = contact.jid;
          } else if (!TextUtils.isEmpty(contact.number)) {
            min = contact.number;
          }

          if (!TextUtils.isEmpty(min)) {
            Logger.d("call " + min);
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + min));
            startActivity(intent);
          }
        }
        break;
      case R.id.menu_block:
        if (Connectivity.isConnected(getApplicationContext())) {
          if (contact != null) {
            AsyncTaskExecutionHelper.executeParallel(new XmppTask(MODE_BLOCK_UNBLOCK), true);
          }
        } else {
          CoreApplication.showCenteredToast(getBaseContext(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
        }
        break;
      case R.id.menu_unblock:
        if (Connectivity.isConnected(getApplicationContext())) {
          if (contact != null) {
            AsyncTaskExecutionHelper.executeParallel(new XmppTask(MODE_BLOCK_UNBLOCK), false);
          }
        } else {
          CoreApplication.showCenteredToast(getBaseContext(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
        }
        break;
      case R.id.menu_profile:
        Logger.d("getProfile: <id> " + contact.unique_id);
        Intent profileIntent = new Intent(this, ProfileActivity.class);
        profileIntent.putExtra("contact", contact);
        profileIntent.putExtra("profile-mode", 0);
        startActivity(profileIntent);
        break;

      case R.id.menu_activity_profile_chat_rooms:
        if (contact != null && !TextUtils.isEmpty(contact.jid)) {
          RestUtil.getUserChatrooms(this, contact, null, null);
        }
        break;

      case R.id.menu_screen_capture:
        startScreenCapture();
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Runs on XmppTask's background thread, and does nothing unless the service is bound and
   * authenticated.
   */
  private void blockUnblockUser(boolean isBlockAction) {
    if (mBoundService != null && (isFromChatroom || JidUtils.isValidJid(contact.jid))) {
      if (mBoundService.isAuthenticated())
        mBoundService.blockUnblockUser(contact.jid, isBlockAction);
    }
  }

  /**
   * Every touch or key event restarts the user-activity countdown.
   */
  @Override
  public void onUserInteraction() {
    Logger.d("");
    super.onUserInteraction();
    UserActivityUpdater.startActivityUpdaterCountDown(this);
  }

  /**
   * Looks up a user by unique id or number over REST, and the request is only sent while online.
   */
  private void searchUser(String userIdOrMin) {
    if (Connectivity.isConnected(this)) {
      RestUtil.searchByUIDorMIN(MessagingActivity1.this, searchListener(),
          searchErrorListener(userIdOrMin), userIdOrMin);
    } else {
      CoreApplication.showCenteredToast(MessagingActivity1.this, getString(R.string.no_internet1), Toast.LENGTH_LONG);
    }
  }

  /**
   * A success with a user id sets the action bar icon from the returned photo id on the main
   * thread. Any other answer shows an error dialog.
   */
  private Response.Listener<RestResponse> searchListener() {
    return new Response.Listener<RestResponse>() {
      @Override
      public void onResponse(RestResponse response) {
        boolean dialog = true;
        if (response != null) {
          Gson gson = new Gson();
          String json = gson.toJson(response);
          Logger.d("searchListener - Response " + json);
          if (!TextUtils.isEmpty(response.status)
              && response.status.equals("ok")) {
            final RestResponse.Data data = response.data;
            if (data != null && !TextUtils.isEmpty(data.userid)) {
              dialog = false;

              if (!TextUtils.isEmpty(data.photoId)) {
                // for getting image icon
                handler.post(new Runnable() {

                  @Override
                  public void run() {
                    updateActionBarIcon(data.photoId);
                  }
                });
              }
            }
          }
        }

        if (dialog) {
          try {
            DialogUtils.showErrorDialog(MessagingActivity1.this, "",
                getString(R.string.error_request_failed));
          } catch (Exception e) {
            Logger.e("Exception", e);
          }
        }
      }
    };
  }

  /**
   * Handles only errors that carry an HTTP response: 401 renews the session and closes the screen,
   * and other codes show an error dialog.
   */
  private Response.ErrorListener searchErrorListener(final String userIdOrMin) {
    return new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Logger.e("searchErrorListener - Response: \n<error> " + error.toString()
            + "\n<getLocalizedMessage> " + error.getLocalizedMessage() + "\n<hashCode> "
            + error.hashCode());
        NetworkResponse response = error.networkResponse;
        if (response != null) {
          if (response.statusCode != -1) {
            Logger.d("STATUS CODE " + response.statusCode);
            if (response.statusCode == 401) {
              CoreApplication.openRenewSessionScreenActivity(MessagingActivity1.this);
              finish();
            } else {
              try {
                DialogUtils.showErrorDialog(MessagingActivity1.this, "",
                    getString(R.string.error_request_failed));
              } catch (Exception e) {
                Logger.e("Exception", e);
              }
            }
          }
        }
      }
    };
  }

  /**
   * Runs one service call per mode off the main thread. MODE_ADD adds a buddy by id,
   * MODE_BLOCK_UNBLOCK blocks or unblocks the contact and re-reads its block state, and
   * MODE_PRIVACY_LIST only reads the state. Nothing happens in the background when the service is
   * unbound.
   */
  private class XmppTask extends AsyncTask<Object, Void, Boolean> {
    ProgressDialog pd;
    int mode;

    public XmppTask(int mode) {
      this.mode = mode;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      pd = new ProgressDialog(MessagingActivity1.this);
      pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      pd.setCancelable(true);
      pd.setMessage("Sending request...");
      switch (mode) {
        // MODE_PRIVACY_LIST runs without a dialog when the service connects.
        case MODE_ADD:
        case MODE_BLOCK_UNBLOCK:
          pd.show();
          break;
      }
    }

    @Override
    protected Boolean doInBackground(Object... params) {
      if (mBoundService != null && params != null && params.length > 0) {
        Object param = params[0];
        switch (mode) {
          case MODE_ADD:
            if (param instanceof String) {
              String USERID = (String) params[0];
              Logger.d("XmppTask USERID " + USERID);
              if (!TextUtils.isEmpty(USERID))
                mBoundService.addBuddy(USERID);
            }
            break;
          case MODE_BLOCK_UNBLOCK:
            if (param instanceof Boolean) {
              boolean isBlockAction = (Boolean) param;
              blockUnblockUser(isBlockAction);

              if (mBoundService != null) {
                Logger.d("<contact.jid> " + contact.jid);
                isJidBlocked = mBoundService.isJidBlocked(contact.jid);
              }
            }
            break;
          case MODE_PRIVACY_LIST:
            if (param instanceof String) {
              String jid = (String) params[0];
              Logger.d("XmppTask USERID " + jid);
              if (!TextUtils.isEmpty(jid))
                isJidBlocked = mBoundService.isJidBlocked(jid);
            }
            break;
        }
      }
      // The result is always null. onPostExecute works from the mode and from isJidBlocked.
      return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      try {
        // Dismissal is skipped once the activity is finishing.
        if (!isFinishing()) {
          if (pd != null && pd.isShowing())
            pd.dismiss();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      switch (mode) {
        case MODE_ADD:
          // The toast is shown after every MODE_ADD run.
          CoreApplication.showCenteredToast(MessagingActivity1.this, getString(R.string.buddy_added_to_contacts), Toast.LENGTH_LONG);
          break;
        case MODE_BLOCK_UNBLOCK:
        // Block-state changes rebuild the menu so Block or Unblock matches isJidBlocked.
        case MODE_PRIVACY_LIST:
          if (Utils.hasHoneycomb()) {
            refreshMenu();
          } else {
            supportInvalidateOptionsMenu();
          }
          break;
      }
      super.onPostExecute(result);
    }
  }

  /**
   * Called by the image fetcher with the downloaded data. A Bitmap becomes the rounded action bar
   * icon, and anything else falls back to the contact placeholder. The work is posted through the
   * main-thread handler before touching the action bar.
   */
  @Override
  public void onDownloaded(Object data) {
    Logger.d("");
    handler.post(new Runnable() {
      @Override
      public void run() {
        BitmapDrawable drawable = null;
        Logger.d("(data != null) ?" + (data != null));
        if (data != null) {
          if (data instanceof Bitmap) {
            drawable =
                new BitmapDrawable(getResources(), RoundedImageView.getCroppedBitmap((Bitmap) data, mImageThumbSize));
            actionBar.setIcon(drawable);
            Logger.d("update");
          }
        }
        if (drawable == null) {
          Bitmap bitmap =
              BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture_holo_light);
          drawable =
              new BitmapDrawable(getResources(), RoundedImageView.getCroppedBitmap(bitmap, mImageThumbSize));
        }
        actionBar.setIcon(drawable);
      }
    });
  }
}
