/*
 * Shows a user's profile: a contact passed in the launching intent, the signed-in account's own
 * profile read from shared preferences, or, in chatroom mode, a room occupant looked up by unique
 * id. onCreate fills the title and the about and username fields, then queues Volley requests for
 * the user's photos and, in chatroom mode, a user search. The photo response builds the ViewPager
 * adapter, a thumbnail strip and page-indicator buttons, and page changes keep all three in step.
 * The search response is stored in searchResponse, which the options menu actions and the roster
 * broadcast receiver later read to resolve the user's JID. onStart binds the XMPP service and
 * registers the roster-type receiver and onStop undoes both; XmppTask uses the bound service to
 * add a buddy.
 */
package com.syvotec.linx.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Chatroom;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.api.PhotoFile;
import com.syvotec.linx.api.PhotoFiles;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.GsonRequest;
import com.syvotec.linx.rest.RestUrlGenerator;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.rest.VolleySingleton;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.adapter.ViewPagerAdapter;
import com.syvotec.linx.util.AsyncTaskExecutionHelper;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.util.TextFormatter;
import com.syvotec.linx.util.Utils;
import com.syvotec.linx.util.emoji.EmojioneUtils;
import com.syvotec.linx.view.CustomNetworkImageView;
import com.syvotec.linx.xmpp.XmppManager;
import com.syvotec.linx.xmpp.XmppMuc;
import com.syvotec.linx.xmpp.util.JidUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.jivesoftware.smack.roster.packet.RosterPacket;

/**
 * Reads the extras "contact" (parcelable), "profile-mode" (int) and "chatroom" (parcelable, or a
 * string key into XmppMuc.joinedRooms).
 */
public class ProfileActivity extends SherlockFragmentActivity {
	/**
	 * Value of the "profile-mode" extra for chatroom mode; onCreate only tests profileMode against
	 * 0, so any nonzero value takes the chatroom branch.
	 */
	public static final int PROFILE_MODE_MUC = 1;
	
	/**
	 * Null when no "contact" extra was passed; later code writes unique_id, jid and
	 * roster_entry_type into this same object.
	 */
	private Contact contact;
	/**
	 * Last non-null search result, stored whatever its status; stays null until searchUser's
	 * listener runs, and until then the add and roster-update paths do nothing.
	 */
	private RestResponse searchResponse;
	
	private ActionBar actionBar;
	/**
	 * Null until the first successful photo response; the footer logic treats null the same as
	 * zero pages.
	 */
	private ViewPagerAdapter _adapter;
	private ViewPager mViewPager;
	private LinearLayout photoContainer;
	private ViewGroup pageFooter;
	private LinearLayout aboutContainer;
	private TextView aboutLabelTextView,usernameLabelTextView,aboutValueTextView,usernameValueTextView;
	private SharedPreferences sharedPreferences;
	/**
	 * Page-indicator buttons where list index equals page index; built only when the adapter has
	 * more than one page.
	 */
	private ArrayList<ImageButton> buttons;
	private HorizontalScrollView horizontalScrollView;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread where
	 * views can be changed.
	 */
	private Handler handler = new Handler();
	/**
	 * 0 selects the contact or own-profile layout; anything else selects chatroom mode.
	 */
	private int profileMode = 0;
	private Chatroom chatroom;
	/**
	 * Set in onCreateOptionsMenu and read by the message action to build the room occupant JID.
	 */
	String nick;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme has to be applied before super.onCreate and setContentView, or the inflated
		// views would not pick it up.
		if (!Utils.hasHoneycomb()) {
			setTheme(R.style.Theme_GreenactionbarWithBack);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		// With no extras, contact and chatroom stay null and profileMode stays 0, so the
		// own-profile branch runs.
		Bundle b = getIntent().getExtras();
		
		if (b != null) {
			contact = b.getParcelable("contact");
			profileMode = b.getInt("profile-mode",0);
			chatroom = b.getParcelable("chatroom");
			// The room may instead arrive as a string key; if that key is not in joinedRooms,
			// chatroom stays null and chatroom mode loads nothing.
			if (chatroom == null) {
				chatroom = XmppMuc.joinedRooms.get(b.getString("chatroom"));
			}
		}
		
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);

		pageFooter = (ViewGroup) findViewById(R.id.page_footer);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		photoContainer = (LinearLayout) findViewById(R.id.gallery_container);
		aboutContainer = (LinearLayout) findViewById(R.id.activity_profile_about_container);
		aboutLabelTextView = (TextView) findViewById(R.id.activity_profile_about_label);
		aboutLabelTextView.setVisibility(View.GONE);
		aboutValueTextView = (TextView) findViewById(R.id.activity_profile_about_value);
		aboutValueTextView.setVisibility(View.GONE);

