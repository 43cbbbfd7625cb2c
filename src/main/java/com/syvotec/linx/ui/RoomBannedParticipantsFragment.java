/*
 * Lists the nicknames banned from a chatroom and lets the user lift a ban. The room arrives as the
 * "room" parcelable argument; its bannedOccupants strings become Contact rows in a
 * ContactsListAdapter, with an ImageFetcher for avatars and a search bar revealed by overscrolling
 * at the top. While the fragment is started, a receiver watches participant broadcasts for this
 * room and appends newly banned nicknames. Unbanning asks for confirmation, then runs a serial
 * MucAsyncTask through the hosting ChatroomInfoActivity's bound service and, on success, removes
 * the nickname from both the rows and the room. refreshList lets the host swap in a new room and
 * rebuild the rows.
 */
package com.syvotec.linx.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.service.MucAsyncTask;
import com.syvotec.linx.ui.adapter.ContactsListAdapter;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.CustomEditText;
import com.syvotec.linx.view.OverScrollListView;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class RoomBannedParticipantsFragment extends SherlockFragment {

	ContactsListAdapter adapter;
	private Chatroom chatroom;
	private ArrayList<Contact> blockedOccupants;
	RelativeLayout searchViewHolder;
	CustomEditText searchEditText;
	OverScrollListView list;

	// images
	private ImageFetcher mImageFetcher;
	/**
	 * Thumbnail size in pixels from the dp_80 dimension, used both for fetching and for the
	 * rounded placeholder.
	 */
	private int mImageThumbSize;

	public RoomBannedParticipantsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the messages screen layout; its views are looked up in onActivityCreated, once
		// getView is available.
		View v = inflater.inflate(R.layout.fragment_messages, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		list = (OverScrollListView) getView().findViewById(R.id.fragment_messages_listView);
		searchViewHolder = (RelativeLayout) getView().findViewById(R.id.layout_search_linearlayout);
		searchEditText = (CustomEditText) getView().findViewById(R.id.search_edittext);
		searchEditText.setHint(getString(R.string.search_contacts_hint));
		searchViewHolder.setVisibility(View.GONE);

		// Overscroll callbacks are used only from Gingerbread on. There the search bar stays
		// hidden until an overscroll reports y below 1 while the first row is visible; older
		// devices show it at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			list.setOverScrollListener(new OverScrollListView.OverScrollListener() {
				@Override
				public void onOverScroll(int x, int y, boolean clampedX, boolean clampedY) {
					if (y < 1 && list.getFirstVisiblePosition() == 0) {
						searchViewHolder.setVisibility(View.VISIBLE);
					}
				}
			});
		} else {
			searchViewHolder.setVisibility(View.VISIBLE);
		}

		/** images stuff */
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_80);
		mImageFetcher = new ImageFetcher(getActivity().getBaseContext(), mImageThumbSize);
		mImageFetcher.setLoadingRoundedImage(R.drawable.ic_contact_picture_holo_light, mImageThumbSize);
		// Attaches the shared cache parameters through the activity's fragment manager so
		// thumbnails can be reused.
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), CoreApplication.getImageCacheParams(getActivity().getBaseContext()));

		Bundle b = getArguments();
		// The adapter is always created and set on the list, so the screen shows an empty list
		// when no room or ban list was given; blockedOccupants then stays null.
		adapter = new ContactsListAdapter(getActivity(), 2);
		adapter.setImageFetcher(mImageFetcher);

		if (b != null) {
			chatroom = b.getParcelable("room");

			if (chatroom != null && chatroom.bannedOccupants != null) {
				adapter.setChatroom(chatroom);
				blockedOccupants = getBlockedOccupants(chatroom.bannedOccupants);
				adapter.setItems(blockedOccupants);
				adapter.setOnUnbanClickListener(new ContactsListAdapter.OnUnbanClickListener() {
					@Override
					public void onUnban(String nickName) {
						// The adapter reports only the nickname, so the occupant JID is rebuilt as
						// room JID, slash, nickname; room roomjid with nick bob gives roomjid/bob.
						String jidWRoom = chatroom.jid + "/" + nickName;
						confirmUnban(jidWRoom);
					}
				});
			}
		}

		list.setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.d("banned", "OnStart()");

		// Registered in onStart and unregistered in onStop, so updates arrive only while the
		// fragment is visible.
		getActivity().registerReceiver(chatroomBannedOccupantsReceiver, new IntentFilter(
				"com.syvotec.linx.action.XMPP.ACTION_CHATROOM_PARTICIPANTS"));
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.d("banned", "OnStop()");
		getActivity().unregisterReceiver(chatroomBannedOccupantsReceiver);
	}

	private final BroadcastReceiver chatroomBannedOccupantsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				// The extras default to available and affiliation -1, so a broadcast missing them
				// never adds a row. Any exception is only printed.
				if (intent != null && adapter != null) {
					String nick = intent.getStringExtra("contact");
					String roomJid = intent.getStringExtra("room");
					boolean isAvailable = intent.getBooleanExtra("available", true);
					int affiliation = intent.getIntExtra("affiliation", -1);

					Logger.d("banned", "IsAvailable: " + isAvailable + " Nick: " + nick + " roomJid: " + roomJid + " affiliation: " + affiliation);

					// Only broadcasts naming this room and a nickname count; an unavailable
					// occupant with affiliation 0 is appended unless a row with the same unique_id
					// exists, which keeps duplicates out.
					if (chatroom != null && !TextUtils.isEmpty(nick) && chatroom.jid.equals(roomJid)) {
						// an unavailable occupant with affiliation 0 has been banned
						if (!isAvailable && affiliation == 0) {
							boolean alreadyBanned = false;
							for (Contact contact : blockedOccupants) {
								if (nick.equals(contact.unique_id)) {
									alreadyBanned = true;
									break;
								}
							}
							Logger.d("banned", "blockedOccupants.contains(nick): " + alreadyBanned);
							if (!alreadyBanned) {
								Contact chatter = new Contact();
								chatter.displayname = nick;
								chatter.unique_id = nick;
								blockedOccupants.add(chatter);
							}
						}

						// Notified for every matching broadcast, whether or not a row was added.
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The prompt and the success and failure toasts show only the resource part of the JID, which
	 * is the nickname; No just dismisses the dialog.
	 */
	public void confirmUnban(final String roomJidWithNick) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

		builder.setMessage("Are you sure you want to unban " + JidUtils.getResource(roomJidWithNick) + "?");
		builder.setPositiveButton(getString(R.string.dialog_label_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				final String nickName = JidUtils.getResource(roomJidWithNick);

				// The host is cast to ChatroomInfoActivity for its bound service, so this fragment
				// must live in that activity. The first runnable handles success and the second
				// handles failure, which only shows a toast.
				AsyncTaskExecutionHelper.executeSerial(new MucAsyncTask(getActivity(), 9,
							((ChatroomInfoActivity) getActivity()).mBoundService, null, new Runnable() {
						@Override
						public void run() {
							CoreApplication.showCenteredToast(getActivity().getApplicationContext(), "Successfully Unbanned " + nickName,
									Toast.LENGTH_SHORT);

							// Iterator.remove is used because removing inside a for-each loop
							// would throw ConcurrentModificationException; every row with this
							// nickname goes, not just the first.
							Iterator<Contact> iterator = blockedOccupants.iterator();
							while (iterator.hasNext()) {
								if (iterator.next().unique_id.equals(nickName)) {
									iterator.remove();
								}
							}

							// Keeps the room's own ban list in step, so a later refreshList with
							// this same room does not bring the row back.
							chatroom.bannedOccupants.remove(nickName);
							adapter.notifyDataSetChanged();
						}
					}, new Runnable() {
						@Override
						public void run() {
							CoreApplication.showCenteredToast(getActivity().getApplicationContext(), "Unable to Unban " + nickName
									+ ". Please try again later.", Toast.LENGTH_SHORT);
						}
					}), roomJidWithNick);
			}
		});
		builder.setNegativeButton(getString(R.string.dialog_label_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * A null room is ignored. The room is stored even before the adapter exists, but rows are
	 * rebuilt only once onActivityCreated has created the adapter; a room without a ban list
	 * yields an empty list rather than null.
	 */
	public void refreshList(Chatroom chatroom) {
		if (chatroom != null) {
			this.chatroom = chatroom;

			if (adapter != null) {
				blockedOccupants = chatroom.bannedOccupants != null ? getBlockedOccupants(chatroom.bannedOccupants)
						: new ArrayList<Contact>();
				adapter.setItems(blockedOccupants);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Null or empty nicknames are skipped; each remaining one becomes a Contact whose displayname
	 * and unique_id are both the nickname, and unique_id is what the receiver and the unban step
	 * match on.
	 */
	private ArrayList<Contact> getBlockedOccupants(ArrayList<String> bannedOccupants) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();

		for (String bannedNickname : bannedOccupants) {
			if (!TextUtils.isEmpty(bannedNickname)) {
				Contact chatter = new Contact();
				chatter.displayname = bannedNickname;
				chatter.unique_id = bannedNickname;
				contacts.add(chatter);
			}
		}

		return contacts;
	}

	/**
	 * Returns three fixed contacts that carry display names only; their unique_id stays unset.
	 */
	public ArrayList<Contact> getDummyParticipants() {
		ArrayList<Contact> dummies = new ArrayList<Contact>();
		Contact chatter = new Contact();
		chatter.displayname = "tester";
		dummies.add(chatter);
		Contact chatter1 = new Contact();
		chatter1.displayname = "sample_b";
		dummies.add(chatter1);
		Contact chatter2 = new Contact();
		chatter2.displayname = "sample_c";
		dummies.add(chatter2);
		return dummies;
	}

	/**
	 * On Yes, calls mute on the host's XMPP service with the given flag, then relabels the passed
	 * TextView to UNMUTE in gray; No only dismisses. The host must be a ChatroomInfoActivity for
	 * the cast.
	 */
	public void confirmMute(final String jid, final boolean isMuted, final TextView display) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

		builder.setMessage("Are you sure you want to mute " + JidUtils.getResource(jid) + "?");
		builder.setPositiveButton(getString(R.string.dialog_label_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((ChatroomInfoActivity) getActivity()).getXmppService().mute(jid, isMuted);
				display.setText("UNMUTE");
				display.setTextColor(Color.GRAY);
			}
		});
		builder.setNegativeButton(getString(R.string.dialog_label_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
