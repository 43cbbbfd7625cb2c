package com.syvotec.linx.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotec.linx.R;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.service.MucAsyncTask;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.xmpp.XmppMuc;

/**
 * Rows of chat rooms from a ChatroomsDB-shaped cursor (JID, ROOMNAME, CATEGORY, OCCUPANTS,
 * INVITATION) in the expandable_list_child_item layout: room icon and name, and then by mode
 * either the room's category, participant count and unread group chat messages, with rooms not
 * joined shown masked (MODE_CHATROOM_MESSAGE), or the invitation text (MODE_CHATROOM_INVITATION).
 * The joined state and the unread count are read on every bind, so notifyDataSetChanged shows
 * their current values. Once a service is set, tapping a room's icon opens its information.
 */
public class ChatroomCursorAdapter extends SimpleCursorAdapter {

	public enum ChatroomCursorAdapterMode {
		MODE_CHATROOM_MESSAGE, MODE_CHATROOM_INVITATION
	}

	private final Context context;
	private final ChatroomCursorAdapterMode mode;
	private ImageFetcher mImageFetcher;
	private XMPPService mBoundService;

	public ChatroomCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
			ChatroomCursorAdapterMode mode) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.mode = mode;
	}

	public void setImageFetcher(ImageFetcher mImageFetcher) {
		this.mImageFetcher = mImageFetcher;
	}

	public void setmBoundService(XMPPService mBoundService) {
		this.mBoundService = mBoundService;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final String roomJid = cursor.getString(cursor.getColumnIndex("JID"));
		String roomName = cursor.getString(cursor.getColumnIndex("ROOMNAME"));

		TextView label = (TextView) view.findViewById(R.id.expandable_list_child_label);
		TextView detail = (TextView) view.findViewById(R.id.expandable_list_child_detail2);
		TextView participants = (TextView) view.findViewById(R.id.expandable_list_child_chatroom_participants);
		TextView unread = (TextView) view.findViewById(R.id.expandable_list_child_detail3);
		View mask = view.findViewById(R.id.expandable_list_child_mask);
		ImageView icon = (ImageView) view.findViewById(R.id.expandable_list_child_icon);
		view.findViewById(R.id.expandable_list_child_invite_btn).setVisibility(View.GONE);

		label.setText(roomName);

		if (mode == ChatroomCursorAdapterMode.MODE_CHATROOM_INVITATION) {
			detail.setText(cursor.getString(cursor.getColumnIndex("INVITATION")));
			participants.setVisibility(View.GONE);
			unread.setVisibility(View.GONE);
			mask.setVisibility(View.GONE);
		} else {
			detail.setText(cursor.getString(cursor.getColumnIndex("CATEGORY")));
			participants.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("OCCUPANTS"))));
			participants.setVisibility(View.VISIBLE);

			int unreadCount = DatabaseUtils.getUnreadGroupChatCount(roomJid);
			if (unreadCount > 0) {
				unread.setText(String.valueOf(unreadCount));
				unread.setBackgroundResource(R.drawable.icon_message_notification);
				unread.setVisibility(View.VISIBLE);
			} else {
				unread.setVisibility(View.GONE);
			}

			// A room the user has not joined gets its icon greyed by the mask.
			boolean joined = XmppMuc.joinedRooms != null && XmppMuc.joinedRooms.containsKey(roomJid);
			mask.setBackgroundResource(R.color.tranparent_gray);
			mask.setVisibility(joined ? View.GONE : View.VISIBLE);
		}

		// Room icons are served under the room's name, as in UserChatroomsAdapter.
		if (mImageFetcher != null) {
			mImageFetcher.loadImage(RestUrlGenerator.generateURLWithSessionKey(RestUrlGenerator.MUC_ICON_URL + "/"
					+ roomName + "/icon/"), icon);
		}

		if (mBoundService != null) {
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AsyncTaskExecutionHelper.executeSerial(new MucAsyncTask(ChatroomCursorAdapter.this.context,
							MucAsyncTask.MODE_GET_ROOM_INFO, mBoundService, null, null, null), roomJid);
				}
			});
		} else {
			// Without a service the icon is not clickable, so a tap on it selects the row.
			icon.setOnClickListener(null);
			icon.setClickable(false);
		}
	}
}
