/*
 * Acts as the process-wide Application object and as a static toolbox for the rest of the app. The
 * constructor stores the instance so static helpers can reach a Context. onCreate fills the shared
 * static state (resources, audio and vibrator services, install id), registers screen and
 * XMPP-connection receivers, and seeds missing preferences with defaults. The helpers read and
 * write the default SharedPreferences, drive XMPPService through action intents, clear session
 * data and relaunch OpeningScreenActivity on expiry or logout, and gate notification sounds and
 * vibration on both ringer mode and user settings. Helpers that touch mResources, mAudioMgr or
 * A_UUID need onCreate to have run first.
 */
package com.syvotec.linx.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.syvotec.linx.R;
import com.syvotec.linx.api.PhotoFile;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.service.ChatroomsActivityUpdater;
import com.syvotec.linx.service.ContactsQueryService;
import com.syvotec.linx.service.ContactsUploaderService;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.OpeningScreenActivity;
import com.syvotec.linx.util.CustomNotificationTones;
import com.syvotec.linx.util.DeviceUuidFactory;
import com.syvotec.linx.util.Installation;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.StringUtils;
import com.syvotec.linx.util.TelephonyInfo;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageCache;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Nearly every member is static, so callers use the class directly; the only instance methods
 * declared here are onCreate and the private default-loading steps that onCreate reaches through
 * initializeUserDefaultAppSettings.
 */
public class CoreApplication extends Application {
	/**
	 * The whole group is optional, so an empty string matches. Otherwise the value must start with
	 * a letter, continue with letters or digits, and hold at most one underscore. Traced: "ab_c1"
	 * matches, "a__b" fails at the second underscore, and "1ab" fails at the first character.
	 */
	public static final String			USERNAME_REGEX = "(^[a-zA-Z][a-zA-Z0-9]*(_)?[a-zA-Z0-9]*)?";
	
	public static final int      		DEFAULT_MAX_NICK_LENGTH = 32;
    public static final int             DEFAULT_CHAT_CHARACTER_LIMIT = 160;
    /**
     * Derived from the chat limit: 160 * 3 = 480 characters.
     */
    public static final int             DEFAULT_MSG_CHARACTER_LIMIT = DEFAULT_CHAT_CHARACTER_LIMIT * 3;

	/**
	 * Used in LINX_SMS_SELECTION, where any SMS whose address begins with these digits is matched
	 * regardless of its body.
	 */
	public static final String 			LINX_SMS_SENDER_PREFIX = "7272";

    public static final String			MESSAGING_TAB1 = "Stickers";
    public static final String 			MESSAGING_TAB2 = "Icons";
    public static final int				MIN_CHAR_COUNT_FOR_EMOJI_SUGGESTIONS = 3;

    /**
     * Positions of entries in a grid. GAMES and QUICK_TEXT both equal 2, so the two names are
     * interchangeable as values and cannot be told apart at runtime.
     */
    public static final int				GRID_ITEM_PHOTO = 0;
    public static final int				GRID_ITEM_CAMERA = 1;
    public static final int				GRID_ITEM_GAMES = 2;
    public static final int				GRID_ITEM_QUICK_TEXT = 2;
    public static final int				GRID_ITEM_EMOJI = 3;

	/**
	 * Not final, so any code can switch SMS support at runtime; the starting value is true.
	 */
	public static boolean 	           	SMS_ENABLED = true;
	
	public static final String      	PREFS_NAME = "linxSp";
	
    public static final String         	PREF_HISTORY_CHATROOM_MESSAGE_DATE = "history_chatroom_msg_date";
	public static final String     		PREF_HISTORY_CHAT_MESSAGE_DATE = "history_chat_msg_date";


    /**
     * A single static list shared by every user of this class and kept for the life of the
     * process.
     */
    public static ArrayList<PhotoFile>	photoFiles = new ArrayList<PhotoFile>();

	public static final String			MSGDESC_LOCAL = "local";

	public static final String			MSGDESC_LOCATION = "location";

	public static final String			MSGDESC_MBOX = "messagebox";

	public static final String			MSGDESC_SINGLE_EMOJI = "single_emoji";	
	
	public static final String			MSGDESC_FIELDS = "message_fields";
	
	/**
	 * Both patterns use HH, the 0-23 hour field, so a value such as 2012-06-12 14:05:00 parses
	 * without an AM/PM marker.
	 */
	public static final String 			PHOTOID_MAP_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String 			CHATROOMS_MAINTENANCE_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Milliseconds: 20000 is 20 seconds.
	 */
	public static final int				RESEND_PIN_BUTTON_DISABLED_TIMEOUT = 20000;
	/**
	 * Milliseconds: 120000 is two minutes.
	 */
	public static final int      		UPDATE_PHOTOID_AFTER_INTERVAL = 120000;
	public static final String     		PHOTOID_NONE = "NONE";
	/**
	 * Set from the manifest's debuggable flag in onCreate; code that reads it before onCreate runs
	 * sees false.
	 */
	public static boolean 	           	DEBUGGABLE = false;

	public static final String			GROUP_ACTIVE = "Active";
	public static final String			GROUP_MYCHATROOMS = "My Chat Rooms";
	public static final String      	GROUP_INVITATIONS = "Invitations";

	/**
	 * The three keys below are built from this prefix; for example, PREF_HEARTLINKS_GENDER becomes
	 * "chatlinx_gender". The prefix itself is also a boolean key, which
	 * loadUserDefaultLinxMatchSettings seeds with false.
	 */
	public static final String      	PREF_HEARTLINKS = "chatlinx";
	public static final String      	PREF_HEARTLINKS_1ST = PREF_HEARTLINKS + "_first_time";
	public static final String      	PREF_HEARTLINKS_GENDER = PREF_HEARTLINKS + "_gender";
	public static final String      	PREF_HEARTLINKS_MAX_AGE = PREF_HEARTLINKS + "_max_age";
	public static final String      	PREF_HEARTLINKS_MIN_AGE = PREF_HEARTLINKS + "_min_age";
	public static final int     		CHATLINX_MIN_AGE = 18;
	public static final int     		CHATLINX_MAX_AGE = 100;
	public static final String      	PREF_HEARTLINKS_MALE = "male";
	public static final String      	PREF_HEARTLINKS_FEMALE = "female";
	
	public static final String			PREF_KEY_UNIQUE_ID = "unique_id";
	
	public static final String			ACCOUNT_USERNAME_KEY = "account_username";
	public static final String			ACCOUNT_PASSWORD_KEY = "account_password";

	public static final String      	PREF_KEY_PHOTO_ID = "photo_id";
	public static final String      	PREF_KEY_MIN = "min";
	public static final String      	PREF_KEY_MIN_BACKUP = "min_backup";
	public static final String      	PREF_KEY_USERID = "userid";
	public static final String			PREF_KEY_TUSERID = "tuserid";
	public static final String			PREF_KEY_PREV_USERID = "prev_userid";
	public static final String			PREF_KEY_SESSION_KEY = "session_key";
	/**
	 * checkSessionExpiration reads this key as a string and acts only when it is all digits,
	 * treating it as epoch milliseconds. openRenewSessionScreenActivity and startLogin remove it
	 * together with the session key.
	 */
	public static final String			PREF_KEY_SESSION_EXPIRE = "expire_at";
	
	public static final String			PREF_KEY_REGION = "region";
	public static final String			PREF_KEY_FIRSTNAME = "first_name";
	public static final String			PREF_KEY_LASTNAME = "last_name";
	public static final String			PREF_KEY_GENDER = "gender";
	public static final String			PREF_KEY_DOB = "dob";
	public static final String			PREF_KEY_EMAIL = "email";
	public static final String			PREF_KEY_EMAIL_PWD= "email_pwd";
	public static final String			PREF_KEY_EMAIL_PIN = "email_pin";
	
	public static final String			PREF_KEY_LOCATION_ON = "location_on";
	public static final String			PREF_KEY_LOCATION_UPDATES = "location_updates";
	
	public static final String			PREF_KEY_LOGOUT = "logout";
	public static final String			PREF_KEY_DELETE_ACCOUNT = "delete_account";
	
	public static final String			PREF_KEY_ABM = "abm";
	public static final String			PREF_KEY_ABOUT = "about";
	
	public static final String			PREF_KEY_CHATROOMS_SORT_ALPHABETICALLY = "chatrooms_order";

	public static final String			PREF_KEY_CHATROOM_NAME = "chatroom_name";
	public static final String			PREF_KEY_CHATROOM_TERMS_OF_SERVICE = "chatroom_terms";
	public static final String			PREF_KEY_CHATROOM_DESCRIPTION = "chatroom_desc";
	public static final String			PREF_KEY_CHATROOM_CATEGORY_NODE = "chatroom_category";//the unique identifier of the category
	public static final String			PREF_KEY_CHATROOM_CATEGORY_NAME = "chatroom_category_name";//the display name of the category
	public static final String			PREF_KEY_CHATROOM_LANGUAGE = "chatroom_language";

	public static final String			PREF_KEY_UNLISTED = "chatroom_unlisted";

