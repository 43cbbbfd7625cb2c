/*
 * Backs a list of sticker sets in which each row shows a set's title, author and description, an
 * 80dp icon decoded from the assets of the set's first file, and a price label. Rows are inflated
 * once and then recycled through a ViewHolder stored in the view's tag. The list is replaced as a
 * whole, through the constructor or setItems.
 */
package com.syvotec.linx.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotec.linx.R;
import com.syvotec.linx.api.StickerSet;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.StickerUtils;

import java.util.ArrayList;

public class StickerSetAdapter extends BaseAdapter {

	/**
	 * Starts as an empty list, so getCount returns 0 before any items are supplied; setItems may
	 * still make it null, which getCount and getItem guard against.
	 */
	private ArrayList<StickerSet> stickerSets = new ArrayList<StickerSet>();
	private Activity context;
	

	public StickerSetAdapter(Activity context) {
		this.context = context;
	}

	public StickerSetAdapter(Activity context, ArrayList<StickerSet> messages) {
		this.context = context;
		this.stickerSets = messages;
	}
	@Override
	public int getCount() {
		return stickerSets != null ? stickerSets.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return stickerSets != null ? stickerSets.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Only swaps the reference, so the caller must call notifyDataSetChanged for the list to
	 * redraw.
	 */
	public void setItems(ArrayList<StickerSet> stickerSets) {
		this.stickerSets = stickerSets;
	}

	private class ViewHolder {
		TextView text1;
		TextView text2;
		TextView text3;
		TextView priceTag;
		ImageView icon;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StickerSet item = (StickerSet) getItem(position);
		LayoutInflater inflater = context.getLayoutInflater();
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.layout_sticker_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.text1 = (TextView) convertView.findViewById(R.id.textView1);
			viewHolder.text2 = (TextView) convertView.findViewById(R.id.textView2);
			viewHolder.text3 = (TextView) convertView.findViewById(R.id.textView3);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
			viewHolder.priceTag = (TextView) convertView.findViewById(R.id.button1);
			convertView.setTag(viewHolder);
		}

		// Read back from the tag in both branches, so a recycled row reuses the views it found
		// when it was first inflated.
		viewHolder = (ViewHolder) convertView.getTag();
		if (item != null) {
			viewHolder.text1.setText(item.title);
			viewHolder.text2.setText(item.author);
			viewHolder.text3.setText(item.description);
			// The same pixel size is passed as both width and height, so the icon is decoded into
			// an 80dp square.
			int width = context.getResources().getDimensionPixelSize(R.dimen.dp_80);
			// Needs at least one filename; the asset path is built as root dir / set root / items
			// dir / first file name.
			String tabIcon = item.filenames[0];
			Bitmap b = ImageUtils
					.getBitmapFromAsset(
							context,
							StickerUtils.STICKER_ROOT_DIR
									+ "/" + item.root + "/" + StickerUtils.STICKER_ITEMS_DIR + "/"
									+ tabIcon, width, width);
			
			viewHolder.icon.setImageBitmap(b);
			
			// A price of 0 or below shows "Free", while a price of 3 shows "3".
			if(item.price > 0) {
				viewHolder.priceTag.setText("" + item.price);
			} else {
				viewHolder.priceTag.setText("Free");
			}
		}
		return convertView;
	}
}
