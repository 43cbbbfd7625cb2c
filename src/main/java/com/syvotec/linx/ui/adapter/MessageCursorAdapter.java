/*
 * Renders each chat message row from a cursor into one reusable two-sided row layout: incoming
 * rows fill the left container, and outgoing rows (from_me equal to 1) fill the right one. newView
 * inflates the layout and caches its child views in a ViewHolder tag. bindView reads the current
 * row's columns and applies colors and bubble backgrounds from the default shared preferences. It
 * shows a date separator by peeking at the previous row, then picks text, picture, sticker,
 * nine-patch message box or location content from the url and url_desc columns. Picture rows go
 * through loadPictureMessage, which checks a disk cache before asking Volley's ImageLoader, and
 * taps are forwarded to listener interfaces set by the host. Incoming rows whose read value is 0
 * are marked read in the content provider after DELAY_NEWMSG milliseconds.
 */
package com.syvotec.linx.ui.adapter;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.ui.MessagingActivity1;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.NinePatchChunk;
import com.syvotec.linx.util.StringUtils;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.util.emoji.EmojioneUtils;
import com.syvotec.linx.view.CustomNetworkImageView;
import com.syvotec.linx.view.RoundedImageView;
import com.syvotec.linx.xmpp.util.JidUtils;

/**
 * Cursor adapter whose rows contain both an incoming and an outgoing container; bindView hides one
 * of them per row, so any recycled view can serve either direction.
 */
public class MessageCursorAdapter extends SimpleCursorAdapter {

    /**
     * Passed to the constructor; in bindView's mode switch, any value other than these two leaves
     * photo and sender visibility as they were on the recycled view.
     */
    public static final int MODE_SINGLE = 0;
    public static final int MODE_GROUP = 1;

    /**
     * Milliseconds passed to Handler.postDelayed before an incoming unread message, and for
     * non-JID senders the SMS record, is updated to read.
     */
    private static final int DELAY_NEWMSG = 2000;

    // Views cache for performance.
    private class ViewHolder {
        /**
         * Shown above a row only when its date string differs from the previous row's date string.
         */
        TextView dateSeparator;
        RelativeLayout rightContainer;
        RoundedImageView rightProfilePhoto;
        TextView rightSender;
        ImageView rightStickerMessage;
        CustomNetworkImageView rightPictureMessage;
        /**
         * Mask over the outgoing picture; the code here only ever sets it to GONE.
         */
        RelativeLayout rightPictureLoading;
        /**
         * Made visible only for delivery status 3 or 6, where it and the outgoing picture view
         * share the not-sent click handler.
         */
        ImageView rightNotSentBtn;
        TextView rightStatus;
        TextView righttimeStamp;
        TextView rightMessage;
        TextView rightLocation;
        RelativeLayout leftContainer;
        RoundedImageView leftProfilePhoto;
        TextView leftSender;
        ImageView leftStickerMessage;
        CustomNetworkImageView leftPictureMessage;

        TextView lefttimeStamp;
        TextView leftMessage;
        TextView leftLocation;
    }

    private ImageFetcher mImageFetcher;

    /**
     * Display mode: {@link #MODE_SINGLE} hides sender names and photos, {@link #MODE_GROUP} shows them.
     */
    private int mode = MODE_SINGLE;

    /**
     * Receives not-sent taps for status 3 without a null check, and photo taps from
     * loadPictureMessage, which do check for null first.
     */
    private OnMessageClickListener listener;
    /**
     * Receives the cursor moved back to the long-pressed row; when it is null, long presses are
     * still consumed.
     */
    private OnMessageLongClickListener longClickListener;
    /**
     * Context passed to the constructor, used for the content resolver, string resources and the
     * not-sent dialog; it is cast to MessagingActivity1 when a status-6 message is deleted.
     */
    private Context context;
    /**
     * Default preferences of the application context, read on every bind for text colors and
     * bubble drawables.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Notified with the row URI after markAsRead updates at least one row.
     */
    private OnMessageReadListener readListener;
    /**
     * Optional; its displayname prefixes incoming messagebox text and names the other party in the
     * status-6 dialog. It is read at bind or tap time, so a change affects only rows rendered
     * afterwards.
     */
    private Contact contact;

    /**
     * Row layout resource, inflated by newView and by getView's fallback; newView calls setRounded
     * on both picture views right away, so the layout must contain those ids.
     */
    private int layout;

    /**
     * Stored and returned as is; the image loading in bindView goes through VolleySingleton.
     */
    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    public void setImageFetcher(ImageFetcher mImageFetcher) {
        this.mImageFetcher = mImageFetcher;
    }

