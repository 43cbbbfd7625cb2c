/*
 * Feeds a ListView with THREAD_ROW_ITEMS rows drawn from the list_message_thread_item layout and
 * tinted with the six colors given to the constructor. getView fills each row with the item's
 * title and subtitle, shows the current date or time as its timestamp, and hides the notification
 * count. Row 0 is restyled as a header: its icon, body and timestamp are hidden, and its title is
 * stretched to full width with an expand indicator and the header colors. setItems swaps in a new
 * array and notifies observers so the list redraws, while the image fetcher is only stored and
 * handed back.
 */
package com.syvotec.linx.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvotec.linx.R;
import com.syvotec.linx.ui.PersonalizeDisplayListActivity.THREAD_ROW_ITEMS;
import com.syvotec.linx.util.StringUtils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.RoundedImageView;

import java.util.Date;

public class PersonalizeDisplayListAdapter extends BaseAdapter {

	private Activity context;
	private THREAD_ROW_ITEMS[] threads;
	private ImageFetcher mImageFetcher;
	
	private int rowItemBackgroundColor, headerTextColor, headerBackgroundColor,
			titleTextColor, subtitleTextColor, detailTextColor;
	
	public PersonalizeDisplayListAdapter(final Activity context,
			THREAD_ROW_ITEMS[] threads, int rowItemBackgroundColor, int headerTextColor,
			int headerBackgroundColor, int titleTextColor, int subtitleTextColor, int detailTextColor) {
		this.context = context;
		this.threads = threads;
		
		this.rowItemBackgroundColor = rowItemBackgroundColor;
		this.headerTextColor = headerTextColor;
		this.headerBackgroundColor = headerBackgroundColor;
		this.titleTextColor = titleTextColor;
		this.subtitleTextColor = subtitleTextColor;
		this.detailTextColor = detailTextColor;
	}

	/**
	 * A null array is allowed and yields an empty list, because getCount returns 0 for it;
	 * notifyDataSetChanged makes the attached list rebind every visible row.
	 */
	public void setItems(THREAD_ROW_ITEMS[] threads) {
		this.threads = threads;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return threads != null ? threads.length : 0;
	}

	@Override
	public Object getItem(int position) {
		// There is no bounds check, so a position at or past threads.length throws instead of
		// returning null.
		return threads != null ? threads[position] : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// The two types match getItemViewType: 1 for the header at row 0 and 0 for every other
		// row.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Row 0 is the header, so its view is only ever recycled for row 0.
		return position == 0 ? 1 : 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		// Inflating with a null parent drops the root layout params declared in the XML, which is
		// why the lint warning is suppressed above.
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(
					R.layout.list_message_thread_item, null);
		}
		THREAD_ROW_ITEMS thread = (THREAD_ROW_ITEMS) getItem(position);
		RoundedImageView icon = (RoundedImageView) convertView
				.findViewById(R.id.list_message_thread_icon);
		// The placeholder is set on every bind, so a recycled view never keeps an earlier icon.
		icon.setImageResource(R.drawable.ic_contact_picture_holo_light);
		TextView lastSenderName = (TextView) convertView
				.findViewById(R.id.list_message_thread_text_sender_name);
		lastSenderName.setTextColor(titleTextColor);
		TextView lastMessageBody = (TextView) convertView
				.findViewById(R.id.list_message_thread_text_message_body);
		lastMessageBody.setTextColor(subtitleTextColor);
		TextView lastMessageDate = (TextView) convertView
				.findViewById(R.id.list_message_thread_text_timestamp);
		lastMessageDate.setTextColor(detailTextColor);
		TextView newMessagesCount = (TextView) convertView
				.findViewById(R.id.list_message_thread_text_notification_count);
		newMessagesCount.setVisibility(View.GONE);
		if (thread != null) {
			String lastMessage = thread.getSubtitle();
			lastSenderName.setText(thread.getTitle());
			lastMessageBody.setText(lastMessage);

			try {
				// The timestamp is built from the current clock rather than from the item, so
				// every row shows the same value; if formatting throws NumberFormatException, a
				// fixed string is shown instead.
				lastMessageDate.setText(StringUtils.getDateOrTimeString(
						new Date().getTime()));
			} catch (NumberFormatException nfe) {
				lastMessageDate.setText("4:30PM");
			}

		}
		
		// The normal row background is set first, and the header branch below overrides it for row
		// 0.
		convertView.setBackgroundColor(rowItemBackgroundColor);
		// The header changes (hidden icon, MATCH_PARENT width, padding, smaller text) are never
		// undone, but row 0 has its own view type, so normal rows are not handed this view.
		if(position == 0 && thread != null){
			icon.setVisibility(View.GONE);
			lastSenderName.setVisibility(View.VISIBLE);
			lastSenderName.setTextColor(headerTextColor);
			lastSenderName.setText(thread.getTitle());
			lastSenderName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expandable_list_selector, 0);
			lastSenderName.setCompoundDrawablePadding(20);
			lastSenderName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// The cast requires the title's parent in the layout to be a RelativeLayout.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lastSenderName.getLayoutParams();
			params.width = android.widget.RelativeLayout.LayoutParams.MATCH_PARENT;
			lastSenderName.setLayoutParams(params);
			lastSenderName.setTextSize(12);
			convertView.setBackgroundColor(headerBackgroundColor);
			convertView.setPadding(5, 5, 5, 5);
			lastMessageBody.setVisibility(View.GONE);
			lastMessageDate.setVisibility(View.GONE);
			newMessagesCount.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * getView does not use the fetcher.
	 */
	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	public void setImageFetcher(ImageFetcher mImageFetcher) {
		this.mImageFetcher = mImageFetcher;
	}
}
