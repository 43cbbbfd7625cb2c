package com.syvotec.linx.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotec.linx.ui.RoomInfoFragment;

import java.util.ArrayList;

/**
 * Lists a room's information rows (ChatroomInfoDB: LABEL, VALUE) as "label: value" in the
 * layout's android.R.id.title. The rows RoomInfoFragment shows in its header (description, owner,
 * owner photo id) are left out.
 */
public class ChatroomInfoCursorAdapter2 extends SimpleCursorAdapter {

	/** Cursor positions of the rows shown, in cursor order. */
	private final ArrayList<Integer> shownRows = new ArrayList<Integer>();

	public ChatroomInfoCursorAdapter2(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		findShownRows(c);
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// The rows are found first, because swapping notifies the list, which reads getCount.
		findShownRows(c);
		return super.swapCursor(c);
	}

	private void findShownRows(Cursor c) {
		shownRows.clear();
		if (c != null && c.moveToFirst()) {
			int labelIndex = c.getColumnIndex("LABEL");
			do {
				String label = c.getString(labelIndex);
				if (!RoomInfoFragment.INFO_Description.equalsIgnoreCase(label)
						&& !RoomInfoFragment.INFO_Owner.equalsIgnoreCase(label)
						&& !RoomInfoFragment.INFO_Owner_Photo_ID.equalsIgnoreCase(label)) {
					shownRows.add(c.getPosition());
				}
			} while (c.moveToNext());
		}
	}

	@Override
	public int getCount() {
		return getCursor() == null ? 0 : shownRows.size();
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(shownRows.get(position));
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(shownRows.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(shownRows.get(position), convertView, parent);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String label = cursor.getString(cursor.getColumnIndex("LABEL"));
		String value = cursor.getString(cursor.getColumnIndex("VALUE"));
		((TextView) view.findViewById(android.R.id.title)).setText(label + ": " + (value != null ? value : ""));
	}
}
