/*
 * Runs a swipe-through matching game: it fetches a list of candidates over REST, shows one
 * candidate's photo and details at a time, and sends a yes or no choice for the candidate on
 * screen. One shared index, position, ties navigation, display, choice sending and abuse reporting
 * to the same entry in candidates, and it wraps at both ends. A successful choice either opens the
 * match screen, when the server reports a full match, or moves to the next candidate, fetching a
 * fresh list once the end is reached. Overlay controls fade out ten seconds after a swipe through
 * a Timer that posts to a Handler. The activity binds to the XMPP service and listens for
 * connection changes between onStart and onStop.
 */
package com.syvotec.linx.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.ChatLinxCandidate;
import com.syvotec.linx.api.ChatLinxCandidates;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.UserActivityUpdater;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.SystemInfo;
import com.syvotec.linx.util.TelephonyInfo;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.bitmap.ImageFetcher;
import com.syvotec.linx.view.ActionItem;
import com.syvotec.linx.view.QuickAction;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both the click and the quick-action callbacks, so this one activity handles the
 * button bar and the settings popup menu.
 */
public class HeartLinksGameActivity extends SherlockFragmentActivity implements View.OnClickListener, QuickAction.OnActionItemClickListener{

	private RelativeLayout candidateContainer;
	private ImageView image;
	/**
	 * Candidate list from the last successful fetch; it is null until the first response arrives
	 * and is replaced whole by each later fetch.
	 */
	List<ChatLinxCandidate> candidates;
	/**
	 * Candidate last displayed or chosen; sendChoice refreshes it from candidates at position
	 * before sending, and startMatchedActivity passes it on.
	 */
	ChatLinxCandidate currentCandidate;
	private TextView numOfPics,name;
	private ImageButton btnNext,btnPrev, btnLove, btnCancel, btnUnLove, btnSettings;
	/**
	 * Size in pixels handed to ImageFetcher for both the loading placeholder and fetched images;
	 * onCreate sets it to 500.
	 */
	private int mImageThumbSize;
	private static final String LINX_YES = "yes";
	private static final String LINX_NO = "no";
	/**
	 * Request code for the preferences screen; onActivityResult reloads candidates only when this
	 * code comes back with RESULT_OK.
	 */
	private static final int LINXMATCH_SETTINGS = 0;
	/**
	 * Pending fade timer; each swipe cancels the previous one, so only the latest swipe schedules
	 * a fade.
	 */
	private Timer timer;
	/**
	 * Whether the overlay container is currently visible; fadeOverlays flips it after starting
	 * each animation.
	 */
	private boolean showing = true;
	private QuickAction quickAction;
	private XMPPService mBoundService;
	
	private ImageFetcher mImageFetcher;
	
	/**
	 * Index into candidates of the entry on screen; displayNext and displayPrev keep it in
	 * 0..size-1, and it is reset to 0 before fetches that start over.
	 */
	int position = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("");
		requestWindowFeature(com.actionbarsherlock.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_heart_links_game);
		overridePendingTransition(R.anim.slide_up, -1);
		
		// The fetcher and the rounded placeholder use the same size, so the placeholder and the
		// loaded image match.
		mImageThumbSize = 500;
	    setImageFetcher(new ImageFetcher(getBaseContext(), mImageThumbSize));
	    getImageFetcher().setLoadingRoundedImage(R.drawable.ic_contact_picture_holo_light, mImageThumbSize);
	    // Attaches the shared image cache through the fragment manager; onDestroy closes this
	    // cache.
	    getImageFetcher().addImageCache(getSupportFragmentManager(), CoreApplication.getImageCacheParams(getBaseContext()));

		name = (TextView) findViewById(R.id.heartlinks_game_name);
		numOfPics = (TextView) findViewById(R.id.heartlinks_game_num_of_pics);
		btnCancel = (ImageButton) findViewById(R.id.heartlinks_game_button_cancel);
		btnSettings = (ImageButton) findViewById(R.id.heartlinks_game_button_settings);
		btnLove = (ImageButton) findViewById(R.id.heartlinks_game_button_love);
		btnUnLove = (ImageButton) findViewById(R.id.heartlinks_game_button_unlove);
		candidateContainer = (RelativeLayout) findViewById(R.id.candidate_relativeLayout);
		btnNext = (ImageButton) findViewById(R.id.navigate_right);
		btnPrev = (ImageButton) findViewById(R.id.navigate_left);
		
