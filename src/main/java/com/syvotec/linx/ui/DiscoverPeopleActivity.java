/*
 * Shows a grid of discovery options loaded from a string array and routes each tapped cell, by its
 * position, to the search screen, the LinxMatch flow, contact adding, a Facebook invite dialog or
 * a "coming soon" toast. The search holder layout starts hidden, and the search field opens a
 * separate search screen instead of taking input here. For LinxMatch, flags from default shared
 * preferences choose between starting the game directly and showing an info dialog. That dialog's
 * confirm action clears the first-time flag and sends the setting to the server. The server reply
 * then opens the game, shows an error, or sends a 401 to the session renewal screen.
 * progressDialog is shared between the request start and both reply listeners.
 */
package com.syvotec.linx.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.syvotec.linx.R;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.ui.adapter.GridAdapter;
import com.syvotec.linx.util.Connectivity;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.Logger;
import com.syvotec.linx.view.CustomEditText;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoverPeopleActivity extends SherlockFragmentActivity
		implements AdapterView.OnItemClickListener {

	/**
	 * Created in onCreate and refreshed in onResume once LinxMatch has been entered at least once.
	 */
	GridAdapter gridAdapter;
	/**
	 * onItemClick compares the clicked position with these constants, so they must follow the
	 * order of items in R.array.DiscoverPeopleItems.
	 */
	public static final int GRID_ITEM_SEARCH = 0;
	public static final int GRID_ITEM_LINXMATCH = 1;
	public static final int GRID_ITEM_PHONE_CONTACTS = 2;
	public static final int GRID_ITEM_FB_INVITES = 3;
	public static final int GRID_ITEM_RECOMMENDED = 4;
	public static final int GRID_ITEM_NEARBY_PEOPLE = 5;

	RelativeLayout searchViewHolder;
	CustomEditText searchEditText;
	/**
	 * Created in saveLinxMatchProfile and dismissed by whichever listener answers; a second save
	 * replaces the reference held here.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discover);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Discover People");

		List<String> items = Arrays.asList(CoreApplication.getContext()
				.getResources().getStringArray(R.array.DiscoverPeopleItems));

		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridAdapter = new GridAdapter(this, 4);
		gridAdapter.setList(items);
		gridview.setAdapter(gridAdapter);
		gridview.setOnItemClickListener(this);
		gridview.setPadding(5, 20, 5, 0);

		searchViewHolder = (RelativeLayout) findViewById(R.id.layout_search_linearlayout);
		searchViewHolder.setVisibility(View.GONE);

		searchEditText = (CustomEditText) findViewById(R.id.search_edittext);
		searchEditText.setHint(getString(R.string.search));
		// A click also opens the search screen, covering taps made while the field already holds
		// focus, when no focus change fires.
		searchEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startSearchView();
			}
		});

		// The search screen is started only when the field gains focus.
		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Logger.d("hasFocus");
				if (hasFocus) {
					startSearchView();
				}
			}
		});

		searchEditText.setOnLongClickListener(null);
		// The cursor stays hidden because no text is typed here; the search screen takes the
		// input.
		searchEditText.setCursorVisible(false);
	}

	private void startSearchView() {
		Intent searchIntent = new Intent(this, SearchUsersActivity.class);
		startActivity(searchIntent);
	}

	@Override
	protected void onResume() {
		Logger.d("");
		super.onResume();
		// The default of true treats a user with no stored flag as first-time, so the grid is not
		// refreshed for them.
		boolean isFirstTimeInLinxMatch = CoreApplication.getBooleanPrefsValue(
				"chatlinx_first_time", true);
		if (!isFirstTimeInLinxMatch && gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
		}
		CoreApplication.isXmppServiceRunning(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (position) {
		case GRID_ITEM_SEARCH:
			startSearchView();
			break;
		case GRID_ITEM_LINXMATCH:
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			boolean isChatlinxOn = prefs.getBoolean("chatlinx", false);

			String photoId = prefs.getString("photo_id", null);
			String dob = prefs.getString("dob", null);
			String gender = prefs.getString("gender", null);
			boolean linxProfileComplete = false;
			// A missing flag counts as first-time, which leads to the info dialog.
			boolean firstLinxMatch = prefs.getBoolean(
					"chatlinx_first_time", true);

			if (!TextUtils.isEmpty(photoId) && !TextUtils.isEmpty(dob)
					&& !TextUtils.isEmpty(gender))
				linxProfileComplete = true;

			Logger.d("<isChatlinxOn> "
					+ isChatlinxOn + " <linxProfileComplete> "
					+ linxProfileComplete + " <firstLinxMatch> "
					+ firstLinxMatch);

			// Only the first-time and chatlinx flags decide which path is taken.
			showHeartLinksGameDialogInfoIfNeeded(firstLinxMatch,
					isChatlinxOn);
			break;
		case GRID_ITEM_PHONE_CONTACTS:
			Intent intent = new Intent(this, AddBuddyActivity.class);
			startActivity(intent);
			break;
		case GRID_ITEM_FB_INVITES:
			CoreApplication.showFbAppInviteDialog(this);
			break;
		// Positions 4 and 5 (recommended and nearby) and any further items land here.
		default:
			CoreApplication.showCenteredToast(this,
					"Coming soon. Watch this space.", Toast.LENGTH_SHORT);
			break;
		}
	}

	private void startLinxMatch() {
		// When offline, no screen is opened and only the toast is shown.
		if (Connectivity.isConnected(this)) {
			Intent heartlinxIntent = new Intent(this,
					HeartLinksGameActivity.class);
			startActivity(heartlinxIntent);
		} else {
			CoreApplication.showCenteredToast(this,
					getString(R.string.no_internet1), Toast.LENGTH_LONG);
		}

	}

	/**
	 * Sends the "chatlinx" setting as "1" or "0"; for example, true gives the map {"chatlinx":
	 * "1"}. The cancelable progress dialog is shown first, and then either the offline branch or a
	 * listener closes it.
	 */
	private void saveLinxMatchProfile(boolean iChecked) {
		progressDialog = ProgressDialog.show(this, null,
				"Loading LinxMatch...", true);
		progressDialog.setCancelable(true);
		Map<String, String> settingsMap = new HashMap<String, String>();
		String newVal = "1";

		if (!iChecked)
			newVal = "0";
		settingsMap.put("chatlinx", newVal);

		if (Connectivity.isConnected(getBaseContext())) {
			RestUtil.putSettings(getApplicationContext(),
					putSettingsListener(iChecked), putSettingsErrorListener(),
					settingsMap);
		} else {
			progressDialog.dismiss();
			CoreApplication.showCenteredToast(getBaseContext(),
					"Failed to save LinxMatch settings. "
							+ getString(R.string.no_internet1),
					Toast.LENGTH_LONG);
		}
	}

	/**
	 * iChecked is captured so that the local preference is stored with the same value that was
	 * sent, and only after the server accepts it.
	 */
	private Response.Listener<RestResponse> putSettingsListener(
			final boolean iChecked) {
		return new Response.Listener<RestResponse>() {

			@Override
			public void onResponse(RestResponse response) {
				try {
					// The dismiss is wrapped in a try so that a failing dismiss cannot stop the
					// reply handling below.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response != null) {
					try {
						String jsonResponse = new Gson().toJson(response);
						Logger.d("putSettings - Response " + jsonResponse);

						// "ok" stores the preference and opens the game, and "error" shows a
						// toast. Any other status is only logged.
						if (!TextUtils.isEmpty(response.status)
								&& response.status.equals("ok")) {
							CoreApplication
									.putPrefsValue("chatlinx", iChecked);

							// Skips starting the game when the activity is already closing, for
							// example after the user left while the request was pending.
							if (!isFinishing()) {
								Intent heartlinxIntent = new Intent(
										DiscoverPeopleActivity.this,
										HeartLinksGameActivity.class);
								startActivity(heartlinxIntent);
							}

						} else if ("error".equals(response.status)) {
							Logger.e("Failed to save settings");
							CoreApplication
									.showCenteredToast(
											CoreApplication.getContext(),
											"Failed to load LinxMatch. Please try again.",
											Toast.LENGTH_SHORT);
						}

					} catch (Exception e) {
						Logger.e("Exception", e);
					}

				}
			}
		};
	}

	private Response.ErrorListener putSettingsErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The dismiss is guarded in the same way as in the success listener.
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.e("putSettingsErrorListener - Response: \n"
						+ "<error> " + error.toString() + "\n"
						+ "<getLocalizedMessage> "
						+ error.getLocalizedMessage() + "\n" + "<hashCode> "
						+ error.hashCode());
				NetworkResponse response = error.networkResponse;
				if (response != null) {
					// A reply with no network response, or a status of -1, is only logged. A 401
					// opens session renewal and closes this screen, and any other status shows the
					// generic error dialog.
					if (response.statusCode != -1) {
						Logger.d("STATUS CODE " + response.statusCode);
						if (response.statusCode == 401) {
							CoreApplication
									.openRenewSessionScreenActivity(DiscoverPeopleActivity.this);
							finish();
						} else {
							DialogUtils
									.showErrorDialog(
											DiscoverPeopleActivity.this,
											"",
											getString(R.string.error_request_failed));
						}
					}

				}
			}
		};
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * If LinxMatch is on and it is the first visit, the info dialog is shown. If it is on and not
	 * the first visit, the game starts straight away. If it is off, a dialog asks the user to
	 * enable it, prefixed with the info text on a first visit. Confirming any dialog runs
	 * startHeartLinks, and cancel has no action.
	 */
	private void showHeartLinksGameDialogInfoIfNeeded(boolean isFirstTime,
			boolean isChatLinxOn) {
		String title = getString(R.string.heart_links_game_mechanics);
		String message = "";
		String option1Title = "Ok";
		String option2Title = "Cancel";

		final Runnable startHeartLinks = new Runnable() {

			@Override
			public void run() {
				// The first-time flag is cleared before the request, so it stays cleared even if
				// the save then fails.
				CoreApplication.putPrefsValue("chatlinx_first_time", false);
				saveLinxMatchProfile(true);
			}
		};

		if (isChatLinxOn) {
			if (isFirstTime) {
				message += getString(R.string.heart_links_game_information)
						+ '\n' + " ";
				DialogUtils.showDialogWithTwoOptions(this, title, message,
						option1Title, option2Title, startHeartLinks, null);
			} else {
				startLinxMatch();
			}
		} else {
			if (isFirstTime) {
				message += getString(R.string.heart_links_game_information)
						+ '\n' + " ";
			}
			message += "Your LinxMatch setting is currently turned off. \nPlease switch it on to be able to use this feature.";
			option1Title = "Enable LinxMatch";
			DialogUtils.showDialogWithTwoOptions(this, title, message,
					option1Title, option2Title, startHeartLinks, null);
		}
	}
}
