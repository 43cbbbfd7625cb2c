/*
 * Binds each row of a chat-message cursor to a list item: outgoing rows on the right, incoming
 * rows on the left, and room events (rows whose read column is 4) as a single centered line.
 * newView inflates the row layout once and caches its child views in a ViewHolder stored as the
 * view's tag. bindView then resets every themed color and background from SharedPreferences,
 * decides whether to show a date separator, and picks the content kind: plain text, a single-emoji
 * sticker, a bundled asset, or a photo loaded from the disk cache or through Volley. Click
 * listeners record the cursor position at bind time and move the shared cursor back to it before
 * handing it to a listener. setImageFetcher has to be called before any row whose sender has a
 * known photo URL is bound, because getPhotoId calls the fetcher directly.
 */
package com.syvotec.linx.ui.adapter;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.StringUtils;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.util.emoji.EmojioneUtils.EmojiSize;
import com.syvotec.linx.view.CustomNetworkImageView;
import com.syvotec.linx.view.RoundedImageView;
import com.syvotec.linx.xmpp.XmppMuc;
import com.syvotec.linx.xmpp.util.JidUtils;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;

/**
 * SimpleCursorAdapter is used here only for cursor handling. The from/to arrays go to super, but
 * bindView is overridden without calling super, so every child view is filled by the code below.
 */
public class GroupChatCursorAdapter extends SimpleCursorAdapter {

    /**
     * Hides both profile photos and makes both sender names invisible; MODE_GROUP shows them and
     * fills in the sender's name.
     */
    public static final int MODE_SINGLE = 0;
	public static final int MODE_GROUP = 1;

    /**
     * Passed as the delay when an incoming row with read 0 is marked as read.
     */
    private static final int DELAY_NEWMSG = 2000;
    /**
     * Overwritten by the constructor. A value other than the two MODE_ constants leaves photo and
     * name visibility as the recycled view last had it, because the switch in bindView has no
     * default.
     */
    private int mode = MODE_SINGLE;
    /**
     * Layout resource id, kept for newView and for the fallback inflation in getView.
     */
    private int layout;

    /**
     * Only reached through getRoomJid and setRoomJid. bindView reads the room from each row's
     * room_bareaddress column into a local variable of the same name, so this field has no effect
     * on binding.
     */
    private String roomJid;
    /**
     * Receives taps on the not-sent button and on loaded photos.
     */
    private OnGroupChatClickListener listener;
    /**
     * When null, long clicks on outgoing text are still consumed but no callback runs.
     */
    private OnGroupChatLongClickListener longClickListener;

    /**
     * Used for resources, inflation in getView and the content resolver in markAsRead; bindView
     * also uses the inherited mContext for some image paths.
     */
    private Context context;
    /**
     * Loads sender profile photos in getPhotoId.
     */
    private ImageFetcher mImageFetcher;

    /**
     * Called when an incoming row's profile photo is tapped.
     */
    private OnSenderIconClickListener iconClickListener;
    /**
     * Called from bindView whenever an incoming presence row carries a message that matches none
     * of the known event kinds.
     */
    private OnRoomDestroyedListener roomDestroyedListener;
    /**
     * Theme colors and bubble drawables are read from here on every bind, so changed preferences
     * show up on the next rebind.
     */
    private SharedPreferences sharedPreferences;

