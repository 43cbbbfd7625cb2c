/*
 * Shows a contact card dialog with up to three action buttons, configured entirely through the
 * arguments bundle: mode, title, message, button labels, contact, a free SMS flag and a remaining
 * free SMS count. onCreate reads these and prepares an ImageFetcher with a cache for the avatar.
 * onActivityCreated fills the views and picks button visibility and click handlers by mode. Mode 6
 * uses onClickListener_MODE_PHONE, and other modes use onClickListener. The lifecycle methods
 * pause, flush and close the fetcher's cache in step with the fragment.
 */
package com.syvotec.linx.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Chatrooms;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.TelephonyInfo;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.util.emoji.EmojioneUtils;
import com.syvotec.linx.view.RoundedImageView;
import com.syvotec.linx.xmpp.util.JidUtils;

public class LinxDialogFragment extends DialogFragment{

	public static final String DIALOG_KEY_MODE = "mode";
	public static final String DIALOG_KEY_TITLE = "title";
	public static final String DIALOG_KEY_MSG = "message";
	public static final String DIALOG_KEY_POS = "positive";
	public static final String DIALOG_KEY_NEG = "negative";
	public static final String DIALOG_KEY_FREE = "with-free-sms";
	public static final String DIALOG_KEY_REMAINING_FREE_SMS = "no-remaining-free-sms";
	/**
	 * Read from the "contact" argument key, which has no constant of its own.
	 */
	Contact contact; 
	
	private String title;
	private String message;
	private String positive;
	private String negative;
	private boolean withFreeSMS = false;
	/**
	 * Stays 0 when there are no arguments, and 0 falls to the default switch branch, which hides
	 * the third text line.
	 */
	private int mode = 0;
	private int remainingFreeSMS = 0;
	private ProgressDialog progressDialog;
	
