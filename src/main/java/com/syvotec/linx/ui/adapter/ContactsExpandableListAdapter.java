/*
 * Turns an ordered list of group names and a map from each name to its contacts into header and
 * child rows for an expandable list. Group positions come from the names list, and each name is
 * the key for that group's contacts. A mode fixed at construction decides whether child rows show
 * an invite button, a single-choice checkbox or multiple-choice checkboxes. Selections build up in
 * one list shared by all rows, read through getCheckItems. Names must be added through addGroup or
 * setGroups before addChildren, because addChildren finds the map key by group position.
 */
package com.syvotec.linx.ui.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.ui.ContactsFragment;
import com.syvotec.linx.ui.LinxDialogFragment;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.TelephonyInfo;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.util.emoji.EmojioneUtils;
import com.syvotec.linx.view.RoundedImageView;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.roster.packet.RosterPacket;

/**
 * Contacts are found by group name, so two groups with the same name share one contact list and
 * show the same rows.
 */
public class ContactsExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Kept as an Activity because rows need its layout inflater and assets, and the icon click
	 * casts it to SherlockFragmentActivity.
	 */
	private Activity context;
	/**
	 * Display order comes from groups, not from this map; a group whose name has no entry here
	 * counts as empty.
	 */
	private Map<String, List<Contact>> contactGroups;
	private List<String> groups;
	/**
	 * MODE_INVITE has no branch of its own in getChildView; it falls to the final branch, which
	 * shows the invite button.
	 */
	public static final int MODE_REGULAR = 0;
	public static final int MODE_INVITE = 1;
	public static final int MODE_SELECT = 2;
	public static final int MODE_MULTIPLE_SELECT = 3;
	private int mode;
	private SharedPreferences sharedPreferences;
	/**
	 * Holds the selection for every row; because rows are recycled, each bind restores the
	 * checkbox from this list. contains and remove rely on Contact equality.
	 */
	private ArrayList<Contact> itemChecked = new ArrayList<Contact>();
	private OnInviteClickListener onInviteClickListener;
	private OnSeeAllClickListener onSeeAllClickListener;
	private ImageFetcher mImageFetcher;
	/**
	 * Used only in MODE_SELECT to find and clear the box that was clicked before.
	 */
	private CheckBox lastSelectedCheckBox;
	private Resources resources;

	/**
	 * Starts with empty, non-null names and map, ready for addGroup or setGroups.
	 */
	public ContactsExpandableListAdapter(Activity context, int mode) {

		this.context = context;
		this.mode = mode;

		groups = new ArrayList<String>();
		contactGroups = new LinkedHashMap<String, List<Contact>>();

		resources = context.getResources();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

	}

	/**
	 * Stores the caller's list and map references, so addGroup, setGroups and addChildren change
	 * the caller's collections too.
	 */
	public ContactsExpandableListAdapter(Activity context, List<String> groups, Map<String, List<Contact>> contactGroups, int mode) {

		this.context = context;
		this.contactGroups = contactGroups;
		this.groups = groups;
		this.mode = mode;
		resources = context.getResources();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

	}

	/**
	 * Returns the live selection list, so changes the caller makes to it show up in the rows.
	 */
	public ArrayList<Contact> getCheckItems() {
		return itemChecked;
	}

	/**
	 * groups can only be null here if the second constructor was given null.
	 */
	public void addGroup(final String group) {
		if (groups == null) {
			groups = new ArrayList<String>();
		}
		groups.add(group);
		notifyDataSetChanged();
	}

	/**
	 * Appends rather than replaces: with groups ["A"], setGroups(["B","C"]) gives ["A","B","C"],
	 * and calling it twice repeats names.
	 */
	public void setGroups(final List<String> _groups) {
		if (groups == null) {
			groups = new ArrayList<String>();
		}
		groups.addAll(_groups);
		notifyDataSetChanged();
	}

	/**
	 * position must already exist in groups, or get throws; a second call for the same group
	 * replaces its list.
	 */
	public void addChildren(final int position, final List<Contact> contacts) {
		if (contactGroups == null) {
			contactGroups = new LinkedHashMap<String, List<Contact>>();
		}
		contactGroups.put(groups.get(position), contacts);
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		// Out-of-range or empty groups give null, because getChildrenCount returns 0 when there is
		// no list for the name.
		return childPosition < getChildrenCount(groupPosition) ? contactGroups.get(groups.get(groupPosition)).get(childPosition) : null;
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		return childPosition;
	}

	public void unCheckAll() {
		for (int i = 0; i < getGroupCount(); i++) {
			for (int j = 0; j < getChildrenCount(i); j++) {
			}
		}
	}

	/**
	 * Fills a 64×64 bitmap with color and draws the text upper-cased in white, centred both ways.
	 */
	@SuppressLint("DefaultLocale")
	public Bitmap drawText(final String text, final int color) {

		final int textWidth = 64;

		final Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.RGB_565);

		final Canvas c = new Canvas(b);

		final Paint paint = new Paint();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		c.drawPaint(paint);

		final Typeface tf = Typeface.createFromAsset(context.getAssets(), "essai.ttf");

		final TextPaint tp = new TextPaint();

		tp.setColor(android.graphics.Color.WHITE);
		tp.setTypeface(tf);
		tp.setTextSize(42);
		// Horizontal centring: if the upper-cased text measures 30 px, x = (64 − 30) / 2 = 17.
		final float textBaseX = (textWidth - tp.measureText(text.toUpperCase())) / 2.0f;
		final Rect bounds = new Rect();
		paint.getTextBounds(text, 0, 1, bounds);
		// Vertical centring: ascent is negative, so the baseline is 32 minus half of (descent +
		// ascent), which puts it below the middle by about half the glyph height.
		final float textBaseY = c.getHeight() / 2 - (tp.descent() + tp.ascent()) / 2;
		c.drawText(text.toUpperCase(), textBaseX, textBaseY, tp);

		return b;
	}

	@SuppressLint("InflateParams")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
		final String group = (String) getGroup(groupPosition);

		final Contact contact = (Contact) getChild(groupPosition, childPosition);

		LayoutInflater inflater;

		inflater = context.getLayoutInflater();

		// An empty group returns no child view.
		if (getChildrenCount(groupPosition) == 0) {
			return null;
		}
		else {

			// Inflated and looked up only when no recycled view is given; the holder on the tag is
			// reused after that.
			if (convertView == null) {
				final int layout = R.layout.expandable_list_child_item;

				convertView = inflater.inflate(layout, null);
				final ViewHolder viewHolder = new ViewHolder();

				viewHolder.text1 = (TextView) convertView.findViewById(R.id.expandable_list_child_label);

				viewHolder.text3 = (TextView) convertView.findViewById(R.id.expandable_list_child_detail2);

				viewHolder.text4 = (TextView) convertView.findViewById(R.id.expandable_list_child_detail3);

				viewHolder.icon = (RoundedImageView) convertView.findViewById(R.id.expandable_list_child_icon);

				viewHolder.inviteBtn = (Button) convertView.findViewById(R.id.expandable_list_child_invite_btn);

				viewHolder.rowDivider = (View) convertView.findViewById(R.id.rowDivider);

				convertView.setTag(viewHolder);

			}

			final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

			// Listeners are set again on every bind, so they capture this row's contact and
			// checkbox, not those of the view's earlier use.
			if (mode == ContactsExpandableListAdapter.MODE_SELECT) {
				viewHolder.inviteBtn.setVisibility(View.GONE);

				// The checkbox is not in ViewHolder, so it is looked up on each bind.
				final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setTag(contact);
				// The tag is kept as the bound contact so the click handler can get back the
				// previous row's contact.
				checkBox.setChecked(itemChecked.contains(contact));
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						Logger.i("onClick isChecked: " + checkBox.isChecked());
						// Single choice: unchecking the previous box and clearing the selection
						// leaves at most one contact in itemChecked. A re-added contact comes from
						// the box's tag, which holds the contact it was last bound to.
						if (lastSelectedCheckBox != null) {
							lastSelectedCheckBox.setChecked(false);

							final Contact lastContact = (Contact) lastSelectedCheckBox.getTag();
							itemChecked.clear();

							// Clicking the box that is already selected: the click turns it off,
							// this branch turns it back on and puts its contact back, so the
							// single selection cannot be cleared by clicking the same box again.
							if (lastSelectedCheckBox == checkBox && !checkBox.isChecked()) {
								lastSelectedCheckBox.setChecked(true);
								if (!itemChecked.contains(lastContact)) {
									itemChecked.add(lastContact);
								}
							}
						}

						lastSelectedCheckBox = checkBox;
						if (!checkBox.isChecked()) {
							if (itemChecked.contains(contact)) {
								itemChecked.remove(contact);
							}
						}
						else {
							if (!itemChecked.contains(contact)) {
								itemChecked.add(contact);
							}
						}

						for (final Contact contact : itemChecked) {
							Logger.i("Contact: " + contact.displayname);
						}
					}
				});
				// A click anywhere on the row goes through the checkbox, so the row and the box
				// change the selection the same way.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						checkBox.performClick();
					}
				});
			}
			else if (mode == ContactsExpandableListAdapter.MODE_MULTIPLE_SELECT) {
				viewHolder.inviteBtn.setVisibility(View.GONE);

				final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setButtonDrawable(R.drawable.checkbox_blue_selector);
				// The old listener is removed before setChecked, so restoring state on a recycled
				// row does not toggle itemChecked for the wrong contact.
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(itemChecked.contains(contact));
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						// Flips membership instead of reading isChecked, so it stays in step only
						// while each change comes from a single user toggle.
						if (itemChecked.contains(contact)) {
							itemChecked.remove(contact);
						}
						else {
							itemChecked.add(contact);
						}

					}
				});
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						checkBox.performClick();
					}
				});
			}
			else if (mode == ContactsExpandableListAdapter.MODE_REGULAR) {
				// In regular mode, the invite button appears only in the "Phone" group, and only
				// while SMS is disabled.
				if (group.equals("Phone") && !CoreApplication.SMS_ENABLED) {
					viewHolder.inviteBtn.setVisibility(View.VISIBLE);
				}
				else {
					viewHolder.inviteBtn.setVisibility(View.GONE);
				}
			}
			else {
				// Covers MODE_INVITE and any other mode value.
				viewHolder.inviteBtn.setVisibility(View.VISIBLE);
			}
			viewHolder.icon.setClickable(false);

			if (contact != null) {

				// An empty display name falls back to the name that JidUtils takes from the jid.
				if (TextUtils.isEmpty(contact.displayname)) {
					viewHolder.text1.setText(JidUtils.getName(contact.jid));
				}
				else {
					viewHolder.text1.setText((contact.displayname));
				}

				// Hidden by default; only phone rows that pass the checks below show it again.
				viewHolder.text4.setVisibility(View.GONE);

				final String groupName = (String) getGroup(groupPosition);
				// Phone rows hide the avatar and show the jid as detail. text4 is shown when the
				// mode is not invite, the number is valid for the region and is a smart number,
				// and it is not listed in ContactsFragment.contactsWOFreeSMS.
				if (!TextUtils.isEmpty(groupName) && groupName.equals("Phone")) {
					viewHolder.icon.setVisibility(View.GONE);
					viewHolder.text3.setText(contact.jid);
					if (mode != ContactsExpandableListAdapter.MODE_INVITE && TelephonyInfo.isValidNumberForRegion(contact.number) && TelephonyInfo.isSmartNumber(contact.number)) {
						if ((ContactsFragment.contactsWOFreeSMS != null) && ContactsFragment.contactsWOFreeSMS.contains(contact.number)) {
							viewHolder.text4.setVisibility(View.GONE);
						}
						else {
							viewHolder.text4.setVisibility(View.VISIBLE);
						}
					}
				}
				else {
					viewHolder.icon.setVisibility(View.VISIBLE);
					convertView.setPadding(0, 0, 0, 0);

					// Picture choice: with no fetcher or no photoId, the placeholder; for a jid
					// that JidUtils.equalsLINX matches, the app icon; for photoId "NONE", the
					// placeholder; otherwise a preview loaded from the photo URL.
					if ((mImageFetcher != null) && !TextUtils.isEmpty(contact.photoId)) {
						Logger.d("WHAT contact.photoId: " + contact.photoId);
						if (!TextUtils.isEmpty(contact.jid) && JidUtils.equalsLINX(contact.jid)) {
							try {
								viewHolder.icon.setImageResource(R.drawable.ic_launcher);
							} catch (final OutOfMemoryError e) {
								e.printStackTrace();

							} catch (final Exception e) {
								e.printStackTrace();
							}
						}
						else if (!contact.photoId.equals("NONE")) {
							mImageFetcher.loadImage(RestUrlGenerator.generatePhotoPreviewUrl(contact.photoId), viewHolder.icon);
						}
						else {
							viewHolder.icon.setImageResource(R.drawable.ic_contact_picture_holo_light);
						}
					}
					else {
						viewHolder.icon.setImageResource(R.drawable.ic_contact_picture_holo_light);
					}
					// Only group positions 3 and 4 open the dialog. It gets the group position
					// under "mode" and the contact as a parcelable.
					if (groupPosition > 0) {
						viewHolder.icon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								Logger.d("WHAT groupPosition: " + groupPosition);

								if ((groupPosition == 4) || (groupPosition == 3)) {

									final SherlockFragmentActivity activity = (SherlockFragmentActivity) context;

									final FragmentManager fm = activity.getSupportFragmentManager();
									final LinxDialogFragment newFragment = new LinxDialogFragment();
									final Bundle b = new Bundle();
									b.putInt("mode", groupPosition);
									b.putParcelable("contact", contact);
									newFragment.setArguments(b);
									newFragment.show(fm, "dialog");
								}
							}
						});
					}

					// A roster type of "from" shows "Invite Received", and "to" or "none" show
					// nothing. Any other type, such as both, shows the contact's about text with
					// emoji.
					if (!TextUtils.isEmpty(contact.roster_entry_type)) {
						String rosterType;
						if (contact.roster_entry_type.equals(RosterPacket.ItemType.to.toString())) {
							rosterType = "";
						}
						else if (contact.roster_entry_type.equals(RosterPacket.ItemType.from.toString())) {
							rosterType = "Invite Received";
						}
						else if (contact.roster_entry_type.equals(RosterPacket.ItemType.none.toString())) {
							rosterType = "";
						}
						else {
							rosterType = contact.about;
						}

						if (!TextUtils.isEmpty(rosterType)) {
							viewHolder.text3.setText(TextFormatter.getSmiledText(context, rosterType, 0, rosterType.length(), "#ffb70000", EmojioneUtils.EmojiSize.SMALL));
						}
						else {
							viewHolder.text3.setText("");
						}

					}
					else {
						// With no roster type, the detail shows the value that
						// CoreApplication.getPrefsValue returns for "about", not the contact's own
						// text.
						final String status = CoreApplication.getPrefsValue("about");
						if (!TextUtils.isEmpty(status)) {
							viewHolder.text3.setText(TextFormatter.getSmiledText(context, status, 0, status.length(), "#ffb70000", EmojioneUtils.EmojiSize.SMALL));
						}
						else {
							viewHolder.text3.setText("");
						}
					}

				}
				
				// Bound again on each row so the callback gets this row's contact.
				if ((viewHolder.inviteBtn != null) && (onInviteClickListener != null)) {

					viewHolder.inviteBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							onInviteClickListener.onInviteClick(contact);
						}
					});
				}

			}
			// Colors are read from preferences on every bind, so a changed preference shows on the
			// next redraw; CoreApplication supplies the defaults.
			final int itemBackgroundColor = sharedPreferences.getInt("display_list_row_item_background_color", CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_background_color"));
			final int titleTextColor = sharedPreferences.getInt("display_list_row_item_title_text_color", CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_title_text_color"));
			final int detailTextColor = sharedPreferences.getInt("display_list_row_item_detail_text_color", CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_detail_text_color"));
			final int headerDividerColor = sharedPreferences.getInt("display_list_row_header_divider_background_color", CoreApplication.getDefaultColorOrDrawableResource("display_list_row_header_divider_background_color"));
			viewHolder.rowDivider.setBackgroundColor(headerDividerColor);
			viewHolder.text1.setTextColor(titleTextColor);
			viewHolder.text3.setTextColor(detailTextColor);

			// States are matched in the order added, and the empty state set matches everything,
			// so it must stay last or pressed and focused would never show.
			final StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(resources.getColor(R.color.orange_button_bg)));
			states.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(resources.getColor(R.color.orange_button_bg)));
			states.addState(new int[] {}, new ColorDrawable(itemBackgroundColor));

			// setBackground exists only from API 16; older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				convertView.setBackground(states);
			}
			else {
				convertView.setBackgroundDrawable(states);
			}
			return convertView;
		}
	}

	/**
	 * Caches the child row's subviews so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView text1;
		TextView text3, text4;
		RoundedImageView icon;
		Button inviteBtn;
		View rowDivider;
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		// Returns 0 when either collection is null, the group name is empty or the map has no list
		// for it.
		if ((groups != null) && (contactGroups != null)) {
			final String groupName = groups.get(groupPosition);
			if (!TextUtils.isEmpty(groupName) && (contactGroups.get(groupName) != null)) {
				return contactGroups.get(groups.get(groupPosition)).size();
			}
		}
		return 0;

	}

	@Override
	public Object getGroup(final int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
		View values;
		// A header is drawn only when there is more than one group and this group has children.
		// Otherwise an empty FrameLayout stands in, so no header shows. convertView is not reused,
		// so every call inflates a new header.
		if ((getGroupCount() > 1) && (getChildrenCount(groupPosition) > 0)) {
			final String groupName = (String) getGroup(groupPosition);

			final LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			values = infalInflater.inflate(R.layout.expandable_list_group_item, parent, false);

			final int headerTextColor = sharedPreferences.getInt("display_list_row_item_header_text_color", CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_header_text_color"));
			final int detailTextColor = sharedPreferences.getInt("display_list_row_item_detail_text_color", CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_detail_text_color"));
			final int itemDividerColor = sharedPreferences.getInt("display_list_row_items_divider_background_color", CoreApplication.getDefaultColorOrDrawableResource("display_list_row_items_divider_background_color"));
			final View rowDivider = (View) values.findViewById(R.id.rowDivider);
			rowDivider.setBackgroundColor(itemDividerColor);
			final TextView item = (TextView) values.findViewById(R.id.expandable_list_group_label);

			item.setTextColor(headerTextColor);
			if (groupPosition == 0) {
				item.setText(groupName);
			}
			else {
				// Headers after the first show their count, e.g. "Friends (5)"; position 0 shows
				// the name alone.
				item.setText(groupName + (getChildrenCount(groupPosition) > 0 ? " (" + getChildrenCount(groupPosition) + ")" : ""));
			}
			final TextView seeAll = (TextView) values.findViewById(R.id.expandable_list_group_see_all);
			seeAll.setTextColor(detailTextColor);
			// "See all" stays visible only for the groups named by the contacts_group1 and
			// contacts_group2 strings.
			if (!groupName.equals(context.getString(R.string.contacts_group1)) && !groupName.equals(context.getString(R.string.contacts_group2))) {
				seeAll.setVisibility(View.GONE);
			}
			seeAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The listener is read at click time, so it can be set after the headers have
					// been built.
					if (onSeeAllClickListener != null) {
						onSeeAllClickListener.onSeeAllClick(groupPosition);
					}
				}
			});
			final int headerItemBackgroundColor = sharedPreferences.getInt("display_list_row_item_header_background_color", CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_header_background_color"));
			values.setBackgroundColor(headerItemBackgroundColor);

		}
		else {
			final FrameLayout layout = new FrameLayout(context);
			values = layout;
			layout.setTag(999);
		}
		return values;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return true;
	}

	public OnInviteClickListener getOnInviteClickListener() {
		return onInviteClickListener;
	}

	public void setOnInviteClickListener(final OnInviteClickListener onInviteClickListener) {
		this.onInviteClickListener = onInviteClickListener;
	}

	public OnSeeAllClickListener getOnSeeAllClickListener() {
		return onSeeAllClickListener;
	}

	public void setOnSeeAllClickListener(final OnSeeAllClickListener onSeeAllClickListener) {
		this.onSeeAllClickListener = onSeeAllClickListener;
	}

	/**
	 * Receives the contact of the row whose invite button was pressed.
	 */
	public static interface OnInviteClickListener {
		public void onInviteClick(Contact contact);
	}

	/**
	 * Receives the position of the group whose "See all" was clicked.
	 */
	public static interface OnSeeAllClickListener {
		public void onSeeAllClick(int groupPosition);
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	/**
	 * Until this is set, non-phone rows show only the placeholder or the app icon, and no photo is
	 * fetched.
	 */
	public void setImageFetcher(final ImageFetcher mImageFetcher) {
		this.mImageFetcher = mImageFetcher;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

}
