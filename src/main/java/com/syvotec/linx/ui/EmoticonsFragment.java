/*
 * Shows a seven-column grid of emoji images built from a map of shortname to drawable id, passed
 * in the arguments under "emojis", and reports the tapped shortname to a listener. onCreateView
 * sets up the grid. onActivityCreated copies the map's keys, in iteration order, into a list and
 * attaches GridViewMenuAdapter, which decodes each cell's drawable at a fixed size. The listener
 * sits in a static field shared by every instance, and it reaches the adapter only if it is set
 * before onActivityCreated runs.
 */
package com.syvotec.linx.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvotec.linx.R;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class EmoticonsFragment extends SherlockFragment {

	private LinkedHashMap<String, Integer> emojiNormalShortnameResourceIdMap;
	/**
	 * Static, so setting it on one instance replaces it for all; the adapter keeps the value it
	 * had when it was created.
	 */
	protected static OnEmojiSelectedListener onEmojiSelectedListener = null;

	public interface OnEmojiSelectedListener {
		public void onEmojiSelected(String emoji);
	}

	public GridView top = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more, container, false);
		view.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		top = (GridView) view.findViewById(R.id.gridview);

		int padding = getResources().getDimensionPixelSize(R.dimen.dp_10);
		top.setPadding(padding, padding, padding, 0);
		top.setNumColumns(7);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Bundle b = getArguments();
		if (b != null) {
			try {
				// If the stored value is a HashMap rather than a LinkedHashMap, the cast fails and
				// the map is copied into a LinkedHashMap; the grid then follows the HashMap's
				// iteration order.
				emojiNormalShortnameResourceIdMap = (LinkedHashMap<String, Integer>) b.getSerializable("emojis");
			} catch (ClassCastException e) {
				emojiNormalShortnameResourceIdMap = new LinkedHashMap<String, Integer>(
						(HashMap<String, Integer>) b.getSerializable("emojis"));
			}
		}
		// Without arguments or an "emojis" entry, no adapter is set and the grid stays empty.
		if (emojiNormalShortnameResourceIdMap != null) {

			Set<Map.Entry<String, Integer>> entrySet = emojiNormalShortnameResourceIdMap.entrySet();
			// List position i maps to the i-th key, which getView and onSelect both use to look up
			// the shortname.
			ArrayList<String> entries = new ArrayList<String>(entrySet.size());
			Iterator<Map.Entry<String, Integer>> i = entrySet.iterator();
			while (i.hasNext()) {
				String key = i.next().getKey();
				entries.add(key);
			}
			top.setAdapter(new GridViewMenuAdapter(getActivity(), entries, onEmojiSelectedListener));
		}

		super.onActivityCreated(savedInstanceState);
	}

	public void setOnEmojiSelectedListener(OnEmojiSelectedListener l) {
		onEmojiSelectedListener = l;
	}

	public class GridViewMenuAdapter extends BaseAdapter {

		Context context;
		ArrayList<String> entries = null;
		OnEmojiSelectedListener listener = null;

		public GridViewMenuAdapter(Context c, ArrayList<String> v, OnEmojiSelectedListener l) {
			this.context = c;
			entries = v;
			listener = l;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the shortname.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (convertView == null) {
				LayoutInflater vi_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = vi_inflater.inflate(R.layout.emoticons_grid_item_layout, parent, false);

				ViewHolder vh = new ViewHolder();
				vh.menuIcon = (ImageView) vi.findViewById(R.id.main_gridview_imageView_menu);
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) vh.menuIcon.getLayoutParams();
				int margins = getResources().getDimensionPixelSize(R.dimen.dp_5);
				rlp.setMargins(margins, margins, margins, margins);
				vh.menuIcon.setLayoutParams(rlp);
				vi.setTag(vh);
			}
			ViewHolder vh = (ViewHolder) vi.getTag();

			int dimension = getResources().getDimensionPixelSize(R.dimen.dp_40);
			// Cleared first so that a recycled cell whose decode fails shows nothing instead of
			// the previous emoji.
			vh.menuIcon.setImageDrawable(null);

			// Out-of-memory and other decode failures are printed and leave the cell blank.
			try {
				Bitmap b = ImageUtils.decodeSampledBitmapFromResource(getResources(),
						emojiNormalShortnameResourceIdMap.get(entries.get(position)), dimension, dimension);
				vh.menuIcon.setImageBitmap(b);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A new click listener is attached on every bind so it captures the current position.
			vh.menuIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.d(getClass(), "EMOTICON-OnCLick");
					onSelect(position);
				}

			});
			return vi;
		}

		public void onSelect(int selection) {
			// With no listener set, taps do nothing.
			if (listener != null) {
				listener.onEmojiSelected(entries.get(selection));
			}
		}

		class ViewHolder {
			ImageView menuIcon;
		}
	}

	@Override
	public void onDestroyView() {
		// Drawables are unbound from the view tree before the superclass tears down the view.
		ImageUtils.unbindDrawables(getView());
		super.onDestroyView();
	}

}