    /**
     * @param context the context
     * @param layout  the layout
     * @param c       the cursor
     * @param from    where columns (the database fields)
     * @param to      where columns resource IDs (where the fields are sent)
     * @param flags   the adapter flags
     * @param mode    {@link #MODE_SINGLE} or {@link #MODE_GROUP}
     */
    public MessageCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
                                int flags, int mode) {
        // Initiate the parent
        super(context, layout, c, from, to, flags);

        // Initiate properties
        this.layout = layout;
        // Kept separately from the superclass's mContext; this copy serves listeners, dialogs and
        // the content resolver, while asset and cache loading use mContext.
        this.context = context;
        this.mode = mode;
        // Preferences come from the application context rather than the passed one, so every
        // adapter instance reads the same preference values.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CoreApplication
                .getContext());
    }

    /**
     * Creates one row with both containers and binds nothing; because views are recycled across
     * rows of either direction, bindView must reset all per-row state itself.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false so the list attaches the row itself while the parent still
        // supplies layout params.
        View convertView = inflater.inflate(layout, parent, false);

        // Set tags of views into a `ViewHolder`.
        ViewHolder holder = new ViewHolder();

        // The views are looked up once here, so bindView never needs findViewById on a recycled
        // row.
        holder.dateSeparator = (TextView) convertView.findViewById(R.id.list_message_item_date);

        holder.leftContainer = (RelativeLayout) convertView
                .findViewById(R.id.list_message_item_left_container);
        holder.leftProfilePhoto = (RoundedImageView) convertView
                .findViewById(R.id.left_profile_photo);
        holder.leftSender = (TextView) convertView.findViewById(R.id.left_user_name);
        holder.leftStickerMessage = (ImageView) convertView.findViewById(R.id.left_sticker_message);
        holder.leftPictureMessage = (CustomNetworkImageView) convertView
                .findViewById(R.id.left_photo_msg);
        // Rounded corners are set once per inflated view; bindView never changes them.
        holder.leftPictureMessage.setRounded(true);
        holder.lefttimeStamp = (TextView) convertView.findViewById(R.id.left_time);
        holder.leftMessage = (TextView) convertView.findViewById(R.id.left_message);
        holder.leftLocation = (TextView) convertView.findViewById(R.id.left_location);

        holder.righttimeStamp = (TextView) convertView.findViewById(R.id.right_time);
        holder.rightMessage = (TextView) convertView.findViewById(R.id.right_message);

        holder.rightContainer = (RelativeLayout) convertView
                .findViewById(R.id.list_message_item_right_container);
        holder.rightProfilePhoto = (RoundedImageView) convertView
                .findViewById(R.id.right_profile_photo);
        holder.rightSender = (TextView) convertView.findViewById(R.id.right_user_name);
        holder.rightStickerMessage = (ImageView) convertView
                .findViewById(R.id.right_sticker_message);
        holder.rightStatus = (TextView) convertView.findViewById(R.id.right_status);
        holder.rightNotSentBtn = (ImageView) convertView.findViewById(R.id.right_not_sent_btn);
        holder.rightPictureMessage = (CustomNetworkImageView) convertView
                .findViewById(R.id.right_photo_msg);
        holder.rightPictureMessage.setRounded(true);

        holder.rightPictureLoading = (RelativeLayout) convertView
                .findViewById(R.id.right_photo_msg_loading_mask);

        holder.rightLocation = (TextView) convertView.findViewById(R.id.right_location);

        // bindView casts this tag back to a ViewHolder, so every view it binds must come from
        // newView.
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Binds one cursor row. The order matters: shared styling first, then column reads, then the
     * date check that moves the cursor back and forth, then the mode switch, then
     * direction-specific content, and finally delivery status or read marking.
     */
    @SuppressLint("NewApi")
    @Override
    public void bindView(View convertView, Context context, Cursor c) {
        Resources resources = context.getResources();
        ViewHolder vh = (ViewHolder) convertView.getTag();

        // Resets per-row image state on recycled views. Clearing the tag under R.id.left_photo_msg
        // on both picture views makes any pending Volley callback from loadPictureMessage fail its
        // token check.
        vh.leftPictureMessage.setDefaultImageResId(R.drawable.default_photo);
        vh.rightPictureMessage.setDefaultImageResId(R.drawable.default_photo);
        vh.leftPictureMessage.setTag(R.id.left_photo_msg, null);
        vh.rightPictureMessage.setTag(R.id.left_photo_msg, null);

        // set sender text color for left and right container
        int senderDetailTextColor = sharedPreferences.getInt(
                "chatgroup_messaging_sender_text_color", CoreApplication
                        .getDefaultColorOrDrawableResource("chatgroup_messaging_sender_text_color"));
        // The color is read as an int from preferences; if applying it throws, the exception is
        // printed and binding continues.
        try {
            vh.leftSender.setTextColor(senderDetailTextColor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Timestamps on both sides share the sender color.
        vh.lefttimeStamp.setTextColor(senderDetailTextColor);
        // set message text color for left container

        int incomingMessageTextColor = sharedPreferences.getInt(
                "chatgroup_messaging_incoming_message_text_color", CoreApplication
                        .getDefaultColorOrDrawableResource("chatgroup_messaging_incoming_message_text_color"));
        vh.leftMessage.setTextColor(incomingMessageTextColor);

        // set background bubble for left container
        int leftBubbleBgResource = sharedPreferences.getInt(
                "chatgroup_messaging_bubble_left",
                R.drawable.chat_balloon_default_in);

        // The stored preference value is used as a drawable resource id; if it does not resolve,
        // the exception is printed and the view keeps its previous background.
        try {
            vh.leftMessage.setBackgroundResource(leftBubbleBgResource);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // set right sender name text color
        try {
            vh.rightSender.setTextColor(senderDetailTextColor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        vh.righttimeStamp.setTextColor(senderDetailTextColor);
        // set message text color for right container
        int outgoingMessageTextColor = sharedPreferences.getInt(
                "chatgroup_messaging_outgoing_message_text_color", CoreApplication
                        .getDefaultColorOrDrawableResource("chatgroup_messaging_outgoing_message_text_color"));
        // Outgoing text has its own color key, separate from the incoming one.
        vh.rightMessage.setTextColor(outgoingMessageTextColor);

        // set background bubble for right container
        int rightBubbleBg = sharedPreferences.getInt(
                "chatgroup_messaging_bubble_right",
                R.drawable.chat_balloon_default_out);
        try {
            vh.rightMessage.setBackgroundResource(rightBubbleBg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Indices are looked up by name on each bind. getColumnIndex returns -1 for a missing
        // column, so the cursor's projection needs all of these, plus pid for picture rows.
        int dateCol = c.getColumnIndex("date");
        int idCol = c.getColumnIndex("_id");
        int messageCol = c.getColumnIndex("message");
        int directionCol = c.getColumnIndex("from_me");
        int jidCol = c.getColumnIndex("jid");
        int deliveryCol = c.getColumnIndex("read");
        int urlCol = c.getColumnIndex("url");
        int urlDescCol = c.getColumnIndex("url_desc");
        int serverDateCol = c.getColumnIndex("server_date");
        int labelCol = c.getColumnIndex("data_key");
        int valueCol = c.getColumnIndex("data_value");

        // All values are read before the cursor is moved for the date check below.
        int _id = c.getInt(idCol);
        String message = c.getString(messageCol);
        String jid = c.getString(jidCol);
        int delivery_status = c.getInt(deliveryCol);
        String url = c.getString(urlCol);
        String urlDesc = c.getString(urlDescCol);
        String label = c.getString(labelCol);
        String value = c.getString(valueCol);
        // The server date is only written to the debug log; the shown date and time come from the
        // local date column.
        long serverDateMilliseconds = c.getLong(serverDateCol);// server date ms

        long dateMilliseconds = c.getLong(dateCol);// local device ms
        // The date string drives the separator, and the time string goes into the timestamp of
        // whichever side is shown.
        String date = StringUtils.getDateString(dateMilliseconds);
        String time = StringUtils.getTimeString(dateMilliseconds);
        Logger.d("testt", "ServerDate: " + serverDateMilliseconds + " DeviceDate: " + dateMilliseconds + " Msg: " + message);

        // Stays null for the first row, so date.equals(null) is false and position 0 always shows
        // a separator.
        String prevDate = null;

        // Peeks at the previous row and then moves forward again, because the later getInt on
        // directionCol and the listeners that capture getPosition expect the cursor on the current
        // row. For example, rows at positions 4 and 5 from the same day give equal strings, so row
        // 5 hides its separator.
        if (c.getPosition() > 0 && c.moveToPrevious()) {
            long temp = c.getLong(dateCol);
            prevDate = StringUtils.getDateString(temp);
            c.moveToNext();
        }

        if (date.equals(prevDate)) {
            vh.dateSeparator.setVisibility(View.GONE);
        } else {
            vh.dateSeparator.setText(date);
            vh.dateSeparator.setVisibility(View.VISIBLE);
        }

        boolean from_me;

        // Any from_me value other than 1, including 0, renders as incoming.
        if (c.getInt(directionCol) == 1) {
            from_me = true;
        } else {
            from_me = false;
        }

        // Group mode shows photos and sender names on both sides; single mode removes the photos
        // and keeps the name views invisible but still taking space.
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

                if (from_me) {
                    // Outgoing rows always show the literal "me" in group mode.
                    vh.rightSender.setText("me");
                } else {
                    // Falls back to the full jid when JidUtils.getName returns nothing.
                    String name = JidUtils.getName(jid);
                    if (TextUtils.isEmpty(name)) {
                        name = jid;
                    }
                    vh.leftSender.setText(name);
                }
                break;
            default:
                break;
        }

        // Outgoing branch: only the right container is shown for this row.
        if (from_me) {
            vh.rightContainer.setVisibility(View.VISIBLE);
            vh.leftContainer.setVisibility(View.GONE);

            vh.rightLocation.setVisibility(View.GONE);

            vh.righttimeStamp.setText(time);

            // Status views are reset to hidden, dark gray and without an icon, so a recycled row
            // does not keep the red not-sent look or the SMS icon of an earlier message.
            vh.rightNotSentBtn.setVisibility(View.GONE);
            vh.rightStatus.setVisibility(View.GONE);
            vh.rightStatus.setTextColor(Color.DKGRAY);
            vh.rightStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // The mask is off by default; only the non-failed preview branch turns it back on.
            vh.rightPictureMessage.showMask(false);

            Logger.f("loc", "from_me <urlDesc> "+urlDesc +" <url> " + url + " <message> " + message + " <delivery_status> "+delivery_status);

            // A non-empty url means non-text content whose kind comes from url_desc. With a url
            // but an empty url_desc, none of the inner branches run and only the picture view is
            // made visible.
            if (!TextUtils.isEmpty(url)) {
                vh.rightPictureLoading.setVisibility(View.GONE);
                vh.rightStickerMessage.setVisibility(View.GONE);
                vh.rightPictureMessage.setVisibility(View.VISIBLE);
                vh.rightMessage.setVisibility(View.GONE);

                NinePatchDrawable patchy;
                Bitmap b;

                Logger.d("urlDesc", "" + urlDesc);

                if (!TextUtils.isEmpty(urlDesc)) {
                    // "local" treats url as an asset path decoded at the dp_150 dimension in both
                    // width and height, and removes the photo click handler.
                    if (urlDesc.equals("local")) {
                        int size = mContext.getResources().getDimensionPixelSize(R.dimen.dp_150);
                        b = ImageUtils.getBitmapFromAsset(mContext, url, size, size);

                        vh.rightPictureMessage.setLocalImageBitmap(b);
                        vh.rightPictureMessage.setOnClickListener(null);
                    } else if (urlDesc.equals("messagebox")) {
                        vh.rightMessage.setOnLongClickListener(null);
                        vh.rightPictureLoading.setVisibility(View.GONE);
                        vh.rightStickerMessage.setVisibility(View.GONE);
                        vh.rightPictureMessage.setVisibility(View.GONE);
                        vh.rightMessage.setVisibility(View.VISIBLE);

                        if (!TextUtils.isEmpty(message)) {
                            // Formats the whole message, from 0 to its length, rendering emoji at
                            // the small size.
                            vh.rightMessage.setText(TextFormatter.getSmiledText(context, message, 0, message
                                    .length(), "#ffb70000", EmojioneUtils.EmojiSize.SMALL));
                        }

                        // Returns null when the asset cannot be loaded or has no valid nine-patch
                        // chunk; the bubble then keeps the preference background set above.
                        patchy = getMessageBox(url);

                        Logger.d("rightMessage NinePatchDrawable ? " + (patchy != null));

                        if (patchy != null) {
                            // setBackground is available only from API 16, and the other branch
                            // uses the older setBackgroundDrawable; this call is what the NewApi
                            // lint suppression on bindView relates to.
                            if (Utils.hasJellyBean()) {
                                vh.rightMessage.setBackground(patchy);
                            } else {
                                vh.rightMessage.setBackgroundDrawable(patchy);
                            }
                        }
                    } else if (urlDesc.startsWith("preview")) {
                        if (urlDesc.equals("preview-failed")) {
                            vh.rightPictureLoading.setVisibility(View.GONE);
                            b = VolleySingleton.getInstance(mContext).getDiskLruImageCache().getBitmap(url);

                            // On a cache miss, the bitmap is decoded from url as a file path and
                            // stored under url, so the next bind of this row skips decoding.
                            if (b == null) {
                                b = ImageUtils.decodeBitmapFromFile(url);
                                VolleySingleton.getInstance(mContext).getDiskLruImageCache().putBitmap(url, b);
                            }

                            Logger.d("upload-service1", "Url: " + url + " Bitmap: " + b);
                            vh.rightPictureMessage.setLocalImageBitmap(b);
                        } else {
                            vh.rightPictureLoading.setVisibility(View.GONE);
                            vh.rightPictureMessage.setOnClickListener(null);
                            b = VolleySingleton.getInstance(mContext).getDiskLruImageCache()
                                    .getBitmap(url);
                            Logger.d("upload-service2", "Url: " + url + " Bitmap: " + b);
                            // A cache hit is written back under the same key.
                            if (b != null) {
                                vh.rightPictureMessage.setLocalImageBitmap(b);
                                VolleySingleton.getInstance(mContext).getDiskLruImageCache()
                                        .putBitmap(url, b);
                            } else {
                                // Without a cached bitmap, the preview URL built from url is
                                // loaded through Volley's shared ImageLoader.
                                vh.rightPictureMessage.setImageUrl(RestUrlGenerator
                                                .generatePhotoPreviewUrl(url),
                                        VolleySingleton.getInstance(CoreApplication.getContext()).getImageLoader());
                            }

                            // Mask on for every non-failed preview, whether the bitmap came from
                            // cache or from the network.
                            vh.rightPictureMessage.showMask(true);
                        }
                    } else if (urlDesc.equals("single_emoji")) {
                        vh.rightPictureMessage.setVisibility(View.GONE);

                        vh.rightMessage.setVisibility(View.GONE);
                        vh.rightStickerMessage.setVisibility(View.VISIBLE);

                        Integer singleEmojiImgResource = TextFormatter.emojiNormalShortnameResIdMap.get(url);

                        if (singleEmojiImgResource == null) {
                            singleEmojiImgResource = TextFormatter.emojiMiscNormalShortnameResIdMap.get(url);
                        }

                        if (singleEmojiImgResource != null) {
                            vh.rightStickerMessage.setImageResource(singleEmojiImgResource);

                            // Wrap-content params and padding are reapplied on each bind. The
                            // outgoing side pads more on the left, the incoming side more on the
                            // right.
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vh.rightStickerMessage.getLayoutParams();

                            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            vh.rightStickerMessage.setLayoutParams(lp);
                            vh.rightStickerMessage.setPadding(resources.getDimensionPixelSize(R.dimen
                                    .dp_30), 0, resources.getDimensionPixelSize(R.dimen.dp_10), 0);
                        } else {
                            vh.rightStickerMessage.setVisibility(View.GONE);
                        }
                    } else {
                        // Any other url_desc is a remote picture: it is shown from cache or
                        // fetched, and it gets a photo click handler once a bitmap is available.
                        loadPictureMessage(url, vh.rightPictureMessage, c);
                    }
                }
            } else {
                // Plain text branch: picture, sticker and location views are hidden, and the text
                // bubble is shown.
                vh.rightPictureLoading.setVisibility(View.GONE);
                vh.rightStickerMessage.setVisibility(View.GONE);

                vh.rightLocation.setVisibility(View.GONE);

                vh.rightPictureMessage.setVisibility(View.GONE);
                vh.rightMessage.setVisibility(View.VISIBLE);

                // An empty message explicitly clears the text, because the view may still hold
                // another row's text.
                if (!TextUtils.isEmpty(message)) {
                    vh.rightMessage.setText(TextFormatter.getSmiledText(context, message, 0, message
                            .length(), "#ffb70000", EmojioneUtils.EmojiSize.SMALL));
                } else {
                    vh.rightMessage.setText("");
                }

                boolean wLocation = false;
                // A location is attached only when data_key equals "location" and data_value is
                // non-empty; the location line stays hidden until the message is tapped.
                if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(value) && label.equals("location")) {
                    wLocation = true;
                    vh.rightLocation.setText(value);
                    vh.rightLocation.setSelected(true);
                }

                Logger.f("loc", "<label> " + label + " <value> " + value + " <message> " + message + " <wLocation> " +wLocation);

                // Click and long-click handlers are rebuilt on every bind so they capture this
                // row's position and location flag.
                setMessageListeners(vh.rightMessage, vh.rightLocation, c, wLocation);
            }

            // Only statuses 3 and 6 attach the not-sent handler. Values not listed, including 0,
            // leave the status and retry views hidden from the reset above.
            switch (delivery_status) {
                // Status 1 shows no label at all; it only keeps the retry button hidden.
                case 1:
                    Logger.d("DS_SENT_OR_READ");
                    vh.rightNotSentBtn.setVisibility(View.GONE);
                    break;
                case 2:
                    vh.rightNotSentBtn.setVisibility(View.GONE);
                    vh.rightStatus.setVisibility(View.VISIBLE);
                    vh.rightStatus.setText(R.string.delivered);
                    break;
                // 3 and 6 both render as "not sent" in red with the retry button; the tap behavior
                // differs by status inside setMessageNotSentClickListener.
                case 3:
                case 6:
                    vh.rightStatus.setVisibility(View.VISIBLE);
                    vh.rightStatus.setTextColor(resources.getColor(R.color.red));
                    vh.rightStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    vh.rightNotSentBtn.setVisibility(View.VISIBLE);
                    vh.rightStatus.setText(R.string.not_sent);

                    setMessageNotSentClickListener(vh, c, delivery_status);
                    break;
                case 4:
                    vh.rightNotSentBtn.setVisibility(View.GONE);
                    vh.rightStatus.setVisibility(View.VISIBLE);
                    vh.rightStatus.setText(R.string.seen);
                    break;
                // Status 5 shows an SMS icon to the left of a fixed English label.
                case 5:
                    vh.rightNotSentBtn.setVisibility(View.GONE);
                    vh.rightStatus.setVisibility(View.VISIBLE);
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.icon_sent_via_sms);
                    vh.rightStatus.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    vh.rightStatus.setText("Sent via SMS");
                    break;
            }

            vh.righttimeStamp.setGravity(Gravity.END);
        } else {
            // Incoming branch: only the left container is shown for this row.
            vh.rightContainer.setVisibility(View.GONE);
            vh.leftContainer.setVisibility(View.VISIBLE);

            vh.lefttimeStamp.setText(time);
            vh.leftLocation.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(url)) {
                vh.leftStickerMessage.setVisibility(View.GONE);
                vh.leftPictureMessage.setVisibility(View.VISIBLE);
                vh.leftMessage.setVisibility(View.GONE);

                Bitmap b;
                NinePatchDrawable patchy;

                // Incoming rows handle only "local" and "messagebox" here. Preview values fall to
                // the else, where anything other than single_emoji is loaded as a remote picture.
                if (!TextUtils.isEmpty(urlDesc) && (urlDesc.equals("local") || urlDesc.equals("messagebox"))) {
                    Logger.d(" <urlDesc> " + urlDesc + " <url> " + url);

                    if (urlDesc.equals("local")) {
                        int size = mContext.getResources().getDimensionPixelSize(R.dimen.dp_150);
                        b = ImageUtils.getBitmapFromAsset(mContext, url, size, size);

                        vh.leftPictureMessage.setLocalImageBitmap(b);
                        vh.leftPictureMessage.setOnClickListener(null);
                    } else if (urlDesc.equals("messagebox")) {
                        vh.leftMessage.setOnLongClickListener(null);
                        vh.leftStickerMessage.setVisibility(View.GONE);

                        vh.leftPictureMessage.setVisibility(View.GONE);
                        vh.leftMessage.setVisibility(View.VISIBLE);

                        // When a contact with a display name is set, its name and a colon come
                        // before the message text.
                        String sender = "";
                        if (contact != null && !TextUtils.isEmpty(contact.displayname)) {
                            sender = contact.displayname + ": ";
                        }

                        if (!TextUtils.isEmpty(message)) {
                            vh.leftMessage.setText(TextFormatter.getSmiledText(context, sender + message, 0, message
                                    .length(), "#ffb70000", EmojioneUtils.EmojiSize.SMALL));
                        }

                        patchy = getMessageBox(url);

                        Logger.d("leftMessage NinePatchDrawable ? " + (patchy != null));

                        if (patchy != null) {
                            if (Utils.hasJellyBean()) {
                                vh.leftMessage.setBackground(patchy);
                            } else {
                                vh.leftMessage.setBackgroundDrawable(patchy);
                            }
                        }
                    }
                } else {
                    // Calling equals on the constant allows a null url_desc, so a url without
                    // url_desc is loaded as a picture.
                    if ("single_emoji".equals(urlDesc)) {
                        vh.leftPictureMessage.setVisibility(View.GONE);
                        vh.leftMessage.setVisibility(View.GONE);
                        vh.leftStickerMessage.setVisibility(View.VISIBLE);

                        Integer singleEmojiImgResource = TextFormatter.emojiNormalShortnameResIdMap.get(url);

                        if (singleEmojiImgResource == null) {
                            singleEmojiImgResource = TextFormatter.emojiMiscNormalShortnameResIdMap.get(url);
                        }

                        if (singleEmojiImgResource != null) {
                            vh.leftStickerMessage.setImageResource(singleEmojiImgResource);
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vh.leftStickerMessage
                                    .getLayoutParams();

                            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            vh.leftStickerMessage.setLayoutParams(lp);
                            vh.leftStickerMessage.setPadding(resources.getDimensionPixelSize(R.dimen
                                    .dp_10), 0, resources.getDimensionPixelSize(R.dimen.dp_40), 0);
                        } else {
                            vh.leftStickerMessage.setVisibility(View.GONE);
                        }
                    } else {
                        loadPictureMessage(url, vh.leftPictureMessage, c);
                    }
                }
            } else {

                // Rows whose jid matches JidUtils.equalsLINX get the frame_lynx_source background.
                // The steps below still run and set the text again with the plain message, keeping
                // this background.
                if (JidUtils.equalsLINX(jid)) {
                    vh.leftStickerMessage.setVisibility(View.GONE);
                    vh.leftPictureMessage.setVisibility(View.GONE);
                    vh.leftMessage.setVisibility(View.VISIBLE);

                    String sender = null;
                    if (!TextUtils.isEmpty(message)) {
                        vh.leftMessage.setText(TextFormatter.getSmiledText(context, sender + message, 0, message
                                .length(), "#ffb70000", EmojioneUtils.EmojiSize.SMALL));
                    }

                    vh.leftMessage.setBackgroundResource(R.drawable.frame_lynx_source);
                }

                // Shared text path for all incoming rows without a url.
                vh.leftStickerMessage.setVisibility(View.GONE);
                vh.leftPictureMessage.setVisibility(View.GONE);
                vh.leftLocation.setVisibility(View.GONE);

                vh.leftMessage.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(message)) {
                    vh.leftMessage.setText(TextFormatter.getSmiledText(context, message, 0, message
                            .length(), "#ffb70000", EmojioneUtils.EmojiSize.SMALL));
                } else {
                    vh.leftMessage.setText("");
                }

                // Same location rule as the outgoing side: the key must be exactly "location" and
                // the value non-empty.
                boolean wLocation = false;
                if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(value) && label.equals("location")) {
                    wLocation = true;
                    vh.leftLocation.setText(value);
                    vh.leftLocation.setSelected(true);
                }

                setMessageListeners(vh.leftMessage, vh.leftLocation, c, wLocation);
            }

            // New incoming message: mark it as read after a short delay
            if (delivery_status == 0) {
                markAsReadDelayed(_id, DELAY_NEWMSG);
                // A jid that fails JidUtils.isValidJid is also passed to
                // DatabaseUtils.updateSmsMessage after the same delay. Rebinding the row before
                // the update lands schedules another one.
                if (!JidUtils.isValidJid(jid)) {
                    markSmsAsReadDelayed(jid, DELAY_NEWMSG);
                }
            }

            vh.lefttimeStamp.setGravity(Gravity.START);
        }
    }

    /**
     * Shows a picture message keyed by url. A disk-cache hit is shown at once with a click
     * handler; otherwise a placeholder is shown and the preview URL is fetched. The result is
     * applied only if the view still carries the same token, so a recycled view that bindView has
     * cleared, or that got a newer token, drops the late response meant for its old row.
     */
    private void loadPictureMessage(final String url, final CustomNetworkImageView imageView, final Cursor
            cursor) {
        try {
            Bitmap b = VolleySingleton.getInstance(mContext).getDiskLruImageCache().getBitmap(url);
            Logger.d("upload-service", "Load Bitmap from Cache: " + (b != null));
            final String prevUrl = RestUrlGenerator.generatePhotoPreviewUrl(url);
            // The packet id is read now because the cursor will have moved on by the time a click
            // arrives.
            final String packetId = cursor.getString(cursor.getColumnIndex("pid"));

            if (b != null) {
                imageView.setLocalImageBitmap(b);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPhotoClicked(prevUrl, url, packetId);
                        }
                    }
                });
            } else {
                // Clears the click handler so a tap before the image arrives does nothing.
                imageView.setOnClickListener(null);
                imageView.setLocalImageResource(R.drawable.default_photo);
                // A fresh identity object per request; the view's tag under R.id.left_photo_msg
                // marks which request it is waiting for.
                final Object token = new Object();
                imageView.setTag(R.id.left_photo_msg, token);

                VolleySingleton.getInstance(mContext).getImageLoader()
                        .get(prevUrl, new ImageLoader.ImageListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Errors are only logged, and the placeholder stays.
                                Logger.f("preview", "error-volley");
                            }

                            @Override
                            public void onResponse(ImageLoader.ImageContainer response,
                                                   boolean isImmediate) {
                                Logger.f("preview", "response.getBitmap() ? " + (response.getBitmap() != null));

                                // Checks identity against the token, so a response for a view that
                                // has since been rebound is ignored.
                                if (response.getBitmap() != null
                                        && imageView.getTag(R.id.left_photo_msg) == token) {
                                    imageView.setLocalImageBitmap(response
                                            .getBitmap());

                                    // The fetched bitmap is cached under the preview URL.
                                    VolleySingleton
                                            .getInstance(mContext)
                                            .getDiskLruImageCache()
                                            .putBitmap(prevUrl, response
                                                    .getBitmap());

                                    imageView.setOnClickListener(new View.OnClickListener() {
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
        } catch (Exception e) {
            // Any exception during setup is printed, and the view keeps whatever state it had
            // reached.
            e.printStackTrace();
        }
    }

    /**
     * A tap toggles the location line when the row carries a location and otherwise keeps it
     * hidden. A long press moves the shared cursor back to this row before handing it to the
     * long-click listener.
     */
    private void setMessageListeners(final TextView message, final TextView location, final Cursor cursor, final boolean wLocation) {
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wLocation) {
                    if (location.getVisibility() == View.VISIBLE) {
                        location.setVisibility(View.GONE);
                    } else {
                        location.setVisibility(View.VISIBLE);
                    }
                } else {
                    location.setVisibility(View.GONE);
                }
            }
        });
        if (cursor != null) {
            // The position is captured at bind time, because the cursor moves on as other rows are
            // bound.
            final int position = cursor.getPosition();
            message.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    Logger.f("loc", "onLongClick");
                    if (longClickListener != null) {
                        try {
                            // The cursor may have been closed or replaced by the time of the
                            // press; failures are printed, and the listener is still called with
                            // the cursor in whatever state it is.
                            cursor.moveToPosition(position);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        longClickListener.onMessageLongClicked(cursor);
                    }

                    // Returning true consumes the long press even when no listener is set, so no
                    // click follows it.
                    return true;
                }
            });
        }
    }

    /**
     * Status 3 hands the cursor, moved back to this row, to the click listener. Status 6 shows an
     * error dialog whose action deletes this row from ChatMessagesDB and finishes the activity.
     */
    private void setMessageNotSentClickListener(ViewHolder vh, final Cursor cursor, final int delivery_status) {
        if (vh != null) {
            final int position = cursor.getPosition();
            View.OnClickListener notSentOnClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cursor.moveToPosition(position);

                    if (delivery_status == 3) {
                        listener.onMessageClicked(cursor);

                    } else if (delivery_status == 6) {
                        int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                        final Uri uri = ContentUris.withAppendedId(DatabaseClassifier.ChatMessagesDB.CONTENT_URI, _id);
                        // For example, with a contact display name the text reads "You or
                        // <resource> is no longer in the room."; without one, it reads "You are no
                        // longer in the room."
                        String user = "You";

                        if (contact != null && !TextUtils.isEmpty(contact.displayname)) {
                            user = user + " or " + JidUtils.getResource(contact.displayname) + " is";
                        } else {
                            user += " are";
                        }

                        DialogUtils.showErrorDialog(context, null, "Message not sent. " + user + " no longer in the room.",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The delete runs first. If context is not a
                                            // MessagingActivity1, the cast then throws, and the
                                            // error is only logged.
                                            DatabaseUtils.deleteChatMessagesFrom(uri);
                                            ( (MessagingActivity1) context).finish();
                                        } catch (Exception e) {
                                            Logger.e("PM not sent: ", e);
                                        }
                                    }
                                });

                    }
                }
            };

            // The picture view and the retry button share one handler, so a tap on either triggers
            // the same status-specific action.
            vh.rightPictureMessage.setOnClickListener(notSentOnClickListener);
            vh.rightNotSentBtn.setOnClickListener(notSentOnClickListener);
        }
    }

    /**
     * Delegates to the cursor adapter; a null result is replaced by a freshly inflated row that
     * has not been bound.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layout, null);
        }
        return view;
    }

    public OnMessageClickListener getListener() {
        return listener;
    }

    public void setOnMessageClickListener(OnMessageClickListener listener) {
        this.listener = listener;
    }

    /**
     * new Handler() uses the calling thread's looper, which is the UI thread when called from
     * bindView, so markAsRead runs there after the delay.
     */
    private void markAsReadDelayed(final int id, int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                markAsRead(id);
            }
        }, delay);
    }

    private void markAsRead(int id) {
        try {
            Uri rowuri = Uri.parse("content://" + context.getString(R.string.db_auth) + "/chatmessage" +
                    "_data" +
                    "/" + id);
            ContentValues values = new ContentValues();

            values.put("read", Integer.valueOf(1));

            int updated = context.getContentResolver().update(rowuri, values, null, null);

            if (updated > 0) {
                readListener.onMessageRead(rowuri);
            }
        } catch (Exception exception) {
            // Resolver failures, or a missing readListener, are logged and do not affect the list.
            Logger.e(getClass(), "Exception in markAsRead", exception);
        }
    }

    /**
     * Same delayed scheduling as markAsReadDelayed, but it updates by jid through
     * DatabaseUtils.updateSmsMessage.
     */
    private void markSmsAsReadDelayed(final String jid, int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.updateSmsMessage(jid);
            }
        }, delay);
    }

    public OnMessageReadListener getReadListener() {
        return readListener;
    }

    public void setReadListener(OnMessageReadListener readListener) {
        this.readListener = readListener;
    }


    /**
     * onMessageClicked receives the cursor moved to a status-3 row; onPhotoClicked receives the
     * preview URL, the original url and the row's pid value.
     */
    public interface OnMessageClickListener {
        void onMessageClicked(Cursor cursor);

        void onPhotoClicked(String previewUrl, String url, String packetId);
    }

    /**
     * Implementations receive the shared cursor positioned on the pressed row and should read it
     * right away, before later binds move it.
     */
    public interface OnMessageLongClickListener {
        void onMessageLongClicked(Cursor cursor);
    }

    /**
     * Called on the UI thread with the chatmessage_data URI of the row just marked read.
     */
    public interface OnMessageReadListener {
        void onMessageRead(Uri uri);
    }

    public OnMessageLongClickListener getLongClickListener() {
        return longClickListener;
    }

    public void setLongClickListener(OnMessageLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Loads url as an asset bitmap and wraps it only if it carries a valid nine-patch chunk. The
     * padding comes from NinePatchChunk.deserialize, so the text sits inside the bubble's content
     * area; otherwise it returns null.
     */
    private NinePatchDrawable getMessageBox(String url) {
        Bitmap b = ImageUtils.getBitmapFromAssetInputStream(mContext, url);

        if (b != null) {
            byte[] chunk = b.getNinePatchChunk();

            // A bitmap with no nine-patch chunk fails this check and yields null.
            boolean result = NinePatch.isNinePatchChunk(chunk);
            Logger.d("isNinePatchChunk(chunk) ? " + result + " chunk? " + (chunk != null));

            if (result) {
                return new NinePatchDrawable(mContext.getResources(), b, chunk, NinePatchChunk
                        .deserialize(chunk).mPaddings, null);
            } else {
                return null;
            }
        }

        return null;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    /**
     * Only adds a debug log to the standard notification.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Logger.d("CHANGED");
    }
}
