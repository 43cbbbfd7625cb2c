/*
 * Shows the details of one chatroom: its icon, its owner, its description, and a list of
 * label/value rows loaded from a local content provider for that room's jid, plus leave and delete
 * actions. The room comes from the fragment arguments, either as a parcelable or as a key into
 * XmppMuc.joinedRooms. Flags in the same bundle record which screen opened the fragment, and they
 * decide what the start-chat and confirm buttons do. onCreateView only finds views and sets their
 * starting visibility; onActivityCreated then binds the room, starts the loader and wires the
 * clicks. Loaded rows fill the adapter and also drive the description, the owner name (fetched
 * over REST) and the owner photo.
 */
package com.syvotec.linx.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseClassifier;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.MucAsyncTask;
import com.syvotec.linx.ui.adapter.ChatroomInfoCursorAdapter2;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.util.emoji.EmojioneUtils;
import com.syvotec.linx.view.ExpandableHeightListView;
import com.syvotec.linx.view.RoundedImageView;
import com.syvotec.linx.xmpp.XmppMuc;

public class RoomInfoFragment extends SherlockFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Stays null when the arguments carry no usable room; the click wiring, image load, loader and
	 * leave/delete setup below are then skipped.
	 */
	Chatroom chatroom = null;

	private RoundedImageView ownerProfilePicImgView;
	private TextView ownerTxtView;
	private TextView descriptionDetailTxtView;
	private LinearLayout fragment_chatinfo2_description_container;
	private ScrollView containerScrollView;
	private View fragmentRootView;
	
	/**
	 * Columns handed to the adapter, paired by index with PROJECTION_TO, so all three are bound to
	 * android.R.id.title.
	 */
	private static final String[] PROJECTION_FROM = { "ROOMJID", "LABEL", "VALUE" };
	private static final int[] PROJECTION_TO = { android.R.id.title, android.R.id.title, android.R.id.title };
	private ChatroomInfoCursorAdapter2 adapter;

	/**
	 * Created on the thread that builds the fragment; the profile network callback posts its view
	 * updates through it.
	 */
	private Handler handler = new Handler();
	private TextView startChatTxtView;
	private ImageView baselineBarLayout;

	/**
	 * Set from the argument key equal to ChatroomListActivity's simple class name; it makes
	 * start-chat open or join the room.
	 */
	private boolean isFromChatroomListActivity;

	/**
	 * Set from the argument key equal to ChatroomActivity2's simple class name; it makes
	 * start-chat finish, and makes a confirmed leave or delete return a result instead of running
	 * a task.
	 */
	private boolean isFromChatroomActivity2;

	private ExpandableHeightListView infoList;

	/**
	 * Counts taps on the room image; its parity picks the size, so odd counts (including the first
	 * tap) expand and even counts collapse.
	 */
	private int imageClickedCtr = 0;

	private ImageView roomImageView;
	
	/**
	 * Read from the drawable in the posted layout runnable and only logged afterwards.
	 */
	private int imageViewIntrinsicHeight;
	
	private int imageViewIntrinsicWidth;
	
	/**
	 * The INFO_ labels are matched case-insensitively against the LABEL column in onLoadFinished.
	 */
	public static final String INFO_Size = "Size";

	public static final String INFO_Owner = "Owner";

	public static final String INFO_Owner_Photo_ID = "Owner Photo ID";

	public static final String INFO_Description = "Description";

	ImageFetcher mImageFetcher;
	
	public RoomInfoFragment()
	{
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		fragmentRootView = inflater.inflate(R.layout.fragment_chatinfo2, container, false);

		fragment_chatinfo2_description_container = (LinearLayout) fragmentRootView.findViewById(R.id.fragment_chatinfo2_description_container);
		// Hidden until the loader delivers a non-empty Description row.
		fragment_chatinfo2_description_container.setVisibility(View.GONE);
		
		ownerTxtView = (TextView) fragmentRootView.findViewById(R.id.ownerTxtView);
		ownerProfilePicImgView = (RoundedImageView) fragmentRootView.findViewById(R.id.ownerProfilePicImgView);
		ownerProfilePicImgView.setOnClickListener(null);
		roomImageView = (ImageView) fragmentRootView.findViewById(R.id.info_roomImageView);
		
		startChatTxtView = (TextView) fragmentRootView.findViewById(R.id.startChatTxtView);
		descriptionDetailTxtView = (TextView) fragmentRootView.findViewById(R.id.descriptionDetailTxtView);
		baselineBarLayout = (ImageView) fragmentRootView.findViewById(R.id.baselineBarLayout);
		containerScrollView = (ScrollView) fragmentRootView.findViewById(R.id.fragment_chatinfo2_scrollview);
		
		// setAlpha exists from Honeycomb on; older versions get the same 0.6 opacity from a
		// zero-length AlphaAnimation whose fillAfter keeps its end state.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			baselineBarLayout.setAlpha(0.6f);
		else
		{
			AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.6F);
			alpha.setDuration(0);
			alpha.setFillAfter(true);
			baselineBarLayout.startAnimation(alpha);
		}

		// INVISIBLE rather than GONE keeps the owner row's space until a non-empty Owner value
		// arrives.
		ownerTxtView.setVisibility(View.INVISIBLE);
		startChatTxtView.setVisibility(View.VISIBLE);

		return fragmentRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null)
		{
			// The "room" key is tried first as a parcelable; if that gives null, the same key is
			// read as a string and looked up in joinedRooms.
			chatroom = bundle.getParcelable("room");
			if(chatroom == null)
				chatroom = XmppMuc.joinedRooms.get(bundle.getString("room"));
			isFromChatroomListActivity = bundle.getBoolean(ChatroomListActivity.class.getSimpleName());
			isFromChatroomActivity2 = bundle.getBoolean(ChatroomActivity2.class.getSimpleName());
		}
		
		// The host must be a ChatroomInfoActivity; the fetcher it returns may be null, which is
		// checked before each image load.
		mImageFetcher = ((ChatroomInfoActivity) getActivity()).getImageFetcher();

		if (chatroom != null)
		{
			startChatTxtView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Opened from the room list, the tap opens the room if it is already joined
					// and joins it otherwise; opened from ChatroomActivity2, it simply finishes
					// back to that screen; with neither flag it does nothing.
					if (isFromChatroomListActivity)
					{
						if (XmppMuc.joinedRooms != null && XmppMuc.joinedRooms.containsKey(chatroom.jid))
							((ChatroomInfoActivity) getActivity()).openChatroom(chatroom);
						else
							((ChatroomInfoActivity) getActivity()).joinChatroom(chatroom);
					}
					else if (isFromChatroomActivity2)
						getActivity().finish();
				}
			});

			if (mImageFetcher!=null)
			{
				// The icon URL is MUC_ICON_URL + "/" + roomName + "/icon/" with the session key
				// added, so a room named "team" ends in "/team/icon/".
				if (!TextUtils.isEmpty(chatroom.roomName))
					mImageFetcher.setImageSize(500);
				mImageFetcher.loadImage(RestUrlGenerator.generateURLWithSessionKey(new StringBuilder(String.valueOf(RestUrlGenerator.MUC_ICON_URL)).append("/").append(chatroom.roomName).append("/icon/").toString()), roomImageView);
			}
		}
			
		// Posted so that it runs after layout, once the root view has a real height to size the
		// image from.
		fragmentRootView.post(new Runnable()
		{

			@Override
			public void run()
			{
				//must be placed in post, delayed for a period of time, because the init of Height/Width is dependent on layout
				final int imageViewOrigHeight = roomImageView.getLayoutParams().height;
				imageViewIntrinsicHeight = roomImageView.getDrawable().getIntrinsicHeight();
				imageViewIntrinsicWidth = roomImageView.getDrawable().getIntrinsicWidth();
				

				int appWindowHeight = fragmentRootView.getRootView().getHeight();
				// Example: a 1000 px window gives regHeight 400 and expandedHeight 600.
				final int regHeight = (int) (appWindowHeight * .40);
				final int expandedHeight = (int) (appWindowHeight * .60);

				Logger.d("heights", "AppWindowHeight: " + appWindowHeight + " regHeight: " + regHeight + " expandedHeight: " + expandedHeight);

				roomImageView.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						ViewGroup.LayoutParams imageViewLayoutParams = roomImageView.getLayoutParams();
						imageClickedCtr++;
						Logger.f("info", "WHAT imageClickedCtr: " + imageClickedCtr + " imageViewIntrinsicHeight: " + imageViewIntrinsicHeight + " imageViewIntrinsicWidth: " + imageViewIntrinsicWidth + " imageViewOrigHeight: " + imageViewOrigHeight);
						// First tap: count 1, case 1, height 600 with FIT_CENTER showing the whole
						// image. Second tap: count 2, case 0, height 400 with CENTER_CROP filling
						// the box.
						switch (imageClickedCtr % 2)
						{
							case 0 :
								imageViewLayoutParams.height = regHeight;
								roomImageView.setLayoutParams(imageViewLayoutParams);
								roomImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

								break;
							case 1 :
								imageViewLayoutParams.height = expandedHeight;
								roomImageView.setLayoutParams(imageViewLayoutParams);
								roomImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

								break;
						}
						roomImageView.invalidate();
						// Scrolls back to the top so the resized image stays in view.
						containerScrollView.scrollTo(0, 0);
					}
				});
			}
		});

		infoList = (ExpandableHeightListView) getView().findViewById(R.id.fragment_chatinfo_about_listview);
		// Starts with no cursor; onLoadFinished supplies it.
		adapter = new ChatroomInfoCursorAdapter2(getActivity(), R.layout.fragment_chatinfo2_sub_item, null, PROJECTION_FROM, PROJECTION_TO, Integer.MIN_VALUE);

		infoList.setAdapter(adapter);
		infoList.setExpanded(true);

		// The loader is only started with a room, because onCreateLoader reads chatroom.jid.
		if (chatroom != null)
			getLoaderManager().initLoader(0, null, this);

		LinearLayout leaveDeleteContainer = (LinearLayout) getView().findViewById(R.id.linearLayout1);
		TextView leave = (TextView) getView().findViewById(R.id.info_text_leave);
		TextView delete = (TextView) getView().findViewById(R.id.info_text_delete);

		leave.setOnClickListener(this);
		delete.setOnClickListener(this);

		if (chatroom != null)
		{
			leaveDeleteContainer.setVisibility(View.VISIBLE);
			// Owners see both LEAVE and DELETE; other members see only leave.
			if (DatabaseUtils.isOwnerOfRoom(chatroom.jid))
			{
				leave.setText("LEAVE");
				delete.setText("DELETE");
				leave.setVisibility(View.VISIBLE);
				delete.setVisibility(View.VISIBLE);
			}
			else
			{
				leave.setVisibility(View.VISIBLE);
				delete.setVisibility(View.GONE);
			}

			// The whole leave/delete row is hidden when the room is not in joinedRooms, or when
			// that map is null, whatever the ownership.
			if (!(XmppMuc.joinedRooms != null && XmppMuc.joinedRooms.containsKey(chatroom.jid)))
				leaveDeleteContainer.setVisibility(View.GONE);
		}
		
		containerScrollView.scrollTo(0, 0);
	}

	@Override
	public void onClick(View v)
	{
		Logger.f("info", "(chatroom != null) ? " + (chatroom != null) + " <id> " + v.getId() + " [R.id.info_text_leave:R.id.info_text_delete] " + R.id.info_text_leave + ":" + R.id.info_text_delete);
		// Clicks are ignored without a room. Leave opens the dialog in mode 1 and delete in mode
		// 3.
		if (chatroom != null)
		{
			switch (v.getId())
			{
				case R.id.info_text_leave :
					showConfirmation(1);
					break;
				case R.id.info_text_delete :
					showConfirmation(3);
					break;
			}
		}
	}

	/**
	 * Mode 1 and mode 3 set their own message; any other mode gives a dialog with no message. On
	 * yes with no connection, a toast is shown. Otherwise, when opened from ChatroomActivity2, the
	 * room and mode go back as result extras and the activity finishes. In any other case a
	 * MucAsyncTask runs serially with the mode and the room jid, and it is given a Runnable that
	 * finishes the activity.
	 */
	public void showConfirmation(final int mode)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		switch (mode)
		{
			case 1 :
				builder.setMessage(getString(R.string.dialog_confirm_leave_room) + " " + chatroom.roomName + "?");
				break;
			case 3 :
				builder.setMessage("Delete " + chatroom.roomName + "?");
				break;
		}

		builder.setPositiveButton(getString(R.string.dialog_label_yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (chatroom != null)
				{
					if (Connectivity.isConnected(getActivity()))
					{
						if (isFromChatroomActivity2)
						{
							Intent data = new Intent();
							Logger.f("info", "LEAVE / DELETE " + chatroom.jid);
							data.putExtra("room", chatroom);
							data.putExtra("mode", mode);

							getActivity().setResult(Activity.RESULT_OK, data);
							getActivity().finish();
						}
						else
							AsyncTaskExecutionHelper.executeSerial(new MucAsyncTask(getActivity(), mode, ((ChatroomInfoActivity) getActivity()).getXmppService(), "Sending request...", new Runnable()
							{

								@Override
								public void run()
								{
									getActivity().finish();
								}
							}, null), chatroom.jid);
					}
					else
						CoreApplication.showCenteredToast(getActivity(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
				}
			}
		});

		builder.setNegativeButton(getString(R.string.dialog_label_no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/*
	 * Mode = Leave
	 */
	public void showLeaveConfirmation()
	{
		// Unlike showConfirmation, this puts only the room in the result (no mode extra) and does
		// no connectivity check before finishing.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(getString(R.string.dialog_confirm_leave_room) + " " + chatroom.roomName + "?");

		builder.setPositiveButton(getString(R.string.dialog_label_yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Intent data = new Intent();
				Logger.f("disco", "showLeaveConfirmation " + chatroom.jid);
				data.putExtra("room", chatroom);
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
		});

		builder.setNegativeButton(getString(R.string.dialog_label_no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Selects every column of the ChatroomInfoDB rows whose ROOMJID equals this room's jid.
		String where = "ROOMJID == ?";
		Logger.f("info", "ONCREATE LOADER: " + where);
		return new CursorLoader(getActivity(), DatabaseClassifier.ChatroomInfoDB.CONTENT_URI, null, where, new String[] { chatroom.jid }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		if (adapter != null)
		{
			try
			{
				Logger.f("info", "ONLOADFINISHED: " + cursor.getCount());

				// An empty cursor fails moveToFirst, so the loop is skipped and the adapter still
				// receives the cursor.
				if (cursor != null && cursor.moveToFirst())
				{
					do
					{
						String rowItemLabel = cursor.getString(cursor.getColumnIndex("LABEL"));
						String rowItemValue = cursor.getString(cursor.getColumnIndex("VALUE"));
						
						Logger.f("info", "<rowItemLabel> " + rowItemLabel + " <rowItemValue> " + rowItemValue);
						// Only the Description, Owner and Owner Photo ID labels update the header
						// views; rows with other labels leave the header untouched.
						if(rowItemLabel.equalsIgnoreCase(INFO_Description))
						{
							if(!TextUtils.isEmpty(rowItemValue))
							{
								descriptionDetailTxtView.setText(TextFormatter.getSmiledText(getActivity(), rowItemValue, 0, rowItemValue.length(), "#ffb70000", EmojioneUtils.EmojiSize.SMALL));
								fragment_chatinfo2_description_container.setVisibility(View.VISIBLE);
							}
							else
								fragment_chatinfo2_description_container.setVisibility(View.GONE);
						}
						else if(rowItemLabel.equalsIgnoreCase(INFO_Owner))
						{
							if(!TextUtils.isEmpty(rowItemValue))
							{
								// The Owner value is used as the profile id; the visible name text
								// is filled in later by the REST callback.
								getOwnerProfile(rowItemValue);
								ownerTxtView.setVisibility(View.VISIBLE);
							}
							else
								ownerTxtView.setVisibility(View.INVISIBLE);
						}
						else if(rowItemLabel.equalsIgnoreCase(INFO_Owner_Photo_ID))
						{
							if (mImageFetcher!=null)
							{
								if (!TextUtils.isEmpty(rowItemValue))
								{
									mImageFetcher.loadImage(RestUrlGenerator.generatePhotoUrl(rowItemValue), ownerProfilePicImgView);
									ownerProfilePicImgView.setVisibility(View.VISIBLE);
								}
							}
						}
					}
					while (cursor.moveToNext());
				}

				adapter.swapCursor(cursor);
			}
			catch (Exception e)
			{
				// An exception thrown inside the loop also skips swapCursor, so the list keeps its
				// previous cursor.
				Logger.e("", e);
			}
			
			// Keeps the header at the top after the list below it grows.
			containerScrollView.scrollTo(0, 0);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		if (adapter != null)
		{
			// Drops the adapter's reference to the cursor that the loader is releasing.
			adapter.swapCursor(null);
		}
	}

	/**
	 * Views change only when the status is exactly "ok" and data is non-null. A status of "error"
	 * is logged, and any other non-ok status is ignored. The name and photo are set only when
	 * uniqueId is non-empty, and the photo also needs a fetcher and a non-empty photoId.
	 */
	private void getOwnerProfile(String ownerId)
	{
		RestUtil.getProfile(ownerId, RoomInfoFragment.class, new Response.Listener<RestResponse>()
		{

			@Override
			public void onResponse(RestResponse response)
			{
				if (response != null)
				{
					// The JSON form of the response is only used for the log line.
					String resJson = new Gson().toJson(response);

					Logger.f("info", "getProfile - Response " + resJson);
					if (TextUtils.isEmpty(response.status) || !response.status.equals("ok"))
					{
						if ("error".equals(response.status))
							Logger.e("Failed to get profile of " + chatroom.owner);
					}
					else
					{
						final RestResponse.Data data = response.data;
						if (data != null)
						{
							// View updates from the network callback go through the handler
							// created with the fragment.
							handler.post(new Runnable()
							{

								@Override
								public void run()
								{
									if (!TextUtils.isEmpty(data.uniqueId))
									{
										ownerTxtView.setText(data.uniqueId);
										ownerProfilePicImgView.setVisibility(View.VISIBLE);
										if (mImageFetcher!=null)
										{
											if (!TextUtils.isEmpty(data.photoId))
												mImageFetcher.loadImage(RestUrlGenerator.generatePhotoUrl(data.photoId), ownerProfilePicImgView);
										}
									}
								}
							});
						}
					}
				}
			}
		}, new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				Logger.e("errorListener - Response: " + "\n<error> " + error.toString() + "\n<getLocalizedMessage> " + error.getLocalizedMessage() + "\n<hashCode> " + error.hashCode());
			}
		});
	}
}