		//sets imageview height to half screen height
		Utils.ScreenDimension dimension = Utils.getScreenDimension(this);
		int height = dimension.height;	
		
		image = (ImageView) findViewById(R.id.roundedImageView1);
		ImageView secondImage= (ImageView) findViewById(R.id.roundedImageView0);
		
		// Both image views share one LayoutParams object: full width, half the screen height (a
		// 1920 pixel tall screen gives 960), placed below the action bar.
		RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height/2);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.heartlinx_game_action_bar);
		image.setLayoutParams(layoutParams);
		secondImage.setLayoutParams(layoutParams);
		
		// Swipes on the main image act like the arrow buttons but also restart the fade timer; a
		// left swipe moves forward and a right swipe moves back.
		image.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onSwipeLeft() {
				initiateFadeTimer();
				// Passing true stops wrap-around at the end of the list from triggering a new
				// fetch.
				displayNext(true);
				super.onSwipeLeft();
			}

			@Override
			public void onSwipeRight() {
				initiateFadeTimer();
				displayPrev();
				super.onSwipeRight();
			}
		});
		
		btnCancel.setOnClickListener(this);
		btnSettings.setOnClickListener(this);
		btnLove.setOnClickListener(this);
		btnUnLove.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnPrev.setOnClickListener(this);

		// candidates is still null on a fresh create, so nothing is shown until the fetch response
		// calls displayCandidate.
		if(candidates != null){
			if(candidates.size()>0){
				displayCandidate(candidates.get(position));
			}
		}
		getNewCandidates();
				
		ActionItem item = new ActionItem(1, "Preferences");
		ActionItem item2 = new ActionItem(2, "Report this photo");
		
		// Item order matters: onItemClick switches on item position, so index 0 opens preferences
		// and index 1 sends the report.
		quickAction = new QuickAction(this, 1);
		quickAction.addActionItem(item);
		quickAction.addActionItem(item2);
		quickAction.setOnActionItemClickListener(this);
		
		RestUtil.getSettings(getApplicationContext());
	}
	
	/**
	 * Cancels any pending fade, schedules a new one ten seconds out, and toggles the overlays at
	 * once. A swipe while the overlays are hidden therefore shows them, and a swipe while they are
	 * shown hides them immediately.
	 */
	private void initiateFadeTimer() {
		if(timer != null){
			timer.cancel();
		}
		initiateTimer();
		fadeOverlays();
	}
	
	/**
	 * Starts an asynchronous candidate fetch only when connected; the listeners below handle the
	 * result. Without a connection the user gets a toast and the current list stays as it is.
	 */
	private void getNewCandidates() {
		Logger.d("");
		if(Connectivity.isConnected(getApplicationContext())){
			RestUtil.getChatlinxCandidates(getBaseContext(), getChatLinxCandidatesListener(), getChatLinxCandidatesErrorListener());
		}else{
			// no internet
			final String no_internet = getString(R.string.no_internet1);
			CoreApplication.showCenteredToast(getApplicationContext(), no_internet, Toast.LENGTH_LONG);
		}
	}
	
	@TargetApi(13)
	private int getHeight(Display display){
		Point size = new Point();
		display.getSize(size);
		return size.y;
	}
	
	@Override
	protected void onResume(){
		Logger.d("");
        super.onResume();  
        
        // Lets the image fetcher run its work again after onPause told it to exit early.
        mImageFetcher.setExitTasksEarly(false);
    }
	
	@Override
    public void onPause() {
        // Stops image work, writes the cache out, cancels the fade timer and brings hidden
        // overlays back, so the screen returns with its controls visible and no stale timer
        // firing. Errors here are logged, not rethrown.
        super.onPause();

        try{
	        getImageFetcher().setPauseWork(false);
	        getImageFetcher().setExitTasksEarly(true);
	        getImageFetcher().flushCache();
	        
	        if(timer != null){
				timer.cancel();
			}
			
			// Calling fadeOverlays while hidden fades the overlays back in and sets showing to
			// true.
			if(!showing){
				fadeOverlays();
			}
        }catch(Exception ex){
        	Logger.e("Exception", ex);
        }
    }
	
	
	@Override
    protected void onStart () {
		super.onStart();
		// Binding and receiver registration here pair with the unbind and unregister in onStop;
		// unregistering a receiver that is not registered throws, so the two must stay balanced.
		doBindService();
		registerReceiver(connectivityReceiver, new IntentFilter("com.syvotec.linx.action.XMPP.CONNECTION_CHANGED"));
	}
	
	@Override
	protected void onStop () {
		super.onStop();
		doUnbindService();
        unregisterReceiver(connectivityReceiver);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
       // Closes the cache attached in onCreate.
       getImageFetcher().closeCache();
    }
	
	/**
	 * Delegates XMPP connection-change broadcasts to XmppManager and shows each status string it
	 * reports as a short centered toast; the progress value is ignored.
	 */
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			XmppManager.onConnectivityChangeReceived(context, intent,
					new XmppManager.OnConnectivityChangeReceivedListener() {
			
						@Override
						public void updateStatusStr(int loginActivityConnectProgress,
								String loginStatus) {
							CoreApplication.showCenteredToast(CoreApplication.getContext(), loginStatus, Toast.LENGTH_SHORT);
						}
					});
		}
	};
	
	/**
	 * True from the bind request until unbinding or an unexpected disconnect; doUnbindService
	 * checks it so unbindService is not called twice.
	 */
	private boolean mIsBound;
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Called when the connection with the service has been
			// established; the binder is a local one, so it can be cast
			// to a concrete class to access the service directly.
			mBoundService = ((XMPPService.LocalBinder)service).getService();
			Logger.d("Service connected <status> " + mBoundService.getConnectionStatus());
		}

		public void onServiceDisconnected(ComponentName className) {
			// Called when the connection with the service has been
			// unexpectedly disconnected.
			mBoundService = null;
			mIsBound = false;
			Logger.d("Service disconnected");
		}
	};

	void doBindService() {
		// Establish a connection with the service using an explicit class name.
		Intent intent = new Intent(HeartLinksGameActivity.this, XMPPService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// Set right after requesting the bind, before onServiceConnected runs, so onStop unbinds
		// even if the service never connected.
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	/**
	 * Handles the candidate list response. Status ok with a non-empty list shows the entry at the
	 * current position, an empty or missing list closes the game with a no-candidates message, and
	 * status error closes it with a failure message. Any other status, or a null response, leaves
	 * the screen unchanged.
	 */
	private Response.Listener<ChatLinxCandidates> getChatLinxCandidatesListener() {
		return new Response.Listener<ChatLinxCandidates>() {
			@Override
			public void onResponse(ChatLinxCandidates response) {
				if (response != null) {
					Logger.d("getChatLinxCandidatesListener - (response != null) ? " + (response != null));
					final String serializedSession = new Gson().toJson(response);
					Logger.d("getChatLinxCandidatesListener - Response " + serializedSession);
					
					if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
						// The list is replaced whole but position is kept; callers that start over
						// set position to 0 before fetching, as displayNext and onActivityResult
						// do.
						candidates = response.data;
						if(candidates != null && candidates.size()>0){
							displayCandidate(candidates.get(position));
						}else{
							closeGame(getString(R.string.no_candidates));
						}
					}else if("error".equals(response.status)){
						Logger.e("Failed to get candidates");
						closeGame("Failed to get candidates. Please try again later.");
					}
				}
			}
		};
	}
	
	/**
	 * Shows a modal message whose Ok button and cancel both finish the activity, so the user
	 * leaves the game after reading it. Nothing is shown if the activity is already finishing, and
	 * the dialog is posted to the UI thread so any callback can call this.
	 */
	private void closeGame(final String message){
		try{
			if(!HeartLinksGameActivity.this.isFinishing()){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(HeartLinksGameActivity.this);
						builder.setMessage(message);
						
						builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
								dialog.dismiss();
							}
						});
						
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
								dialog.dismiss();
							}
						});
						
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			}
		}catch(Exception ex){
			Logger.e("Exception", ex);
		}
	}

	/**
	 * For a failed candidate fetch with an HTTP status, 401 sends the user to renew the session
	 * and closes this screen, and any other status shows a generic error dialog. Failures without
	 * a network response, or with status -1, are only logged.
	 */
	private Response.ErrorListener getChatLinxCandidatesErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				Logger.e("getChatLinxCandidatesErrorListener - Response: \n"
						+ "<error> " + error.toString() 
						+ "\n<getLocalizedMessage> " + error.getLocalizedMessage() 
						+ "\n<hashCode> " + error.hashCode());

				final NetworkResponse networkResponse = error.networkResponse;
				if (networkResponse != null) {
					if (networkResponse.statusCode != -1) {
						Logger.d("STATUS CODE " + networkResponse.statusCode);
						
						if (networkResponse.statusCode == 401) {
							CoreApplication.openRenewSessionScreenActivity(HeartLinksGameActivity.this);
							finish();
						} else {
							DialogUtils.showErrorDialog(HeartLinksGameActivity.this, "", 
									getString(R.string.error_request_failed));
						}
					}
				}
			}
		};
	}
	
	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	public void setImageFetcher(ImageFetcher mImageFetcher) {
		this.mImageFetcher = mImageFetcher;
	}

	/**
	 * Steps back one entry, wrapping from the first to the last; for a list of 3 at position 0 the
	 * new position is 2. Nothing happens while the list is null or empty.
	 */
	public void displayPrev() {
		if(candidates != null){
			if(candidates.size()>0){
				if(position == 0){
					position = candidates.size() - 1;
				}else{
					--position;
				}
				if(candidates.size() >= position){
					displayCandidate(candidates.get(position));
				}
			}
		}
	}

	/**
	 * Steps forward one entry, wrapping from the last entry to 0. With swipe false, as used after
	 * a choice is sent, reaching the end fetches a new list instead and returns without
	 * displaying, leaving the response to show entry 0. For a list of 3 at position 2, a swipe
	 * shows entry 0, while a choice triggers a fetch.
	 */
	public void displayNext(boolean swipe) {
		if(candidates != null){
			if(candidates.size()>0){
				Logger.d("<candidates.size()> " + candidates.size() + " <position> " + position);
				if(position == candidates.size() - 1){
					position = 0;
					if(!swipe){
						getNewCandidates();
						return;
					}
				}else{
					++position;
				}
				if(candidates.size() >= position){
					displayCandidate(candidates.get(position));
				}
			}
		}
	}
	
	/**
	 * Loads the candidate's photo into the main image, shows its photo count, and builds the label
	 * from unique_id and age. With unique_id "u1" and age "30" the label is "u1 30"; with no
	 * unique_id it is "Age:  30"; with neither it is empty.
	 */
	public void displayCandidate(ChatLinxCandidate candidate){
		if(candidate != null){
			Logger.jsonToString(candidate);
			currentCandidate = candidate;

			getImageFetcher().loadImage(RestUrlGenerator.generatePhotoUrl(candidate.photo_id), image);
			numOfPics.setText(candidate.photos + "");
			String name = "";
			if(!TextUtils.isEmpty(candidate.unique_id)){
				name = candidate.unique_id;
			}
			if(!TextUtils.isEmpty(candidate.age)){
				if(TextUtils.isEmpty(name)){
					name = "Age: " ;
				}
				name = name + " " +candidate.age;
			}
			this.name.setText(name);
			
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.heartlinks_game_button_settings:
			quickAction.show(v);
			break;
		case R.id.heartlinks_game_button_love:
			sendChoice(LINX_YES);
			break;
		case R.id.heartlinks_game_button_unlove:
			sendChoice(LINX_NO);
			break;
		case R.id.navigate_right:
			displayNext(true);
			break;
		case R.id.navigate_left:
			displayPrev();
			break;
		case R.id.heartlinks_game_button_cancel:
			// Goes through onBackPressed so the slide-down exit animation is applied.
			onBackPressed();
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
        // Only a RESULT_OK return from the preferences screen restarts from the first entry with a
        // fresh fetch.
        if(resultCode == RESULT_OK){
            if(requestCode == LINXMATCH_SETTINGS){
            	position = 0;
            	getNewCandidates();
            }
        }
    }
	
	/**
	 * Static so it can be shown from any context; Ok opens the profile completion screen and
	 * Cancel just closes the dialog.
	 */
	public static void showCheckSettingsDialog(final Context context){
		Logger.d("complete your profile");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Please complete your profile to start playing Linx Match");
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(context, CompleteProfileActivity.class);
				context.startActivity(intent);
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Opens the match screen with the current candidate as the "contact" extra and closes the
	 * game; does nothing if no candidate is set.
	 */
	private void startMatchedActivity(){
		Logger.d("<(currentCandidate != null)> " + (currentCandidate != null));
		if(currentCandidate != null){
			Intent intent = new Intent(HeartLinksGameActivity.this, MatchFoundActivity.class);
			intent.putExtra("contact", currentCandidate);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Sends a yes or no for the candidate at position. It needs a connection, then a complete
	 * profile (photo_id, dob and gender all non-empty in the default shared preferences);
	 * otherwise it shows the profile dialog. A missing list, or one too short for position, closes
	 * the game instead.
	 */
	private void sendChoice(final String choice) {
		if (Connectivity.isConnected(this)) {

			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HeartLinksGameActivity.this);
			final String photo_id = preferences.getString("photo_id", null);
			final String dob = preferences.getString("dob", null);
			final String gender = preferences.getString("gender", null);

			boolean linxProfileComplete = !TextUtils.isEmpty(photo_id)
					&& !TextUtils.isEmpty(dob) && !TextUtils.isEmpty(gender);

			if (linxProfileComplete) {
				// size() > position guards the get; a list of 2 allows positions 0 and 1.
				if(candidates != null && candidates.size()>position){
					currentCandidate = candidates.get(position);
					Logger.jsonToString(currentCandidate);
					if(currentCandidate != null){
						RestUtil.putChatlinxChoice(getBaseContext(), putChatlinxChoiceListener(), putChatlinxChoiceErrorListener(), choice, currentCandidate.unique_id);
					}
				}else{
					closeGame(getString(R.string.no_candidates));
				}
			} else {
				showCheckSettingsDialog(HeartLinksGameActivity.this);
			}
		} else {
			CoreApplication.showCenteredToast(CoreApplication.getContext(),
					getString(R.string.failed_request),
					Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * On status ok it confirms with a toast. A match value of "full" then opens the match screen;
	 * any other value advances without swipe semantics, so the end of the list triggers a new
	 * fetch.
	 */
	private Response.Listener<RestResponse> putChatlinxChoiceListener() {
		return new Response.Listener<RestResponse>() {
			@Override
			public void onResponse(final RestResponse response) {
				if (response != null) {
					final String serializedSession = new Gson().toJson(response);
					Logger.d("putChatlinxChoiceListener - Response "
									+ serializedSession);

					if (!TextUtils.isEmpty(response.status) && response.status.equals("ok")) {
						CoreApplication.showCenteredToast(CoreApplication.getContext(),
								"Request sent.",
								Toast.LENGTH_SHORT);
						
						if (!TextUtils.isEmpty(response.match) && response.match.equals("full")) {
							startMatchedActivity();
						}else{
							displayNext(false);
						}
					}
				}
			}
		};
	}
	
	private Response.ErrorListener putChatlinxChoiceErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e("putChatlinxChoiceErrorListener - Response: \n"
						+ "<error> " + error.toString() 
						+ "\n<getLocalizedMessage> " + error.getLocalizedMessage() 
						+ "\n<hashCode> " + error.hashCode());
				// Always shows the generic error dialog, unlike the fetch error listener, and only
				// logs the HTTP status; position is not advanced, so the same candidate stays
				// shown.
				DialogUtils.showErrorDialog(HeartLinksGameActivity.this, "", 
						getString(R.string.error_request_failed));

				final NetworkResponse networkResponse = error.networkResponse;
				if (networkResponse != null) {
					if (networkResponse.statusCode != -1) {
						Logger.d("STATUS CODE " + networkResponse.statusCode);
					}
				}
			}
		};
	}
	
	/**
	 * Finishes with the slide-down animation, matching the slide-up used on entry in onCreate.
	 */
	public void onBackPressed(){
		finish();
		overridePendingTransition(-1, R.anim.slide_down);
	}
	
	@Override
	public void onUserInteraction(){
		super.onUserInteraction();
		// Every touch or key event restarts the app's user-activity countdown.
		UserActivityUpdater.startActivityUpdaterCountDown(this);
	}
	
	/**
	 * Turns horizontal flings into onSwipeLeft or onSwipeRight calls, which subclasses override;
	 * the base versions do nothing.
	 */
	public class OnSwipeTouchListener implements View.OnTouchListener {
		private final GestureDetector gestureDetector;

		public OnSwipeTouchListener(Context context) {
			gestureDetector = new GestureDetector(context, new GestureListener());
		}

		@SuppressLint("ClickableViewAccessibility") @Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			private static final int SWIPE_DISTANCE_THRESHOLD = 100;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			/**
			 * Returning true from onDown is needed for the detector to keep tracking the gesture
			 * and later report onFling.
			 */
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			/**
			 * A fling counts as a swipe only when horizontal movement is larger than vertical
			 * movement, is over 100 pixels, and has a horizontal speed over 100 pixels per second.
			 * A move of 150 right and 40 down at 300 per second is a right swipe; a move of 80
			 * right is ignored.
			 */
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean result = false;
				float distanceX = e2.getX() - e1.getX();
				float distanceY = e2.getY() - e1.getY();
				if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					if (distanceX > 0)
						onSwipeRight();
					else
						onSwipeLeft();
					result = true;
				}
				return result;
			}
		}

		public void onSwipeRight() {
		}

		public void onSwipeLeft() {
		}
	}
	
	/**
	 * Schedules a single fade check ten seconds later; each call creates a new Timer, so the
	 * caller must cancel the previous one.
	 */
	public void initiateTimer() {
		timer = new Timer();
		timer.schedule(new ScheduledTaskWithHandeler(), 10000);
	}

	/**
	 * The task runs on the Timer's background thread, so it only posts a message and leaves the
	 * view work to the handler on the main thread.
	 */
	class ScheduledTaskWithHandeler extends TimerTask {
		public void run() {
			// safe to interact with UI through handeler
			fadehandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Fades the overlay container out or in over 500 ms depending on showing, sets its visibility
	 * to match, then flips showing; setFillAfter keeps the final alpha after the animation ends.
	 */
	public void fadeOverlays(){
		if(showing){
			AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setFillAfter(true);
			fadeOutAnimation.setDuration(500);
			candidateContainer.startAnimation(fadeOutAnimation);
			candidateContainer.setVisibility(View.GONE);
		}else{
			AlphaAnimation fadeIOutAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeIOutAnimation.setFillAfter(true);
			fadeIOutAnimation.setDuration(500);
			candidateContainer.startAnimation(fadeIOutAnimation);
			candidateContainer.setVisibility(View.VISIBLE);
		}

		showing = !showing ? true : false;
	}
	/**
	 * Created with the activity on the main thread, so fade messages are handled there.
	 */
	final MyHandler fadehandler = new MyHandler(this);
    /**
     * Holds the activity weakly so pending fade messages do not keep a destroyed activity alive;
     * messages arriving after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<HeartLinksGameActivity> mActivity; 

        public MyHandler(HeartLinksGameActivity activity) {
            mActivity = new WeakReference<HeartLinksGameActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
             HeartLinksGameActivity activity = mActivity.get();
             if (activity != null) {
                  activity.handlerFade();
             }

        }
   }

	/**
	 * A timer firing while the overlays are already hidden does nothing, so the timer only ever
	 * hides them and never brings them back.
	 */
	private void handlerFade() {
		if(showing){
			fadeOverlays();
		}
	}
	
    @Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
    	Intent intent = null;
		switch(pos) {
			case 0:
				intent = new Intent(HeartLinksGameActivity.this, HeartlinksPreferenceActivity.class);
				intent.putExtra("isRoot", true);
				startActivityForResult(intent, LINXMATCH_SETTINGS);
				break;
			
			case 1:
				sendFeedback();
				break;
		}
	}
	
    /**
     * Builds an abuse-report e-mail for the candidate at position and opens a chooser. The body
     * has a blank area for the user's text, then labelled lines for the username, the candidate
     * photo id and photo count, app and OS versions, phone model, time zone and phone number.
     * Nothing happens when the list is null or position is out of range.
     */
    private void sendFeedback(){
    	if(candidates != null){
    		if(position < candidates.size()){
    			ChatLinxCandidate candidate = candidates.get(position);
    			final String photoid = candidate.photo_id;
    			final String photos = candidate.photos;
    			final String username = JidUtils.getUsername();
    			SystemInfo sysInfo = SystemInfo.getInstance(this);
    			TelephonyInfo telInfo = TelephonyInfo.getInstance(this);
    			
    			ArrayList<String> systeminfo = new ArrayList<String>();
    			
    			String androidversion = sysInfo.getOsVersion();
    			String appversion = getResources().getString(R.string.app_name) + " v" + sysInfo.getVersionName();
    			String phonemodel = sysInfo.getPhoneModel();
    			String timezone = sysInfo.getTimezone();
    			String phoneNumber = null;
    			
    			// With both SIMs ready both numbers are included with tags, with one ready that
    			// number alone is used, and with neither the value stays null so its line is
    			// skipped below.
    			if(telInfo.isSIM1Ready() && telInfo.isSIM2Ready()){
    				phoneNumber = telInfo.getNumberSIM1() + "(SIM1) " + telInfo.getNumberSIM2() + "(SIM2)";
    			}else if(telInfo.isSIM1Ready()){
    				phoneNumber = telInfo.getNumberSIM1();
    			}else if(telInfo.isSIM2Ready()){
    				phoneNumber = telInfo.getNumberSIM2();
    			}

    			// These indices must match the label cases in the loop below.
    			systeminfo.add(0, username);
    			systeminfo.add(1, photoid);
    			systeminfo.add(2, photos);
    			systeminfo.add(3, appversion);
    			systeminfo.add(4, androidversion);
    			systeminfo.add(5, phonemodel);
    			systeminfo.add(6, timezone);
    			systeminfo.add(7, phoneNumber);

    			StringBuilder body = new StringBuilder();
    			
    			body.append("Type your message here...");
    			
    			
    			//set space for initial message
    			body.append("\n\n\n\n\n\n");
    			//place mark
    			body.append("-------------Additional Information-------------\n\n");
    			// count goes up for every entry, null ones included, so each label stays tied to
    			// its index even when a value is skipped.
    			int count = 0;
    			for (String info : systeminfo) {
    				if (info != null){
    					switch(count){
    						case 0: // username
    							info = "Username: " + info;
    							break;
    						case 1: // photoid
    							info = "CPID: " + info;
    							break;
    						case 2: // photo count
    							info = "Candidate Photos: " + info;
    							break;
    						case 3: // Appversion
    	    					info = "App(Linx) Version: " + info;
    	    					break;
    	    				case 4: // android version
    	    					info = "Android OS Version: " + info;
    	    					break;
    	    				case 5: // phone Model
    	    					info = "Phone Model: " + info;
    	    					break;
    	    				case 6: // timezone
    	    					info = "TimeZone: " + info;
    	    					break;
    	    				case 7: // phone number
    	    					info = "CellPhone Number: " + info;
    	    					break;
    					}
    					body.append(info + "\n");
    				}
    				count++;
    			}
    			body.append("\n\n");
    			String emailadd = getResources().getString(R.string.feedback_email);
    			final String[] TO = {emailadd};
    			Intent emailIntent = new Intent(Intent.ACTION_SEND);
    			// setType after setData clears the data URI, so the intent is matched by the
    			// message/rfc822 type alone.
    			emailIntent.setData(Uri.parse("mailto:"));
    			emailIntent.setType("message/rfc822");
    			emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
    			emailIntent.putExtra(Intent.EXTRA_TITLE, "Linx Feedback Form");
    			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "LinxMatch - Report Abuse");
    			emailIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
    			
    			try {
    			    startActivity(Intent.createChooser(emailIntent, "Feedback"));
    				Logger.i("Finished sending email...", "");
    			}
    			catch (ActivityNotFoundException ex) {
    				// When no app can handle the intent, a toast tells the user that no email
    				// client is installed.
    				CoreApplication.showCenteredToast(this, "There is no email client installed.", Toast.LENGTH_SHORT);
    			}
    		}
    	}

	
    }
}