		usernameLabelTextView = (TextView) findViewById(R.id.activity_profile_username_label);
		usernameValueTextView = (TextView) findViewById(R.id.activity_profile_username_value);
		usernameLabelTextView.setVisibility(View.GONE);
		usernameValueTextView.setVisibility(View.GONE);

		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// View.setAlpha exists only from Honeycomb on; older devices get a zero-length
		// AlphaAnimation, and fillAfter keeps the 60% opacity after it ends.
		if (Utils.hasHoneycomb()) {
			pageFooter.setAlpha(0.6f);
		} else {
			Animation animation = new AlphaAnimation(1.0f, 0.6f);
			animation.setFillAfter(true);
			animation.setDuration(0);
			pageFooter.startAnimation(animation);
		}

		// Kept hidden until the photo response shows that at least one page exists.
		pageFooter.setVisibility(View.INVISIBLE);
		
		Logger.f("prof","DEF: 0, MUC: 1  <profileMode> " + profileMode);
		// Contact mode needs a non-empty displayname; with no contact or an empty name, the
		// signed-in user's own profile is shown instead.
		if (profileMode == 0) {
			if (contact != null && !TextUtils.isEmpty(contact.displayname)) {
				
				actionBar.setTitle(contact.displayname);

				if (!TextUtils.isEmpty(contact.jid)) {
					// The photos URL takes the name part of the contact's JID, not the full JID.
					getUserPhotos(JidUtils.getName(contact.jid), false);
				}
				
				// For the app's own account the about text is swapped for the app description and
				// the pager gets a fixed background; this happens before the about check below, so
				// that text is always shown.
				if (JidUtils.equalsLINX(contact.jid)) {
					contact.about = CoreApplication.getContext().getResources().getString(R.string.app_about);
					mViewPager.setBackgroundResource(R.drawable.linx_profile);
				}
				
				// The about text is rendered by TextFormatter.getSmiledText over its full length,
				// with the colour string and small emoji size, into the prepared value view.
				if (!TextUtils.isEmpty(contact.about)) {
					aboutLabelTextView.setVisibility(View.VISIBLE);
					aboutValueTextView.setVisibility(View.VISIBLE);
					
					String about = contact.about;
					
					if (!TextUtils.isEmpty(about)) {
						CharSequence grayAppName = TextFormatter.getSmiledText(this,
								about, 0, about.length(), "#ffb70000",EmojioneUtils.EmojiSize.SMALL);
					
						aboutValueTextView.setText(grayAppName);
					}
				} else {
					aboutLabelTextView.setVisibility(View.GONE);
				}
				
				// The username row appears only when the contact carries a unique_id; otherwise
				// both views stay GONE.
				if (!TextUtils.isEmpty(contact.unique_id)) {
					usernameLabelTextView.setVisibility(View.VISIBLE);
					usernameValueTextView.setVisibility(View.VISIBLE);
					usernameValueTextView.setText(contact.unique_id);
				}
				
			} else {
				// Any of these preferences may be missing; nulls are replaced by empty strings
				// when the name is built below.
				String firstname = sharedPreferences.getString("first_name", null);
				String lastname = sharedPreferences.getString("last_name", null);
				String unique_id = sharedPreferences.getString("unique_id", null);
				String about = sharedPreferences.getString("about", null);
				
				// Example: first name "A" and no last name gives "A " and, after trim, "A"; with
				// neither name set the result is an empty string, and the unique_id fallback below
				// applies.
				String displayName = ((firstname != null ? firstname : "") + " " + (lastname != null ? lastname : "")).trim();
				
				if (TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(unique_id)) {
					displayName = unique_id;
				}
				
				actionBar.setTitle(displayName);
				
				// Get user photo
				getUserPhotos(JidUtils.getAccountUserName(), false);

				
				if (!TextUtils.isEmpty(about)) {
					aboutLabelTextView.setVisibility(View.VISIBLE);
					// Here the about text goes into a new TextView added to aboutContainer with a
					// left margin of dp_15; aboutValueTextView stays GONE in this branch.
					TextView text = new TextView(this);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(getResources().getDimensionPixelOffset(R.dimen.dp_15), 0, 0, 0);
					text.setLayoutParams(lp);
					if (!TextUtils.isEmpty(about)) {
						CharSequence grayAppName = TextFormatter.getSmiledText(this,
								about, 0, about.length(), "#ffb70000",EmojioneUtils.EmojiSize.SMALL);
						
						text.append(grayAppName);
					}
					aboutContainer.addView(text);
				} else {
					aboutLabelTextView.setVisibility(View.GONE);
				}
			}
			
		} else {
			// Chatroom mode needs the contact's unique_id for both the search and the photo URL,
			// and a non-null chatroom because getUserPhotos reads chatroom.roomName in that mode.
			if (contact != null && !TextUtils.isEmpty(contact.unique_id) && chatroom != null) {
				actionBar.setTitle(contact.unique_id);
				searchUser(contact.unique_id);
				getUserPhotos(contact.unique_id, true);
			}
		}