	public static final String   		PREF_KEY_MSG_LIMIT = "chat_messages_limit";
	public static final String   		PREF_KEY_CHATGRP_MSG_LIMIT = "chat_chatgroup_messages_limit";
	/**
	 * Both switches are seeded with true by loadUserDefaultMessageSettings when absent.
	 */
	public static final String      	PREF_KEY_MSG_LIMIT_SWITCH = "delete_old_switch";
	public static final String      	PREF_KEY_CHATGRP_MSG_LIMIT_SWITCH = "delete_old_chatgroup_switch";

	public static final String      	PREF_KEY_AUTO_INVITE = "auto_invite";
	public static final String      	PREF_KEY_AUTO_INVITE_REFERENCE = "auto_invite_ref";
	
	public static final String      	PREF_KEY_OFFLINE_ROUTE = "offline_route";
	public static final String      	PREF_KEY_OFFLINE_ROUTE_DEFAULT = "set_sms_offline_route";
	
	public static final String      	KEY_TELEPHONE_CODE = "telephone_code";
	public static final String      	PREF_KEY_EMAIL_VERIFIED = "email_verified";
	public static final String      	PREF_KEY_FIRST_TIME = "first_time";

	/**
	 * The nine display keys hold ARGB color ints. loadUserDefaultDisplayStyleSettings fills any
	 * that are missing, and resetDefaultDisplayStyleSettings overwrites all of them from
	 * getDefaultColorOrDrawableResource.
	 */
	public static final String			PREF_KEY_DISPLAY_BACKGROUND_COLOR = "display_background_color";
	public static final String			PREF_KEY_DISPLAY_LIST_ROW_ITEM_HEADER_TEXT_COLOR = "display_list_row_item_header_text_color";
	public static final String			PREF_KEY_DISPLAY_LIST_ROW_ITEM_HEADER_BACKGROUND_COLOR = "display_list_row_item_header_background_color";
	public static final String			PREF_KEY_DISPLAY_LIST_ROW_ITEM_TITLE_TEXT_COLOR = "display_list_row_item_title_text_color";
	public static final String			PREF_KEY_DISPLAY_LIST_ROW_ITEM_SUBTITLE_TEXT_COLOR = "display_list_row_item_subtitle_text_color";
	public static final String			PREF_KEY_DISPLAY_LIST_ROW_ITEM_DETAIL_TEXT_COLOR = "display_list_row_item_detail_text_color";
	public static final String			PREF_KEY_DISPLAY_LIST_ROW_HEADER_DIVIDER_BACKGROUND_COLOR = "display_list_row_header_divider_background_color";
	public static final String			PREF_KEY_DISPLAY_LIST_ROW_ITEMS_DIVIDER_BACKGROUND_COLOR = "display_list_row_items_divider_background_color";
	public static final String			PREF_KEY_DISPLAY_LIST_ROW_ITEM_BACKGROUND_COLOR = "display_list_row_item_background_color";
	
	/**
	 * Unlike the other style keys, these two hold drawable resource ids rather than colors.
	 */
	public static final String			PREF_KEY_CHATGROUP_MESSAGING_BUBBLE_OUTGOING = "chatgroup_messaging_bubble_right";
	public static final String			PREF_KEY_CHATGROUP_MESSAGING_BUBBLE_INCOMING = "chatgroup_messaging_bubble_left";
	public static final String			PREF_KEY_CHATGROUP_MESSAGING_BACKGROUND_COLOR = "chatgroup_messaging_background_color";
	public static final String			PREF_KEY_CHATGROUP_MESSAGING_SENDER_TEXT_COLOR = "chatgroup_messaging_sender_text_color";
	public static final String			PREF_KEY_CHATGROUP_MESSAGING_DETAIL_TEXT_COLOR = "chatgroup_messaging_detail_text_color";
	public static final String			PREF_KEY_CHATGROUP_MESSAGING_INCOMING_MESSAGE_TEXT_COLOR = "chatgroup_messaging_incoming_message_text_color";
	public static final String			PREF_KEY_CHATGROUP_MESSAGING_OUTGOING_MESSAGE_TEXT_COLOR = "chatgroup_messaging_outgoing_message_text_color";
	
	/**
	 * Flags and tones seeded by loadUserDefaultNotificationSettings. The tone keys hold URI
	 * strings that getChatroomNotificationSoundUri and getMessageNotificationSoundUri parse back
	 * into Uri objects.
	 */
	public static final String      	PREF_KEY_NOTIFICATION_CHATROOM_VIBRATE = "notification_chatroom_vibrate";
	public static final String      	PREF_KEY_NOTIFICATION_MESSAGE_VIBRATE = "notification_message_vibrate";
	public static final String      	PREF_KEY_NOTIFICATION_CHATROOM_SOUND = "notification_chatroom_sound";
	public static final String      	PREF_KEY_NOTIFICATION_MESSAGE_SOUND = "notification_message_sound";
	public static final String      	PREF_KEY_NOTIFICATION_CHATROOM_TONE = "notification_chatroom_tone";
	public static final String      	PREF_KEY_NOTIFICATION_MESSAGE_TONE = "notification_message_tone";
	public static final String      	PREF_KEY_NOTIFICATION_CHATROOM_SHOW_NOTIFICATIONS = "notification_chatroom_show_notifications";
	public static final String      	PREF_KEY_NOTIFICATION_MESSAGE_SHOW_NOTIFICATIONS = "notification_message_show_notifications";
	public static final String      	PREF_KEY_NOTIFICATION_CHATROOM_SHOW_PREVIEW = "notification_chatroom_show_preview";
	public static final String      	PREF_KEY_NOTIFICATION_MESSAGE_SHOW_PREVIEW = "notification_message_show_preview";

	public static final String			PREF_KEY_EMOJIS_SUGGESTIONS_CHAT = "emojis_suggestions_chat";
	public static final String			PREF_KEY_EMOJIS_SUGGESTIONS_GROUPCHAT = "emojis_suggestions_groupchat";
	
	public static final String			PREF_KEY_IMAGE_CACHED_LAST_UPDATED_TIME = "pref_key_image_cached_last_updated_time";

	/**
	 * Holds the versionCode written on first launch. initializeUserDefaultAppSettings treats a
	 * missing value, read as -1, as a fresh install.
	 */
	public static final String      	PREF_KEY_PREVIOUS_VERSION_CODE = "app_version_code";
	
	public static final String      	PREF_MAX_SIZE_CAMERA_WIDTH = "pref_max_size_camera_width";
	public static final String      	PREF_MAX_SIZE_CAMERA_HEIGHT = "pref_max_size_camera_height";
	
	public static final String      	PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_PROFILE = "pref_contacts_list_expand_collapse_mode_profile";
	public static final String      	PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_FRIEND_RECOMMENDATIONS = "pref_contacts_list_expand_collapse_mode_friend_recommendations";
	public static final String      	PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_RECOMMENDATIONS = "pref_contacts_list_expand_collapse_mode_recommendations";
	public static final String      	PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_NEW_BUDDIES = "pref_contacts_list_expand_collapse_mode_new_buddies";
	public static final String      	PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_BUDDIES = "pref_contacts_list_expand_collapse_mode_buddies";
	public static final String      	PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_LINX = "pref_contacts_list_expand_collapse_mode_linx";
	public static final String      	PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_PHONE = "pref_contacts_list_expand_collapse_mode_phone";

	public static final String			PREF_KEY_READ_INBOX = "read_inbox";
	public static final String			PREF_KEY_READ_INBOX_DATE = "date_last_read_inbox";

	public static final String      	PREF_KEY_LOCATION_LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";
	public static final String      	PREF_KEY_LOCATION = "location";
	
	/**
	 * Milliseconds: 300000 is five minutes and 10000 is ten seconds.
	 */
	public static final int				CHATROOM_CATEGORY_ITEMS_AUTO_REFRESH_INTERVAL = 300000;
	public static final int				CHATROOM_CATEGORY_ITEMS_MANUAL_REFRESH_INTERVAL = 10000;

	public static final String      	PKEY_REFRESH_ROOMS_TIME = "chatrooms_refresh_elapsed_time";

	public static final String      	USER_ROOMS_NODE = "user";
	public static final int				ACTIVEROOM_JOIN_LIMIT = 10;		//number of rooms a user can join
	public static final int				MYCHATROOM_CREATE_LIMIT = 7;	//number of rooms a user can create

	public static final int				ACTION_IMAGE_PICKER			= 11;
	public static final int				ACTION_TAKE_PHOTO			= 12;
	public static final int				ACTION_TAKE_SCREENSHOT		= 13;
	public static final String			ACTION_PROFILE_UPDATE = "profile_update";
	public static final String			ACTION_PHONEBOOK_GROUP_UPDATE = "ACTION_PHONEBOOK_GROUP_UPDATE";
	
	/**
	 * Not final, so the starting value of 3 can be replaced at runtime.
	 */
	public static int 					FREE_SMS_MAX_AMD = 3;
	