	private ImageFetcher mImageFetcher;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if(b != null){
			// Missing keys give 0, null or false, so every argument is optional.
			mode = b.getInt(DIALOG_KEY_MODE);
			title = b.getString(DIALOG_KEY_TITLE);
			message = b.getString(DIALOG_KEY_MSG);
			positive = b.getString(DIALOG_KEY_POS);
			negative = b.getString(DIALOG_KEY_NEG);
			contact = (Contact) b.getParcelable("contact");
			withFreeSMS = b.getBoolean(DIALOG_KEY_FREE, false);
			remainingFreeSMS = b.getInt(DIALOG_KEY_REMAINING_FREE_SMS);
		}
		// The same pixel size is used for the fetcher's thumbnails and for the rounded loading
		// image.
		int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_200);
		mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
		
		int defaultDrawableRes = R.drawable.ic_contact_picture_holo_light;
		Logger.jsonToString(contact);
		if(contact != null && !TextUtils.isEmpty(contact.jid)){
			// A contact whose jid equals this fixed value gets the launcher icon as its loading
			// placeholder instead of the generic contact picture.
			if(contact.jid.equals("chat.example")){
				defaultDrawableRes = R.drawable.ic_launcher;
			}
		}
		
		mImageFetcher.setLoadingRoundedImage(defaultDrawableRes, mImageThumbSize);
        // The cache is registered through the activity's fragment manager, with the
        // application-wide cache parameters.
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), CoreApplication.getImageCacheParams(getActivity()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dialog,container);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the layout's own shape show instead of the default
		// dialog frame; the title feature is removed before the view is attached.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LinearLayout button1 = (LinearLayout) getView().findViewById(R.id.button1);
		LinearLayout button2 = (LinearLayout) getView().findViewById(R.id.button2);
		LinearLayout button3 = (LinearLayout) getView().findViewById(R.id.button3);
		
		ImageView button1ImageView = (ImageView) getView().findViewById(R.id.button1_icon);
		ImageView button2ImageView = (ImageView) getView().findViewById(R.id.button2_icon);
		ImageView button3ImageView = (ImageView) getView().findViewById(R.id.button3_icon);
		
		TextView button1TextView = (TextView) getView().findViewById(R.id.button1_text);
		TextView button2TextView = (TextView) getView().findViewById(R.id.button2_text);
		TextView button3TextView = (TextView) getView().findViewById(R.id.button3_text);
		
		ImageButton cancelButton = (ImageButton) getView().findViewById(R.id.button_cancel);
		
		cancelButton.setOnClickListener(onClickListener);
		
		RoundedImageView imageView = (RoundedImageView) getView().findViewById(R.id.roundedImageView1);
		TextView contactTextView1 = (TextView) getView().findViewById(R.id.textView1);
		TextView contactTextView2 = (TextView) getView().findViewById(R.id.textView2);
		TextView contactTextView3 = (TextView) getView().findViewById(R.id.textView3);
		
		// Argument texts replace the layout's labels only when they are non-empty.
		if(!TextUtils.isEmpty(positive)) button1TextView.setText(positive);
		if(!TextUtils.isEmpty(negative)) button2TextView.setText(negative);
		
		if(!TextUtils.isEmpty(title)) contactTextView1.setText(title);
		// The message is rendered with emoji images at small size, across its full length.
		if(!TextUtils.isEmpty(message)) contactTextView2.setText(TextFormatter.getSmiledText(getActivity(), message,0,message.length(),"#ffb70000",EmojioneUtils.EmojiSize.SMALL));
		
		// Contact data is written after the argument texts, so a contact's name and status replace
		// any title and message.
		if(contact != null){
			if(JidUtils.equalsLINX(contact.jid)){
				imageView.setImageResource(R.drawable.ic_launcher);
			}else{
				if(!TextUtils.isEmpty(contact.photoId)){
					// Without a photo id, no load is started and the view keeps whatever the
					// layout gives it.
					mImageFetcher.loadImage(RestUrlGenerator.generatePhotoUrl(contact.photoId), imageView);
				}
			}
			contactTextView1.setText(contact.displayname);
			contactTextView2.setText(contact.status);
		}
		// Mode 6 is skipped here because its case below attaches the phone listener to all three
		// buttons.
		if(mode != 6){
			button1.setOnClickListener(onClickListener);
			button2.setOnClickListener(onClickListener);
			button3.setOnClickListener(onClickListener);
		}
		switch(mode){
			case 2:
				if(contact != null){
					// Mode 2 fills the third line with the follower text and leaves all buttons as
					// laid out.
					contactTextView3.setText(contact.followers);
				}
				break;
			case 3:
			case 4:
				if(contact != null){
					// An empty about text removes the third line entirely instead of leaving a
					// blank row.
					if(TextUtils.isEmpty(contact.about)){
						contactTextView3.setVisibility(View.GONE);
					}else{
						contactTextView3.setText(TextFormatter.getSmiledText(getActivity(), contact.about,0,contact.about.length(),"#ffb70000",EmojioneUtils.EmojiSize.SMALL));
					}
					
					// For a non-buddy, only the first button remains. For a buddy, the profile
					// button shows, and the chat rooms button shows unless equalsLINX matches the
					// jid.
					if(!JidUtils.isBuddy(contact.roster_entry_type)){
						button2.setVisibility(View.GONE);
						button3.setVisibility(View.GONE);
					}else{
						if(JidUtils.equalsLINX(contact.jid)){
							button2.setVisibility(View.GONE);
						}else{
							button2.setVisibility(View.VISIBLE);
							button2TextView.setText(getString(R.string.chat_rooms));
							button2ImageView.setImageResource(R.drawable.ic_action_view_as_list);
						}
						button3.setVisibility(View.VISIBLE);
					}
				}
				break;
			// Button 3 is never hidden here. Button 1 hides for a number that fails the region or
			// smart checks. For a smart number, withFreeSMS picks button 1 alone or button 2
			// alone. An empty number keeps the layout's visibility.
			case 6:
				if(contact != null){
					Logger.d("free","Contact: "+contact.number+" w/FreeSMS: "+withFreeSMS);
					if(!TextUtils.isEmpty(contact.number)){
						if(!TelephonyInfo.isValidNumberForRegion(contact.number)){
							button1.setVisibility(View.GONE);
						}
						else if(!TelephonyInfo.isSmartNumber(contact.number)
								){
							button1.setVisibility(View.GONE);
						}
						else if(TelephonyInfo.isSmartNumber(contact.number)){
							if(!withFreeSMS){
								button1.setVisibility(View.GONE);	
								button2.setVisibility(View.VISIBLE);
							}else{
								button1.setVisibility(View.VISIBLE);
								button2.setVisibility(View.GONE);
							}
						}
					}
				}
				contactTextView3.setText(contact.number);
				button1.setOnClickListener(onClickListener_MODE_PHONE);
				button2.setOnClickListener(onClickListener_MODE_PHONE);
				button3.setOnClickListener(onClickListener_MODE_PHONE);
				imageView.setImageResource(R.drawable.ic_phonecontact);
				
				// These fixed labels overwrite any positive and negative texts applied earlier.
				button1TextView.setText("Free SMS");
				button2TextView.setText("SMS");
				button3TextView.setText("Call");
				
				button1ImageView.setImageResource(R.drawable.icon_sent_via_sms);
				button2ImageView.setImageResource(R.drawable.icon_message_edit);
				button3ImageView.setImageResource(R.drawable.icon_device_access_call);
				
				break;
			// Modes 0, 1, 5 and any other unlisted value land here.
			default:
				contactTextView3.setVisibility(View.GONE);
		}
	}
	
	View.OnClickListener onClickListener_MODE_PHONE = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Only button 1 sets this, and it then falls through into the button 2 branch to open
			// the SMS composer.
			boolean forFreeSMS = false;
			switch(view.getId()){
				case R.id.button1:
					forFreeSMS = true;
					if(!Connectivity.isConnected(getActivity())){
						CoreApplication.showCenteredToast(getActivity(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
						// Offline, the break skips the composer, but the dialog is still dismissed
						// below.
						break;
					}
					// when connected, continue into the SMS composer as a free SMS
				case R.id.button2:
					Intent intent = new Intent(getActivity(),MessagingActivity1.class);
					intent.putExtra("messaging_mode", MessagingActivity1.MODE_SMS);
					if(contact != null){
						intent.putExtra("contact", contact);
					}
					// The free SMS extras are added only for button 1, so a plain SMS carries only
					// the mode and the contact.
					if(forFreeSMS){
						intent.putExtra("free_sms", forFreeSMS);
						intent.putExtra(DIALOG_KEY_REMAINING_FREE_SMS, remainingFreeSMS);
					}
					startActivity(intent);	
					break;
				case R.id.button3:
					// Starts from the jid and switches to the number in mode 6, the only mode that
					// attaches this listener.
					String num = contact.jid;
					if (mode == 6) {
						num = contact.number;
					}
					Logger.d("call "+num);
					if(!TextUtils.isEmpty(num)){
						// ACTION_CALL dials right away instead of opening the dialer, and an empty
						// number starts nothing.
						Intent callIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + num));
						startActivity(callIntent);
					}
					break;
			}
			// Every click on this listener ends here, so the dialog closes whether or not an
			// activity was started.
			dismiss();
		}
		
	};
	
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch(view.getId()){
				case R.id.button1:
					// Button 1 always opens the messaging screen, but the contact is attached only
					// in modes 3 and 4.
					Intent intent = new Intent(getActivity(),MessagingActivity1.class);
					switch(mode){
						case 3:
						case 4:
							if(contact != null){
								intent.putExtra("contact", contact);
							}
							break;
					}
					dismiss();
					startActivity(intent);
					break;
				case R.id.button2:
					switch(mode){
						case 3:
						case 4:
							if(!Connectivity.isConnected(getActivity())){
								CoreApplication.showCenteredToast(getActivity(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
								// Returning here keeps the dialog open after the offline toast,
								// unlike the phone listener.
								return;
							}
							
							if(contact != null){
								Intent i = new Intent(getActivity(),UserChatroomsActivity.class);
								i.putExtra("contact", contact);
								startActivity(i);
								dismiss();
							}
							break;
						case 6:
							String num = contact.jid;
							if (mode == 6) {
								num = contact.number;
							}
							Logger.d("call "+num);
							if(!TextUtils.isEmpty(num)){
								Intent callIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + num));
								startActivity(callIntent);
							}
							break;
						case 2:
							// In mode 2, button 2 does nothing and the dialog stays open.
							break;
					}
					break;
				case R.id.button3:
					// The contact is attached without a null check, so the profile screen receives
					// whatever the arguments gave.
					Intent intent1 = new Intent(getActivity(),ProfileActivity.class);
					intent1.putExtra("contact", contact);
					dismiss();
					startActivity(intent1);
					break;
				default:
					// The cancel button has no case of its own, so it lands here and just closes
					// the dialog.
					dismiss();
					break;
			}
			
		}
		
	};
	
	
	@Override
	public void onResume() {
		// Lets fetcher tasks complete normally again after a pause.
		mImageFetcher.setExitTasksEarly(false);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unpauses work so no task is left waiting, tells running tasks to exit early, and flushes
		// the cache while the dialog is hidden.
		mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }
	
	@Override
	public void onDestroy() {
		// Closing the cache on destroy pairs with the flush in onPause; the fetcher is not used
		// after this.
		mImageFetcher.closeCache();
		super.onDestroy();
	}
	
	
	/**
	 * Shows a progress dialog and requests the contact's chat rooms. A reply with status "ok" and
	 * at least one room closes this dialog and opens UserChatroomsActivity with both the contact
	 * and the rooms. Any other outcome shows a toast. The progress dialog is cancelled on both the
	 * success and error paths.
	 */
	private void getUserChatrooms() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Getting rooms...");
		progressDialog.show();
		
		RestUtil.getUserChatrooms(getActivity(),contact, new Response.Listener<Chatrooms>() {
			@Override
            public void onResponse(Chatrooms response) {
				// Stays true for a null reply, a status other than "ok", an empty room list, or an
				// exception while handling the reply, and each of these leads to the "no active
				// chat rooms" toast.
				boolean isNull = true;
				if(response != null){
					try {
						Gson gson = new Gson();
						// The reply is serialized back to JSON only so it can be logged.
						String jsonResponse = gson.toJson(response);
						Logger.d("getUserChatrooms - Response " + jsonResponse);
						if(!TextUtils.isEmpty(response.status) && response.status.equals("ok")){
							Logger.jsonToString(response);
							if(response.data != null && response.data.size() > 0){
								isNull = false;
								dismiss();
								Intent i = new Intent(getActivity(),UserChatroomsActivity.class);
								i.putExtra("contact", contact);
								i.putExtra("room", response);
								startActivity(i);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(isNull){
					CoreApplication.showCenteredToast(getActivity(), contact.displayname+" does not have active chat rooms.",Toast.LENGTH_SHORT);
				}
				try {
					// Cancelling is wrapped in its own try so that a failure here cannot escape
					// the callback.
					if(progressDialog != null) progressDialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
            }
		}, new Response.ErrorListener() {
			@Override
            public void onErrorResponse(VolleyError error) {
				try {
					if(progressDialog != null) progressDialog.cancel();
					CoreApplication.showCenteredToast(getActivity(), getString(R.string.failed_request),Toast.LENGTH_SHORT);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
		});
		
	}
	
	
}
