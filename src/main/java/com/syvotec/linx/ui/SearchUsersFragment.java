/*
 * Lets the user search for another user over REST and hand the found user's id to a host callback,
 * and lets the user set or change their own username. The search key on the keyboard shows a
 * progress panel and calls searchUser. If the device is connected, that sends
 * RestUtil.searchByUIDorMIN. Its success listener fills in or hides the result panel and stores
 * userId, and its error listener hides the panel. The Add button passes that userId to the
 * listener given through setAddButtonClickListener. Tapping the username row opens a dialog that
 * updates the "unique_id" profile field. The ImageFetcher is built in onCreate, paused and flushed
 * in onPause and closed in onDestroy.
 */
package com.syvotec.linx.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.CustomEditText;
import com.syvotec.linx.view.RoundedImageView;
import com.syvotec.linx.xmpp.util.JidUtils;

public class SearchUsersFragment extends SherlockFragment{
	
	private CustomEditText customEditText;
	private LinearLayout searchLayout;
	private Button addButton;
	/**
	 * Id from the last "ok" search response that had data; it is overwritten even when the new id
	 * is empty, and Add forwards it only when non-empty.
	 */
	private String userId;
	private RoundedImageView imageView;
	/**
	 * Pixel size taken from the dp_200 dimension, used both as the fetcher's image size and as the
	 * size of its rounded placeholder.
	 */
	private int mImageThumbSize;
	private TextView userSearchName, usernamePreview;
	private LinearLayout progressContainer;
	private ImageFetcher mImageFetcher;
	
	/**
	 * Host callback that receives the found user's id when Add is tapped; it may stay null, and
	 * then Add does nothing.
	 */
	public interface onAddButtonClickListener{
		public void onAddButtonClick(String userid);
	}
	