	/*
	 * Error Messages
	 */
	public static final int				ERR_UNAUTHORIZED = 401;
	/**
	 * String error conditions, unlike the numeric ERR_UNAUTHORIZED. ERR_CONFLICT also serves as
	 * the intent extra key that startLogin attaches.
	 */
	public static final String      	ERR_DUPLICATE = "duplicate-username";
	public static final String      	ERR_CONFLICT = "conflict";
	public static final String      	ERR_FREE_SMS_CONSUMED = "amd-tickets-consumed";
	public static final String      	ERR_ACTIVE_ROOM_MAX_LIMIT_REACHED = "active_room_max_limit_reached";
	public static final String      	ERR_NOT_ACCEPTABLE = "not-acceptable";
	public static final String      	ERR_NOT_FOUND = "item-not-found";
	public static final String      	ERR_ALREADY_REGISTERED = "already-registered";

	public static final String			KEY_API_URL = "linx_api_url";
	public static final String			KEY_XMPP_HOST = "linx_xmpp_host";
	public static final String			KEY_XMPP_STATUS = "linx_xmpp_status";//XMPP connection status
	
	public static final String      	KEY_GET_CATEGORIES =  "get_categories";
	public static final String      	KEY_GET_ROOMS =  "get_rooms";
	public static final String      	KEY_REJOIN =  "rejoin_active_rooms";
	public static final String      	KEY_MESSAGING_MODE =  "messaging_mode";

	public static final String      	KEY_COUNT =  "count";
	public static final String      	KEY_CONTACT =  "contact";
	public static final String      	KEY_CONTACTS =  "contacts";
	public static final String      	KEY_FREE_SMS =  "free_sms";
	public static final String      	KEY_COUNTRY =  "country";
	public static final String      	KEY_COUNTRY_LOCALE =  "country_locale";
	public static final String      	KEY_MESSAGE = "message";
	public static final String      	KEY_PUBSUB_PROFILE_UPDATE_FROM_JID = "pubsub_profile_update_from_jid";
	public static final String      	KEY_ROOM = "room";
	public static final String      	KEY_ROOM_LOADER_ID = "loader_id";
	public static final String      	KEY_FRAME = "frame";
	public static final String      	KEY_URL = "url";
	public static final String      	KEY_GAMEBOTS = "gamebots";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the int product widens to long
	 * without overflow.
	 */
	public static final long			MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
	public static final String			DATE_FORMAT_INFORMAL = "yyyy-MM-dd";
	public static final String			DATE_FORMAT_FORMAL = "MMMMM dd, yyyy";//June 12, 2012

	public static final String			LINX_PIN_SMS = "Your Linx registration PIN is:";

	public static final int				DEFAULT_CHATGRP_MSG_LIMIT = 200;
	public static final int				DEFAULT_MSG_LIMIT = 200;

	public static final String			LINX_SMS_CODE_FIRST_TIME = " [ reply free via Linx App http://chat.example ]";
	public static final String			LINX_SMS_CODE_SUBSEQUENT = " [ via Linx App ]";
	public static final String			LINX_SMS_CODE_ADVISORY = "Linx Advisory: Reply to this msg to continue receiving offline messages. P2.50/reply";
	/**
	 * A SQL WHERE clause over body and address columns. A row matches when its body contains any
	 * of the three tag strings anywhere (LIKE '%...%'), or when its address starts with
	 * LINX_SMS_SENDER_PREFIX (LIKE 'prefix%').
	 */
	public static final String			LINX_SMS_SELECTION = "body LIKE '%" + LINX_SMS_CODE_FIRST_TIME +
			"%' OR body LIKE '%" +  LINX_SMS_CODE_SUBSEQUENT +
			"%' OR body LIKE '%" + LINX_SMS_CODE_ADVISORY + 
			"%' OR address LIKE '" + LINX_SMS_SENDER_PREFIX + "%'";
	
	public static final int				FEEDBACK_AFTER_LAUNCH_COUNT_INTERVAL = 10;
	public static final int				RATE_AFTER_LAUNCH_COUNT_INTERVAL = 15;
	public static final int				FEEDBACK_AFTER_INSTALL_DAYS_INTERVAL = 3;
	public static final int				RATE_AFTER_INSTALL_DAYS_INTERVAL = 5;
	public static final int				SECOND_LIVE_PUBLIC_PLAYSTORE_RELEASE_VERSION_CODE = 10;
	
	/**
	 * Mutable defaults for the country ISO code and dialing code; other code can replace them at
	 * runtime.
	 */
	public static String 				COUNTRY_ISO = "PH";
	public static String				COUNTRY_CODE = "63";

	/**
	 * Mutable, so the SASL mechanism name can be changed at runtime; it starts as DIGEST-MD5.
	 */
	public static String                SASL_MECHANISM_NAME = "DIGEST-MD5";

	/**
	 * Both are filled in onCreate. isVibrationAllowedBySystem and isPlayRingtoneAllowedBySystem
	 * dereference mAudioMgr directly, so they need onCreate to have run.
	 */
	public static AudioManager          mAudioMgr;
    public static Vibrator              mVibrator;

	/**
	 * Directory name handed to ImageCache.ImageCacheParams in getImageCacheParams.
	 */
	private static final String			IMAGE_CACHE_DIR = "linx_thumbs";

	/**
	 * Cached in onCreate before preferences are seeded; getDefaultColorOrDrawableResource reads it
	 * for every color lookup.
	 */
	private static Resources			mResources;
	
	/**
	 * Install identifier from Installation.id, set in onCreate. getUniqueId hashes it when the MAC
	 * address or the device UUID is empty.
	 */
	public static String				A_UUID;
	
	/**
	 * getDeviceManufacturer maps Build.MANUFACTURER onto these constants.
	 */
	public static enum DeviceManufacturer{
		SAMSUNG,
		MYPHONE,
		CHERRYMOBILE,
		STARMOBILE,
		SONY,
		OTHERS
	}

	private static CoreApplication instance;//singleton instance of the application
	/**
	 * One Toast is shared by every showCenteredToast call, so a new message replaces the text of
	 * the existing toast instead of creating another one.
	 */
	private static Toast toast;
	
	/**
	 * Built lazily on the first getImageCacheParams call and reused afterwards.
	 */
	private static ImageCache.ImageCacheParams		cacheParams;

	/**
	 * Returns the Application stored by the constructor, so it is null only before the framework
	 * has constructed this class.
	 */
	public static Context getContext() {
		return instance;
	}

	public static Application getApplication() {
		return instance;
	}
	
	/**
	 * The framework creates the Application before any activity, service or receiver of the
	 * process, so storing it here makes getContext usable from their code.
	 */
	public CoreApplication() {
		super();
		instance = this;//assign new instance of this application on creation
	}
	
