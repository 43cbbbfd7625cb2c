package com.syvotec.linx.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvotec.linx.R;
import com.syvotec.linx.api.ChatMessage;
import com.syvotec.linx.api.MessageThread;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.util.StringUtils;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.util.emoji.EmojioneUtils;
import com.syvotec.linx.view.RoundedImageView;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;

/**
 * Binds MessageThread rows for the thread list. Both row layouts must contain every view id looked
 * up in getView, since the same binding code runs for either mode.
 */
public class MessageThreadListAdapter extends BaseAdapter {

	/**
	 * Mode values passed to the constructors. Any value other than MODE_CONTACTS inflates the
	 * heartlinx inbox layout.
	 */
	public static int MODE_CONTACTS = 0;
	public static int MODE_HEARTLINKS = 1;

	private Activity context;
	private ArrayList<MessageThread> threads;
	private ImageFetcher mImageFetcher;

	private int mode;

	private Resources resources;
	
	private SharedPreferences sharedPreferences;
	
	public MessageThreadListAdapter(Activity context, int mode) {
		this.context = context;
		this.resources = context.getResources();
		this.mode = mode;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public MessageThreadListAdapter(Activity context,
			ArrayList<MessageThread> threads, int mode) {
		this.context = context;
		this.resources = context.getResources();
		this.threads = threads;
		this.mode = mode;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Replaces the list reference and redraws. Passing null is allowed and shows an empty list.
	 */
	public void setItems(ArrayList<MessageThread> threads) {
		this.threads = threads;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return threads != null ? threads.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return threads != null ? threads.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A recycled row keeps the layout it was first inflated with, so the mode must not change
		// while rows are on screen.
		if (convertView == null) {
			if (mode == MODE_CONTACTS) {
				convertView = inflater.inflate(R.layout.list_message_thread_item, parent,
						false);
			} else {
				convertView = inflater.inflate(R.layout.list_heartlinx_inbox, parent, false);
			}
		}
		
		// Colours are read from preferences on every bind, so a changed setting shows on the next
		// redraw without a new adapter. Each key falls back to the application default when it is
		// absent.
		int parentBackgroundColor = sharedPreferences.getInt("display_background_color",
				CoreApplication.getDefaultColorOrDrawableResource("display_background_color"));
		int lastSenderNameTextColor = sharedPreferences.getInt("display_list_row_item_title_text_color",
				CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_title_text_color"));
		int lastMessageBodyTextColor = sharedPreferences.getInt("display_list_row_item_subtitle_text_color",
				CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_subtitle_text_color"));
		int detailTextColor = sharedPreferences.getInt("display_list_row_item_detail_text_color",
				CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_detail_text_color"));
		int itemBackgroundColor = sharedPreferences.getInt("display_list_row_item_background_color",
				CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_background_color"));
		if (parent != null)
			parent.setBackgroundColor(parentBackgroundColor);
		
		// StateListDrawable uses the first state set that matches. The empty state set matches
		// every state, so it has to stay last or it would hide the orange pressed and focused
		// backgrounds.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed},
		    new ColorDrawable(resources.getColor(R.color.orange_button_bg)));
		states.addState(new int[] {android.R.attr.state_focused},
		    new ColorDrawable(resources.getColor(R.color.orange_button_bg)));
		states.addState(new int[] { },
		    new ColorDrawable(itemBackgroundColor));
		if (Utils.hasJellyBean()) {
		    convertView.setBackground(states);
		} else {
		    convertView.setBackgroundDrawable(states);		   
		}
		
		MessageThread thread = (MessageThread) getItem(position);

		RoundedImageView icon = (RoundedImageView) convertView
				.findViewById(R.id.list_message_thread_icon);
		// Reset to the placeholder first so a recycled row does not keep the previous thread's
		// picture.
		icon.setImageResource(R.drawable.ic_contact_picture_holo_light);
		TextView lastSenderName = (TextView) convertView
				.findViewById(R.id.list_message_thread_text_sender_name);
		lastSenderName.setTextColor(lastSenderNameTextColor);
		TextView lastMessageBody = (TextView) convertView
				.findViewById(R.id.list_message_thread_text_message_body);
		lastMessageBody.setTextColor(lastMessageBodyTextColor);
		TextView lastMessageDate = (TextView) convertView
				.findViewById(R.id.list_message_thread_text_timestamp);
		lastMessageDate.setTextColor(detailTextColor);
		TextView newMessagesCount = (TextView) convertView
				.findViewById(R.id.list_message_thread_text_notification_count);

		if (thread != null) {
			ChatMessage lastMessage;
			// The newest message is the tail of thread.messages. When that list is null or empty,
			// thread.chatMessage is used instead.
			if (thread.messages != null && thread.messages.size() > 0) {
				lastMessage = thread.messages.get(thread.messages.size() - 1);
			} else {
				lastMessage = thread.chatMessage;
			}
			// -1 never equals 3 or 6, so with no last message only notificationCount decides the
			// badge.
			int read = -1;
			if (lastMessage != null) {
				if (lastMessage.from != null) {
					if (JidUtils.isFromChatroom(lastMessage.from.displayname)) {
						String nick = JidUtils
								.getResource(lastMessage.from.displayname);
						String room = JidUtils
								.getName(lastMessage.from.displayname);
						// Shows "nick (room)", or just the nick when the room part is empty. For
						// example, nick "ann" and room "lobby" give "ann (lobby)".
						lastSenderName.setText(nick
								+ (!TextUtils.isEmpty(room) ? " (" + room + ")"
										: ""));
						// The photo id is looked up by nick only when the thread has none. It is
						// then stored on the thread, so later binds skip the lookup.
						if (TextUtils.isEmpty(thread.photoId)) {
							thread.photoId = DatabaseUtils
									.getPhotoIdFromPhotoIdMap(nick);
						}
					} else {
						lastSenderName.setText(lastMessage.from.displayname);
					}

					if (!TextUtils.isEmpty(lastMessage.from.jid)) {
						if (JidUtils.equalsLINX(lastMessage.from.jid)) {
							icon.setImageResource(R.drawable.ic_launcher);
						}
					}
				}
				if (!TextUtils.isEmpty(lastMessage.content)) {
					lastMessageBody.setText(TextFormatter.getSmiledText(
							context, lastMessage.content, 0,
							lastMessage.content.length(), "#ffb70000",
							EmojioneUtils.EmojiSize.SMALL));
				}
				// timeStamp is expected to be epoch milliseconds as a string. A value that does
				// not parse is shown as it is.
				try {
					lastMessageDate
							.setText(StringUtils.getDateOrTimeString(Long
									.parseLong(lastMessage.timeStamp)));
				} catch (NumberFormatException nfe) {
					lastMessageDate.setText(lastMessage.timeStamp);
				}
				read = lastMessage.delivery_status;
			}

			// A photoId1 of 1 shows the phone-contact icon and skips the remote photo load.
			if (thread.photoId1 == 1) {
				icon.setImageResource(R.drawable.ic_phonecontact);
			} else {   
				// The remote photo is loaded only after setImageFetcher has been called and the
				// thread has a photo id.
				if (mImageFetcher != null && !TextUtils.isEmpty(thread.photoId)) {
					mImageFetcher.loadImage(
							RestUrlGenerator
									.generatePhotoPreviewUrl(thread.photoId),
							icon);
				}
			}
			
			// An unread count takes precedence over the delivery error badge.
			if(thread.notificationCount > 0){
				newMessagesCount.setVisibility(View.VISIBLE);
				newMessagesCount.setBackgroundResource(R.drawable.icon_message_notification);
				newMessagesCount.setText(thread.notificationCount + "");
			}else if (read == 3 || read == 6) {
				// delivery states shown with the error badge
				newMessagesCount.setVisibility(View.VISIBLE);
				newMessagesCount.setBackgroundResource(R.drawable.icon_error_notification);
				newMessagesCount.setText(null);
			}else{
				newMessagesCount.setVisibility(View.GONE);
			}

		}

		return convertView;
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	public void setImageFetcher(ImageFetcher mImageFetcher) {
		this.mImageFetcher = mImageFetcher;
	}
}