    public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.mImageFetcher = imageFetcher;
	}

	public OnSenderIconClickListener getIconClickListener() {
		return iconClickListener;
	}

	public void setIconClickListener(OnSenderIconClickListener iconClickListener) {
		this.iconClickListener = iconClickListener;
	}

	public OnRoomDestroyedListener getRoomDestroyedListener() {
		return roomDestroyedListener;
	}

	public void setRoomDestroyedListener(OnRoomDestroyedListener roomDestroyedListener) {
		this.roomDestroyedListener = roomDestroyedListener;
	}

	public void setLongClickListener(
			OnGroupChatLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}


    /**
     * Stores the layout and mode for later use and takes the default SharedPreferences from the
     * application context rather than from the passed context.
     */
    public GroupChatCursorAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to, int flags, int mode) {
        super(context, layout, c, from, to, flags);
        this.layout = layout;
        this.context = context;
        this.mode = mode;  
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CoreApplication
				.getContext());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View vi = inflater.inflate(layout, parent, false);
        ViewHolder vh = new ViewHolder();
        vh.dateSeparator = (TextView) vi
                .findViewById(R.id.list_message_item_date);

        // Left
        vh.leftContainer = (RelativeLayout) vi
                .findViewById(R.id.list_message_item_left_container);
        vh.leftProfilePhoto = (RoundedImageView) vi
                .findViewById(R.id.left_profile_photo);
        vh.leftSender = (TextView) vi.findViewById(R.id.left_user_name);
        vh.lefttimeStamp = (TextView) vi.findViewById(R.id.left_time);
        vh.leftMessage = (TextView) vi.findViewById(R.id.left_message);
        vh.leftStickerMessage = (ImageView) vi.findViewById(R.id.left_sticker_message);
        vh.leftPictureMessage = (CustomNetworkImageView) vi.findViewById(R.id.left_photo_msg);
        // Set here, not in bindView, because rounding is a fixed property of the view and survives
        // recycling.
        vh.leftPictureMessage.setRounded(true);

        // Right
        vh.rightContainer = (RelativeLayout) vi
                .findViewById(R.id.list_message_item_right_container);
        vh.rightProfilePhoto = (RoundedImageView) vi
                .findViewById(R.id.right_profile_photo);
        vh.rightSender = (TextView) vi.findViewById(R.id.right_user_name);
        vh.righttimeStamp = (TextView) vi.findViewById(R.id.right_time);
        vh.rightMessage = (TextView) vi.findViewById(R.id.right_message);
        vh.rightStickerMessage = (ImageView) vi.findViewById(R.id.right_sticker_message);
        vh.rightStatus = (TextView) vi.findViewById(R.id.right_status);
        vh.rightNotSentBtn = (ImageView) vi.findViewById(R.id.right_not_sent_btn);
        vh.rightPictureMessage = (CustomNetworkImageView) vi.findViewById(R.id.right_photo_msg);
        vh.rightPictureMessage.setRounded(true);
        vh.rightPictureLoading = (RelativeLayout) vi.findViewById(R.id.right_photo_msg_loading_mask);

        // Presence message
        vh.presence = (TextView) vi
                .findViewById(R.id.list_message_item_presence);
        // bindView casts this tag back to a ViewHolder, so every view passed to bindView has to
        // have come from this method.
        vi.setTag(vh);

        return vi;
    }

    @SuppressLint("RtlHardcoded")
	@Override
    public void bindView(View convertView, Context context, final Cursor c) {
        ViewHolder vh = (ViewHolder) convertView.getTag();

        // The stored preference wins; otherwise CoreApplication supplies a default for the same
        // key.
        int senderDetailTextColor = sharedPreferences.getInt("chatgroup_messaging_sender_text_color", CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_sender_text_color"));
		
		// Left
		try{vh.leftSender.setTextColor(senderDetailTextColor);}catch(Exception ex){}
		vh.lefttimeStamp.setTextColor(senderDetailTextColor);
		
		int incomingMessageTextColor = sharedPreferences.getInt("chatgroup_messaging_incoming_message_text_color", CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_incoming_message_text_color"));
		vh.leftMessage.setTextColor(incomingMessageTextColor);
		
		// The stored value is a drawable resource id, not a color. If it is not a valid resource,
		// setBackgroundResource throws and the catch leaves the previous background in place.
		int leftBubbleBgResource = sharedPreferences.getInt("chatgroup_messaging_bubble_left", R.drawable.chat_balloon_default_in);
		try{vh.leftMessage.setBackgroundResource(leftBubbleBgResource);}catch(Exception ex){}
		
		vh.leftPictureMessage.setDefaultImageResId(R.drawable.default_photo);
		// loadPictureMessage compares this tag with the URL it requested. Clearing it means a
		// Volley response still in flight for the row this view showed before cannot overwrite the
		// new content, unless loadPictureMessage sets a matching tag again.
		vh.leftPictureMessage.setTag(null);
		
		// Right
		vh.rightProfilePhoto.setImageResource(R.drawable.ic_contact_picture_holo_light);
		
		try{vh.rightSender.setTextColor(senderDetailTextColor);}catch(Exception ex){}
		vh.righttimeStamp.setTextColor(senderDetailTextColor);
		
		int outgoingMessageTextColor = sharedPreferences.getInt("chatgroup_messaging_outgoing_message_text_color", CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_outgoing_message_text_color"));
		vh.rightMessage.setTextColor(outgoingMessageTextColor);
		
		final int rightBubbleBg = sharedPreferences.getInt("chatgroup_messaging_bubble_right", R.drawable.chat_balloon_default_out);
		try{vh.rightMessage.setBackgroundResource(rightBubbleBg);}catch(Exception ex){}
		
		vh.rightPictureMessage.setDefaultImageResId(R.drawable.default_photo);
		vh.rightPictureMessage.setTag(null);
		
		// Presence
		vh.presence.setVisibility(View.GONE);
		
        // All ten columns are looked up by name on every bind, so the cursor's projection has to
        // include each of them.
        int dateCol = c.getColumnIndex("date");
        int idCol = c.getColumnIndex("_id");
        int messageCol = c.getColumnIndex("message");
        int urlCol = c.getColumnIndex("url");
        int urlDescCol = c.getColumnIndex("url_desc");
        int directionCol = c.getColumnIndex("from_me");
        int jidCol = c.getColumnIndex("jid");
        int roomJidCol = c.getColumnIndex("room_bareaddress");
        int deliveryCol = c.getColumnIndex("read");
        int packetIdCol = c.getColumnIndex("pid");

		Logger.d("grpchatcursor", "Cursor Row Count: "+ c.getCount());
		
        // Copied into final locals because the anonymous listeners below read them later, after
        // the cursor has moved to other rows.
        final int _id = c.getInt(idCol);
        final String message = c.getString(messageCol);
        final String url = c.getString(urlCol);
        final String urlDesc = c.getString(urlDescCol);
        final String jid = c.getString(jidCol);
        final String roomJid = c.getString(roomJidCol);
        final int delivery_status = c.getInt(deliveryCol);
        final String packetId = c.getString(packetIdCol);
       
        // The date and time strings both come from this one long value, and the date string is
        // also what is compared with the previous row.
        long dateMilliseconds = c.getLong(dateCol);
        String date = StringUtils.getDateString(dateMilliseconds);
        String time = StringUtils.getTimeString(dateMilliseconds);
        String prevDate = null;

        // Looks at the previous row's date and then steps back. The remaining reads, such as
        // from_me below, depend on the cursor being on this row again. Row 0 has no previous row,
        // so prevDate stays null and the separator is always shown. For rows 4 and 5 on the same
        // day, row 5 hides its separator.
        if (c.getPosition() > 0 && c.moveToPrevious()) {
            long temp = c.getLong(dateCol);
            prevDate = StringUtils.getDateString(temp);
            c.moveToNext(); // move back
        }

        if (date.equals(prevDate)) {
            vh.dateSeparator.setVisibility(View.GONE);
        } else {
            vh.dateSeparator.setText(date);
            vh.dateSeparator.setVisibility(View.VISIBLE);
        }

        // A from_me value of 1 means outgoing (right side); any other value is treated as
        // incoming.
        final boolean from_me = c.getInt(directionCol) == 1;
        
        switch (mode) {
        case MODE_SINGLE:
        	vh.leftProfilePhoto.setVisibility(View.GONE);
        	vh.rightProfilePhoto.setVisibility(View.GONE);
        	
        	vh.leftSender.setVisibility(View.INVISIBLE);
        	vh.rightSender.setVisibility(View.INVISIBLE);
        	break;
        case MODE_GROUP:
        	vh.leftProfilePhoto.setVisibility(View.VISIBLE);
        	vh.rightProfilePhoto.setVisibility(View.VISIBLE);
        	
        	vh.leftSender.setVisibility(View.VISIBLE);
        	vh.rightSender.setVisibility(View.VISIBLE);
            // Falls back to the full jid when JidUtils yields an empty name.
            String name = JidUtils.getName(jid);
            name = TextUtils.isEmpty(name) ? jid : name;
            if (from_me) {
            	// The two spaces sit on the side facing the timestamp, which is laid out LEFT_OF
            	// the right name and RIGHT_OF the left name.
            	vh.rightSender.setText("  " + name); 
            } else {
            	vh.leftSender.setText(name + "  "); 
            }
            break;
        }

        
        if (from_me) {
            vh.rightContainer.setVisibility(View.VISIBLE);
            vh.leftContainer.setVisibility(View.GONE);
            vh.righttimeStamp.setText(time);        
            
            /*
             * Don't show mask yet
             */
        	vh.rightPictureMessage.showMask(false);
            
            // A non-empty url marks a picture, asset or emoji message, and url_desc chooses which.
            // An empty url means a plain text message.
            if (!TextUtils.isEmpty(url)) {
            	vh.rightPictureLoading.setVisibility(View.GONE);
            	vh.rightStickerMessage.setVisibility(View.GONE);
            	vh.rightPictureMessage.setVisibility(View.VISIBLE);
            	vh.rightMessage.setVisibility(View.GONE);
            	
            	// "local" means url is an asset path, decoded to a square of dp_150 pixels. The
            	// click listener is removed, so the image cannot be opened.
            	if (urlDesc != null && !TextUtils.isEmpty(urlDesc) && urlDesc.equals("local")) {
            		int size = mContext.getResources().getDimensionPixelSize(R.dimen.dp_150);
            		Bitmap b = ImageUtils.getBitmapFromAsset(mContext, url, size, size);            		
            		vh.rightPictureMessage.setLocalImageBitmap(b);
            		vh.rightPictureMessage.setOnClickListener(null);
            	} else if (urlDesc != null && urlDesc.startsWith("preview")) {
            		// For a failed preview, url is looked up in the disk cache first, then decoded
            		// as a file path, and the result is written to the cache under the same key.
            		if (urlDesc.equals("preview-failed")) {
                		vh.rightPictureLoading.setVisibility(View.GONE);
                		
                		Bitmap b = VolleySingleton.getInstance(mContext).getDiskLruImageCache().getBitmap(url);
                		if (b == null)
         					b = ImageUtils.decodeBitmapFromFile(url);
      					VolleySingleton.getInstance(mContext).getDiskLruImageCache().putBitmap(url, b);
                		
                		Logger.d("upload-service3", "Url: "+url+" Bitmap: "+b);
                		
                		vh.rightPictureMessage.setLocalImageBitmap(b);
                	} else {
                		vh.rightPictureLoading.setVisibility(View.GONE);
                		vh.rightPictureMessage.setOnClickListener(null);
                		
                		Bitmap b = VolleySingleton.getInstance(mContext).getDiskLruImageCache().getBitmap(url);
                		
                		Logger.d("upload-service4", "Url: "+url+" Bitmap: "+b);
                		
                		if (b != null) {
                			vh.rightPictureMessage.setLocalImageBitmap(b);
                			VolleySingleton.getInstance(mContext).getDiskLruImageCache().putBitmap(url, b);
                		} else {
                			vh.rightPictureMessage.setImageUrl(RestUrlGenerator.generatePhotoPreviewUrl(url),  VolleySingleton.getInstance(CoreApplication.getContext()).getImageLoader());	
                		}
                		
                		/*
                		 * Show Mask
                		 */
            			vh.rightPictureMessage.showMask(true);
                	}
            	} else if (urlDesc != null && urlDesc.equals("single_emoji")) {
            		
            		Resources resources = context.getResources();
            		
            		vh.rightPictureMessage.setVisibility(View.GONE);
                	vh.rightMessage.setVisibility(View.GONE);
                	vh.rightStickerMessage.setVisibility(View.VISIBLE);
                	
                	// url holds an emoji shortname here. The normal map is checked first, then the
                	// misc map, and if neither has it the sticker view is hidden, so the row shows
                	// nothing.
                	Integer singleEmojiImgResource = TextFormatter.emojiNormalShortnameResIdMap.get(url);
	            	if (singleEmojiImgResource == null) {
	            		singleEmojiImgResource = TextFormatter.emojiMiscNormalShortnameResIdMap.get(url);
	            	}
                	if (singleEmojiImgResource != null) {
                    	vh.rightStickerMessage.setImageResource(singleEmojiImgResource.intValue());
                    	LayoutParams lp = (LayoutParams) vh.rightStickerMessage.getLayoutParams();
						lp.height = LayoutParams.WRAP_CONTENT;
						lp.width = LayoutParams.WRAP_CONTENT;
                    	vh.rightStickerMessage.setLayoutParams(lp);
                    	// Outgoing stickers are padded dp_30 on the left and dp_10 on the right;
                    	// incoming ones mirror this with dp_10 and dp_40.
                    	vh.rightStickerMessage.setPadding(resources.getDimensionPixelSize(R.dimen.dp_30), 0, resources.getDimensionPixelSize(R.dimen.dp_10), 0);
            		} else {
            			vh.rightStickerMessage.setVisibility(View.GONE);
            		}
                	
                } else {
            		// Every other url_desc, including null, is treated as a photo message.
            		loadPictureMessage(roomJid, url, packetId, vh.rightPictureMessage);
            	}
            } else {
            	vh.rightPictureLoading.setVisibility(View.GONE);
            	vh.rightMessage.setVisibility(View.VISIBLE);
            	
            	vh.rightStickerMessage.setVisibility(View.GONE);
            	vh.rightPictureMessage.setVisibility(View.GONE);
            	
            	// Formats the whole message, from index 0 to its length. A null or empty message
            	// sets "" so text from the recycled row does not remain.
            	if (! TextUtils.isEmpty(message)) {
	            	vh.rightMessage.setText(
	                        TextFormatter.getSmiledText(context, message, 0, message.length(), "#ffb70000", EmojiSize.SMALL));
            	} else {
            		vh.rightMessage.setText("");
            	}
            }

            // Status 3 shows both the status label and the not-sent button and wires their
            // listeners; every other value hides both.
            switch (delivery_status) {
            case 1:
                vh.rightStatus.setVisibility(View.GONE);
                vh.rightNotSentBtn.setVisibility(View.GONE);
                break;
            case 3:
                vh.rightStatus.setVisibility(View.VISIBLE);
                vh.rightNotSentBtn.setVisibility(View.VISIBLE);
                setGroupChatNotSentClickListener(vh, c, delivery_status);
                break;
            default:
                vh.rightStatus.setVisibility(View.GONE);
                vh.rightNotSentBtn.setVisibility(View.GONE);
                break;
            }
            
            // This is set after setGroupChatNotSentClickListener, so it is the listener that stays
            // on rightNotSentBtn. It moves c back to this row before passing it.
            // rightPictureMessage keeps the listener set at status 3.
            final int notSentPosition = c.getPosition();
            vh.rightNotSentBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (delivery_status == 3) {					
						if (listener != null) {
							c.moveToPosition(notSentPosition);
							listener.onGroupChatClicked(c);
						}
					}
				}
			});

            // measure(0, 0) uses UNSPECIFIED specs, so each view reports its natural single-line
            // width even before layout. For example, a time of 40px plus a name of 60px gives 100,
            // which is under a 180px message, so the timestamp is aligned with the message
            // container.
            vh.righttimeStamp.measure(0, 0);
            vh.rightMessage.measure(0, 0);
            vh.rightSender.measure(0, 0);
            int timeWidth = vh.righttimeStamp.getMeasuredWidth()
                    + vh.rightSender.getMeasuredWidth();
            int msgWidth = vh.rightMessage.getMeasuredWidth();
            // New params on every bind, so rules added for a previous row (such as ALIGN_LEFT) do
            // not carry over to the recycled view.
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            // place the timestamp left of the user name and align
            // bottom edge with user name
            lp.addRule(RelativeLayout.LEFT_OF, R.id.right_user_name);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.right_user_name);
            if (vh.rightMessage.getVisibility() == View.VISIBLE
            		&& timeWidth < msgWidth) {
                // timestamp is narrower than the message, so ALIGN_LEFT with the message
                lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.msg_container);
            } else if (vh.rightStickerMessage.getVisibility() == View.VISIBLE) {
            	lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.right_sticker_message);
            }
            vh.righttimeStamp.setGravity(Gravity.RIGHT);
            vh.righttimeStamp.setLayoutParams(lp);

            // Outgoing rows show a sender photo too, looked up by the row's jid the same way as
            // incoming rows.
            getPhotoId(jid, roomJid, vh.rightProfilePhoto);        
            // Only outgoing text gets a long-click listener in bindView.
            setGroupChatListeners(vh.rightMessage, c);
            
            
        } else {
            // On an incoming row, read value 4 marks a room event: both bubbles are hidden and the
            // message text names the event.
            if (delivery_status == 4) {
                vh.leftContainer.setVisibility(View.GONE);
                vh.rightContainer.setVisibility(View.GONE);
                vh.presence.setVisibility(View.VISIBLE);
                
        		int presenceTextColor = sharedPreferences.getInt("chatgroup_messaging_detail_text_color", CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_detail_text_color"));
        		try{vh.presence.setTextColor(presenceTextColor);}catch(Exception ex){}
                
                String jidStr = jid;
                // Jids longer than 32 characters are cut to their first 32 and followed by "... ".
                // A 40-character jid therefore shows 32 characters plus the ellipsis. The same
                // shortened string is compared with the user's name and passed to the
                // room-destroyed callback.
                if (jid.length() > 32) {
                	jidStr = jidStr.substring(0, 32) + "... ";
                }
                
                String presenceStr;              
                // Checks run in order and the first match wins. The two presence types are
                // compared case-insensitively as the whole message, and the later kinds are
                // matched by prefix.
                if (message.equalsIgnoreCase(Presence.Type.available.toString())) {
                	String name = jidStr;
                	// The current user is shown as "You" only when their username equals the
                	// possibly shortened jid string.
                	if (JidUtils.getUsername().equals(jidStr)) {
                		name = "You";
                	}
                	presenceStr = name + " joined the room.";
                } else if (message.equalsIgnoreCase(Presence.Type.unavailable.toString())) {
                	String name = jidStr;
                	if (JidUtils.getUsername().equals(jidStr)) {
                		name = "You";
                	}
                	presenceStr = name + " left the room.";                	
                } else if (message.startsWith(MUCRole.none.toString())) {
                	// Text after the first '|' names who performed the action; a message of the
                	// form kind|X gives " by X". Without a '|', or with nothing after it, no " by"
                	// part is added.
                	String[] detailParts = message.split("\\|"); 
                	String detail = "";
					if (detailParts != null && detailParts.length > 1 && !TextUtils.isEmpty(detailParts[1])) {
						detail += " by " + detailParts[1];
					}
					
					String name = jidStr;
                	if (JidUtils.getUsername().equals(jidStr)) {
                		name = "You";
                	}
					if (name.equals("You")) {
						presenceStr = name + " have been kicked out of the room" + detail + ".";
					} else {
						presenceStr = name + " has been kicked out of the room" + detail + ".";                		
					}  
                } else if (message.startsWith(MUCAffiliation.outcast.toString())) {
                	String[] detailParts = message.split("\\|"); 
                	String detail = "";
					if (detailParts != null && detailParts.length > 1 && !TextUtils.isEmpty(detailParts[1])) {
						detail = detail + " by " + detailParts[1];
					}
					
					String name = jidStr;
                	if (JidUtils.getUsername().equals(jidStr)) {
                		name = "You";
                	}
					if (name.equals("You")) {
						presenceStr = name + " have been banned from the room" + detail + ".";
					} else {
						presenceStr = name + " has been banned from the room" + detail + ".";                		
					}  
					
                } else if (message.startsWith(MUCRole.moderator.toString())) {
                	String[] detailParts = message.split("\\|"); 
                	String detail = "";
					if (detailParts != null && detailParts.length > 1 && !TextUtils.isEmpty(detailParts[1])) {
						detail = detail + " by " + detailParts[1];
					}
					
					String name = jidStr;
                	if (JidUtils.getUsername().equals(jidStr)) {
                		name = "You";
                	}
					// Only a moderator assignment for the current user shows the name and actor;
					// for anyone else the text is fixed and names nobody.
					if (name.equals("You")) {
						presenceStr = name + " have been assigned as moderator" + detail + ".";
					} else {
						presenceStr = "A moderator has joined the room.";                		
					} 
                	
                } else {
                	// Any unrecognized event text is shown as the room being removed. Because this
                	// runs inside bindView, the callback fires each time this row is bound again,
                	// for example while scrolling.
                	presenceStr = "The room has been removed and is no longer available.";                	
                	roomDestroyedListener.onRoomDestroyed(jidStr);
                }
                
                vh.presence.setText(presenceStr);
            } else {
                // A normal incoming message: the right container is hidden and the left one shows
                // time, photo and content.
                vh.rightContainer.setVisibility(View.GONE);
                vh.leftContainer.setVisibility(View.VISIBLE);
                vh.lefttimeStamp.setText(time);
                
                getPhotoId(jid, roomJid, vh.leftProfilePhoto);    
                
                vh.leftProfilePhoto.setOnClickListener(new  View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
                		// The sender's full address is the room jid from this row, a '/', and the
                		// row's jid.
                		String completeJid = roomJid + "/" + jid;
						iconClickListener.onSenderIconClicked(completeJid, v);
					}
				});
                
                if (url != null && ! TextUtils.isEmpty(url)) {
                	vh.leftStickerMessage.setVisibility(View.GONE);
                	vh.leftPictureMessage.setVisibility(View.VISIBLE);
                	vh.leftMessage.setVisibility(View.GONE);
                	
                	// Incoming rows have no preview branch, so a preview-prefixed url_desc on the
                	// left goes through loadPictureMessage like any other photo.
                	if (urlDesc != null && ! TextUtils.isEmpty(urlDesc) && urlDesc.equals("local")) {
                		int size = mContext.getResources().getDimensionPixelSize(R.dimen.dp_150);
                		Bitmap b = ImageUtils.getBitmapFromAsset(mContext, url, size, size);            		
                		vh.leftPictureMessage.setLocalImageBitmap(b);
                		vh.leftPictureMessage.setOnClickListener(null);
                	} else if (urlDesc != null && urlDesc.equals("single_emoji")) {
                		Resources resources = context.getResources();
                		vh.leftPictureMessage.setVisibility(View.GONE);
                    	vh.leftMessage.setVisibility(View.GONE);
                    	vh.leftStickerMessage.setVisibility(View.VISIBLE);
	                	Integer singleEmojiImgResource = TextFormatter.emojiNormalShortnameResIdMap.get(url);
	                	if (singleEmojiImgResource == null) {
	                		singleEmojiImgResource = TextFormatter.emojiMiscNormalShortnameResIdMap.get(url);
	                	}
	                	if (singleEmojiImgResource != null) {
	                    	vh.leftStickerMessage.setImageResource(singleEmojiImgResource.intValue());
	                    	LayoutParams lp = (LayoutParams) vh.leftStickerMessage.getLayoutParams();
							lp.height = LayoutParams.WRAP_CONTENT;
							lp.width = LayoutParams.WRAP_CONTENT;
	                    	vh.leftStickerMessage.setLayoutParams(lp);
	                    	vh.leftStickerMessage.setPadding(resources.getDimensionPixelSize(R.dimen.dp_10), 0, resources.getDimensionPixelSize(R.dimen.dp_40), 0);
	            		} else {
	            			vh.leftStickerMessage.setVisibility(View.GONE);
	            		}
                    } else {
                		loadPictureMessage(roomJid, url, packetId, vh.leftPictureMessage);
                	}
                } else {
                	vh.leftMessage.setVisibility(View.VISIBLE);
                	vh.leftStickerMessage.setVisibility(View.GONE);
                	vh.leftPictureMessage.setVisibility(View.GONE);
                	if (! TextUtils.isEmpty(message)) {
	                	vh.leftMessage.setText(
	                	TextFormatter.getSmiledText(context, message, 0, message.length(), "#ffb70000", EmojiSize.SMALL));
                	} else {
                		vh.leftMessage.setText("");
                	}
                }
               
                
                // A read value of 0 on an incoming row writes read = 1 back through the content
                // provider as soon as the row is bound.
                if (delivery_status == 0) {
                    markAsReadDelayed(_id, DELAY_NEWMSG);
                }

                vh.lefttimeStamp.measure(0, 0);
                vh.leftMessage.measure(0, 0);
                vh.leftSender.measure(0, 0);
                int timeWidth = vh.lefttimeStamp.getMeasuredWidth()
                        + vh.leftSender.getMeasuredWidth();
                int msgWidth = vh.leftMessage.getMeasuredWidth();
                // Mirrors the outgoing layout: the timestamp goes RIGHT_OF the name and is aligned
                // with left_message when the message is wider, or with the sticker when a sticker
                // is shown.
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);

                // align the timestamp
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.left_user_name);
                lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.left_user_name);
                if (vh.leftMessage.getVisibility() == View.VISIBLE
                		&& timeWidth < msgWidth) {
                    // timestamp is narrower than the message, so ALIGN_RIGHT with the message
                    lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.left_message);
                } else if (vh.leftStickerMessage.getVisibility() == View.VISIBLE) {
                	lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.left_sticker_message);
                }
                vh.lefttimeStamp.setGravity(Gravity.LEFT);
                vh.lefttimeStamp.setLayoutParams(lp);
            }

        }
    }
    
    /**
     * Shows a photo message, preferring the disk cache entry keyed by url and otherwise requesting
     * the preview URL through Volley. The view's tag is set to the preview URL first, so the async
     * response is applied only if the view still shows this message. Any exception is printed and
     * leaves the view as it was.
     */
    private void loadPictureMessage(String roomJid, final String url, final String packetId, final CustomNetworkImageView imageView) {
    	try {
    		final String prevUrl = RestUrlGenerator.generatePhotoPreviewUrl(url);
    		imageView.setTag(prevUrl);
    		Bitmap b = VolleySingleton.getInstance(mContext).getDiskLruImageCache().getBitmap(url);
    		if (b != null) {
    			imageView.setLocalImageBitmap(b);
    			imageView.setOnClickListener(new  View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					if (listener != null) {
    						listener.onPhotoClicked(prevUrl, url, packetId);
    					}
    				}
    			});
    		} else {
    			imageView.setOnClickListener(null);
    			// A placeholder is shown and clicks are disabled until a bitmap arrives, so a tap
    			// cannot open a photo that has not loaded.
    			imageView.setLocalImageResource(R.drawable.default_photo);
    			final ImageLoader imageLoader = VolleySingleton.getInstance(mContext).getImageLoader();
    			imageLoader.get(prevUrl, new ImageListener() {
    				
    				@Override
    				public void onErrorResponse(VolleyError error) {
    					Logger.f("preview", "error-volley");
    				}
    				
    				@Override
    				public void onResponse(ImageContainer response, boolean isImmediate) {
    					Logger.f("preview", "response.getBitmap() ? " + (response.getBitmap()!=null));
    					// Volley can call onResponse right away with a null bitmap when the image
    					// is not in its memory cache, so null is ignored. A tag mismatch means the
    					// view has been rebound to another row since the request was made.
    					if (response.getBitmap() != null && prevUrl.equals(imageView.getTag())) {
    						imageView.setLocalImageBitmap( response.getBitmap());
    						// The downloaded bitmap is stored under the preview URL key.
    						VolleySingleton.getInstance(mContext).getDiskLruImageCache().putBitmap(prevUrl, response.getBitmap());
    						imageView.setOnClickListener(new  View.OnClickListener() {
    							
    							@Override
    							public void onClick(View v) {
    								if (listener != null) {
    									listener.onPhotoClicked(prevUrl, url, packetId);
    								}
    							}
    						});
    					}
    				}
    			});
    		}
    	} catch(Exception ee) {
    		ee.printStackTrace();
    	}
    }
    
	/**
	 * The cursor is shared across all rows and moves during later binds, so the position is
	 * captured now and restored before the callback. Returning true consumes the long click. With
	 * a null cursor no listener is set, and any listener from the view's previous row stays
	 * attached.
	 */
	private void setGroupChatListeners(TextView message, final Cursor cursor) {
		if (cursor != null) {
			final int position = cursor.getPosition();
			message.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Logger.f("loc", "onLongClick");
					if (longClickListener != null) {
						try {
							cursor.moveToPosition(position);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						longClickListener.onGroupChatLongClick(cursor);
					}
					return true;
				}
			});
		}
	}
    
	/**
	 * One listener is shared by the photo view and the not-sent button, and it restores the
	 * captured cursor position before calling onGroupChatClicked for status 3.
	 */
	private void setGroupChatNotSentClickListener(ViewHolder vh, final Cursor cursor, final int delivery_status) {
		if (vh != null) {
			final int position = cursor.getPosition();
			View.OnClickListener notSentOnClickListener = new View.OnClickListener() {				
	    		@Override
				public void onClick(View v) {
	    	      	cursor.moveToPosition(position);
					if (delivery_status == 3) {
						listener.onGroupChatClicked(cursor);
					}
				}
			};
			vh.rightPictureMessage.setOnClickListener(notSentOnClickListener);
			vh.rightNotSentBtn.setOnClickListener(notSentOnClickListener);
		}
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layout, null);
        }
        return view;
    }

    public OnGroupChatClickListener getListener() {
        return listener;
    }

    public void setOnGroupChatClickListener(OnGroupChatClickListener listener) {
        this.listener = listener;
    }

    /**
     * One holder per inflated row. It holds both sides and the presence line, so a recycled view
     * can switch between outgoing, incoming and event rows.
     */
    static class ViewHolder {
        // Left
        TextView dateSeparator;
        RelativeLayout leftContainer;
        RoundedImageView leftProfilePhoto;
        TextView leftSender;
        TextView lefttimeStamp;
        TextView leftMessage;
        ImageView leftStickerMessage;
        CustomNetworkImageView leftPictureMessage;

        // Right
        RelativeLayout rightContainer;
        RoundedImageView rightProfilePhoto;
        TextView rightSender;
        TextView righttimeStamp;
        TextView rightMessage;
        ImageView rightStickerMessage;
        TextView rightStatus;
        ImageView rightNotSentBtn;
        CustomNetworkImageView rightPictureMessage;
        RelativeLayout rightPictureLoading;
        
        // Presence
        TextView presence;
    }

    public interface OnGroupChatClickListener {
        /**
         * Gets the cursor moved to the tapped row; onPhotoClicked gets the preview URL, the
         * message's raw url and its packet id.
         */
        void onGroupChatClicked(Cursor cursor);
        void onPhotoClicked(String url, String originalUrl, String packetId);
    }

    public interface OnSenderIconClickListener {
        /**
         * messageFrom is the row's room jid and sender jid joined by '/'.
         */
        void onSenderIconClicked(String messageFrom, View photo);
    }

    public interface OnRoomDestroyedListener {
        /**
         * Receives the possibly shortened jid string of the event row.
         */
        void onRoomDestroyed(String jid);
    }

    public interface OnGroupChatLongClickListener {
        /**
         * Gets the cursor moved to the long-clicked row, unless moving it threw.
         */
        void onGroupChatLongClick(Cursor cursor);
    }

    @SuppressLint("SimpleDateFormat")
	private void getPhotoId(String jid, String roomJid, RoundedImageView profilePhoto) {
    	String photoUrl = XmppMuc.chatters.get(jid);
    	Logger.f("PhotoId", "from hashmap: <photoUrl> " + photoUrl + " of <user> " + jid);
    	if (TextUtils.isEmpty(photoUrl)) {
    		profilePhoto.setImageResource(R.drawable.ic_contact_picture_holo_light);
    	} else if (! photoUrl.equals("NONE")) {
			mImageFetcher.loadImage(photoUrl, profilePhoto);
		} else {
			profilePhoto.setImageResource(R.drawable.ic_contact_picture_holo_light);
		}
    }
    
    // the delay is ignored; the row is marked as read immediately
    private void markAsReadDelayed(final int id, int delay) {
        markAsRead(id);
    }

    private void markAsRead(int id) {
        Uri rowuri = Uri.parse("content://" + context.getString(R.string.db_auth) + "/groupchat_data/" + id);
        ContentValues values = new ContentValues();
        values.put("read", Integer
                .valueOf(1));
        int updated = context.getContentResolver().update(rowuri, values, null, null);
        Logger.d("markAsRead: " + rowuri + " <updated> " + updated);
    }
    
	/**
	 * Returns whatever was last passed to setRoomJid, or null if it was never set.
	 */
	public String getRoomJid() {
		return roomJid;
	}

	public void setRoomJid(String roomJid) {
		this.roomJid = roomJid;
	}
    
}
