/*
 * Supplies list rows for contacts in one of three modes: active chatroom participants with a mute
 * label, partners with a bundled photo resource and status text, or banned participants with an
 * unban label. A click on a label is only passed on to the listener the caller registered, so
 * muting and unbanning happen elsewhere. For the two chatroom modes the avatar goes through
 * getPhotoId, which reads the local photo-id map and can fall back to requestForNewProfilePic.
 * That request's success listener stores the id and calls notifyDataSetChanged, so getView runs
 * again and getPhotoId finds the stored id. setChatroom must come before rows are drawn in active
 * mode, and before any profile request, because those paths read chatroom.jid.
 */
package com.syvotec.linx.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.RoundedImageView;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsListAdapter extends BaseAdapter {

    /**
     * The first constructor takes one of these values to pick the getView branch; the list-taking
     * constructor keeps the default active-participants mode.
     */
    public static final int MODE_CHATROOM_ACTIVE_PARTICIPANTS = 0;
    public static final int MODE_PARTNERS = 1;
    public static final int MODE_CHATROOM_BANNED_PARTICIPANTS = 2;

    /**
     * Its jid keys the participant-status lookups and the profile requests; it stays null until
     * setChatroom is called.
     */
    private Chatroom chatroom;

    /**
     * Keys are user jid + "/" + room jid, holding true while a profile request for that pair is in
     * flight; it is created lazily by requestForNewProfilePic, and either response listener
     * removes the key so a later redraw may ask again.
     */
    private HashMap<String, Boolean> imageViewMapToBeLoaded;

    /**
     * The list is held by reference, so a list passed to the constructor or to setItems stays
     * shared with the caller.
     */
    private ArrayList<Contact> contacts = new ArrayList<Contact>();
    private Activity context;
    private int mode = MODE_CHATROOM_ACTIVE_PARTICIPANTS;

    private ImageFetcher mImageFetcher;

    /**
     * Both listeners may stay null, in which case label clicks do nothing.
     */
    private OnMuteClickListener onMuteClickListener;
    private OnUnbanClickListener onUnbanClickListener;

    public interface OnMuteClickListener {
        /**
         * mute carries the state read from the label as it is now (true when it doesn't show the
         * chat_option3 text), and the TextView is passed so the listener can relabel it.
         */
        void onMute(String contact, boolean mute, TextView textView);
    }

    public interface OnUnbanClickListener {
        void onUnban(String contact);
    }

    public ContactsListAdapter(Activity context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    public ContactsListAdapter(Activity context, ArrayList<Contact> messages) {
        this.context = context;
        this.contacts = messages;
    }

    @Override
    public int getCount() {

        return contacts.size();
    }

    @Override
    public Contact getItem(int position) {

        return contacts.get(position);
    }

    /**
     * Every row reports id 0, so ids can't tell rows apart.
     */
    @Override
    public long getItemId(int position) {

        return 0;
    }

    /**
     * With a null list from setItems nothing is added, but the redraw still runs.
     */
    public void addItem(Contact contact) {
        if (contacts != null) {
            contacts.add(contact);
        }
        notifyDataSetChanged();
    }

    public void removeItem(Contact contact) {
        if (contacts != null) {
            // ArrayList.remove drops only the first element equal to contact; with no match the
            // list is unchanged.
            contacts.remove(contact);
        }
        notifyDataSetChanged();
    }

    /**
     * No redraw happens here, so the caller has to call notifyDataSetChanged for the new list to
     * show.
     */
    public void setItems(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Contact contact = getItem(position);
        LayoutInflater mInflater = context.getLayoutInflater();

        // Child views are looked up once per inflated row and cached in the tag; recycled rows
        // skip this block and reuse the holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.expandable_list_child_item,
                    parent, false);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.text1 = (TextView) convertView
                    .findViewById(R.id.expandable_list_child_label);

            viewHolder.text2 = (TextView) convertView
                    .findViewById(R.id.expandable_list_child_detail2);

            viewHolder.icon = (RoundedImageView) convertView.findViewById(R.id.expandable_list_child_icon);

            convertView.setTag(viewHolder);
        }

        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        if (contact != null) {
            viewHolder.text1.setText(contact.displayname);
            switch (mode) {
                case MODE_CHATROOM_ACTIVE_PARTICIPANTS:
                    // The signed-in user's own row gets no mute label.
                    if (!contact.displayname.equals(JidUtils.getUsername())) {


                        // No status record for this name in this room counts as not muted.
                        DatabaseClassifier.ChatroomParticipantsStatusMapObject chatParticipantsStatusMap = DatabaseUtils.getChatroomParticipantStatus(
                                contact.displayname,
                                chatroom.jid
                        );

                        boolean isMuted = false;
                        if (chatParticipantsStatusMap != null) {
                            isMuted = chatParticipantsStatusMap.isMuted;
                        }

                        // The label text is the only place the mute state lives: the click handler
                        // below reads it back to decide what to pass to the listener.
                        if (isMuted) {
                            viewHolder.text2.setText(context.getResources().getString(R.string.chat_option4));
                        } else {
                            viewHolder.text2.setText(context.getResources().getString(R.string.chat_option3));
                        }

                        viewHolder.text2.setTextColor(Color.BLACK);

                        // A second read is queued so the label is checked again after this getView
                        // call returns.
                        updateMuteValue(contact, viewHolder.text2);

                        // A new handler is set on every bind and replaces the one a recycled row
                        // carried for another contact.
                        viewHolder.text2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.jsonToString(contact);
                                boolean isMuted;

                                // Example: the label shows the chat_option3 text, so isMuted is
                                // false; any other text, such as chat_option4, gives true.
                                if (viewHolder.text2.getText().toString().equals(context.getResources().getString(R.string.chat_option3))) {
                                    isMuted = false;
                                } else {
                                    isMuted = true;
                                }

                                if (getOnMuteClickListener() != null) {
                                    getOnMuteClickListener().onMute(contact.displayname, isMuted, viewHolder.text2);
                                }
                            }
                        });

                    } else {
                        // A recycled row may still hold another contact's label and click handler,
                        // so both are cleared for the own row.
                        viewHolder.text2.setText("");
                        viewHolder.text2.setOnClickListener(null);
                    }
                    break;

                case MODE_PARTNERS:
                    try {
                        // If decoding fails, only the stack trace is printed and the view keeps
                        // whatever image it already had.
                        viewHolder.icon.setImageResource(contact.photoId2);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    viewHolder.text2.setText(contact.status);
                    break;

                case MODE_CHATROOM_BANNED_PARTICIPANTS:
                    if (!contact.displayname.equals(JidUtils.getUsername())) {

                        viewHolder.text2.setText(context.getResources().getString(R.string.chat_option8));
                        viewHolder.text2.setTextColor(Color.BLACK);

                        viewHolder.text2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.jsonToString(contact);
                                if (getOnUnbanClickListener() != null) {
                                    getOnUnbanClickListener().onUnban(contact.displayname);
                                }
                            }
                        });
                    }
                    break;
            }


            // Partners use bundled resources; the chatroom modes load avatars through the photo-id
            // map or the server.
            if (mode != MODE_PARTNERS) {
                getPhotoId(contact.displayname, viewHolder.icon);
            }

        }

        return convertView;
    }

    private void updateMuteValue(final Contact contact, final TextView textView) {

        // A Handler made in getView is tied to that thread's looper, so the runnable runs on the
        // same thread after the current getView and layout work finish.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateContact(contact, textView);
            }
        });
    }

    /**
     * Repeats the status lookup from getView, and relabels only when a chatroom with a non-empty
     * jid is set and a status record exists; otherwise the label keeps its current text. Example:
     * jid "room@conf" and name "alice" give "room@conf/alice", which is used only in the log line.
     */
    private void updateContact(Contact contact, TextView text2) {
        Logger.f("mute", " chatroom != null ? " + (chatroom != null));
        if (chatroom != null && !TextUtils.isEmpty(chatroom.jid)) {
            String jidWRoom = chatroom.jid + "/" + contact.displayname;
            DatabaseClassifier.ChatroomParticipantsStatusMapObject chatParticipantsStatusMap = DatabaseUtils.getChatroomParticipantStatus(
                    contact.displayname,
                    chatroom.jid
            );

            boolean isMuted;

            if (chatParticipantsStatusMap != null) {
                isMuted = chatParticipantsStatusMap.isMuted;

                Logger.f("mute", jidWRoom + " isMuted ? " + isMuted);

                if (isMuted) {
                    text2.setText(context.getResources().getString(R.string.chat_option4));
                } else {
                    text2.setText(context.getResources().getString(R.string.chat_option3));
                }
            }
        }
    }

    public OnMuteClickListener getOnMuteClickListener() {
        return onMuteClickListener;
    }

    public void setOnMuteClickListener(OnMuteClickListener onMuteClickListener) {
        this.onMuteClickListener = onMuteClickListener;
    }

    public OnUnbanClickListener getOnUnbanClickListener() {
        return onUnbanClickListener;
    }

    public void setOnUnbanClickListener(OnUnbanClickListener onUnbanClickListener) {
        this.onUnbanClickListener = onUnbanClickListener;
    }

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        this.mImageFetcher = imageFetcher;
    }

    /**
     * The photo id comes from the photo-id map first. Otherwise it comes from the roster contact,
     * and that id is then stored in the map. An expired map entry triggers a server request, and so
     * does an empty id unless it came from an unexpired map entry, which shows the placeholder. Any
     * other id loads its preview URL.
     */
    private void getPhotoId(final String jid, final RoundedImageView contactIcon) {
        // Posting defers the database lookups until getView has returned.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d("PhotoId", "getPhotoId "  + jid);
                // With no fetcher or an empty jid the icon is left untouched, so a recycled row
                // may keep the previous contact's picture.
                if (mImageFetcher != null && !TextUtils.isEmpty(jid)) {

                    Contact rosterContact = DatabaseUtils.getContactUsingUniqueId(jid);
                    String photoId = null;
                    DatabaseClassifier.PhotoIdMapObject photoIdMapObj = DatabaseUtils.getPhotoIdMap(jid);
                    if (photoIdMapObj != null) {
                        // A stored "NONE" marks a user known to have no photo and is treated as an
                        // empty id.
                        photoId = "NONE".equals(photoIdMapObj.photoId) ? null : photoIdMapObj.photoId;
                    } else {
                        if (rosterContact != null && rosterContact.photoId != null) {
                            photoId = rosterContact.photoId;
                            // Caching the roster id means later calls take the map branch and can
                            // be checked for expiry.
                            DatabaseUtils.addOrUpdatePhotoIdMap(jid, photoId);
                        }
                    }

                    Logger.d("PhotoId", "GroupchatCursor PhotoId: " + photoId + " of user: " + jid + " photoIdMapObj: " + photoIdMapObj);
                    if (TextUtils.isEmpty(photoId)) {
                        if (photoIdMapObj == null || photoIdMapObj.lastUpdated == null || DatabaseUtils.isPhotoIdExpired(photoIdMapObj)) {
                            // The icon isn't changed here; the response stores the id and redraws
                            // the list, and duplicate requests for the same user and room are
                            // dropped.
                            requestForNewProfilePic(jid, chatroom.jid, mImageFetcher, contactIcon);
                        } else {
                            contactIcon.setImageResource(R.drawable.ic_contact_picture_holo_light);
                        }
                    } else {

                        if (photoIdMapObj != null && photoIdMapObj.lastUpdated != null) {
                            if (DatabaseUtils.isPhotoIdExpired(photoIdMapObj)) {
                                requestForNewProfilePic(jid, chatroom.jid, mImageFetcher, contactIcon);
                            } else {
                                mImageFetcher.loadImage(RestUrlGenerator.generatePhotoPreviewUrl(photoId), contactIcon);
                            }
                        } else {
                            mImageFetcher.loadImage(RestUrlGenerator.generatePhotoPreviewUrl(photoId), contactIcon);
                        }
                    }
                }
            }
        });
    }


    private Response.ErrorListener getProfileErrorListener(final String uId, final String roomName) {
        // Clears the pending flag so a later redraw can retry; it doesn't redraw, so that retry
        // waits for the next redraw from elsewhere.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e("getProfileErrorListener - Response: \n<error> " + error.toString() + "\n<getLocalizedMessage> " + error.getLocalizedMessage() + "\n<hashCode> " + error.hashCode());
                if (imageViewMapToBeLoaded != null) {
                    String uniqueUserAndRoomId = uId + "/" + roomName;
                    Logger.d("getProfile.. response  uniqueUserAndRoomId: " + uniqueUserAndRoomId);
                    imageViewMapToBeLoaded.remove(uniqueUserAndRoomId);
                }
            }
        };
    }

    private Response.Listener<RestResponse> getMucProfileListener(final String uId, final String roomName, final ImageFetcher mImageFetcher, final RoundedImageView leftProfilePhoto) {
        // The pending flag is cleared before the response is checked, so an "error" status or a
        // null response also allows a new request on the next redraw.
        return new Response.Listener<RestResponse>() {
            @Override
            public void onResponse(RestResponse response) {
                if (imageViewMapToBeLoaded != null) {
                    String uniqueUserAndRoomId = uId + "/" + roomName;
                    Logger.d("getMucProfile.. response  uniqueUserAndRoomId: " + uniqueUserAndRoomId);
                    imageViewMapToBeLoaded.remove(uniqueUserAndRoomId);
                }

                if (response != null) {
                    // The response is serialized here only to log it.
                    String jsonResponse = new Gson().toJson(response);
                    Logger.d("getProfileListener - Response " + jsonResponse);
                    if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
                        RestResponse.Data userData = response.data;
                        // The id is stored only when the status is "ok", data is present and
                        // roomName is non-empty.
                        if (userData != null && !TextUtils.isEmpty(roomName)) {
                            Logger.d("<photoId> " + userData.photoId);
                            DatabaseUtils.addOrUpdatePhotoIdMap(uId, userData.photoId);
                            // Redrawing the rows makes getPhotoId find the new id, or the
                            // placeholder for an empty one, in the map.
                            notifyDataSetChanged();

                        }
                    } else if ("error".equals(response.status)) {
                        Logger.e("Failed to get muc profile of " + uId);
                    }
                }
            }
        };
    }

    /**
     * Holds the row's views so recycled rows avoid findViewById calls.
     */
    private class ViewHolder {
        TextView text1;
        TextView text2;
        RoundedImageView icon;
    }

    public Chatroom getChatroom() {
        return chatroom;
    }

    public void setChatroom(Chatroom chatroom) {
        this.chatroom = chatroom;
    }

    /**
     * Example: jid "bob" and roomName "room@conf" give the key "bob/room@conf". The first call
     * finds no entry, stores true and sends the request; a second call before any response finds
     * true and returns; after a listener removes the key, the next call sends again.
     */
    private void requestForNewProfilePic(String jid, String roomName, final ImageFetcher mImageFetcher, final RoundedImageView leftProfilePhoto) {

        if (imageViewMapToBeLoaded == null) {
            imageViewMapToBeLoaded = new HashMap<String, Boolean>();
        }

        String uniqueUserAndRoomId = jid + "/" + roomName;
        Boolean hasPendingPhotoIdRequest = imageViewMapToBeLoaded.get(uniqueUserAndRoomId);
        if (hasPendingPhotoIdRequest == null) {
            hasPendingPhotoIdRequest = false;
        }

        Logger.d("getMuc.. uniqueUserAndRoomId: " + uniqueUserAndRoomId + " hasPendingPhotoIdRequest: " + hasPendingPhotoIdRequest);

        if (!hasPendingPhotoIdRequest) {
            imageViewMapToBeLoaded.put(uniqueUserAndRoomId, true);
            RestUtil.getMucProfile(jid, chatroom.jid, getMucProfileListener(jid, roomName, mImageFetcher, leftProfilePhoto), getProfileErrorListener(jid, roomName));
        }
    }
}