		// Only warns the user; the requests above have already been queued whatever the result.
		if (!Connectivity.isConnected(ProfileActivity.this)) {
			CoreApplication.showCenteredToast(ProfileActivity.this,
					getString(R.string.no_internet1), Toast.LENGTH_LONG);
			return;
		}
	}

	/**
	 * Builds a listener for a profile lookup that appends the user's about text to aboutContainer
	 * when status is "ok"; the jid is used only in the failure log.
	 */
	private Response.Listener<RestResponse> getMucProfileListener(final String jid) {
		return new Response.Listener<RestResponse>() {
			@Override
			public void onResponse(RestResponse response) {
				if (response != null) {
					String jsonResponse = new Gson().toJson(response);
					Logger.f("prof","getProfile - Response " + jsonResponse);

					// Parse response
					if (!TextUtils.isEmpty(response.status)
							&& response.status.equals("ok")) {
						RestResponse.Data userData = response.data;
						// isFinishing is checked so that no views are added after the activity has
						// begun to close.
						if (userData != null && !isFinishing()) {
							if (!TextUtils.isEmpty(userData.about)) {
								aboutLabelTextView.setVisibility(View.VISIBLE);
								TextView text = new TextView(
										ProfileActivity.this);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.setMargins(
										getResources()
												.getDimensionPixelOffset(
														R.dimen.dp_15), 0, 0, 0);
								text.setLayoutParams(lp);
								String about = userData.about;
								
								if (!TextUtils.isEmpty(about)) {
									CharSequence grayAppName = TextFormatter.getSmiledText(
											ProfileActivity.this,about, 0, about.length(), "#ffb70000",EmojioneUtils.EmojiSize.SMALL);
									
									text.setText(grayAppName);
								}
								aboutContainer.addView(text);
							} else {
								aboutLabelTextView.setVisibility(View.GONE);
							}
						}
					} else if ("error".equals(response.status)) {
						Logger.e("Failed to get profile of " + jid);
					}
				}
			}
		};
	}
	
	/**
	 * Failure handler for the profile lookup; the jid parameter is captured but not read.
	 */
	private Response.ErrorListener getMucProfileErrorListener(final String jid) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e("getProfileErrorListener - Response: \n"
						+ "<error> " + error.toString() +
						"\n<getLocalizedMessage> " + error.getLocalizedMessage() +
						"\n<hashCode> " + error.hashCode());
								
				NetworkResponse networkResponse = error.networkResponse;
				// A missing network response or a status code of -1 is only logged, with no dialog
				// shown.
				if (networkResponse != null && networkResponse.statusCode != -1) {
					Logger.f("prof","STATUS CODE " + networkResponse.statusCode);
					
					// 401 means the session is no longer accepted: the renew-session screen opens
					// and this activity finishes; every other code shows a generic error dialog.
					if (networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						CoreApplication.openRenewSessionScreenActivity(ProfileActivity.this);
						finish();
					} else {
						DialogUtils.showErrorDialog(ProfileActivity.this, "", getString(R.string.error_request_failed));
					}
				}
			}
		};
	}
	
	/**
	 * Adds one indicator button to pageFooter for each adapter page; it must run after _adapter is
	 * set.
	 */
	private void initButton() {
		buttons = new ArrayList<ImageButton>();
		
		for (int i = 0; i < _adapter.getCount(); i++) {
			LayoutInflater inflater = getLayoutInflater();
			// With attachToRoot true, inflate returns pageFooter itself, not the new item, so
			// pageFooter must be a LinearLayout.
			LinearLayout mainView = (LinearLayout) inflater.inflate(R.layout.layout_page_indicator, pageFooter, true);
			ImageButton imageButton = (ImageButton) mainView.findViewById(R.id.btn);
			// Renumbering matters because findViewById on pageFooter returns the first view still
			// carrying R.id.btn; once earlier buttons get ids 0, 1 and so on, the button just
			// inflated is the only one still matching.
			imageButton.setId(i);
			buttons.add(imageButton);
		}
		
		// Page 0 is shown first, so its button starts out marked.
		setSelectedButton(0);
	}


	/**
	 * Marks the button at btnIndex dark and every other one light; an index outside the list
	 * leaves all of them light.
	 */
	private void setSelectedButton(int btnIndex) {
		
		for (int i = 0; i < buttons.size(); i++) {
			ImageButton btn = buttons.get(i);
			if (i == btnIndex) {
				btn.setImageResource(R.drawable.rounded_cell_dark);
			} else {
				btn.setImageResource(R.drawable.rounded_cell_light);
			}
		}
	}
	
	/**
	 * Appends one thumbnail per photo to photoContainer, so child index matches page index only if
	 * the container was empty beforehand.
	 */
	public void populateGallery(final ArrayList<PhotoFile> photoFiles) {
		Logger.f("prof","(photoFiles != null) ? " + (photoFiles != null));
		
		if (photoFiles != null) {

			for (int i = 0; i < photoFiles.size(); i++) {
				final RelativeLayout view = (RelativeLayout) View.inflate(this, R.layout.custom_gallery_item, null);
				
				photoContainer.addView(view);
				// After addView the params come from photoContainer, a LinearLayout, which makes
				// the cast valid; the right margin of dp_10 spaces the thumbnails.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
				int space = getResources().getDimensionPixelSize(R.dimen.dp_10);
				lp.setMargins(0, 0, space, 0);
				view.setLayoutParams(lp);
				
				CustomNetworkImageView imageView = (CustomNetworkImageView) view.findViewById(R.id.gallery_item_photo);
				imageView.setDefaultImageResId(R.drawable.ic_contact_picture_holo_light);
				
				RelativeLayout loadingMask = (RelativeLayout) view.findViewById(R.id.gallery_item_loading);
				ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
				progressBar.setVisibility(View.GONE);
				loadingMask.setVisibility(View.GONE);
				
				// The loading mask is used here as the selection highlight; it starts on the first
				// thumbnail to match page 0.
				if (i == 0) {
					loadingMask.setVisibility(View.VISIBLE);
				}
				
				PhotoFile photoFile = photoFiles.get(i);
				
				// Entries with no fileid keep the placeholder image.
				if (photoFile != null && !TextUtils.isEmpty(photoFile.fileid)) {
					imageView.setImageUrl(RestUrlGenerator.generatePhotoUrl(photoFile.fileid),
							VolleySingleton.getInstance(CoreApplication.getContext()).getImageLoader());
				}
				
				// Final copy so the click listener receives this thumbnail's index rather than the
				// loop variable.
				final int position = i;
				
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						markSelected(position);
					}
				});
			}
		}
	}
		
	/**
	 * Scrolls the pager smoothly to the position, then shows the highlight mask only on the
	 * thumbnail at that position.
	 */
	public void markSelected(int position) {
		mViewPager.setCurrentItem(position, true);

		for (int i = 0; i < photoContainer.getChildCount(); i++) {
			RelativeLayout v = (RelativeLayout) photoContainer.getChildAt(i);
			RelativeLayout loadingMask = (RelativeLayout) v.findViewById(R.id.gallery_item_loading);
			
			if (i == position) {
				loadingMask.setVisibility(View.VISIBLE);
			} else {
				loadingMask.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Finishes and plays the reverse of the slide used on entry in onCreate.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slideout_right, R.anim.slidein_left);
	}
	
	/**
	 * Builds MUC_ICON_URL/<roomName>/photos/<username> in chatroom mode or
	 * PROFILE_URL/<username>/photos otherwise, adds the session key, and queues a GET whose body
	 * is parsed as PhotoFiles.
	 */
	private void getUserPhotos(String username, boolean isMucMode) {
		String url = null;
		
		if (isMucMode) {
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(RestUrlGenerator.MUC_ICON_URL).append("/").append(chatroom.roomName).append("/photos/").append(username);
			url = RestUrlGenerator.generateURLWithSessionKey(urlBuilder.toString());
		} else {
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(RestUrlGenerator.PROFILE_URL).append("/").append(username).append("/photos");
			url = RestUrlGenerator.generateURLWithSessionKey(urlBuilder.toString());
		}
		
		Logger.f("prof",url);
		
		GsonRequest<PhotoFiles> request = new GsonRequest<PhotoFiles>(
				Request.Method.GET,
				url,
				PhotoFiles.class,
				null,
				getUserPhotosListener(),
				getUserPhotosErrorListener(username));
		// Tagged with this activity so queued requests can be found by the activity instance.
		request.setTag(this);
		VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
	}

	/**
	 * On an "ok" result, moves the current profile photo to the front, builds the pager,
	 * thumbnails and indicators, then sets the footer's visibility.
	 */
	private Response.Listener<PhotoFiles> getUserPhotosListener() {
		return new Response.Listener<PhotoFiles>() {
			@Override
			public void onResponse(PhotoFiles response) {
				if (response != null) {
					String jsonResponse = new Gson().toJson(response);
					Logger.f("prof","getUserPhotosListener - Response " + jsonResponse);

					// Parse response
					if (!TextUtils.isEmpty(response.status)
							&& response.status.equals("ok")) {
						ArrayList<PhotoFile> data = response.data;
						Logger.f("prof","getUserPhotosListener: (data != null) ? "
								+ (data != null));

						if (data != null) {
							// The stored account photo id is the default; a photoId on the contact
							// overrides it.
							String photoId = sharedPreferences.getString(
									"photo_id", null);

							if (contact != null && !TextUtils.isEmpty(contact.photoId)) {
								photoId = contact.photoId;
							}

							// Move the profile picture to the front
							for (int i = 0; i < data.size(); i++) {
								PhotoFile p = data.get(i);
								// Example: files [a, b, c] with photoId c; c is removed and
								// reinserted at 0, giving [c, a, b], and the loop breaks because
								// the indices have shifted. With no match, or a null photoId, the
								// order is kept.
								if (data.get(i).fileid.equals(photoId) && i != 0) {
									data.remove(p);
									data.add(0, p);
									break;
								}
							}

							// A new adapter is created on every successful response and replaces
							// any earlier one.
							_adapter = new ViewPagerAdapter(
									getApplicationContext(),
									getSupportFragmentManager(), 1);

							mViewPager.setAdapter(_adapter);

							Logger.f("prof","getUserPhotosListener-data: "
									+ data.size());
							_adapter.setPhotoFiles(data);
							populateGallery(data);
							mViewPager.setCurrentItem(0);
							
							// Keeps the thumbnail strip and indicator buttons in step with swipes
							// on the pager.
							mViewPager
									.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

										@Override
										public void onPageScrollStateChanged(
												int arg0) {}

										@Override
										public void onPageScrolled(int position,
												float arg1, int arg2) {
											try {
												Rect bounds = new Rect();
												if (horizontalScrollView != null && photoContainer != null) {
													horizontalScrollView.getHitRect(bounds);

													View child = photoContainer.getChildAt(position);
													
													if (child != null) {
														horizontalScrollView.getHitRect(bounds);

														// Center the thumbnail if it is not fully visible
														if (!(child.getLocalVisibleRect(bounds) && bounds.width() >= child.getWidth())) {
															// getLocalVisibleRect returns false when the
															// thumbnail is fully off screen, and a narrower
															// visible width means it is clipped; either case
															// scrolls it to the centre.
															int scrollViewWidth = horizontalScrollView.getWidth();
															// Example: strip 300 px wide, thumbnail at left 500
															// and 100 px wide gives start = 500 - 200/2 = 400,
															// so the thumbnail sits 100 to 200 px into the
															// visible strip.
															int start = child.getLeft() - (scrollViewWidth - child.getWidth()) / 2;
															horizontalScrollView.scrollTo(start, 0);
														}
													}
												}
											} catch(Exception e) {
												e.printStackTrace();
											}
										}

										@Override
										public void onPageSelected(int position) {
											setSelectedButton(position);
											markSelected(position);
										}
									});

							// A single photo gets no indicator buttons.
							if (_adapter.getCount() > 1) {
								initButton();
							}
						}
					} else if ("error".equals(response.status)) {
						Logger.e(response.status);
					}
				}
				
				// Runs after every response, including non-"ok" ones; the footer shows only when
				// an adapter with at least one page exists.
				if (_adapter == null || _adapter.getCount() < 1) {
					pageFooter.setVisibility(View.INVISIBLE);
				} else {
					pageFooter.setVisibility(View.VISIBLE);
				}
			}
		};
	}
	
	/**
	 * Hides the footer, then treats a 401 as an expired session and any other status code as a
	 * generic request failure.
	 */
	private Response.ErrorListener getUserPhotosErrorListener(final String username) {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e("getUserPhotosListener - Response: \n"
						+ "<error> " + error.toString() +
						"\n<getLocalizedMessage> " + error.getLocalizedMessage() +
						"\n<hashCode> " + error.hashCode());
				
				try {
					// Any exception thrown here is caught and printed so the error callback itself
					// never throws.
					pageFooter.setVisibility(View.INVISIBLE);

					NetworkResponse networkResponse = error.networkResponse;
					if (networkResponse != null && networkResponse.statusCode != -1) {
						Logger.f("prof","STATUS CODE " + networkResponse.statusCode);
						
						if (networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
							CoreApplication.openRenewSessionScreenActivity(ProfileActivity.this);
							finish();
						} else {
							DialogUtils.showErrorDialog(ProfileActivity.this, "",getString(R.string.error_request_failed));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		Logger.f("prof","");
		getSupportMenuInflater().inflate(R.menu.menu_activity_profile, menu);
		MenuItem item = menu.findItem(R.id.menu_activity_profile_chat_rooms);
		MenuItem itemFriend = menu.findItem(R.id.menu_activity_profile_add);
		MenuItem itemTrip = menu.findItem(R.id.menu_overflow);
		// Both actions start hidden; the overflow item is left as the menu resource defines it
		// unless the chatroom check below shows it.
		item.setVisible(false);
		itemFriend.setVisible(false);
		
		// No contact, or the app's own account, leaves both actions hidden.
		if (contact != null && !JidUtils.equalsLINX(contact.jid)) {
			// A contact already in the roster as a buddy gets only the chat-rooms action.
			if (JidUtils.isBuddy(contact.roster_entry_type)) {
				item.setVisible(true);
				Logger.f("prof","buddies na");
				return true;
			}
			
			// A JID that is not from a chatroom and has no unique_id has nothing to resolve, so
			// both actions stay hidden.
			if (!JidUtils.isFromChatroom(contact.jid) && TextUtils.isEmpty(contact.unique_id)) {
				return true;
			}
			// Prefers unique_id; otherwise the JID resource, which for a room occupant JID is the
			// nick after the slash.
			nick = contact.unique_id;
			if (TextUtils.isEmpty(nick)) {
				nick = JidUtils.getResource(contact.jid);
			}
			// The overflow item is shown only when there is a room JID and a nick to message.
			if (chatroom != null && !TextUtils.isEmpty(chatroom.jid) && !TextUtils.isEmpty(nick) ) {
				itemTrip.setVisible(true);
	    	}
			// Buddy status is checked again against the local database entry stored under this
			// nick.
			Contact nContact = DatabaseUtils.getContactUsingUniqueId(nick);
			Logger.f("prof",nick + " FromChatroom check if buddies?");
			if (nContact != null && JidUtils.isBuddy(nContact.roster_entry_type)) {
				item.setVisible(true);
				Logger.f("prof","buddies");
				return true;
			}
			
			Logger.f("prof","not buddies");
			
			itemFriend.setVisible(true);
			
			// The add title follows the stored subscription type: "from" shows Accept and "to"
			// shows Re-invite; any other type keeps the default title.
			if (nContact != null && !TextUtils.isEmpty(nContact.roster_entry_type)) {
				itemFriend.setVisible(true);
				Logger.jsonToString("prof",nContact);
				if (nContact.roster_entry_type.equals(RosterPacket.ItemType.from.toString())) {
					itemFriend.setTitle("Accept");
				} else if (nContact.roster_entry_type.equals(RosterPacket.ItemType.to.toString())) {
					itemFriend.setTitle("Re-invite");
				}
			}
			
			return true;
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
	
			case R.id.menu_activity_profile_chat_rooms:
				// Uses the contact's JID when there is one; otherwise the JID is derived from the
				// search result's userid and written back into contact.
				if (contact != null && !TextUtils.isEmpty(contact.jid)) {
					RestUtil.getUserChatrooms(ProfileActivity.this, contact, null, null);
				} else if (searchResponse != null) {
					RestResponse.Data data = searchResponse.data;
					
					if (data != null) {
						if (!TextUtils.isEmpty(data.userid)) {
							contact.jid = JidUtils.getAccount(data.userid);
							RestUtil.getUserChatrooms(ProfileActivity.this, contact, null, null);
						}
					}
				}
				break;
	
			// Needs a search result with a userid; without one nothing happens and no message is
			// shown.
			case R.id.menu_activity_profile_add:
				if (Connectivity.isConnected(getApplicationContext())) {
					if (searchResponse != null) {
						RestResponse.Data data = searchResponse.data;
						
						if (data != null) {
							if (!TextUtils.isEmpty(data.userid)) {
								AsyncTaskExecutionHelper.executeParallel(
										new XmppTask(),
										new String[] { JidUtils.getAccount(data.userid) });
								
								// The toast appears as soon as the task is queued, not after
								// addBuddy finishes.
								CoreApplication.showCenteredToast(ProfileActivity.this,
										getString(R.string.buddy_added_to_contacts),
										Toast.LENGTH_LONG);
							}
						}
					}
					
				} else {
					CoreApplication.showCenteredToast(getBaseContext(),
							getString(R.string.no_internet1), Toast.LENGTH_LONG);
				}
				break;
			// Opens a private conversation with the room occupant, addressed as roomJid/nick; it
			// relies on chatroom and nick having been set when the menu was built.
			case R.id.menu_message:
				Intent i = new Intent(ProfileActivity.this,MessagingActivity1.class);
				
				// This local Contact hides the field of the same name, so the profile's own
				// contact is left unchanged.
				Contact contact = new Contact();
				String roomJidWNick = chatroom.jid + "/" + nick;
				contact.jid = roomJidWNick;
				contact.displayname = roomJidWNick;
				i.putExtra("contact", contact);
				startActivity(i);
				break;
		}
	
		// Every case falls through to the superclass, so its return value is the one reported.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Adds the JID in params[0] as a buddy through the bound XMPP service off the main thread; the
	 * result is always null and never used.
	 */
	private class XmppTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(final String... params) {
			try {
				// If the service has not connected yet, mBoundService is null and the task does
				// nothing.
				if (mBoundService != null && params != null && params.length > 0) {
					final String userId = params[0];
	
					if (!TextUtils.isEmpty(userId)) {
						Logger.f("prof","ADD BUDDY " + userId);
						mBoundService.addBuddy(userId);
					}
				}
			} catch (Exception e) {
				Logger.e("Exception", e);
			}
	
			return null;
		}
	}
	
	/**
	 * Offline, only a toast is shown and searchResponse stays null.
	 */
	private void searchUser(String query) {
		if (Connectivity.isConnected(this)) {
			RestUtil.searchByUIDorMIN(this, searchListener(), searchErrorListener(query), query);
		} else {
			CoreApplication.showCenteredToast(this,getString(R.string.no_internet1),Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Stores the response, copies uniqueId into the contact, and posts the about text to the main
	 * thread when status is "ok".
	 */
	private Response.Listener<RestResponse> searchListener() {
		return new Response.Listener<RestResponse>() {
			@Override
			public void onResponse(RestResponse response) {
				if (response != null) {
					// Stored before the status check, so an "error" response is kept as well.
					searchResponse = response;
					String jsonResponse = new Gson().toJson(response);
					Logger.f("prof","searchListener - Response " + jsonResponse);

					// Parse response
					if (!TextUtils.isEmpty(response.status)
							&& response.status.equals("ok")) {
						final RestResponse.Data data = response.data;
						if (data != null) {
							if (!TextUtils.isEmpty(data.uniqueId)) {
								contact.unique_id = data.uniqueId;
							}
							// The view changes are posted through the handler to make sure they
							// run on the main thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (!TextUtils.isEmpty(data.about)) {
										aboutLabelTextView.setVisibility(View.VISIBLE);
										TextView text = new TextView(
												ProfileActivity.this);
										LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.WRAP_CONTENT,
												LinearLayout.LayoutParams.WRAP_CONTENT);
										lp.setMargins(
												getResources().getDimensionPixelOffset(R.dimen.dp_15), 
												0, 
												0, 
												0);
										text.setLayoutParams(lp);
										String about = data.about;
										if (!TextUtils.isEmpty(about)) {
											CharSequence grayAppName = TextFormatter.getSmiledText(
													ProfileActivity.this,
													about, 
													0, 
													about.length(), "#ffb70000",EmojioneUtils.EmojiSize.SMALL);
											
											text.setText(grayAppName);
										}
										aboutContainer.addView(text);
									} else {
										aboutLabelTextView.setVisibility(View.GONE);
									}
								}
							});
						}
					}
				}
			}
		};
	}
	
	/**
	 * A 401 opens the renew-session screen and finishes; any other status code is only logged, so
	 * a missing user gives no dialog.
	 */
	private Response.ErrorListener searchErrorListener(final String query) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e("searchErrorListener - Response: \n"
						+ "<error> " + error.toString() +
						"\n<getLocalizedMessage> " + error.getLocalizedMessage() +
						"\n<hashCode> " + error.hashCode());
								
				NetworkResponse networkResponse = error.networkResponse;
				if (networkResponse != null && networkResponse.statusCode != -1) {
								
					Logger.f("prof","STATUS CODE " + networkResponse.statusCode);
	
					if (networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						CoreApplication.openRenewSessionScreenActivity(ProfileActivity.this);
						finish();
					} else {
						Logger.f("prof","NOT FOUND!!");
					}
				}
			}
		};
	}
	
	/**
	 * Receives roster-type updates; when the broadcast contact's JID equals the JID taken from the
	 * search result's userid, its roster type is copied into this profile's contact and the menu
	 * is rebuilt.
	 */
	private BroadcastReceiver rosterTypeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent != null) {
				try {
					final Contact contact = intent.getParcelableExtra("contact");
					
					Logger.jsonToString("prof",contact);
					
					String jid = null;
					
					// Without a search result jid stays null and every broadcast is ignored, which
					// is always the case outside chatroom mode.
					if (searchResponse != null) {
						Logger.jsonToString("prof",searchResponse);
						RestResponse.Data data = searchResponse.data;
						if (data != null && !TextUtils.isEmpty(data.userid)) {
							jid = JidUtils.getAccount(data.userid);
						}
					}
					
					if (contact != null && !TextUtils.isEmpty(jid) && 
							!TextUtils.isEmpty(contact.jid) && 
							jid.equals(contact.jid) && 
							!TextUtils.isEmpty(contact.roster_entry_type)) {
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								Logger.jsonToString("prof","update menu");
								// Writes into the activity's contact field; the local contact is
								// the one taken from the broadcast.
								ProfileActivity.this.contact.roster_entry_type = contact.roster_entry_type;

								// invalidateOptionsMenu exists natively from Honeycomb on; older
								// devices use the support-library call.
								if (Utils.hasHoneycomb()) {
									refreshMenu();
								} else {
									supportInvalidateOptionsMenu();
								}
							}
						});
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Binding and registering here, with the matching teardown in onStop, keeps the receiver and
	 * the service connection active only while the activity is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		doBindService();
		registerReceiver(rosterTypeReceiver, new IntentFilter("com.syvotec.linx.action.ACTION_ROSTER_TYPE_UPDATE"));
	}

	/**
	 * Unregisters before unbinding, the reverse of the order used in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(rosterTypeReceiver);
		doUnbindService();
	}
	
	/**
	 * Refresh menu options
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void refreshMenu() {
		// Makes the framework call onCreateOptionsMenu again so the new roster type shows in the
		// menu.
		invalidateOptionsMenu();
	}
	
	/**
	 * The service that does the heavy lifting for connecting to XMPP.
	 */
	private XMPPService mBoundService;

	/**
	 * Flag indicating whether we have called bind on the service.
	 */
	private boolean mIsBound;

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// Runs asynchronously some time after bindService; until then mBoundService is null.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mBoundService = ((XMPPService.LocalBinder) service).getService();

			Logger.f("prof", "Service connected <status> "
					+ mBoundService.getConnectionStatus()
					+ " - "
					+ XmppManager.statusAsString(mBoundService
							.getConnectionStatus())
					+ " isAuthenticated ? "
					+ mBoundService.isAuthenticated());
		}

		// Clearing mIsBound here means doUnbindService will skip unbindService for a connection
		// that has already dropped.
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has
			// been unexpectedly disconnected.
			mBoundService = null;
			mIsBound = false;
			Logger.f("prof", "Service disconnected");
		}
	};

	/**
	 * Connect to the service
	 */
	void doBindService() {
		// Establish a connection with the service. We use an explicit
		// class name because we want a specific service implementation
		// that we know will be running in our own process.
		Intent bindIntent = new Intent(this, XMPPService.class);
		// BIND_AUTO_CREATE creates the service if it is not running.
		bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
		// Set immediately, before onServiceConnected, so doUnbindService in onStop unbinds even if
		// the connection never completed.
		mIsBound = true;

		// The session is checked each time the activity starts, because binding happens in
		// onStart.
		CoreApplication.checkSessionExpiration(this);

		Logger.f("prof", "<mIsBound> " + mIsBound);
	}

	/**
	 * Disconnect from the service
	 */
	void doUnbindService() {
		// The guard prevents calling unbindService for a connection that is not bound.
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}
}
