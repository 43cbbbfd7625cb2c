/*
 * Renders a preview of a chat, one row per string in messages, using the list_message_item layout,
 * which holds an incoming (left) and an outgoing (right) bubble together. getView chooses the side
 * by position alone: rows 0, 2 and 3 are incoming and every other row is outgoing. Row 0 also
 * shows a date separator and displays its text as a presence line instead of a bubble. Bubble
 * backgrounds and text colors come from the constructor, sender names are fixed text, and
 * timestamps use the current clock. After the text is set, each side measures its views without
 * constraints to decide where the time and status labels sit relative to the bubble.
 */
package com.syvotec.linx.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvotec.linx.R;
import com.syvotec.linx.util.StringUtils;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.util.emoji.EmojioneUtils;
import com.syvotec.linx.view.CustomNetworkImageView;
import com.syvotec.linx.view.RoundedImageView;

import java.util.Date;

public class PersonalizeMessageAdapter extends BaseAdapter {

	private Context context;
	
	/**
	 * Holds one string per row; getCount reads its length directly, so it must not be null.
	 */
	private String[] messages;
	private int defaultIncomingBubbleDrawable, defaultOutgoingBubbleDrawable;
	
	public static final int MODE_SINGLE = 0;
	public static final int MODE_GROUP = 1;
	
	private int defaultSenderDetailTextColor,
			defaultIncomingMessageTextColor, defaultOutgoingMessageTextColor,
			defaultDetailTextColor;
	
	public PersonalizeMessageAdapter(Context context, String[] messages,
			int defaultIncomingBubbleDrawable, int defaultOutgoingBubbleDrawable,
			int defaultSenderDetailTextColor, int defaultIncomingMessageTextColor,
			int defaultOutgoingMessageTextColor, int defaultDetailTextColor) {
		this.context = context;	
		this.messages = messages;
		this.defaultIncomingBubbleDrawable = defaultIncomingBubbleDrawable;
		this.defaultOutgoingBubbleDrawable = defaultOutgoingBubbleDrawable;
		this.defaultSenderDetailTextColor = defaultSenderDetailTextColor;
		this.defaultIncomingMessageTextColor = defaultIncomingMessageTextColor;
		this.defaultOutgoingMessageTextColor = defaultOutgoingMessageTextColor;
		this.defaultDetailTextColor = defaultDetailTextColor;
	}

	public interface OnMessageReadListener {
		public void onMessageRead(Uri contentUri);
	}
	
