/*
 * Shows the occupants of one chat room as a list and lets the user open an occupant's profile or
 * moderate them through a two-step dialog flow. The room comes from the fragment arguments, and
 * its occupants list is shared by reference with the adapter, which three broadcast receivers
 * update or redraw while the fragment is started. Tapping a row builds a menu from the user's own
 * room role and the occupant's stored status. A choice opens a yes/no confirmation, and yes calls
 * the matching XMPPService method through the host ChatroomInfoActivity. Row avatars are looked up
 * in the shared XmppMuc.chatters map, then the local database, then a REST profile request whose
 * reply fills the map and redraws the list.
 */
package com.syvotec.linx.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.adapter.ContactsListAdapter;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.CustomEditText;
import com.syvotec.linx.view.OverScrollListView;
import com.syvotec.linx.view.RoundedImageView;
import com.syvotec.linx.xmpp.XmppMuc;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class RoomParticipantsFragment extends SherlockFragment{
	/**
	 * Broadcast action that makes muteParticipantReceiver redraw the rows, so each row reads the
	 * participant status from the database again.
	 */
	public static final String PARTICIPANTS_LIST_REFRESH = "com.syvotec.linx.action.PARTICIPANTS_LIST_REFRESH";
	/**
	 * Moderation actions that confirmOccupantOption accepts; each value picks both the
	 * confirmation text and the private method run when the user answers yes.
	 */
	public enum OccupantOptions{
		KICK,
		BAN,
		UNBAN,
		MUTE,
		UNMUTE,
		SILENCE,
		UNSILENCE,
		ASSIGN_AS_ADMIN,
		UNASSIGN_AS_ADMIN
	}

	/**
	 * Menu labels keyed 1 to 10, filled in onActivityCreated; the row click handler picks entries
	 * by these numeric keys, which match the values of the int constants below.
	 */
	private SparseArray<String> occupantOptions = new SparseArray<String>();
	private final int profileOpt = 1;
	private final int muteOpt = 2;
	private final int kickOpt = 3;
	private final int banOpt = 4;
	private final int silenceOpt = 5;
	private final int assignAdminOpt = 6;
	private final int unmuteOpt = 7;
	private final int unbanOpt = 8;
	private final int unsilenceOpt = 9;
	private final int unassignAdminOpt = 10;
	private OverScrollListView list;
	private ParticipantsAdapter adapter;
	/**
	 * The same list instance as chatroom.occupants, so adding or removing nicks here also changes
	 * the room object held in the arguments or in XmppMuc.joinedRooms.
	 */
	private ArrayList<String> occupants;
	/**
	 * Last confirmation dialog shown; confirmOccupantOption checks it so only one confirmation is
	 * on screen at a time.
	 */
	private AlertDialog aDialog;
	private Chatroom chatroom;
	private CustomEditText searchEditText;
    private RelativeLayout searchViewHolder;
    private ImageFetcher mImageFetcher;
    private int mImageThumbSize;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_messages, container,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list view comes from the shared messages layout, which is why the search bar from
		// the same layout is hidden just below.
		list = (OverScrollListView)getView().findViewById(R.id.fragment_messages_listView);

        searchViewHolder = (RelativeLayout)getView().findViewById(R.id.layout_search_linearlayout);
        searchEditText = (CustomEditText)getView().findViewById(R.id.search_edittext);
        searchEditText.setHint(getString(R.string.search_contacts_hint));
        searchViewHolder.setVisibility(View.GONE);

        // Avatar thumbnails are decoded at this pixel size, and the same size is used for the
        // rounded placeholder shown while an image loads.
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_80);
        mImageFetcher = new ImageFetcher(getActivity().getBaseContext(), mImageThumbSize);
        mImageFetcher.setLoadingRoundedImage(R.drawable.ic_contact_picture_holo_light, mImageThumbSize);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
                CoreApplication.getImageCacheParams(getActivity().getBaseContext()));

		// The "room" argument may hold either a Chatroom parcelable or a room key string; the
		// parcelable is tried first and the string is then looked up among joined rooms.
		Bundle b = getArguments();
		if(b != null){
			chatroom = b.getParcelable("room");
			if(chatroom == null){
				chatroom = XmppMuc.joinedRooms.get(b.getString("room"));
			}
			// With no room or no occupants the adapter stays null, the list stays empty, and every
			// receiver skips its work because each one checks for a null adapter.
			if(chatroom != null && chatroom.occupants != null){
				occupants = chatroom.occupants;
				adapter = new ParticipantsAdapter(getActivity(), occupants);
                adapter.setImageFetcher(mImageFetcher);
				list.setAdapter(adapter);
			}
		}

		// The map is refilled on every onActivityCreated; put replaces the value under an existing
		// key, so calling this again leaves ten entries, not twenty.
		if (occupantOptions == null)
			occupantOptions = new SparseArray<String>();

		occupantOptions.put(1, getString(R.string.chat_option2));
		occupantOptions.put(2, getString(R.string.chat_option3));
		occupantOptions.put(3, getString(R.string.chat_option6));
		occupantOptions.put(4, getString(R.string.chat_option7));
		occupantOptions.put(5, getString(R.string.chat_option9));
		occupantOptions.put(6, getString(R.string.chat_option11));
		occupantOptions.put(7, getString(R.string.chat_option4));
		occupantOptions.put(8, getString(R.string.chat_option8));
		occupantOptions.put(9, getString(R.string.chat_option10));
		occupantOptions.put(10, getString(R.string.chat_option12));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Receivers are registered in onStart and unregistered in onStop, so they run only while
		// the fragment is visible, and each register call has exactly one matching unregister.
		getActivity().registerReceiver(chatroomParticipantsReceiver, new IntentFilter("com.syvotec.linx.action.XMPP.ACTION_CHATROOM_PARTICIPANTS"));
		getActivity().registerReceiver(muteParticipantReceiver, new IntentFilter(PARTICIPANTS_LIST_REFRESH));
		getActivity().registerReceiver(updateAffiliationReceiver, new IntentFilter("com.syvotec.linx.action.XMPP.REFRESH_AFFILIATION_TO_ROOM"));
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(chatroomParticipantsReceiver);
		getActivity().unregisterReceiver(muteParticipantReceiver);
		getActivity().unregisterReceiver(updateAffiliationReceiver);
	}

	/**
	 * Each moderation helper below has the same checks: a non-empty room/nick address, an attached
	 * activity, a ChatroomInfoActivity host and a bound service. A failed check does nothing. Only
	 * a bound but unauthenticated service leads to an error shown through
	 * Utils.showXMPPServiceError. This helper passes false as the second mute argument, and
	 * unmuteOccupant passes true.
	 */
	private void muteOccupant(String roomJidWNick){
		if(!TextUtils.isEmpty(roomJidWNick) && getActivity() != null){
			if(getActivity() instanceof ChatroomInfoActivity){
				XMPPService mBoundService = ((ChatroomInfoActivity)getActivity()).getXmppService();
				if (mBoundService != null) {
					if(mBoundService.isAuthenticated()){
						mBoundService.mute(roomJidWNick,false);
					} else {
						Utils.showXMPPServiceError(mBoundService);
					}
				}
			}
		}
	}

	private void unmuteOccupant(String roomJidWNick) {
		if (!TextUtils.isEmpty(roomJidWNick) && getActivity() != null) {
			if(getActivity() instanceof ChatroomInfoActivity){
				XMPPService mBoundService = ((ChatroomInfoActivity)getActivity()).getXmppService();
				if (mBoundService != null) {
					if(mBoundService.isAuthenticated()) {
						mBoundService.mute(roomJidWNick,true);
					} else {
						Utils.showXMPPServiceError(mBoundService);
					}
				}
			}
		}
	}

	private void banOccupant(String roomJidWNick) {
		if (!TextUtils.isEmpty(roomJidWNick) && getActivity() != null) {
			if(getActivity() instanceof ChatroomInfoActivity) {
				XMPPService mBoundService = ((ChatroomInfoActivity)getActivity()).getXmppService();
				if (mBoundService != null) {
					if(mBoundService.isAuthenticated()) {
						mBoundService.banOccupant(roomJidWNick);
					} else {
						Utils.showXMPPServiceError(mBoundService);
					}
				}
			}
		}
	}

	private void unbanOccupant(String roomJidWNick) {
		if (!TextUtils.isEmpty(roomJidWNick) && getActivity() != null) {
			if(getActivity() instanceof ChatroomInfoActivity) {
				XMPPService mBoundService = ((ChatroomInfoActivity)getActivity()).getXmppService();
				if (mBoundService != null) {
					if(mBoundService.isAuthenticated()) {
						mBoundService.unbanOccupant(roomJidWNick);
					} else {
						Utils.showXMPPServiceError(mBoundService);
					}
				}
			}
		}
	}

	private void kickOccupant(String roomJidWNick) {
		if (!TextUtils.isEmpty(roomJidWNick) && getActivity() != null) {
			if(getActivity() instanceof ChatroomInfoActivity){
				XMPPService mBoundService = ((ChatroomInfoActivity)getActivity()).getXmppService();
				if (mBoundService != null) {
					if(mBoundService.isAuthenticated()) {
						mBoundService.kickOccupant(roomJidWNick);
					} else {
						Utils.showXMPPServiceError(mBoundService);
					}
				}
			}
		}
	}

	private void silenceOccupant(String roomJidWNick) {
		if (!TextUtils.isEmpty(roomJidWNick) && getActivity() != null) {
			if(getActivity() instanceof ChatroomInfoActivity){
				XMPPService mBoundService = ((ChatroomInfoActivity)getActivity()).getXmppService();
				if (mBoundService != null) {
					if(mBoundService.isAuthenticated()) {
						mBoundService.silenceOccupant(roomJidWNick);
					} else {
						Utils.showXMPPServiceError(mBoundService);
					}
				}
			}
		}
	}

	private void unsilenceOccupant(String roomJidWNick) {
		if (!TextUtils.isEmpty(roomJidWNick) && getActivity() != null) {
			if(getActivity() instanceof ChatroomInfoActivity){
				XMPPService mBoundService = ((ChatroomInfoActivity)getActivity()).getXmppService();
				if (mBoundService != null) {
					if(mBoundService.isAuthenticated()) {
						mBoundService.unsilenceOccupant(roomJidWNick);
					} else {
						Utils.showXMPPServiceError(mBoundService);
					}
				}
			}
		}
	}

	private void assignOccupantAsAdmin(String roomJidWNick) {
		if (!TextUtils.isEmpty(roomJidWNick) && getActivity() != null) {
			if(getActivity() instanceof ChatroomInfoActivity){
				XMPPService mBoundService = ((ChatroomInfoActivity)getActivity()).getXmppService();
				if (mBoundService != null) {
					if(mBoundService.isAuthenticated()) {
						mBoundService.assignOccupantAsAdmin(roomJidWNick);
					} else {
						Utils.showXMPPServiceError(mBoundService);
					}
				}
			}
		}
	}

	private void unassignOccupantAsAdmin(String roomJidWNick) {
		if (!TextUtils.isEmpty(roomJidWNick) && getActivity() != null) {
			if(getActivity() instanceof ChatroomInfoActivity){
				XMPPService mBoundService = ((ChatroomInfoActivity)getActivity()).getXmppService();
				if (mBoundService != null) {
					if(mBoundService.isAuthenticated()) {
						mBoundService.unassignOccupantAsAdmin(roomJidWNick);
					} else {
						Utils.showXMPPServiceError(mBoundService);
					}
				}
			}
		}
	}


	/**
	 * Called from the options menu after an action is picked. It builds the question text from the
	 * chosen action and the resource part of the room/nick address, then runs the action only when
	 * the user taps yes. A call made while a previous confirmation is still showing is ignored.
	 */
	public void confirmOccupantOption(final String roomJidWNick, final OccupantOptions opts){
		if(aDialog == null || !aDialog.isShowing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			String message = "";
			switch(opts){
				case KICK:
					message = "Are you sure you want to kick "+JidUtils.getResource(roomJidWNick)+"?";
					break;
				case BAN:
					message = "Are you sure you want to ban "+JidUtils.getResource(roomJidWNick)+"?";
					break;
				case UNBAN:
					message = "Are you sure you want to unban "+JidUtils.getResource(roomJidWNick)+"?";
					break;
				case MUTE:
					message = "Are you sure you want to mute "+JidUtils.getResource(roomJidWNick)+"?";
					break;
				case UNMUTE:
					message = "Are you sure you want to unmute "+JidUtils.getResource(roomJidWNick)+"?";
					break;
				case SILENCE:
					message = "Are you sure you want to Silence "+JidUtils.getResource(roomJidWNick)+"?";
					break;
				case UNSILENCE:
					message = "Are you sure you want to Unsilence "+JidUtils.getResource(roomJidWNick)+"?";
					break;
				case ASSIGN_AS_ADMIN:
					message = "Are you sure you want to Assign "+JidUtils.getResource(roomJidWNick)+" as Admin?";
					break;
				case UNASSIGN_AS_ADMIN:
					message = "Are you sure you want to Unassign "+JidUtils.getResource(roomJidWNick)+" as Admin?";
					break;
			}

			builder
					.setMessage(message)
			.setPositiveButton(getString(R.string.dialog_label_yes),
					new DialogInterface.OnClickListener() {
						// Dispatch mirrors the message switch above; the captured opts and
						// roomJidWNick are the values passed when the dialog was built.
						public void onClick(DialogInterface dialog, int which) {
							switch(opts) {
								case KICK:
									kickOccupant(roomJidWNick);
									break;
								case BAN:
									banOccupant(roomJidWNick);
									break;
								case UNBAN:
									unbanOccupant(roomJidWNick);
									break;
								case MUTE:
									muteOccupant(roomJidWNick);
									break;
								case UNMUTE:
									unmuteOccupant(roomJidWNick);
									break;
								case SILENCE:
									silenceOccupant(roomJidWNick);
									break;
								case UNSILENCE:
									unsilenceOccupant(roomJidWNick);
									break;
								case ASSIGN_AS_ADMIN:
									assignOccupantAsAdmin(roomJidWNick);
									break;
								case UNASSIGN_AS_ADMIN:
									unassignOccupantAsAdmin(roomJidWNick);
									break;
							}
						}
					});
			builder.setNegativeButton(getString(R.string.dialog_label_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			// Keeping the shown dialog lets the isShowing check at the top block a second
			// confirmation until this one closes.
			aDialog = builder.show();
		}
	}

	/**
	 * Binds occupant nicks to rows, builds the per-occupant moderation menu on click, and loads
	 * avatars lazily. The chatters list must be the same instance passed to the ArrayAdapter
	 * constructor, since getItem reads chatters while the row count comes from the base class
	 * list.
	 */
	public class ParticipantsAdapter extends ArrayAdapter<String> {

		private ArrayList<String> chatters;

        /**
         * Set from the fragment right after construction; getPhotoId loads images through it and
         * its deferred lookup does nothing while it is null.
         */
        private ImageFetcher mImageFetcher;
        /**
         * In-flight guard for avatar REST requests, keyed by nick plus "/" plus room; an entry is
         * added when a request starts and removed by either listener when it ends.
         */
        private HashMap<String,Boolean> imageViewMapToBeLoaded;
        private ContactsListAdapter.OnMuteClickListener onMuteClickListener;

        public ImageFetcher getImageFetcher() {
            return mImageFetcher;
        }

        public void setImageFetcher(ImageFetcher imageFetcher) {
            this.mImageFetcher = imageFetcher;
        }

        public ContactsListAdapter.OnMuteClickListener getOnMuteClickListener() {
            return onMuteClickListener;
        }

        public void setOnMuteClickListener(ContactsListAdapter.OnMuteClickListener onMuteClickListener) {
            this.onMuteClickListener = onMuteClickListener;
        }

		/**
		 * Replaces only the list getItem reads; the base class row count is unchanged, so callers
		 * pass the same list instance, as the participants receiver does.
		 */
		public void setItems(ArrayList<String> items) {
			this.chatters = items;
		}

		public ParticipantsAdapter(Context context, ArrayList<String> chatters) {
	        super(context, 0, chatters);
	        this.chatters = chatters;
	    }

		@Override
		public String getItem(int position) {
			return chatters.get(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled through a ViewHolder stored as the row tag, so every field that
			// can differ between rows is reset below.
			final String nick = getItem(position);
			Logger.d("getView","Position: "+position+" Nick: "+nick);
			ViewHolder viewHolder;
			if (convertView == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				convertView = vi.inflate(R.layout.expandable_list_child_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.text1 = (TextView) convertView.findViewById(R.id.expandable_list_child_label);
				viewHolder.text2 = (TextView) convertView.findViewById(R.id.expandable_list_child_detail2);
				viewHolder.icon = (RoundedImageView) convertView.findViewById(R.id.expandable_list_child_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.text1.setText(nick);
			// Hidden first because a recycled row may still show the "You" label from the user's
			// own row.
			viewHolder.text2.setVisibility(View.GONE);
			getPhotoId(nick, viewHolder.icon);
			// The user's own row has no click action; the listener is cleared because a recycled
			// view may still carry the listener of another occupant.
			if (nick.equals(JidUtils.getUsername())) {
				viewHolder.text2.setVisibility(View.VISIBLE);
				viewHolder.text2.setText("You");
				convertView.setOnClickListener(null);
			} else {

				// Status is read once per bind and captured by the click listener, so the menu
				// shows the status as of the last redraw; the refresh receivers call
				// notifyDataSetChanged to bind again with fresh status.
				final DatabaseClassifier.ChatroomParticipantsStatusMapObject chatParticipantsStatusMap = DatabaseUtils.getChatroomParticipantStatus(nick, chatroom.jid);

				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						final String roomJid = chatroom.jid;
						// Full occupant address, for example room "room1" and nick "u1" give
						// "room1/u1"; the moderation methods receive this string.
						final String roomJidWithNick = chatroom.jid + "/" + nick;
						
						boolean isRoomOwner = false;
						boolean isRoomAdministrator = false;
						
						// Without a room JID both role flags stay false, so the menu offers only
						// the key 1 entry plus mute or unmute when status exists.
						if (!TextUtils.isEmpty(roomJid)) {
							isRoomOwner = DatabaseUtils.isOwnerOfRoom(roomJid);
							isRoomAdministrator = DatabaseUtils.isAdminOfRoom(roomJid);
						}
						
						ArrayList<String> participantOptionsList = new ArrayList<String>();
						// Key 1, the profileOpt value, is always the first entry, whatever the
						// roles or status.
						participantOptionsList.add(occupantOptions.get(1));
						
						Logger.d("check", "IsOwner: "+isRoomOwner+" IsAdmin: "+isRoomAdministrator);
						// Key 7 is offered when the occupant is muted and key 2 when not; with no
						// stored status neither is added.
						if (chatParticipantsStatusMap != null) {
							boolean isMuted = chatParticipantsStatusMap.isMuted;
							if (isMuted)
								participantOptionsList.add(occupantOptions.get(7));
							else
								participantOptionsList.add(occupantOptions.get(2));
						}
						
						// Owners and administrators also get key 3, then ban/unban (8 or 4) and
						// silence/unsilence (9 or 5) picked by stored status. Example: an owner
						// tapping an occupant who is not muted, banned, silenced or kicked, with
						// affiliation 1, gets keys 1, 2, 3, 4, 5 and 6 in that order.
						if (isRoomOwner || isRoomAdministrator) {
							
							participantOptionsList.add(occupantOptions.get(3));
							
							if (chatParticipantsStatusMap != null) {
								boolean isMuted = chatParticipantsStatusMap.isMuted;
								boolean isBanned = chatParticipantsStatusMap.isBanned;
								boolean isKicked = chatParticipantsStatusMap.isKicked;
								boolean isSilenced = chatParticipantsStatusMap.isSilenced;
								int affiliation = chatParticipantsStatusMap.affiliation;

								Logger.f("mute", roomJidWithNick + " isMuted ? " + isMuted + " isBanned ? " + isBanned + " isKicked ? " + isKicked +" isSilenced ? "+isSilenced+" affiliation ? "+affiliation);
								
								if (isBanned)
									participantOptionsList.add(occupantOptions.get(8));
								else
									participantOptionsList.add(occupantOptions.get(4));

								if(isSilenced)
									participantOptionsList.add(occupantOptions.get(9));
								else
									participantOptionsList.add(occupantOptions.get(5));
								
								// Only owners get an affiliation entry: values 0 and 4 add
								// nothing, 3 adds key 10, and any other value adds key 6.
								if (isRoomOwner) {
									switch(affiliation) {
									case 0:
									case 4:
										break;
									case 3:
										participantOptionsList.add(occupantOptions.get(10));
										break;
									default:
										if (isRoomOwner)
											participantOptionsList.add(occupantOptions.get(6));
									}

								}
								// For an administrator tapping an occupant whose affiliation is 3
								// or more, the kick, ban/unban and silence/unsilence entries are
								// removed by label text. Only profile, mute/unmute and any owner
								// entry stay. remove(Object) drops the first equal string and is a
								// no-op when the label is absent.
								if(isRoomAdministrator && affiliation >= 3){
									participantOptionsList.remove(occupantOptions.get(4));
									participantOptionsList.remove(occupantOptions.get(8));

									participantOptionsList.remove(occupantOptions.get(5));
									participantOptionsList.remove(occupantOptions.get(9));

									participantOptionsList.remove(occupantOptions.get(3));
								} else {
									// Otherwise a kicked occupant loses the kick entry, which
									// stays offered for everyone else.
									if(isKicked){
										participantOptionsList.remove(occupantOptions.get(3));
									}
								}
							} else {
								Logger.f("mute", "ChatroomParticipantsStatusMapObject NULL");
							}

						} 
						
						// The array keeps the list order, so the index passed to the item click
						// handler selects the label shown at that position.
						final String[] participantOptions = participantOptionsList.toArray(new String[participantOptionsList.size()]);
						
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
						builder.setTitle(nick);
						builder.setItems(
								participantOptions, 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										String selectedOption = participantOptions[which];
										Contact contact;
										Logger.d("Selected Option: "+selectedOption);

										// Dispatch is by the shown label text, so an action runs
										// only when its resource string equals one of these
										// literals; a label matching no case just closes the
										// dialog.
										switch(selectedOption) {
											case "UnMute":
												if (!TextUtils.isEmpty(roomJid)) {
													confirmOccupantOption(roomJidWithNick,OccupantOptions.UNMUTE);
												} else
													Logger.d("unmute", "RoomJid: "+roomJid+" Nick: "+nick);
												break;
											case "Mute":
												if (!TextUtils.isEmpty(roomJid)) {
													confirmOccupantOption(roomJidWithNick,OccupantOptions.MUTE);
												} else
													Logger.d("unmute", "RoomJid: "+roomJid+" Nick: "+nick);
												break;
											case "Unban":
												if (!TextUtils.isEmpty(roomJid)) {
													confirmOccupantOption(roomJidWithNick,OccupantOptions.UNBAN);
												} else
													Logger.d("unban", "RoomJid: "+roomJid+" Nick: "+nick);
												break;
											case "Ban":
												if (!TextUtils.isEmpty(roomJid))
													confirmOccupantOption(roomJidWithNick, OccupantOptions.BAN);
												else 
													Logger.d("ban", "RoomJid: "+roomJid+" Nick: "+nick);
												break;
											case "Kick":
												if (!TextUtils.isEmpty(roomJid))
													confirmOccupantOption(roomJidWithNick, OccupantOptions.KICK);
												else 
													Logger.d("kick", "RoomJid: "+roomJid+" Nick: "+nick);
												break;
											case "Unsilence":
												if (!TextUtils.isEmpty(roomJid))
													confirmOccupantOption(roomJidWithNick, OccupantOptions.UNSILENCE);
												else
													Logger.d("unsilence", "RoomJid: "+roomJid+" Nick: "+nick);
												break;
											case "Silence":
												if (!TextUtils.isEmpty(roomJid))
													confirmOccupantOption(roomJidWithNick, OccupantOptions.SILENCE);
												else
													Logger.d("silence", "RoomJid: "+roomJid+" Nick: "+nick);
												break;
											case "Assign as Admin":
												if (!TextUtils.isEmpty(roomJid))
													confirmOccupantOption(roomJidWithNick, OccupantOptions.ASSIGN_AS_ADMIN);
												else
													Logger.d("assign-admin", "RoomJid: "+roomJid+" Nick: "+nick);
												break;
											case "Unassign as Admin":
												if (!TextUtils.isEmpty(roomJid))
													confirmOccupantOption(roomJidWithNick, OccupantOptions.UNASSIGN_AS_ADMIN);
												else
													Logger.d("unassign-admin", "RoomJid: "+roomJid+" Nick: "+nick);
												break;
											// Opens the profile screen with a Contact holding only
											// the nick as unique_id, plus the room and
											// profile-mode 1.
											case "Profile":
                                                contact = new Contact();
                                                contact.unique_id = nick;
                                                Logger.d("getProfile: <id> " + contact.unique_id);
                                                Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
                                                profileIntent.putExtra("contact", contact);
                                                profileIntent.putExtra("chatroom", chatroom);
                                                profileIntent.putExtra("profile-mode", 1);
                                                startActivity(profileIntent);
												break;
										}
										
										// Closes the menu after any choice, so a confirmation
										// started above stays as the only dialog on screen.
										dialog.dismiss();
									}
								});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setCancelable(true);
						// This local dialog is not stored in the fragment field, so an open
						// options menu never blocks confirmOccupantOption.
						AlertDialog aDialog = builder.create();
						aDialog.show();
					}
				});
			}
			
			return convertView;
		}

		private class ViewHolder {
			TextView text1;
			TextView text2;
			RoundedImageView icon;
		}

        /**
         * Looks up the avatar for a nick. A map value of "NONE" means a known lack of photo and
         * shows the placeholder, and any other non-empty value is loaded as a URL. An empty value
         * falls through to a deferred database lookup and then a REST request.
         */
        private void getPhotoId(final String jid, final RoundedImageView contactIcon) {
            final String photoUrl = XmppMuc.chatters.get(jid);
            if (!TextUtils.isEmpty(photoUrl)) {
                Logger.f("PhotoId", "from hashmap: <photoUrl> " + photoUrl + " of <user> " + jid);
                if (!photoUrl.equals("NONE")) {
                    mImageFetcher.loadImage(photoUrl, contactIcon);
                } else
                    contactIcon.setImageResource(R.drawable.ic_contact_picture_holo_light);
            } else {
                // Handler() binds to the looper of the calling thread, here the one running
                // getView, so the database lookup runs after the current layout pass instead of
                // inside it.
                new Handler().post(new Runnable(){
                    @Override
                    public void run() {
                        Logger.d("PhotoId", "getPhotoId " + jid);
                        if (mImageFetcher != null && !TextUtils.isEmpty(jid) && TextUtils.isEmpty(photoUrl)) {
                            Contact rosterContact = DatabaseUtils.getContactUsingUniqueId(jid);
                            String photoUrl = null;
                            // A roster contact with a photoId wins. Its preview URL is built and
                            // the photoId is saved to the photo map, so later lookups need neither
                            // the roster nor the network.
                            if (rosterContact != null && !TextUtils.isEmpty(rosterContact.photoId)) {
                                String photoId = rosterContact.photoId;
                                photoUrl = RestUrlGenerator.generatePhotoPreviewUrl(photoId);
                                DatabaseUtils.addOrUpdatePhotoIdMap(jid, photoId);
                            } else {
                                DatabaseClassifier.PhotoIdMapObject photoIdMapObj = DatabaseUtils.getPhotoIdMap(jid);
                                // A stored "NONE" is copied into the shared map so later binds of
                                // this nick show the placeholder straight from getPhotoId.
                                if (photoIdMapObj != null && "NONE".equals(photoIdMapObj.photoId)) {
                                    XmppMuc.chatters.put(jid, "NONE");
                                    contactIcon.setImageResource(R.drawable.ic_contact_picture_holo_light);
                                    return;
                                } else if (photoIdMapObj != null)
                                    photoUrl = RestUrlGenerator.generatePhotoPreviewUrl(photoIdMapObj.photoId);
                            }

                            Logger.f("PhotoId", "<photoUrl> " + photoUrl + " of user: " + jid);
                            // With neither a roster photo nor a stored photo id, the profile is
                            // fetched over REST; otherwise the URL is cached in the shared map and
                            // loaded now.
                            if (TextUtils.isEmpty(photoUrl))
                                requestForNewProfilePic(jid, chatroom.jid, mImageFetcher, contactIcon);
                            else {
                                XmppMuc.chatters.put(jid, photoUrl);
                                mImageFetcher.loadImage(photoUrl, contactIcon);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Shows the placeholder at once, then starts at most one REST profile request per nick and
         * room key. Example: nick "u1" in room "room1" gives key "u1/room1". A second bind during
         * the request finds true under that key and starts nothing.
         */
        private void requestForNewProfilePic(
                final String jid,
                final String roomName,
                final ImageFetcher mImageFetcher,
                final RoundedImageView leftProfilePhoto) {

            leftProfilePhoto.setImageResource(R.drawable.ic_contact_picture_holo_light);

            if (imageViewMapToBeLoaded == null)
                imageViewMapToBeLoaded = new HashMap<String, Boolean>();

            String uniqueUserAndRoomId = jid + "/" + roomName;
            Boolean hasPendingPhotoIdRequest = imageViewMapToBeLoaded.get(uniqueUserAndRoomId);
            if (hasPendingPhotoIdRequest == null)
                hasPendingPhotoIdRequest = false;
            Logger.d("getMuc.. uniqueUserAndRoomId: " + uniqueUserAndRoomId + " hasPendingPhotoIdRequest: " + hasPendingPhotoIdRequest);
            if (!hasPendingPhotoIdRequest) {
                imageViewMapToBeLoaded.put(uniqueUserAndRoomId, true);
                // The listeners receive roomName, so the key they remove is the one put here; the
                // request itself is sent with chatroom.jid.
                RestUtil.getMucProfile(jid, chatroom.jid, getMucProfileListener(jid, roomName, mImageFetcher, leftProfilePhoto),
                        getProfileErrorListener(jid, roomName));
            }
        }

        /**
         * On failure only the pending flag is cleared, so the next bind of this row can retry; the
         * row keeps the placeholder set before the request.
         */
        private Response.ErrorListener getProfileErrorListener(final String uId, final String roomName) {
            return new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.e("getProfileErrorListener - Response: \n<error> " + error.toString() + "\n<getLocalizedMessage> " + error.getLocalizedMessage() + "\n<hashCode> " + error.hashCode());
                    if (imageViewMapToBeLoaded != null) {
                        String uniqueUserAndRoomId = uId + "/" + roomName;
                        Logger.d("getProfile.. response  uniqueUserAndRoomId: " + uniqueUserAndRoomId);
                        imageViewMapToBeLoaded.remove(uniqueUserAndRoomId);
                    }
                }
            };
        }

        /**
         * Clears the pending flag first so a later bind can request again. On status "ok" with
         * data it stores the returned photoId. A non-empty id is turned into a URL, put in the
         * shared map, and the list is redrawn so getPhotoId finds it. An empty id is saved as
         * "NONE" in both stores, and the passed view gets the placeholder.
         */
        private Response.Listener<RestResponse> getMucProfileListener(final String uId, final String roomName,
                                                                      final ImageFetcher mImageFetcher,
                                                                      final RoundedImageView leftProfilePhoto) {

            return new Response.Listener<RestResponse>() {

                @Override
                public void onResponse(RestResponse response) {

                    if (imageViewMapToBeLoaded != null) {
                        String uniqueUserAndRoomId = uId + "/" + roomName;
                        Logger.d("getMucProfile.. response  uniqueUserAndRoomId: " + uniqueUserAndRoomId);
                        imageViewMapToBeLoaded.remove(uniqueUserAndRoomId);
                    }

                    if (response != null) {

                        // The whole response is serialised to JSON only so it can be written to
                        // the debug log.
                        String jsonResponse = new Gson().toJson(response);
                        Logger.d("getProfileListener - Response " + jsonResponse);

                        if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {

                            RestResponse.Data userData = response.data;
                            if (userData != null && !TextUtils.isEmpty(roomName)) {
                                Logger.f("PhotoId", "<photoId> " + userData.photoId);
                                // The id is stored first even when empty; the else branch below
                                // then overwrites it with "NONE".
                                DatabaseUtils.addOrUpdatePhotoIdMap(uId, userData.photoId);

                                if (!TextUtils.isEmpty(userData.photoId)) {
                                    String photoId = userData.photoId;
                                    String photoUrl = RestUrlGenerator.generatePhotoPreviewUrl(photoId);
                                    XmppMuc.chatters.put(uId, photoUrl);
                                    notifyDataSetChanged();
                                } else {
                                    Logger.f("PhotoId", uId + " - NONEEEEEEEE");
                                    DatabaseUtils.addOrUpdatePhotoIdMap(uId, "NONE");
                                    XmppMuc.chatters.put(uId, "NONE");
                                    leftProfilePhoto.setImageResource(R.drawable.ic_contact_picture_holo_light);
                                }
                            }
                        } else if ("error".equals(response.status))
                            Logger.e("Failed to get muc profile of " + uId);
                    }
                }
            };
        }
    }

	
	/**
	 * Keeps the list in step with presence broadcasts for this room only. "available" defaults to
	 * true, so a broadcast without it adds the nick if absent, and false removes it. Changes go to
	 * the shared occupants list before the adapter is told to redraw.
	 */
	private BroadcastReceiver chatroomParticipantsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent != null && adapter != null) {
					String nick = intent.getStringExtra("contact");
					String roomJid = intent.getStringExtra("room");
					boolean isAvailable = intent.getBooleanExtra("available", true);

					if (RoomParticipantsFragment.this.chatroom != null && !TextUtils.isEmpty(nick) && RoomParticipantsFragment.this.chatroom.jid.equals(roomJid)) {
						if (isAvailable) {
							// The contains check keeps duplicate presence broadcasts from adding
							// the same nick twice.
							if (!occupants.contains(nick))
								occupants.add(nick);
						} else 
							occupants.remove(nick);
						
						adapter.setItems(occupants);
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * Matches on the room name, not the JID, and only redraws; each bind then reads the
	 * participant status again from the database, so the next menu reflects the change.
	 */
	private BroadcastReceiver muteParticipantReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent != null && adapter != null) {
					final String targetRoom = intent.getStringExtra("room");

					if (!TextUtils.isEmpty(targetRoom) && targetRoom.equals(chatroom.roomName)) {
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Same room-name match as muteParticipantReceiver; redrawing makes the next row click read the
	 * changed affiliation from the database.
	 */
	private BroadcastReceiver updateAffiliationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent != null && adapter != null) {
					final String targetRoom = intent.getStringExtra("room");
					
					if(!TextUtils.isEmpty(targetRoom) && targetRoom.equals(chatroom.roomName)){
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
