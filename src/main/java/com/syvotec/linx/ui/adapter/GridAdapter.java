package com.syvotec.linx.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotec.linx.R;
import com.syvotec.linx.api.StickerSet;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.util.StickerUtils;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.util.bitmap.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's grids, chosen by the mode given to the constructor:
 * 0 the More screen, 2 the add options of a chat, 7 the same options in an SMS chat (only Quick
 * Texts can be picked there), 4 the Discover People screen and 9 the add options of a group chat
 * show setList's labels, each with an icon; 8 shows setList's emoji shortnames as emoji images;
 * 1 shows the stickers of setStickerSet's set. getItem gives the label, the shortname or, for a
 * sticker, its asset path (the form a sticker message carries).
 */
public class GridAdapter extends BaseAdapter {

	private static final int MODE_MORE = 0;
	private static final int MODE_STICKERS = 1;
	private static final int MODE_MESSAGE_OPTIONS = 2;
	private static final int MODE_DISCOVER_PEOPLE = 4;
	private static final int MODE_SMS_MESSAGE_OPTIONS = 7;
	private static final int MODE_EMOJI_SUGGESTIONS = 8;
	private static final int MODE_GROUPCHAT_OPTIONS = 9;

	/** Position of Quick Texts in R.array.MessageAddOptions, the one SMS chats can use. */
	private static final int QUICK_TEXTS_POSITION = 2;

	/** Position of LinxMatch in R.array.DiscoverPeopleItems (DiscoverPeopleActivity.GRID_ITEM_LINXMATCH). */
	private static final int LINXMATCH_POSITION = 1;

	/** Icons in the order of R.array.MoreItems (profile, settings, discover people, stickers, apps, games, partners). */
	private static final int[] MORE_ICONS = { R.drawable.ic_contact_picture_holo_light,
			android.R.drawable.ic_menu_preferences, android.R.drawable.ic_menu_search, R.drawable.emo_1f604,
			android.R.drawable.ic_menu_more, R.drawable.extras_games, R.drawable.partner_smart };

	/** Icons in the order of R.array.MessageAddOptions (gallery, camera, quick texts, stickers). */
	private static final int[] MESSAGE_OPTION_ICONS = { android.R.drawable.ic_menu_gallery,
			android.R.drawable.ic_menu_camera, android.R.drawable.ic_menu_edit, R.drawable.emo_1f604 };

	/** Icons in the order of R.array.GroupChatAddOptions (photo, camera, games). */
	private static final int[] GROUPCHAT_OPTION_ICONS = { android.R.drawable.ic_menu_gallery,
			android.R.drawable.ic_menu_camera, R.drawable.extras_games };

	/**
	 * Icons in the order of R.array.DiscoverPeopleItems (search, LinxMatch, phone contacts,
	 * Facebook invites, recommended, nearby people).
	 */
	private static final int[] DISCOVER_PEOPLE_ICONS = { android.R.drawable.ic_menu_search, R.drawable.emo_2764,
			R.drawable.ic_phonecontact, android.R.drawable.ic_menu_share, android.R.drawable.star_big_on,
			android.R.drawable.ic_menu_mylocation };

	public interface OnStickerItemSelectedListener {
		/** @param filename the sticker's asset path */
		void onItemSelected(String filename);
	}

	private Context mContext;
	private int mode;
	private List<String> list = new ArrayList<String>();
	private StickerSet stickerSet;
	private ImageFetcher mImageFetcher;

	public GridAdapter(Context c, int mode) {
		mContext = c;
		this.mode = mode;
	}

	public void setList(List<String> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public void setStickerSet(StickerSet stickerSet) {
		this.stickerSet = stickerSet;
		notifyDataSetChanged();
	}

	public void setmImageFetcher(ImageFetcher mImageFetcher) {
		this.mImageFetcher = mImageFetcher;
	}

	@Override
	public int getCount() {
		if (mode == MODE_STICKERS) {
			return stickerSet != null && stickerSet.filenames != null ? stickerSet.filenames.length : 0;
		}
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		if (mode == MODE_STICKERS) {
			return StickerUtils.STICKER_ROOT_DIR + "/" + stickerSet.root + "/" + StickerUtils.STICKER_ITEMS_DIR + "/"
					+ stickerSet.filenames[position];
		}
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mode != MODE_SMS_MESSAGE_OPTIONS;
	}

	@Override
	public boolean isEnabled(int position) {
		// Pictures and stickers cannot go out by SMS, so an SMS chat offers Quick Texts only.
		return mode != MODE_SMS_MESSAGE_OPTIONS || position == QUICK_TEXTS_POSITION;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mode == MODE_STICKERS || mode == MODE_EMOJI_SUGGESTIONS) {
			return getImageView(position, convertView, parent);
		}

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_layout, parent, false);
		}
		View container = convertView.findViewById(R.id.grid_container);
		TextView title = (TextView) convertView.findViewById(R.id.grid_title);
		ImageView logo = (ImageView) convertView.findViewById(R.id.grid_logo);

		String label = list.get(position);
		// LinxMatch is marked new until the first-time flag is cleared; the screen redraws the
		// grid then.
		if (mode == MODE_DISCOVER_PEOPLE && position == LINXMATCH_POSITION
				&& CoreApplication.getBooleanPrefsValue("chatlinx_first_time", true)) {
			label = label + " (" + mContext.getString(R.string.grid_item_new) + ")";
		}
		title.setText(label);

		int[] icons = getIcons();
		if (icons != null && position < icons.length) {
			logo.setImageResource(icons[position]);
		} else {
			logo.setImageDrawable(null);
		}

		// Also resets a background the host cleared while the cell was shown.
		container.setBackgroundResource(R.drawable.grid_orange_selector);
		container.setAlpha(isEnabled(position) ? 1f : 0.4f);
		return convertView;
	}

	private int[] getIcons() {
		switch (mode) {
			case MODE_MORE:
				return MORE_ICONS;
			case MODE_MESSAGE_OPTIONS:
			case MODE_SMS_MESSAGE_OPTIONS:
				return MESSAGE_OPTION_ICONS;
			case MODE_DISCOVER_PEOPLE:
				return DISCOVER_PEOPLE_ICONS;
			case MODE_GROUPCHAT_OPTIONS:
				return GROUPCHAT_OPTION_ICONS;
			default:
				return null;
		}
	}

	/** A cell with only an image: a sticker from the assets or an emoji for its shortname. */
	private View getImageView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.emoticons_grid_item_layout, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.main_gridview_imageView_menu);
		Bitmap bitmap = null;
		try {
			if (mode == MODE_STICKERS) {
				int size = mContext.getResources().getDimensionPixelSize(R.dimen.dp_80);
				bitmap = ImageUtils.getBitmapFromAsset(mContext, (String) getItem(position), size, size);
			} else {
				Integer resId = TextFormatter.emojiNormalShortnameResIdMap.get(list.get(position));
				if (resId != null) {
					int size = mContext.getResources().getDimensionPixelSize(R.dimen.dp_40);
					bitmap = ImageUtils.decodeSampledBitmapFromResource(mContext.getResources(), resId, size, size);
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		imageView.setImageBitmap(bitmap);
		return convertView;
	}
}