	public interface OnMessageClickListener {
		public void onMessageClick(Uri messageUri, String jid, String displayName);
		public void onPhotoClick(String url);
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflating against parent with attachToRoot false keeps the root's XML layout params
		// without adding the view to the list.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_message_item, parent,
					false);
		}

		TextView dateSeparator = (TextView) convertView
				.findViewById(R.id.list_message_item_date);

		RelativeLayout leftContainer = (RelativeLayout) convertView
				.findViewById(R.id.list_message_item_left_container);
		RoundedImageView leftProfilePhoto = (RoundedImageView) convertView
				.findViewById(R.id.left_profile_photo);
		TextView leftSender = (TextView) convertView
				.findViewById(R.id.left_user_name); 
		leftSender.setTextColor(defaultSenderDetailTextColor);
		TextView lefttimeStamp = (TextView) convertView
				.findViewById(R.id.left_time);
		// One clock reading per bind feeds both time labels and, on row 0, the date separator.
		long dateMilliseconds = new Date().getTime();
		String time = StringUtils.getTimeString(dateMilliseconds);
		lefttimeStamp.setText(time);
		lefttimeStamp.setTextColor(defaultSenderDetailTextColor);
		TextView leftMessage = (TextView) convertView
				.findViewById(R.id.left_message);
		leftMessage.setTextColor(defaultIncomingMessageTextColor);
		// If the drawable id cannot be applied, the exception is only printed and the bubble keeps
		// whatever background it already had.
		try{ 
			leftMessage.setBackgroundResource(defaultIncomingBubbleDrawable);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		ImageView leftStickerMessage = (ImageView) convertView
				.findViewById(R.id.left_sticker_message);
		CustomNetworkImageView leftPictureMessage = (CustomNetworkImageView) convertView
				.findViewById(R.id.left_photo_msg);
		leftPictureMessage.setDefaultImageResId(R.drawable.default_photo);

		RelativeLayout rightContainer = (RelativeLayout) convertView
				.findViewById(R.id.list_message_item_right_container);
		RoundedImageView rightProfilePhoto = (RoundedImageView) convertView
				.findViewById(R.id.right_profile_photo);
		TextView rightSender = (TextView) convertView
				.findViewById(R.id.right_user_name);
		rightSender.setTextColor(defaultSenderDetailTextColor);
		TextView righttimeStamp = (TextView) convertView
				.findViewById(R.id.right_time);
		righttimeStamp.setText(time);
		righttimeStamp.setTextColor(defaultSenderDetailTextColor);
		TextView rightMessage = (TextView) convertView
				.findViewById(R.id.right_message);
		rightMessage.setTextColor(defaultOutgoingMessageTextColor);
		try{
			rightMessage.setBackgroundResource(defaultOutgoingBubbleDrawable);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		ImageView rightStickerMessage = (ImageView) convertView
				.findViewById(R.id.right_sticker_message);

		TextView rightStatus = (TextView) convertView
				.findViewById(R.id.right_status);
		ImageView rightNotSentBtn = (ImageView) convertView
				.findViewById(R.id.right_not_sent_btn);

		CustomNetworkImageView rightPictureMessage = (CustomNetworkImageView) convertView
				.findViewById(R.id.right_photo_msg);

		RelativeLayout rightPictureLoading = (RelativeLayout) convertView
				.findViewById(R.id.right_photo_msg_loading_mask);
		rightPictureMessage.setDefaultImageResId(R.drawable.default_photo);

		TextView presence = (TextView) convertView
				.findViewById(R.id.list_message_item_presence);
		// Presence is hidden on every bind and shown only for row 0, so a view recycled from row 0
		// does not carry it to another row.
		presence.setVisibility(View.GONE);
		
		// For example, position 1 becomes outgoing (right side), positions 2 and 3 become incoming
		// (left side), and positions 4 and up are all outgoing.
		boolean from_me = (position == 0 || position == 2 || position == 3) ? false
				: true;
		if (position == 0) {
			String date = StringUtils.getDateString(dateMilliseconds);
			dateSeparator.setText(date);
			dateSeparator.setVisibility(View.VISIBLE);
		} else {
			dateSeparator.setVisibility(View.GONE);
		}
		leftProfilePhoto.setVisibility(View.GONE);
		rightProfilePhoto.setVisibility(View.GONE);

		leftSender.setVisibility(View.VISIBLE);
		rightSender.setVisibility(View.VISIBLE);
		if (from_me) {
			rightSender.setText("Me");
		} else {
			leftSender.setText("John Doe");
		}

		// Positions stay below messages.length because getCount returns that length.
		String message = messages[position];
		
		if (from_me) {
			rightContainer.setVisibility(View.VISIBLE);
			leftContainer.setVisibility(View.GONE);

			rightNotSentBtn.setVisibility(View.GONE);

			rightStatus.setVisibility(View.GONE);
			rightStatus.setTextColor(Color.DKGRAY);
			rightStatus.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_msg_check, 0, 0, 0);
			rightPictureLoading.setVisibility(View.GONE);
			rightStickerMessage.setVisibility(View.GONE);
			rightPictureMessage.setVisibility(View.GONE);
			
			rightMessage.setVisibility(View.VISIBLE);
			// The full range 0 to message.length() goes through getSmiledText with small emoji; a
			// null or empty message skips the call and leaves the existing text in place.
			if (!TextUtils.isEmpty(message)) {
				rightMessage.setText(TextFormatter.getSmiledText(context,
						message, 0, message.length(), "#ffb70000",
						EmojioneUtils.EmojiSize.SMALL));
			}
			rightNotSentBtn.setVisibility(View.GONE);
			rightStatus.setVisibility(View.VISIBLE);
			rightStatus.setText(R.string.seen);

			// measure(0, 0) passes UNSPECIFIED specs, so each view reports its natural single-line
			// width regardless of the row width, and the widths below can be compared directly.
			righttimeStamp.measure(0, 0);
			rightMessage.measure(0, 0);
			rightStatus.measure(0, 0);

			int timeWidth = righttimeStamp.getMeasuredWidth();
			int statusWidth = rightStatus.getMeasuredWidth();
			int msgWidth = rightMessage.getMeasuredWidth();

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// For example, with a message 300 wide, time 80 and status 60, the time aligns to the
			// left edge of msg_container and the status sits below it on that same edge. With a
			// short message 40 wide, the last branch places both labels left of the sender name
			// and puts the status below the container.
			if(rightMessage.getVisibility() == View.VISIBLE && timeWidth < msgWidth
					&& statusWidth < msgWidth){
				lp2.addRule(RelativeLayout.BELOW, R.id.msg_container);
				lp.addRule(RelativeLayout.ALIGN_LEFT,
						R.id.msg_container);
				lp2.addRule(RelativeLayout.ALIGN_LEFT, R.id.msg_container);
			}else if(rightStickerMessage.getVisibility() == View.VISIBLE){
				lp2.addRule(RelativeLayout.BELOW, R.id.right_sticker_message);
				lp.addRule(RelativeLayout.ALIGN_LEFT,
						R.id.right_sticker_message);
				lp2.addRule(RelativeLayout.ALIGN_LEFT, R.id.right_sticker_message);
			}else{
				lp2.addRule(RelativeLayout.BELOW, R.id.msg_container);
				lp.addRule(RelativeLayout.LEFT_OF, R.id.right_user_name);
				lp2.addRule(RelativeLayout.LEFT_OF, R.id.right_user_name);
			}
			
			// Fresh params are assigned on every bind, so rules from an earlier use of a recycled
			// view do not build up.
			righttimeStamp.setLayoutParams(lp);
			rightStatus.setLayoutParams(lp2);

		} else {
			// Row 0 is not drawn as a bubble: both containers are hidden and its text appears as
			// presence in the detail color.
			if (position == 0) {
				leftContainer.setVisibility(View.GONE);
				rightContainer.setVisibility(View.GONE);
				presence.setTextColor(defaultDetailTextColor);
				presence.setVisibility(View.VISIBLE);
				presence.setText(message);
			} else {

				rightContainer.setVisibility(View.GONE);
				leftContainer.setVisibility(View.VISIBLE);

				leftStickerMessage.setVisibility(View.GONE);
				leftPictureMessage.setVisibility(View.GONE);
				leftMessage.setVisibility(View.VISIBLE);

				if (!TextUtils.isEmpty(message)) {
					leftMessage.setText(TextFormatter.getSmiledText(context,
							message, 0, message.length(), "#ffb70000",
							EmojioneUtils.EmojiSize.SMALL));
				}
				// The left side measures the same way but has no status label. If the message is
				// wider than the time, the time aligns to the right edge of left_message;
				// otherwise it is placed right of the sender name.
				lefttimeStamp.measure(0, 0);
				leftMessage.measure(0, 0);

				int timeWidth = lefttimeStamp.getMeasuredWidth();
				int msgWidth = leftMessage.getMeasuredWidth();

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				if (leftMessage.getVisibility() == View.VISIBLE
						&& timeWidth < msgWidth) {
					lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.left_message);
				} else if (leftStickerMessage.getVisibility() == View.VISIBLE) {
					lp.addRule(RelativeLayout.ALIGN_RIGHT,
							R.id.left_sticker_message);
				} else {
					lp.addRule(RelativeLayout.RIGHT_OF, R.id.left_user_name);
				}

				lefttimeStamp.setLayoutParams(lp);
			}
		}

		return convertView;
	}

	@Override
	public int getCount() {
		return messages.length;
	}

	@Override
	public String getItem(int position) {
		return messages[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

}
