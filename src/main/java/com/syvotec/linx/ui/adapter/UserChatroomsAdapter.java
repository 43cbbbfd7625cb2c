/*
 * Shows a user's chat rooms as rows with the room name and a rounded icon, recycling row views
 * through a ViewHolder kept in each view's tag. The icon is fetched from the room icon URL with a
 * session key only once an ImageFetcher has been supplied. Tapping the icon starts a MucAsyncTask
 * on the serial executor for the room's JID, using the XMPP service set through setmBoundService.
 * Both of these are set from outside after construction, and they are read only when rows are
 * drawn or clicked.
 */
package com.syvotec.linx.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvotec.linx.R;
import com.syvotec.linx.api.Room;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.service.MucAsyncTask;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.RoundedImageView;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;

public class UserChatroomsAdapter extends BaseAdapter {

	private ArrayList<Room> items = new ArrayList<Room>();
	private Activity context;
	private XMPPService mBoundService;

	public UserChatroomsAdapter(Activity context) {
		this.context = context;
	}

	public UserChatroomsAdapter(Activity context, ArrayList<Room> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Room getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Also calls notifyDataSetChanged, so the list redraws as soon as the new rooms are set.
	 */
	public void setItems(ArrayList<Room> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	private class ViewHolder {
		TextView text1;
		RoundedImageView icon;
	}

	/**
	 * Optional; while it is null, getView leaves room icons unloaded.
	 */
	private ImageFetcher mImageFetcher;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Declared final so the click listener created below can capture this row's room.
		final Room item = getItem(position);
		LayoutInflater inflater = context.getLayoutInflater();
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.expandable_list_child_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.text1 = (TextView) convertView
					.findViewById(R.id.expandable_list_child_label);
			viewHolder.icon = (RoundedImageView) convertView
					.findViewById(R.id.expandable_list_child_icon);
			convertView.setTag(viewHolder);
		}

		viewHolder = (ViewHolder) convertView.getTag();
		
		if (item != null) {
			viewHolder.text1
					.setText(item.name);

			if (mImageFetcher != null) {
				// The URL is the room icon base, a slash, the room name and "/icon/", passed
				// through generateURLWithSessionKey; room "lobby" gives MUC_ICON_URL +
				// "/lobby/icon/" with the session key added.
				mImageFetcher.loadImage(RestUrlGenerator
						.generateURLWithSessionKey(RestUrlGenerator.MUC_ICON_URL
								+ "/"
								+ item.name + "/icon/"), viewHolder.icon);
			}
			
			// A new listener replaces the old one on each bind, so a recycled row always acts on
			// the room it currently shows.
			viewHolder.icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Logger.d("WHALA!", "RoomJid: " + JidUtils.getRoomJid(item.name));
					// mBoundService is read when the click happens, not when the row is bound, so
					// setting it later still applies to rows already on screen.
					AsyncTaskExecutionHelper.executeSerial(new MucAsyncTask(context, 7, mBoundService, null, null, null), JidUtils.getRoomJid(item.name));
				}
			});
		}

		return convertView;
	}

	public interface OnMuteClickListener {
		void onMute(String s, boolean state, TextView textView1);
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	public void setImageFetcher(ImageFetcher mImageFetcher) {
		this.mImageFetcher = mImageFetcher;
	}

	public void setmBoundService(XMPPService mBoundService) {
		this.mBoundService = mBoundService;
	}
}