	/**
	 * Order matters here. mResources must be cached before initializeUserDefaultAppSettings,
	 * because the style loaders call getDefaultColorOrDrawableResource, which reads it. A_UUID and
	 * the audio and vibrator services are set early for the static helpers.
	 */
	@Override
    public void onCreate() {
        super.onCreate();

        // FLAG_DEBUGGABLE is a bit in ApplicationInfo.flags taken from the manifest, so masking it
        // and comparing with 0 yields true only for debuggable builds.
        DEBUGGABLE = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        // Only debuggable builds read the stored API URL and XMPP host overrides, ask
        // RestUrlGenerator to update its URLs, and log the resulting BASE_URL.
        if(DEBUGGABLE) {
            String apiUrl = getPrefsValue(KEY_API_URL);
            String xmppHost = getPrefsValue(KEY_XMPP_HOST);
            Logger.f("linx-app", "from setting: <KEY_API_URL> " + apiUrl + " <KEY_XMPP_HOST> " + xmppHost);
            RestUrlGenerator.updateAPIUrls();
            Logger.f("linx-app", "<RestUrlGenerator.BASE_URL> " + RestUrlGenerator.BASE_URL + " <XMPPService.HOST> chat.example");
        }
        
        // Set before any later call to getUniqueId, which hashes this id as its fallback.
        A_UUID = Installation.id(getContext());

	    mVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
	    mAudioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    
	    // screen on/off broadcasts are registered at runtime
	    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    filter.addAction(Intent.ACTION_SCREEN_OFF);
	    BroadcastReceiver mReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            // Screen off pauses background work: it stops the chatroom updater and its
	            // countdown, cancels the user activity countdown, and sends the ping-disable
	            // action to XMPPService through startServiceIntent.
	            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	            	Logger.f("exec", "android.intent.action.SCREEN_OFF");
	            	ChatroomsActivityUpdater.stopExec();
	            	ChatroomsActivityUpdater.cancelCountDown();
	            	UserActivityUpdater.cancelCountDown(context);
	            	startServiceIntent(context, "com.syvotec.linx.action.XMPP.PING.DISABLE");
	            }else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	            	Logger.f("exec", "android.intent.action.SCREEN_ON");
	            	// Screen on restarts only the user activity countdown; the chatroom updater
	            	// stopped at screen off is not restarted here.
	            	UserActivityUpdater.startActivityUpdaterCountDown(context);
				}
		    }
		};
		// Registered on the Application context, so the receiver is tied to the Application rather
		// than to any activity's lifetime.
		registerReceiver(mReceiver, filter);

		// Must come before initializeUserDefaultAppSettings below; without it the default color
		// lookups would dereference null.
		mResources = getResources();
		
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        PackageManager manager = this.getPackageManager();
        // Stays null if the package lookup fails. initializeUserDefaultAppSettings then skips
        // recording the version code, so the first-launch branch is checked again on the next
        // start.
        PackageInfo packageInfo = null;
		try {
			packageInfo = manager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
  		CustomNotificationTones.initialize(getContext());
  		
        // Seeds any missing preferences and, on a first launch, resets the chat bubble styles.
        initializeUserDefaultAppSettings(sharedPrefs, packageInfo);

     	TextFormatter.instantiate(getContext());
		
		// A custom action rather than a system one. Any broadcast of it reaches
		// XmppManager.onConnectivityChangeReceived with a null third argument.
		IntentFilter connectivityfilter = new IntentFilter("com.syvotec.linx.action.XMPP.CONNECTION_CHANGED");
		registerReceiver(new BroadcastReceiver() {
			@Override           
			public void onReceive(Context context, Intent intent) {            			  	                
				Logger.f("conflict", "received onConnectivityChangeReceived broadcast in application");        			                	
				XmppManager.onConnectivityChangeReceived(context, intent, null);
			}
		}, connectivityfilter);
	}

	/**
	 * Both overloads build the intent with newServiceIntent and start XMPPService; the action
	 * string selects what the service does.
	 */
	public static void startServiceIntent(Context ctx, String action) {
        Intent i = newServiceIntent(ctx, action, null);
        ctx.startService(i);
	}
  
	public static void startServiceIntent(Context ctx, String action, Bundle bundle) {
		Intent i = newServiceIntent(ctx, action, bundle);
		ctx.startService(i);
	}
	
	/**
	 * The explicit XMPPService.class component makes the intent target that service whatever the
	 * action is. The bundle's extras are copied in only when the bundle is not null.
	 */
	public static Intent newServiceIntent(Context ctx, String action, Bundle bundle) {
		Intent i = new Intent(action, null, ctx, XMPPService.class);
		if (bundle != null) {
			i.putExtras(bundle);
		}
		return i;
	}
	
	/**
	 * Scans every running service (Integer.MAX_VALUE lifts the count limit), compares class names,
	 * and returns true at the first match with XMPPService.
	 */
	public static boolean isXmppServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    	Logger.f("LINX", "IS XmppService Running ? " + service.service.getClassName());
	        if (XMPPService.class.getName().equals(service.service.getClassName())) {
	        	Logger.d("XmppService is Running");
	            return true;
	        }
	    }
	    Logger.d("XmppService is NOT Running");
	    return false;
	}
	
	/**
	 * Same scan as isXmppServiceRunning, but returns true when either ContactsUploaderService or
	 * ContactsQueryService appears.
	 */
	public static boolean isABMServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    	Logger.f("LINX", "IS ContactsUploaderService || ContactsQueryService Running ? " + service.service.getClassName());
	        if ((ContactsUploaderService.class.getName().equals(service.service.getClassName())) ||
	        	(ContactsQueryService.class.getName().equals(service.service.getClassName()))) {
	        	Logger.d("ContactsUploaderService || ContactsQueryService is Running");
	            return true;
	        }
	    }
	    Logger.d("ABMService is NOT Running");
	    return false;
	}
	
	/**
	 * The first call creates the shared toast with the given context and duration, centered on
	 * screen. Later calls reuse it and change only the text, so the duration and context of that
	 * first call remain. Any exception is logged and the toast is skipped.
	 */
	public static void showCenteredToast(Context context, String msg, int duration){
		try{
			if (toast != null) {
			    toast.setText(msg);
			    
			}else{
				if(context != null){
					toast = Toast.makeText(context, msg, duration);
					toast.setGravity(Gravity.CENTER, 0, 0);
				}				
			}

		    // Centering the message TextView itself keeps multi-line text centered inside the
		    // toast; the null check covers layouts without that view.
		    TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
			if( v != null) v.setGravity(Gravity.CENTER);			

		    toast.show();

		}catch(Exception e){
			Logger.e("showCenteredToast:", e);
		}			
	}
	
	/**
	 * Checks packages like com.google.android.youtube.action.VIEW
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		// Resolves the action against installed activities that accept the default category;
		// returns true when at least one does.
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/*
	 * Note: Make sure you added the android.permission.ACCESS_WIFI_STATE permission in the manifest.
	 */
	public static String getMacId() {
	     WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
	     WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    // getUniqueId treats an empty result here as a missing input and falls back to A_UUID.
	    return wifiInfo.getMacAddress();
	}
	
	/**
	 * Prefers an MD5 of the MAC address concatenated with the device UUID. When either part is
	 * empty it falls back to an MD5 of A_UUID, so the result depends on which inputs the device
	 * provides.
	 */
	public static String getUniqueId() {
		DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(getContext());
        String macId = getMacId();
        String deviceUuidString = deviceUuidFactory.getDeviceUuid().toString();
        String uniqueId;
        if(!TextUtils.isEmpty(macId) && !TextUtils.isEmpty(deviceUuidString)) {
            uniqueId = StringUtils.generateMd5(macId + deviceUuidString);
        } else {
            uniqueId = StringUtils.generateMd5(A_UUID);
        }

        return uniqueId;

	}
	
	/**
	 * Joins the number, the unique id and the host into one string separated by NUL characters. It
	 * encodes that string as UTF-8 and then Base64 with the DEFAULT flags, which wrap long output
	 * and end it with a newline. On an encoding failure the method returns null.
	 */
	public static String getAuthKey() {
		//encode with base64
		String encodedString = null;
		try {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			// A missing number is concatenated as the text "null", so a key is still produced.
			String mobileNumber = sharedPrefs.getString(PREF_KEY_MIN, null);
			String s = mobileNumber + "\0" + getUniqueId() + "\0" + "chat.example";
			encodedString = Base64.encodeToString(s.getBytes("UTF-8"), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		return encodedString;
	}

    /**
     * Returns null when no session key is stored, for example after openRenewSessionScreenActivity
     * or startLogin has removed it.
     */
    public static String getSessionKey() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(PREF_KEY_SESSION_KEY, null);
    }

    /**
     * The getPrefs helpers differ only in type and default: strings give null, longs give -1, and
     * ints and booleans give the caller's default. Each reads the default SharedPreferences except
     * this overload, which uses the instance passed in.
     */
    public static String getPrefsValue(SharedPreferences sharedPrefs, String key) {
		return sharedPrefs.getString(key, null);
	}
	
	public static int getPrefsIntValue(String key, int defaultValue) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getInt(key, defaultValue);
	}

	public static long getPrefsLongValue(String key) {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getLong(key, -1L);
	}

	public static String getPrefsValue(String key) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString(key, null);
	}

	
	/**
	 * Logs the key and the value on each read.
	 */
	public static boolean getBooleanPrefsValue(String key, boolean def) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean value = sharedPrefs.getBoolean(key, def);
		Logger.d(key + " - getBooleanPrefsValue ? " + value);
		return value;
	}	
	
	/**
	 * Only String, Integer, Boolean and Long values are written. Any other type, including null,
	 * writes nothing, yet commit still runs. commit is synchronous and its result is logged;
	 * exceptions are logged, not thrown.
	 */
	public static void putPrefsValue(String key, Object value) {
		try{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(value instanceof String){
				editor.putString(key, (String)value);
			}else if(value instanceof Integer){
				editor.putInt(key, (Integer)value);
			}else if(value instanceof Boolean){
				editor.putBoolean(key, (Boolean)value);
			}else if(value instanceof Long){
				editor.putLong(key, (Long)value);				
			}
			boolean success = editor.commit(); //commit changes to preferences
			Logger.d("saved pref " + key + " ? " + success);
		}catch(Exception e){
			Logger.e("Exception", e);
		}
	}
	
	public static void removePrefsValue(String key) {
		try{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor editor = sharedPrefs.edit(); 
			editor.remove(key).commit();
		}catch(Exception e){
			Logger.e("Exception", e);
		}
	}
	
	/**
	 * Queues every removal on one editor and commits once, so the keys disappear together in a
	 * single write.
	 */
	public static void removePrefsValues(String... keys) {
		try{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor editor = sharedPrefs.edit(); 
			for(String key : keys){
				editor.remove(key);
			}
			editor.commit();
		}catch(Exception e){
			Logger.e("Exception", e);
		}
	}
	
	/**
	 * The first caller's context builds the params; later calls return the same object and ignore
	 * their context.
	 */
	public static ImageCache.ImageCacheParams getImageCacheParams(Context context){
		if(cacheParams == null){
			cacheParams = new ImageCache.ImageCacheParams(context, IMAGE_CACHE_DIR);
	        // Set memory cache to 25% of mem class
	        cacheParams.setMemCacheSizePercent(0.25f);
		}
		return cacheParams;
	}
	
	/**
	 * Drops only the session key and its expiry, keeping the number and user id, then opens
	 * OpeningScreenActivity with a message asking the user to re-login or renew. NEW_TASK lets a
	 * non-activity context start it, and CLEAR_TOP closes activities above an existing instance.
	 */
	public static void openRenewSessionScreenActivity(Context context){
		try{	
			Logger.d("Delete session key");
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext()); 
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.remove(PREF_KEY_SESSION_KEY).remove(PREF_KEY_SESSION_EXPIRE).commit();
					
			Intent i = new Intent(context, OpeningScreenActivity.class);		            	
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra(KEY_MESSAGE, "Your session has expired.\nPlease re-login or renew your session by validating your mobile number.");
			context.startActivity(i);		
		}catch(Exception e){
			Logger.e("Exception: ", e);
		}
	}

	/**
	 * Performs a full logout. It clears the session, expiry, number and user id, clears account
	 * data, stops XMPPService, then opens OpeningScreenActivity in a fresh task. When err_conflict
	 * is given, it travels under ERR_CONFLICT and the process is killed right after the activity
	 * start is requested.
	 */
	@SuppressLint("InlinedApi")
	public static void startLogin(Context context, String err_conflict){
		try{	
			removePrefsValues(PREF_KEY_SESSION_KEY, PREF_KEY_SESSION_EXPIRE, PREF_KEY_MIN, PREF_KEY_USERID);
			JidUtils.clearAccountData();

			stopXmppService(context);

			Intent i = new Intent(context, OpeningScreenActivity.class);
            
		    // CLEAR_TASK needs Honeycomb (API 11); older versions get MULTIPLE_TASK instead, which
		    // is why the InlinedApi warning is suppressed.
		    if (Utils.hasHoneycomb()) {
		    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    } else {
		    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		    }
            
            if(err_conflict != null){
            	i.putExtra(ERR_CONFLICT, err_conflict);
            	context.startActivity(i);
            	forceStopApp();
            }
            else{
				context.startActivity(i);
            }
		}catch(Exception e){
			Logger.e("Exception: ", e);
		}
	}

    /**
     * killProcess on the process's own pid ends it at once, so no further lifecycle callbacks of
     * this process run afterwards.
     */
    public static void forceStopApp() {
    	Logger.d("forceStopApp");
        android.os.Process.killProcess(android.os.Process.myPid());
	}

    /**
     * Sends the DISCONNECT action first so the service is asked to disconnect, then requests a
     * stop with a plain explicit intent.
     */
    public static void stopXmppService(Context mContext) {
    	Logger.d("stop xmpp service");
        startServiceIntent(mContext, "com.syvotec.linx.action.DISCONNECT");
		Intent xmppService = new Intent(mContext, XMPPService.class);
		mContext.stopService(xmppService);
	}
	
	/**
	 * Check if the session is already expired.	 
	 */
	public static void checkSessionExpiration(Context context){
		// Compares the stored expiry with the current time at minute precision. When the current
		// minute is later than the expiry minute, the session is cleared and the renew screen
		// opens. Missing or non-digit values skip the check, and parse errors are logged.
		try{
 			String exprDate = getPrefsValue(PREF_KEY_SESSION_EXPIRE);//expire_at
 			if(!TextUtils.isEmpty(exprDate) && TextUtils.isDigitsOnly(exprDate)){
 				long eDate = Long.parseLong(exprDate);
 				long curDate = System.currentTimeMillis();
 				// Both values are formatted by StringUtils and parsed back with this pattern,
 				// which stops at minutes, so seconds are dropped. Example: with an expiry of
 				// 10:30:59 and a current time of 10:30:10, both parse to 10:30 and the session
 				// stays valid; at 10:31:00 it expires.
 				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
 				String valid_until = StringUtils.getDateAndTimeString(eDate);
 				String current_date = StringUtils.getDateAndTimeString(curDate);
 				Date valid_until_date = sdf.parse(valid_until);
 				Date curr_date = sdf.parse(current_date);
 				
 				eDate = valid_until_date.getTime();
 				curDate = curr_date.getTime();
 				Logger.d("<exprDate-from_server> " + exprDate + " <eDate> " + eDate + " (" + valid_until + ")" +
 						" <curDate> " + curDate + " (" + current_date + ")" +
	 					" <System.currentTimeMillis()> " + System.currentTimeMillis());

				// after() is strict, so an expiry in the current minute still counts as valid.
				if(curr_date.after(valid_until_date)){
			    	Logger.d("Your session has expired.");
			    	// deletes session_key and expire_at, then opens the opening screen
			    	CoreApplication.openRenewSessionScreenActivity(context);
			    }else{
			    	Logger.d("Current date is before Expiry date");
			    }
 			}
		}catch(Exception e){
			Logger.e("Exception: ", e);
		}
	}

	/**
	 * A single 400 ms pulse, skipped when the vibrator service was not obtained or the device
	 * reports no vibrator.
	 */
	private static void vibrateMessageAlert() {
		if (mVibrator != null) {
			if (deviceHasVibrator()) {
				mVibrator.vibrate(400);
			}
		}
	}
	
	private static void vibrateChatroomAlert() {
		if (mVibrator != null) {
			if (deviceHasVibrator()) {
				// A wave consisting of the given durations(in milliseconds) with/without (-1) repeating.
				long[] pattern = { 0, 150, 75, 250, 200 };//0 milliseconds delay, vibrate for 150, pause for 075, vibrate for 250, pause for 200
				// The pattern runs 675 ms in total and plays once.
				mVibrator.vibrate(pattern, -1);
			}
		}

	}
	
	/**
	 * Any exception from hasVibrator is swallowed and reported as false, so no vibration happens
	 * in that case.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static boolean deviceHasVibrator() {
		boolean result = false;
		try {
			result = mVibrator.hasVibrator();
		} catch(Exception e){
			//ignore
		}
		
		return result;
	}
	
	/**
	 * Only RINGER_MODE_SILENT blocks vibration; vibrate mode, normal mode and any other value
	 * allow it.
	 */
	public static boolean isVibrationAllowedBySystem(){
		boolean systemVibrate = true;
	    int ringermode = mAudioMgr.getRingerMode();
	    switch (ringermode) {
	      case AudioManager.RINGER_MODE_SILENT:
	    	  systemVibrate = false;
	    	  break;
	      case AudioManager.RINGER_MODE_VIBRATE:
	    	  break;
	      case AudioManager.RINGER_MODE_NORMAL:
	    	  break;
	    }
	    
		return systemVibrate;
	}
	
	/**
	 * Both user checks fall back to false when the key is missing.
	 * loadUserDefaultNotificationSettings seeds both keys with false at startup.
	 */
	public static boolean isChatroomVibrationAllowedByUser(){
        return PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext()).getBoolean(PREF_KEY_NOTIFICATION_CHATROOM_VIBRATE, false);
	}

	public static boolean isMessageVibrationAllowedByUser(){
        return PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext()).getBoolean(PREF_KEY_NOTIFICATION_MESSAGE_VIBRATE, false);
	}

	/**
	 * Synchronized on the class, so concurrent notification paths run the checks and the vibration
	 * one at a time. Both the ringer mode and the chatroom preference must allow it.
	 */
	public static synchronized void vibrateChatroomNotification(){
		if(isVibrationAllowedBySystem() && isChatroomVibrationAllowedByUser()){
			vibrateChatroomAlert();
		}

	}
	
	public static synchronized void vibrateMessageNotification(){
		if(isVibrationAllowedBySystem() && isMessageVibrationAllowedByUser()){
			vibrateMessageAlert();
		}
	}
	
	/**
	 * Stricter than the vibration check: only normal mode, or an unlisted mode, allows a sound,
	 * while silent and vibrate both block it.
	 */
	public static boolean isPlayRingtoneAllowedBySystem(){
		boolean systemRingtone = true;
	    int ringermode = mAudioMgr.getRingerMode();
	    switch (ringermode) {
	      case AudioManager.RINGER_MODE_SILENT:
	      case AudioManager.RINGER_MODE_VIBRATE:
	    	  systemRingtone = false;
	    	  break;
	      case AudioManager.RINGER_MODE_NORMAL:
	    	  break;
	    }
		return systemRingtone;
	}

	/**
	 * Read with false as the fallback; the startup seeding stores true for both unless the user
	 * has changed it.
	 */
	public static boolean isPlayChatroomRingtoneAllowedByUser(){
        return PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext()).getBoolean(PREF_KEY_NOTIFICATION_CHATROOM_SOUND, false);
	}

	public static boolean isPlayMessageRingtoneAllowedByUser(){
        return PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext()).getBoolean(PREF_KEY_NOTIFICATION_MESSAGE_SOUND, false);
	}
	
	/**
	 * Checks the system mode, then the user's flag, then the stored tone URI; a missing tone plays
	 * nothing. Exceptions inside the user check are printed and ignored.
	 */
	public static synchronized void playChatroomNotificationSound(){
		if (isPlayRingtoneAllowedBySystem()) {
			try{
				if (isPlayChatroomRingtoneAllowedByUser()) {
					Uri defaultRingtoneUri = getChatroomNotificationSoundUri();
					if(defaultRingtoneUri != null){
						Ringtone ringtone = RingtoneManager.getRingtone(getContext(), defaultRingtoneUri);
						ringtone.play();
					}
				}
			}catch(Exception e){
				e.printStackTrace();//ignore the error
			}
		}
	}
	
	public static synchronized void playMessageNotificationSound(){
		if (isPlayRingtoneAllowedBySystem()) {
			try{
				if (isPlayMessageRingtoneAllowedByUser()) {
					Uri defaultRingtoneUri = getMessageNotificationSoundUri();
					if(defaultRingtoneUri != null){
						Ringtone ringtone = RingtoneManager.getRingtone(getContext(), defaultRingtoneUri);
						ringtone.play();
					}
				}
			}catch(Exception e){
				e.printStackTrace();//ignore the error
			}
		}
	}
	
	/**
	 * Ignores the user's sound preferences and plays the system default notification sound
	 * whenever the ringer mode allows it.
	 */
	public static synchronized void playDefaultSMSNotificationSound(){
		try{
			if (isPlayRingtoneAllowedBySystem()) {
				Uri defaultRingtoneUri = getDefaultSMSNotificationSoundUri();
				if(defaultRingtoneUri != null){
					Ringtone ringtone = RingtoneManager.getRingtone(getContext(), defaultRingtoneUri);
	        		ringtone.play();
				}
			}
		}catch(Exception e){
			e.printStackTrace();//ignore the error
		}
	}
	
	/**
	 * Has no try/catch, so exceptions from the ringtone lookup or playback reach the caller; it
	 * also ignores user preferences.
	 */
	public static synchronized void playDefaultCameraShutterSound(){
		if (isPlayRingtoneAllowedBySystem()) {
			Uri defaultRingtoneUri = getDefaultCameraShutterSoundUri();
			if(defaultRingtoneUri != null){
				Ringtone ringtone = RingtoneManager.getRingtone(getContext(), defaultRingtoneUri);
        		ringtone.play();
			}
		}
	}
	
	/**
	 * Returns null when no tone is stored; any exception while reading or parsing is printed and
	 * also yields null.
	 */
	public static Uri getMessageNotificationSoundUri(){
		Uri ringtoneUri = null;
		String ringtone = null;
		
        try {
        	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        	ringtone = sharedPrefs.getString(PREF_KEY_NOTIFICATION_MESSAGE_TONE, null);
			if(ringtone != null)
				ringtoneUri = Uri.parse(ringtone);
		} catch (Exception e) {
			e.printStackTrace();//ignore the error
		}
		return ringtoneUri;
	}
	
	/**
	 * Same lookup for the chatroom tone, without exception handling around it.
	 */
	public static Uri getChatroomNotificationSoundUri(){
		Uri ringtoneUri = null;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String ringtone = sharedPrefs.getString(PREF_KEY_NOTIFICATION_CHATROOM_TONE, null);
		if(ringtone != null)
			ringtoneUri = Uri.parse(ringtone);
		return ringtoneUri;
	}
	
	/**
	 * Converting the system default URI to a string and parsing it again gives an equal Uri.
	 */
	public static Uri getDefaultSMSNotificationSoundUri(){
		return Uri.parse(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}
	
	/**
	 * A fixed path on the system partition; whether the file exists depends on the device.
	 */
	public static Uri getDefaultCameraShutterSoundUri(){
		return Uri.parse("file:///system/media/audio/ui/camera_click.ogg");
	}
	
	/**
	 * Each loader writes back the current value or its default, so existing user choices survive
	 * and only missing keys are filled. The loaders run in order, each committing separately, and
	 * the version check runs after them.
	 */
	private void initializeUserDefaultAppSettings(SharedPreferences sharedPrefs, PackageInfo packageInfo){
		if(sharedPrefs != null){			
 			loadUserDefaultMessageSettings(sharedPrefs);
 			loadUserDefaultContactsCollapsibleSettings(sharedPrefs);
 			loadUserDefaultLinxMatchSettings(sharedPrefs);
 			loadUserDefaultNotificationSettings(sharedPrefs);
 			loadUserDefaultDisplayStyleSettings(sharedPrefs);
 			loadUserDefaultChatroomStyleSettings(sharedPrefs);
 	        int prevVersionCode = sharedPrefs.getInt(PREF_KEY_PREVIOUS_VERSION_CODE, -1);
 	        // A missing version code (-1) marks the first launch after install. The version is
 	        // stored and the chat bubble styles are reset, which overwrites the bubble values
 	        // seeded just above. Without packageInfo nothing is stored, so this branch stays open
 	        // for later starts.
 	        if(prevVersionCode == -1 && packageInfo != null){//when app is first launched after installation
        		SharedPreferences.Editor editor = sharedPrefs.edit();
        		editor.putInt(PREF_KEY_PREVIOUS_VERSION_CODE, packageInfo.versionCode);
        		editor.commit();//commit preferences
        		resetDefaultChatroomBubbleStyleSettings();
 	        }
		}
	}
	
	/**
	 * Seeds both delete-old-messages switches with true when absent, by reading each with that
	 * default and writing the result back.
	 */
	private void loadUserDefaultMessageSettings(SharedPreferences sharedPrefs){
		SharedPreferences.Editor editor = sharedPrefs.edit();
		boolean defaultDeleteOldMessageSwitchSettings = true;
		boolean defaultDeleteOldChatGrpMessageSwitchSettings = true;
		editor.putBoolean(CoreApplication.PREF_KEY_MSG_LIMIT_SWITCH, sharedPrefs.getBoolean(CoreApplication.PREF_KEY_MSG_LIMIT_SWITCH, defaultDeleteOldMessageSwitchSettings));
		editor.putBoolean(CoreApplication.PREF_KEY_CHATGRP_MSG_LIMIT_SWITCH, sharedPrefs.getBoolean(CoreApplication.PREF_KEY_CHATGRP_MSG_LIMIT_SWITCH, defaultDeleteOldChatGrpMessageSwitchSettings));
		editor.commit();//commit preferences
	}
	
	/**
	 * Every contacts list section defaults to expanded (true); existing values are written back
	 * unchanged.
	 */
	private void loadUserDefaultContactsCollapsibleSettings(SharedPreferences sharedPrefs){
		SharedPreferences.Editor editor = sharedPrefs.edit();
		boolean defaultContactsCollapsibleModeProfileIsExpanded = true;
		boolean defaultContactsCollapsibleModeFriendRecommendationsIsExpanded = true;
		boolean defaultContactsCollapsibleModeRecommendationsIsExpanded = true;
		boolean defaultContactsCollapsibleModeNewBuddiesIsExpanded = true;
		boolean defaultContactsCollapsibleModeBuddiesIsExpanded = true;
		boolean defaultContactsCollapsibleModeLinxIsExpanded = true;
		boolean defaultContactsCollapsibleModePhoneIsExpanded = true;
		editor.putBoolean(CoreApplication.PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_PROFILE, sharedPrefs.getBoolean(CoreApplication.PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_PROFILE, defaultContactsCollapsibleModeProfileIsExpanded));
		editor.putBoolean(CoreApplication.PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_FRIEND_RECOMMENDATIONS, sharedPrefs.getBoolean(CoreApplication.PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_FRIEND_RECOMMENDATIONS, defaultContactsCollapsibleModeFriendRecommendationsIsExpanded));
		editor.putBoolean(CoreApplication.PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_RECOMMENDATIONS, sharedPrefs.getBoolean(CoreApplication.PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_RECOMMENDATIONS, defaultContactsCollapsibleModeRecommendationsIsExpanded));
		editor.putBoolean(CoreApplication.PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_NEW_BUDDIES, sharedPrefs.getBoolean(CoreApplication.PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_NEW_BUDDIES, defaultContactsCollapsibleModeNewBuddiesIsExpanded));
		editor.putBoolean(CoreApplication.PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_BUDDIES, sharedPrefs.getBoolean(CoreApplication.PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_BUDDIES, defaultContactsCollapsibleModeBuddiesIsExpanded));
		editor.putBoolean(CoreApplication.PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_LINX, sharedPrefs.getBoolean(CoreApplication.PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_LINX, defaultContactsCollapsibleModeLinxIsExpanded));
		editor.putBoolean(CoreApplication.PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_PHONE, sharedPrefs.getBoolean(CoreApplication.PREF_CONTACTS_LIST_EXPAND_COLLAPSE_MODE_PHONE, defaultContactsCollapsibleModePhoneIsExpanded));
		editor.commit();//commit preferences
	}

	/**
	 * The match feature flag defaults to off.
	 */
	private void loadUserDefaultLinxMatchSettings(SharedPreferences sharedPrefs){
		SharedPreferences.Editor editor = sharedPrefs.edit();
		boolean defaultLinxMatchSetting = false;
		editor.putBoolean(CoreApplication.PREF_HEARTLINKS, sharedPrefs.getBoolean(CoreApplication.PREF_HEARTLINKS, defaultLinxMatchSetting));
		editor.commit();//commit preferences
	}
	
	/**
	 * Chatroom defaults are sound on, with vibrate, notifications and preview off. Message
	 * defaults are sound, notifications and preview on, with vibrate off. Both tones default to
	 * the system default notification URI, stored as a string.
	 */
	private void loadUserDefaultNotificationSettings(SharedPreferences sharedPrefs){
		SharedPreferences.Editor editor = sharedPrefs.edit();
		boolean defaultNotificationChatroomSoundPreference = true;
		boolean defaultNotificationChatroomVibratePreference = false;
		boolean defaultNotificationChatroomShowNotificationsPreference = false;
		boolean defaultNotificationChatroomShowPreviewPreference = false;
		Uri defaultNotificationChatroomTone = Settings.System.DEFAULT_NOTIFICATION_URI;
		
		editor.putBoolean(CoreApplication.PREF_KEY_NOTIFICATION_CHATROOM_SOUND, sharedPrefs.getBoolean(CoreApplication.PREF_KEY_NOTIFICATION_CHATROOM_SOUND, defaultNotificationChatroomSoundPreference));//default to true, ring tone will be played only when the Android system sound setting allows it
		editor.putBoolean(CoreApplication.PREF_KEY_NOTIFICATION_CHATROOM_VIBRATE, sharedPrefs.getBoolean(CoreApplication.PREF_KEY_NOTIFICATION_CHATROOM_VIBRATE, defaultNotificationChatroomVibratePreference));//default to false
		editor.putBoolean(CoreApplication.PREF_KEY_NOTIFICATION_CHATROOM_SHOW_NOTIFICATIONS, sharedPrefs.getBoolean(CoreApplication.PREF_KEY_NOTIFICATION_CHATROOM_SHOW_NOTIFICATIONS, defaultNotificationChatroomShowNotificationsPreference));//default to false
		editor.putBoolean(CoreApplication.PREF_KEY_NOTIFICATION_CHATROOM_SHOW_PREVIEW, sharedPrefs.getBoolean(CoreApplication.PREF_KEY_NOTIFICATION_CHATROOM_SHOW_PREVIEW, defaultNotificationChatroomShowPreviewPreference));//default to false
		editor.putString(CoreApplication.PREF_KEY_NOTIFICATION_CHATROOM_TONE, sharedPrefs.getString(CoreApplication.PREF_KEY_NOTIFICATION_CHATROOM_TONE, defaultNotificationChatroomTone.toString()));

		boolean defaultNotificationMessageSoundPreference = true;
		boolean defaultNotificationMessageVibratePreference = false;
		boolean defaultNotificationMessageShowNotificationsPreference = true;
		boolean defaultNotificationMessageShowPreviewPreference = true;
		Uri defaultNotificationMessageTone = Settings.System.DEFAULT_NOTIFICATION_URI;
		editor.putBoolean(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_SOUND, sharedPrefs.getBoolean(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_SOUND, defaultNotificationMessageSoundPreference));//default to true, ring tone will be played only when the Android system sound setting allows it
		editor.putBoolean(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_VIBRATE, sharedPrefs.getBoolean(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_VIBRATE, defaultNotificationMessageVibratePreference));//default to false
		editor.putBoolean(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_SHOW_NOTIFICATIONS, sharedPrefs.getBoolean(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_SHOW_NOTIFICATIONS, defaultNotificationMessageShowNotificationsPreference));//default to true
		editor.putBoolean(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_SHOW_PREVIEW, sharedPrefs.getBoolean(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_SHOW_PREVIEW, defaultNotificationMessageShowPreviewPreference));//default to true
		editor.putString(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_TONE, sharedPrefs.getString(CoreApplication.PREF_KEY_NOTIFICATION_MESSAGE_TONE, defaultNotificationMessageTone.toString()));
		
		editor.commit();//commit preferences
	}

	/**
	 * Returns either a color int or a drawable resource id depending on the key, and -1 for an
	 * unknown key. Opaque white is 0xFFFFFFFF, which is also -1 as an int, so the result alone
	 * cannot tell white from an unknown key. Needs mResources, and a null key throws.
	 */
	public static int getDefaultColorOrDrawableResource(String key){
		int defaultColorOrDrawableResource = -1;

		if(key.equals(CoreApplication.PREF_KEY_DISPLAY_BACKGROUND_COLOR)){
			defaultColorOrDrawableResource = mResources.getColor(android.R.color.white);
		}else if(key.equals(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_HEADER_TEXT_COLOR)){
			defaultColorOrDrawableResource = mResources.getColor(android.R.color.darker_gray);
		}else if(key.equals(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_HEADER_BACKGROUND_COLOR)){
			defaultColorOrDrawableResource = mResources.getColor(android.R.color.white);
		}else if(key.equals(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_TITLE_TEXT_COLOR)){
			defaultColorOrDrawableResource = mResources.getColor(android.R.color.black);
		}else if(key.equals(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_SUBTITLE_TEXT_COLOR)){
			defaultColorOrDrawableResource = mResources.getColor(android.R.color.darker_gray);
		}else if(key.equals(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_DETAIL_TEXT_COLOR)){
			defaultColorOrDrawableResource = mResources.getColor(android.R.color.darker_gray);
		}else if(key.equals(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_HEADER_DIVIDER_BACKGROUND_COLOR)){
			defaultColorOrDrawableResource = mResources.getColor(android.R.color.white);
		}else if(key.equals(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEMS_DIVIDER_BACKGROUND_COLOR)){
			defaultColorOrDrawableResource = mResources.getColor(R.color.light_gray2);
		}else if(key.equals(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_BACKGROUND_COLOR)){
			defaultColorOrDrawableResource = mResources.getColor(android.R.color.white);
		}else if(key.equals(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BACKGROUND_COLOR)){
			defaultColorOrDrawableResource = mResources.getColor(R.color.grayish_white);
		}else if(key.equals(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BUBBLE_OUTGOING)){
			// Bubble keys return the drawable id itself, not a color.
			defaultColorOrDrawableResource = R.drawable.chat_balloon_default_out;
		}else if(key.equals(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BUBBLE_INCOMING)){
			defaultColorOrDrawableResource = R.drawable.chat_balloon_default_in;
		}else if(key.equals(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_SENDER_TEXT_COLOR)){
			// parseColor adds full alpha to a six-digit value, so "#333333" becomes 0xFF333333.
			defaultColorOrDrawableResource = Color.parseColor("#333333");
		}else if(key.equals(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_DETAIL_TEXT_COLOR)){
			defaultColorOrDrawableResource = Color.parseColor("#50826E");
		}else if(key.equals(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_INCOMING_MESSAGE_TEXT_COLOR)){
			defaultColorOrDrawableResource = mResources.getColor(R.color.default_messaging_font_color);
		}else if(key.equals(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_OUTGOING_MESSAGE_TEXT_COLOR)){
			defaultColorOrDrawableResource = mResources.getColor(R.color.default_messaging_font_color);
		}
		return defaultColorOrDrawableResource;
	}
	
	/**
	 * Overwrites all nine display colors with their defaults regardless of current values, in one
	 * commit on the preferences passed in.
	 */
	public static void resetDefaultDisplayStyleSettings(SharedPreferences sharedPrefs){
		SharedPreferences.Editor editor = sharedPrefs.edit(); 
  		
  		editor.putInt(CoreApplication.PREF_KEY_DISPLAY_BACKGROUND_COLOR, 
  				CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_BACKGROUND_COLOR));

  		editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_HEADER_TEXT_COLOR, 
  				CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_HEADER_TEXT_COLOR));

  		editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_HEADER_BACKGROUND_COLOR, 
  				CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_HEADER_BACKGROUND_COLOR));

  		editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_TITLE_TEXT_COLOR, 
  				CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_TITLE_TEXT_COLOR));

  		editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_SUBTITLE_TEXT_COLOR, 
  				CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_SUBTITLE_TEXT_COLOR));

  		editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_DETAIL_TEXT_COLOR, 
  				CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_DETAIL_TEXT_COLOR));

  		editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_HEADER_DIVIDER_BACKGROUND_COLOR, 
  				CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_HEADER_DIVIDER_BACKGROUND_COLOR));

  		editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEMS_DIVIDER_BACKGROUND_COLOR, 
  				CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEMS_DIVIDER_BACKGROUND_COLOR));

  		editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_BACKGROUND_COLOR, 
  				CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_BACKGROUND_COLOR));
  		
  		editor.commit();//commit preferences
	}
	
	/**
	 * Called at startup. Unlike resetDefaultDisplayStyleSettings, it writes only keys that are
	 * absent, so user-chosen colors are kept.
	 */
	private void loadUserDefaultDisplayStyleSettings(SharedPreferences sharedPrefs){
		SharedPreferences.Editor editor = sharedPrefs.edit(); 
		// Color.WHITE is 0xFFFFFFFF, which reads as -1 as an int, so each key is checked for
		// presence rather than compared with -1. loadUserDefaultChatroomStyleSettings does the same.
		if(!sharedPrefs.contains(CoreApplication.PREF_KEY_DISPLAY_BACKGROUND_COLOR)){
			editor.putInt(CoreApplication.PREF_KEY_DISPLAY_BACKGROUND_COLOR, CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_BACKGROUND_COLOR));
		}
		if(!sharedPrefs.contains(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_HEADER_TEXT_COLOR)){
			editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_HEADER_TEXT_COLOR, CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_HEADER_TEXT_COLOR));
		}
		if(!sharedPrefs.contains(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_HEADER_BACKGROUND_COLOR)){
			editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_HEADER_BACKGROUND_COLOR, CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_HEADER_BACKGROUND_COLOR));
		}
		if(!sharedPrefs.contains(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_TITLE_TEXT_COLOR)){
			editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_TITLE_TEXT_COLOR, CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_TITLE_TEXT_COLOR));
		}
		if(!sharedPrefs.contains(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_SUBTITLE_TEXT_COLOR)){
			editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_SUBTITLE_TEXT_COLOR, CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_SUBTITLE_TEXT_COLOR));
		}
		if(!sharedPrefs.contains(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_DETAIL_TEXT_COLOR)){
			editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_DETAIL_TEXT_COLOR, CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_DETAIL_TEXT_COLOR));
		}
		if(!sharedPrefs.contains(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_HEADER_DIVIDER_BACKGROUND_COLOR)){
			editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_HEADER_DIVIDER_BACKGROUND_COLOR, CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_HEADER_DIVIDER_BACKGROUND_COLOR));
		}
		if(!sharedPrefs.contains(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEMS_DIVIDER_BACKGROUND_COLOR)){
			editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEMS_DIVIDER_BACKGROUND_COLOR, CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEMS_DIVIDER_BACKGROUND_COLOR));
		}
		if(!sharedPrefs.contains(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_BACKGROUND_COLOR)){
			editor.putInt(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_BACKGROUND_COLOR, CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_DISPLAY_LIST_ROW_ITEM_BACKGROUND_COLOR));
		}
		
		editor.commit();//commit preferences
	}

	/**
	 * Resets the chat background color and both bubble drawables and leaves the text colors alone.
	 * initializeUserDefaultAppSettings also runs it on first launch.
	 */
	private static void resetDefaultChatroomBubbleStyleSettings(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

    	SharedPreferences.Editor editor = sharedPrefs.edit();
  		
  		editor.putInt(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BACKGROUND_COLOR, 
  				CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BACKGROUND_COLOR));
  		
  		editor.putInt(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BUBBLE_OUTGOING, 
  				CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BUBBLE_OUTGOING));

  		editor.putInt(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BUBBLE_INCOMING, 
  				CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BUBBLE_INCOMING)); 
  		
  		editor.commit();
	}
	
	/**
	 * Resets the sender, incoming and outgoing text colors; the detail text color key is not
	 * written here.
	 */
	private static void resetDefaultChatroomTextStyleSettings(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		SharedPreferences.Editor editor = sharedPrefs.edit();
  		
  		editor.putInt(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_SENDER_TEXT_COLOR, 
  				CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_SENDER_TEXT_COLOR));
  		
  		editor.putInt(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_INCOMING_MESSAGE_TEXT_COLOR, 
  				CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_INCOMING_MESSAGE_TEXT_COLOR));

  		editor.putInt(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_OUTGOING_MESSAGE_TEXT_COLOR, 
  				CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_OUTGOING_MESSAGE_TEXT_COLOR)); 

  		editor.commit();
	}

	/**
	 * The bubble reset commits before the text reset, as two separate commits.
	 */
	public static void resetDefaultChatroomStyleSettings(){
		resetDefaultChatroomBubbleStyleSettings();
		resetDefaultChatroomTextStyleSettings();
	}

	/**
	 * Uses the same fill-if-missing rule as the display loader for the colors. The bubble keys
	 * hold drawable ids, not colors, so -1 still marks them missing.
	 */
	private void loadUserDefaultChatroomStyleSettings(SharedPreferences sharedPrefs){
		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		if(!sharedPrefs.contains(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BACKGROUND_COLOR)){
			editor.putInt(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BACKGROUND_COLOR, CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BACKGROUND_COLOR));
		}
		// Example: a stored outgoing bubble of 0 is kept, because only -1 triggers a default; a
		// missing key reads as -1 and receives chat_balloon_default_out.
		int defaultOutgoingBubbleDrawable = sharedPrefs.getInt(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BUBBLE_OUTGOING, -1);
		if(defaultOutgoingBubbleDrawable == -1){
			editor.putInt(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BUBBLE_OUTGOING, CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BUBBLE_OUTGOING));
		}
		int defaultIncomingBubbleDrawable = sharedPrefs.getInt(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BUBBLE_INCOMING, -1);
		if(defaultIncomingBubbleDrawable == -1){
			editor.putInt(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BUBBLE_INCOMING, CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BUBBLE_INCOMING));
		}
		
		if(!sharedPrefs.contains(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_SENDER_TEXT_COLOR)){
			editor.putInt(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_SENDER_TEXT_COLOR, CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_SENDER_TEXT_COLOR));
		}
		if(!sharedPrefs.contains(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_INCOMING_MESSAGE_TEXT_COLOR)){
			editor.putInt(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_INCOMING_MESSAGE_TEXT_COLOR, CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_INCOMING_MESSAGE_TEXT_COLOR));
		}
		if(!sharedPrefs.contains(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_OUTGOING_MESSAGE_TEXT_COLOR)){
			editor.putInt(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_OUTGOING_MESSAGE_TEXT_COLOR, CoreApplication.getDefaultColorOrDrawableResource(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_OUTGOING_MESSAGE_TEXT_COLOR));
		}
		
		editor.commit();//commit preferences
	}

	/**
	 * Returns the stored number unchanged when TelephonyInfo accepts it for the region; otherwise
	 * it returns the TelephonyInfo-formatted form.
	 */
	public static String getMyNumber(){
		String number = CoreApplication.getPrefsValue(PREF_KEY_MIN);
		if(!TelephonyInfo.isValidNumberForRegion(number)){
			number = TelephonyInfo.formatPhoneNumber(number);
		}
		return number;
	}

	/**
	 * Lower-cases with Locale.ENGLISH so the match does not shift under locales with different
	 * casing rules, such as Turkish dotted i. Only samsung, myphone and sony are mapped; every
	 * other manufacturer gives OTHERS, including CHERRYMOBILE and STARMOBILE.
	 */
	public static DeviceManufacturer getDeviceManufacturer(){
		DeviceManufacturer deviceManufacturer = DeviceManufacturer.OTHERS;
		switch (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH)) {
			case "samsung":
				deviceManufacturer = DeviceManufacturer.SAMSUNG;
				break;
			case "myphone":
				deviceManufacturer = DeviceManufacturer.MYPHONE;
				break;
			case "sony":
				deviceManufacturer = DeviceManufacturer.SONY;
				break;
			default:
				break;
		}
		return deviceManufacturer;
	}

	/**
	 * Each flag selects one key to remove. All chosen removals share one commit, and with every
	 * flag false the commit writes nothing.
	 */
	public static void resetPinDependencies(boolean tUserId, boolean userId, boolean min){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if(tUserId) editor.remove(PREF_KEY_TUSERID);
		if(userId) editor.remove(PREF_KEY_USERID);
		if(min) editor.remove(PREF_KEY_MIN);
		editor.commit();
	}

	/**
	 * Shows the invite dialog only when the SDK says it can, using link and preview URLs from
	 * string resources; otherwise a toast reports the failure. If the SDK class fails to
	 * initialize, the SDK is initialized and the call ends without showing the dialog, so the user
	 * must try again. Missing SDK classes and other exceptions are printed and ignored.
	 */
	public static void showFbAppInviteDialog(Activity activity){
		try{
			if (AppInviteDialog.canShow()) {
				AppInviteContent.Builder b = new AppInviteContent.Builder();
				b.setApplinkUrl(activity.getString(R.string.appLinkUrl));
				b.setPreviewImageUrl(activity.getString(R.string.appPreviewImageUrl));
				
				AppInviteDialog.show(activity, b.build());
			} else {
				CoreApplication.showCenteredToast(activity, "Failed to open Facebook.", Toast.LENGTH_SHORT);
			}
		} catch(ExceptionInInitializerError e){
			// Facebook SDK not initialized yet
			FacebookSdk.sdkInitialize(activity);
			e.printStackTrace();
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Scans the entries in order and returns the key of the first entry whose value equals the
	 * given value, or null when none does. For duplicate values, which key comes back depends on
	 * the map's iteration order.
	 */
	@SuppressLint("NewApi")
	public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
		try {
			for (Map.Entry<T, E> entry : map.entrySet()) {
				//CAUTION: Returns true if obj1 and obj2 are both equal to null
				if (Utils.hasKitkat()) {
					// Objects.equals is KitKat-level API (API 19), hence the version check and the
					// NewApi suppression.
					if (Objects.equals(value, entry.getValue())) {
						return entry.getKey();
					}
				} else {
					// Before KitKat, value.equals is used, so a null value throws
					// NullPointerException, which is caught and turns into a null result.
					if (value.equals(entry.getValue())) {
						return entry.getKey();
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

}