	private onAddButtonClickListener addButtonClickListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.dp_200);
		mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageFetcher.setLoadingRoundedImage(R.drawable.ic_contact_picture_holo_light, mImageThumbSize);
		// The cache is registered through the activity's support fragment manager, using the
		// parameters CoreApplication supplies for this activity.
		mImageFetcher.addImageCache(getActivity()
				.getSupportFragmentManager(),
				CoreApplication.getImageCacheParams(getActivity()));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_searchusers, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here rather than in onCreateView, so every listener below depends on
		// this method having run first.
		customEditText = (CustomEditText)getView().findViewById(R.id.search_edittext);
		customEditText.setHint("Search Username");
		customEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the search action is consumed; other actions return false so default
				// handling runs. An empty query still hides the keyboard and consumes the action,
				// but sends no request and shows no progress.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (customEditText != null) {
						String name = customEditText.getText().toString();
						if (!TextUtils.isEmpty(name)) {
							Logger.d("Search: " + name);
							// Progress is shown before the request; it is hidden again by
							// searchUser when offline or by whichever listener answers.
							progressContainer.setVisibility(View.VISIBLE);
							searchUser(name);
						}
					}
					Utils.hideSoftKey(getActivity(), customEditText);
					handled = true;
				}
				return handled;
			}
		});
		customEditText.setClearSearchListener(new CustomEditText.OnClearSearchListener() {

			@Override
			public void onClearSearch() {
				// Clearing the field hides the result panel and restores the placeholder image,
				// Add button and name that a "Not Found" result had hidden or replaced.
				searchLayout.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.ic_contact_picture_holo_light);
				addButton.setVisibility(View.VISIBLE);
				userSearchName.setVisibility(View.VISIBLE);
				userSearchName.setText("");
			}
		});

		final RelativeLayout usernameContainer = (RelativeLayout)getView().findViewById(R.id.relative1);
		usernameContainer.setVisibility(View.GONE);
		usernamePreview = (TextView)getView().findViewById(R.id.search_byid_username);
		// Tapping the username row opens the nickname dialog, with the row only supplying layout
		// parameters for the dialog view.
		usernameContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getNickDialog(usernameContainer);
			}
		});
		
		addButton = (Button)getView().findViewById(R.id.button1);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Add forwards the id only when a search has stored a non-empty userId and a host
				// listener is set; in any other case the tap is ignored.
				if(customEditText != null){
					if(!TextUtils.isEmpty(userId)){
						if(addButtonClickListener != null){
							addButtonClickListener.onAddButtonClick(userId);
						}
					}
				}
			}
		});
		
		// The preview shows the current username, or a default label when there is none yet.
		String username = JidUtils.getUsername();
		if(TextUtils.isEmpty(username)){
			usernamePreview.setText(getString(R.string.label_username_default));
		}else{
			usernamePreview.setText(username);
		}
		
		// The result panel and progress panel both start hidden until a search runs.
		searchLayout = (LinearLayout)getView().findViewById(R.id.linearLayout1);
		searchLayout.setVisibility(View.GONE);
		imageView = (RoundedImageView)getView().findViewById(R.id.roundedImageView1);
		userSearchName = (TextView)getView().findViewById(R.id.textView2);
		progressContainer = (LinearLayout)getView().findViewById(R.id.progressContainer);
		progressContainer.setVisibility(View.GONE);
	}
	
	/**
	 * The dialog text depends on whether a username exists: a first-time title and instruction, or
	 * a change title with the old name prefilled. The parent is used only for inflation, with
	 * attachToRoot false, so the view is not added to it.
	 */
	public void getNickDialog(ViewGroup parent){
		final CustomEditText nickEditText;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_editttext, parent, false);
		nickEditText = (CustomEditText)view.findViewById(R.id.customEditText1);
		TextView title = (TextView)view.findViewById(R.id.dialog_edittext_title);
		TextView instruction = (TextView)view.findViewById(R.id.dialog_edittext_instruction);
		String username_old = JidUtils.getUsername();
		if(TextUtils.isEmpty(username_old)){
			title.setText(getString(R.string.dialog_username_title));
			instruction.setText(getString(R.string.dialog_username_instruction2));
		}else{
			title.setText(getString(R.string.dialog_change_username_title));
			instruction.setText(getString(R.string.dialog_username_instruction3));
			nickEditText.setText(username_old);
		}
		builder.setView(view);

		builder.setPositiveButton(getString(R.string.dialog_label_update),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String nick = nickEditText.getText().toString();
						// An empty entry sends no request; otherwise the "unique_id" field is sent
						// with a listener that remembers the requested nick.
						if(!TextUtils.isEmpty(nick)){
							RestUtil.editProfileField(getActivity(), setEditProfileListener(nick), "unique_id",
									nick);
							dialog.dismiss();
						}
					}
				});
		builder.setNegativeButton(getString(R.string.dialog_label_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Builds the update listener. On "ok" it updates the preview, commits the nick synchronously
	 * to default SharedPreferences under "unique_id" and starts the XMPP nick-change service
	 * action. On "error" it shows a generic failure, or the duplicate message when errorMessage is
	 * "duplicate-userid". A null response or any other status does nothing.
	 */
	private Response.Listener<RestResponse> setEditProfileListener(final String scanResult){
		return new Response.Listener<RestResponse>() {
			@Override
			public void onResponse(RestResponse response) {
				if(response != null)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
					Gson gson = new Gson();
			        // The response is serialized to JSON only to log it.
			        String json = gson.toJson(response);
			        Logger.d("setEditProfileListener - Response " + json);
					if(!TextUtils.isEmpty(response.status)){
						if(response.status.equals("ok")){
							usernamePreview.setText(scanResult);
							prefs.edit().putString("unique_id", scanResult).commit();
							CoreApplication.startServiceIntent(CoreApplication.getContext(), "com.syvotec.linx.action.XMPP.CHANGE_NICK");
						}else if(response.status.equals("error")){
							String errorMsg = CoreApplication.getContext().getString(R.string.error_profile_update_failed);
							if(!TextUtils.isEmpty(response.errorMessage)){
					        	if(response.errorMessage.equals("duplicate-userid")){
					        		errorMsg = CoreApplication.getContext().getString(R.string.error_duplicate_userid);
					        	}
					        }
							DialogUtils.showErrorDialog(getActivity(), "", errorMsg);
						}
					}
				}
			}
		};
	}
	
	private void searchUser(String id){
		if(Connectivity.isConnected(getActivity())){
			RestUtil.searchByUIDorMIN(getActivity(), searchListener(), searchErrorListener(id), id);
		}else{
			// When offline no request is sent, so progress is hidden here and a toast shown
			// instead.
			progressContainer.setVisibility(View.GONE);
			CoreApplication.showCenteredToast(getActivity(), getString(R.string.no_internet1), Toast.LENGTH_LONG);
		}
	}
	
	private Response.Listener<RestResponse> searchListener(){
		return new Response.Listener<RestResponse>() {
			@Override
			public void onResponse(RestResponse response) {
				progressContainer.setVisibility(View.GONE);
				// The flag starts true, so a null response, a status other than "ok", missing data
				// or an empty userid all end in the "Not Found" state.
				boolean notFound = true;
				if(response != null)
				{
					Gson gson = new Gson();
			        String json = gson.toJson(response);
			        Logger.d("searchListener - Response " + json);
					if(!TextUtils.isEmpty(response.status)){
						if(response.status.equals("ok")){
							RestResponse.Data data = response.data;
							if(data != null){
								userId = data.userid;
								if(!TextUtils.isEmpty(userId)){
									notFound = false;
									searchLayout.setVisibility(View.VISIBLE);
									// an earlier "not found" result hides these
									imageView.setVisibility(View.VISIBLE);
									addButton.setVisibility(View.VISIBLE);
									if(!TextUtils.isEmpty(data.photoId)){
										mImageFetcher.loadImage(RestUrlGenerator.generatePhotoUrl(data.photoId), imageView);
									}else{
										imageView.setImageResource(R.drawable.ic_contact_picture_holo_light);
									}
									// Display name precedence is uniqueId, then first and last
									// name, then empty. For example, firstName "First" with an
									// empty lastName shows "First", and with lastName "Last" it
									// shows "First Last".
									if(!TextUtils.isEmpty(data.uniqueId)){
										userSearchName.setText(data.uniqueId);
									}else if(!TextUtils.isEmpty(data.firstName)){
										userSearchName.setText(TextUtils.isEmpty(data.lastName) ? data.firstName : data.firstName+" "+data.lastName);
									}else{
										userSearchName.setText("");
									}
								}
							}
						}
					}
				}
				if(notFound){
					// "Not Found" keeps the panel visible but hides the image and the Add button,
					// so there is nothing to add.
					searchLayout.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.GONE);
					imageView.setImageResource(R.drawable.ic_contact_picture_holo_light);
					addButton.setVisibility(View.GONE);
					userSearchName.setVisibility(View.VISIBLE);
					userSearchName.setText("Not Found");
				}
			}
		};
	}
	
	private Response.ErrorListener searchErrorListener(final String id){
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a request error the result panel and progress are hidden before any dialog is
				// shown.
				searchLayout.setVisibility(View.GONE);
				progressContainer.setVisibility(View.GONE);
				Logger.e("searchErrorListener - Response: "
						+ "\n<error> " + error.toString()
						+ "\n<getLocalizedMessage> "
						+ error.getLocalizedMessage()
						+ "\n<hashCode> " + error.hashCode());
				NetworkResponse networkResponse = error.networkResponse;
				if(networkResponse != null){
					// Errors without a network response, or with status -1, are only logged.
					if(networkResponse.statusCode != -1){
						Logger.d("STATUS CODE " + networkResponse.statusCode);
						// A 401 opens the renew-session screen and finishes the host activity.
						if(networkResponse.statusCode == 401){
							CoreApplication.openRenewSessionScreenActivity(getActivity());
							getActivity().finish();
						}else{
							// A failure while showing the error dialog is logged instead of
							// propagating out of the Volley callback.
							try{
								String msg = getString(R.string.error_request_failed);
								DialogUtils.showErrorDialog(getActivity(), "", msg);
							}catch(Exception e){
								Logger.e("Exception", e);
							}
						}
					}
				}
			}
		};
	}
	
	public onAddButtonClickListener getAddButtonClickListener() {
		return addButtonClickListener;
	}

	public void setAddButtonClickListener(
			onAddButtonClickListener addButtonClickListener) {
		this.addButtonClickListener = addButtonClickListener;
	}
	
	@Override
	public void onResume() {
		// Lets fetcher tasks run normally again after onPause asked them to exit early.
		mImageFetcher.setExitTasksEarly(false);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		mImageFetcher.setPauseWork(false);
		// Leaving the screen stops pending image work early and writes the cache out; the cache
		// stays open until onDestroy.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		mImageFetcher.closeCache();
		super.onDestroy();
	}
}
