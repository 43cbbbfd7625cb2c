/*
 * Lets the user pick a chatroom theme: the spinner chooses one of seven segments, and
 * setGalleryItems fills a horizontal gallery with colour swatches or sample bubbles for that
 * segment. Tapping a gallery item stores its colour or drawable id in the matching field, sets
 * hasChanges, and refreshes the preview list, mostly by building a new PersonalizeMessageAdapter.
 * loadDefaultSettings reads the seven values from shared preferences with built-in fallbacks,
 * resetToDefaultSettings restores only the built-ins, and saveSettings writes all seven under the
 * same keys. Leaving with unsaved changes asks whether to save or discard.
 */
package com.syvotec.linx.ui;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.ui.adapter.PersonalizeMessageAdapter;
import com.syvotec.linx.util.DialogUtils;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PersonalizeChatroomsActivity extends SherlockActivity {

	// Sample messages for the preview list
	private static final String outgoingMessage1 = "How are you?";
	private static final String outgoingMessage2 = "Feeling great!";
	private static final String incomingMessage1 = "I'm fine, thank you!";
	private static final String incomingMessage2 = "How about you?";
	private static final String detailMessage = "You joined the room";

	/**
	 * Activity references
	 */
	private ActionBar actionBar;
	private Resources resources;

	/**
	 * Layout
	 */
	private HorizontalScrollView activitySettingsPersonalizeScrollView;
	private Spinner activitySettingsPersonalizeSpinner;
	private ListView activitySettingsPersonalizeChatroomMessageList;
	private LinearLayout activitySettingsPersonalizeGallery;

	/**
	 * Colour strings from resource arrays, parsed with Color.parseColor when the gallery is built.
	 */
	private String[] personalizeSettingsIncomingMessageTextColors;
	private String[] personalizeSettingsOutgoingMessageTextColors;
	/**
	 * Bubble drawable ids, with the default bubble first; boxed so they can be passed as Object[]
	 * to generateViews.
	 */
	private Integer[] personalizeSettingsOutgoingChatBubbleDrawables;
	private Integer[] personalizeSettingsIncomingChatBubbleDrawables;
	private String[] personalizeSettingsBackgroundColors;
	private String[] personalizeSettingsSenderTextColors;
	private String[] personalizeSettingsDetailTextColors;
	private String[] personalizeSettingsSegments;

	/**
	 * These seven fields hold the values currently chosen on screen; the preview and saveSettings
	 * both read them, and gallery clicks, loading and reset write them.
	 */
	private int defaultBackgroundColor;
	private int defaultDetailTextColor;
	private int defaultSenderDetailTextColor;
	private int defaultIncomingMessageTextColor;
	private int defaultOutgoingMessageTextColor;
	private int defaultIncomingBubbleDrawable;
	private int defaultOutgoingBubbleDrawable;
	/**
	 * The segments by which the user will personalize the Chatroom theme
	 */
	static final int CHATROOM_BUBBLE_INCOMING = 0;
	/**
	 * The spinner position is passed straight to setGalleryItems, so these values must follow the
	 * order of the PersonalizeSettingsChatroomSegments entries.
	 */
	static final int CHATROOM_INCOMING_MESSAGE_TEXT_COLOR = 1;
	static final int CHATROOM_BUBBLE_OUTGOING = 2;
	static final int CHATROOM_OUTGOING_MESSAGE_TEXT_COLOR = 3;
	static final int CHATROOM_BACKGROUND_COLOR = 4;
	static final int CHATROOM_SENDER_TEXT_COLOR = 5;
	static final int CHATROOM_DETAIL_TEXT_COLOR = 6;

	/** Shared preferences where the settings are saved */
	private SharedPreferences sharedPreferences;

	/** Whether there are unsaved changes. */
	private boolean hasChanges;

	/**
	 * Replaced with a new instance on each preview refresh instead of being updated in place.
	 */
	private PersonalizeMessageAdapter messagesAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_personalize_chatroom);
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);

		// Starts clean; only gallery clicks and reset set it, and saveSettings clears it.
		hasChanges = false;
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.personalize_settings_chatrooms_and_messages));

		resources = getResources();
		personalizeSettingsSegments = resources.getStringArray(R.array.PersonalizeSettingsChatroomSegments);
		personalizeSettingsBackgroundColors = resources.getStringArray(R.array.PersonalizeSettingsBackgroundColors);
		// All four text-colour segments load the same PersonalizeSettingsTextColors array, so they
		// offer identical swatches.
		personalizeSettingsIncomingMessageTextColors = resources.getStringArray(R.array.PersonalizeSettingsTextColors);
		personalizeSettingsOutgoingMessageTextColors = resources.getStringArray(R.array.PersonalizeSettingsTextColors);
		personalizeSettingsIncomingChatBubbleDrawables = new Integer[] { // @formatter:off 
				R.drawable.chat_balloon_default_in, 
				R.drawable.chat_balloon_in1,
				R.drawable.chat_balloon_in2,
				R.drawable.chat_balloon_in3,
				R.drawable.chat_balloon_in4,
				R.drawable.chat_balloon_in5,
				R.drawable.chat_balloon_in6,
				R.drawable.chat_balloon_in7,
				R.drawable.chat_balloon_in8
		}; // @formatter:on
		personalizeSettingsOutgoingChatBubbleDrawables = new Integer[] { // @formatter:off 
				R.drawable.chat_balloon_default_out, 
				R.drawable.chat_balloon_out1,
				R.drawable.chat_balloon_out2,
				R.drawable.chat_balloon_out3,
				R.drawable.chat_balloon_out4,
				R.drawable.chat_balloon_out5,
				R.drawable.chat_balloon_out6,
				R.drawable.chat_balloon_out7,
				R.drawable.chat_balloon_out8
		}; // @formatter:on
		personalizeSettingsSenderTextColors = resources.getStringArray(R.array.PersonalizeSettingsTextColors);
		personalizeSettingsDetailTextColors = resources.getStringArray(R.array.PersonalizeSettingsTextColors);

		// Reference layout
		activitySettingsPersonalizeChatroomMessageList = (ListView) findViewById(R.id.activitySettingsPersonalizeChatroomMessageList);
		// Null divider so the preview bubbles are not separated by lines.
		activitySettingsPersonalizeChatroomMessageList.setDivider(null);
		activitySettingsPersonalizeScrollView = (HorizontalScrollView) findViewById(R.id.activitySettingsPersonalizeScrollView);

		// Spinner
		ArrayAdapter<String> personalizeSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, personalizeSettingsSegments);
		personalizeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		activitySettingsPersonalizeSpinner = (Spinner) findViewById(R.id.activitySettingsPersonalizeSpinner);
		activitySettingsPersonalizeSpinner.setAdapter(personalizeSpinnerAdapter);
		activitySettingsPersonalizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// addGeneratedItemsToCointainer clears the gallery first, so repeated selections
				// replace the items rather than stacking them.
				setGalleryItems(position);
				// Scrolls to left
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						activitySettingsPersonalizeScrollView.fullScroll(View.FOCUS_LEFT);
					}
				});

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Nothing to do here
			}
		});

		activitySettingsPersonalizeGallery = (LinearLayout) findViewById(R.id.activitySettingsPersonalizeGallery);

		// Uses the application context's default preferences, the same store loadDefaultSettings
		// and saveSettings use.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());

		// Must run after the preview list is found and sharedPreferences is set, since it uses
		// both.
		loadDefaultSettings();
		// Fills the gallery for the current spinner position; with nothing yet selected by the
		// user this is position 0, the incoming bubbles.
		setGalleryItems(activitySettingsPersonalizeSpinner.getSelectedItemPosition());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_activity_settings_personalize, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			// Reset changes only the fields, not preferences, so hasChanges is set to make back
			// ask whether to keep them.
			case R.id.menu_activity_settings_personalize_resetdefault:
				resetToDefaultSettings();
				hasChanges = true;
				break;
			case R.id.menu_activity_settings_personalize_save:
				// Saves and closes directly, so the unsaved-changes dialog in onBackPressed is not
				// shown.
				saveSettings();
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (hasChanges) {
			// The first Runnable saves and closes, the second discards by closing without writing.
			DialogUtils.showDialogWithTwoOptions(this, actionBar.getTitle().toString(), getString(R.string.personalize_save_dialog_msg),
					getString(R.string.personalize_save_dialog_option_save), getString(R.string.personalize_save_dialog_option_discard), new Runnable() {
						@Override
						public void run() {
							saveSettings();
							finish();
						}
					}, new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Clear then populate with theme appropriate to position.
	 * 
	 * @param position
	 *            see: CHATROOM_*
	 */
	private void setGalleryItems(int position) {
		// A position outside the seven constants matches no case and leaves the gallery unchanged.
		switch (position) {
			case CHATROOM_BUBBLE_INCOMING:
				addGeneratedItemsToCointainer(generateViews(position, personalizeSettingsIncomingChatBubbleDrawables));
				break;
			case CHATROOM_INCOMING_MESSAGE_TEXT_COLOR:
				addGeneratedItemsToCointainer(generateViews(position, personalizeSettingsIncomingMessageTextColors));
				break;
			case CHATROOM_BUBBLE_OUTGOING:
				addGeneratedItemsToCointainer(generateViews(position, personalizeSettingsOutgoingChatBubbleDrawables));
				break;
			case CHATROOM_OUTGOING_MESSAGE_TEXT_COLOR:
				addGeneratedItemsToCointainer(generateViews(position, personalizeSettingsOutgoingMessageTextColors));
				break;
			case CHATROOM_BACKGROUND_COLOR:
				addGeneratedItemsToCointainer(generateViews(position, personalizeSettingsBackgroundColors));
				break;
			case CHATROOM_SENDER_TEXT_COLOR:
				addGeneratedItemsToCointainer(generateViews(position, personalizeSettingsSenderTextColors));
				break;
			case CHATROOM_DETAIL_TEXT_COLOR:
				addGeneratedItemsToCointainer(generateViews(position, personalizeSettingsDetailTextColors));
				break;
		}
	}

	/**
	 * Clears the gallery and adds the generated views to it.
	 * 
	 * @param viewsToAdd
	 *            the view list to add
	 */
	private void addGeneratedItemsToCointainer(ArrayList<View> viewsToAdd) {
		// Clearing first is what makes each call show only the newly generated set.
		activitySettingsPersonalizeGallery.removeAllViews();
		for (View viewToAdd : viewsToAdd) {

			// Each generated view gets its own freshly inflated wrapper, so the wrappers can be
			// added side by side in the gallery.
			RelativeLayout galleryItemContainerView = (RelativeLayout) View.inflate(this, R.layout.custom_settings_personalize_gallery_item, null);
			galleryItemContainerView.addView(viewToAdd);
			activitySettingsPersonalizeGallery.addView(galleryItemContainerView);
		}
	}

	/**
	 * Generate dynamic views based on received itemsType
	 * 
	 * @param itemType
	 *            see: CHATROOM_*
	 * @param itemList
	 *            the color strings, or the drawable resource ids of the bubbles
	 * @return the generated views
	 */
	@SuppressWarnings("deprecation")
	private ArrayList<View> generateViews(final int itemType, Object[] itemList) {
		ArrayList<View> views = new ArrayList<View>();

		// One view per array entry; an empty array gives an empty gallery.
		final int galleryItemSize = itemList.length;
		for (int i = 0; i < galleryItemSize; i++) {
			View genericView = null;
			// Every item is the same fixed width from the dp_100 dimension, converted to pixels.
			final int viewWidth = getResources().getDimensionPixelSize(R.dimen.dp_100);
			LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(viewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			// These margins are raw pixels, not scaled by screen density.
			itemLayoutParams.setMargins(10, 10, 10, 10);

			switch (itemType) {
				case CHATROOM_BACKGROUND_COLOR:
				case CHATROOM_INCOMING_MESSAGE_TEXT_COLOR:
				case CHATROOM_OUTGOING_MESSAGE_TEXT_COLOR:
				case CHATROOM_SENDER_TEXT_COLOR:
				case CHATROOM_DETAIL_TEXT_COLOR:
					ImageView imageViewItem = new ImageView(PersonalizeChatroomsActivity.this);
					imageViewItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					// Parsed once per item and captured by the click listener; a string such as
					// "#FF0000" becomes the int 0xFFFF0000, and an unrecognised string makes
					// parseColor throw IllegalArgumentException.
					final int parsedColor = Color.parseColor(itemList[i].toString());
					// Colour swatches fill the gallery height, while bubble samples below wrap
					// their content.
					itemLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
					imageViewItem.setLayoutParams(itemLayoutParams);
					imageViewItem.setBackgroundColor(parsedColor);
					imageViewItem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hasChanges = true;
							switch (itemType) {
								case CHATROOM_BACKGROUND_COLOR:
									defaultBackgroundColor = parsedColor;
									// The background is painted by the list view itself, so it is
									// applied directly and invalidated without a new adapter.
									activitySettingsPersonalizeChatroomMessageList.setBackgroundColor(parsedColor);
									activitySettingsPersonalizeChatroomMessageList.invalidate();
									break;
								case CHATROOM_SENDER_TEXT_COLOR:
									defaultSenderDetailTextColor = parsedColor;
									break;
								case CHATROOM_INCOMING_MESSAGE_TEXT_COLOR:
									defaultIncomingMessageTextColor = parsedColor;
									break;
								case CHATROOM_OUTGOING_MESSAGE_TEXT_COLOR:
									defaultOutgoingMessageTextColor = parsedColor;
									break;
								case CHATROOM_DETAIL_TEXT_COLOR:
									defaultDetailTextColor = parsedColor;
									break;
							}

							// Text colors need a new adapter to refresh the preview list
							if (itemType != CHATROOM_BACKGROUND_COLOR) {
								// Same five preview lines as in loadDefaultSettings, in the same
								// order: the detail line, then outgoing, incoming, incoming,
								// outgoing.
								String[] experimentalMessages = { detailMessage, outgoingMessage1, incomingMessage1, incomingMessage2, outgoingMessage2 };
								messagesAdapter = new PersonalizeMessageAdapter(PersonalizeChatroomsActivity.this, experimentalMessages, defaultIncomingBubbleDrawable,
										defaultOutgoingBubbleDrawable, defaultSenderDetailTextColor, defaultIncomingMessageTextColor, defaultOutgoingMessageTextColor,
										defaultDetailTextColor);
								activitySettingsPersonalizeChatroomMessageList.setAdapter(messagesAdapter);
							}
						}
					});
					genericView = imageViewItem;
					break;
				case CHATROOM_BUBBLE_INCOMING:
				case CHATROOM_BUBBLE_OUTGOING:
					TextView textViewItem = new TextView(PersonalizeChatroomsActivity.this);
					// The boxed drawable id round-trips through toString and parseInt back to the
					// same int.
					final int backgroundResource = Integer.parseInt(itemList[i].toString());
					textViewItem.setBackgroundResource(backgroundResource);
					itemLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					textViewItem.setLayoutParams(itemLayoutParams);
					textViewItem.setText("Sample Text!");
					// getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX
					// to avoid scaling it twice.
					textViewItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_16));
					textViewItem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hasChanges = true;
							switch (itemType) {
								case CHATROOM_BUBBLE_INCOMING:
									defaultIncomingBubbleDrawable = backgroundResource;
									break;
								case CHATROOM_BUBBLE_OUTGOING:
									defaultOutgoingBubbleDrawable = backgroundResource;
									break;
							}

							// Bubble changes always rebuild the adapter, since only the adapter
							// applies bubble drawables.
							String[] experimentalMessages = { detailMessage, outgoingMessage1, incomingMessage1, incomingMessage2, outgoingMessage2 };
							messagesAdapter = new PersonalizeMessageAdapter(PersonalizeChatroomsActivity.this, experimentalMessages, defaultIncomingBubbleDrawable,
									defaultOutgoingBubbleDrawable, defaultSenderDetailTextColor, defaultIncomingMessageTextColor, defaultOutgoingMessageTextColor,
									defaultDetailTextColor);
							activitySettingsPersonalizeChatroomMessageList.setAdapter(messagesAdapter);
						}
					});
					genericView = textViewItem;
					break;
			}
			// genericView stays null only for an item type outside the seven constants, and then
			// nothing is added.
			if (genericView != null) {
				views.add(genericView);
			}
		}

		return views;
	}

	/**
	 * Write the in-app settings/preferences for chatrooms to shared preferences
	 */
	private void saveSettings() {
		// Keys here must match those read in loadDefaultSettings, or saved values would not be
		// found on the next launch.
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putInt("chatgroup_messaging_background_color", defaultBackgroundColor);
		preferenceEditor.putInt("chatgroup_messaging_bubble_right", defaultOutgoingBubbleDrawable);
		preferenceEditor.putInt("chatgroup_messaging_bubble_left", defaultIncomingBubbleDrawable);
		preferenceEditor.putInt("chatgroup_messaging_sender_text_color", defaultSenderDetailTextColor);
		preferenceEditor.putInt("chatgroup_messaging_incoming_message_text_color", defaultIncomingMessageTextColor);
		preferenceEditor.putInt("chatgroup_messaging_outgoing_message_text_color", defaultOutgoingMessageTextColor);
		preferenceEditor.putInt("chatgroup_messaging_detail_text_color", defaultDetailTextColor);

		// commit writes synchronously, so the values are stored before the finish() that follows
		// each call.
		preferenceEditor.commit();

		// Cleared so that a later back press closes without the save dialog.
		hasChanges = false;
		CoreApplication.showCenteredToast(this, "Settings Saved!", 0);
	}

	/**
	 * Load the settings from the sharedPreferences
	 */
	private void loadDefaultSettings() {
		// Initialize these settings, fallback to built-in defaults
		defaultBackgroundColor = sharedPreferences.getInt("chatgroup_messaging_background_color", CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_background_color"));
		// Applied to the list view straight away because the adapter does not paint the
		// background.
		activitySettingsPersonalizeChatroomMessageList.setBackgroundColor(defaultBackgroundColor);
		// The fallback comes from CoreApplication under the same key; colours and drawable ids are
		// both stored as plain ints.
		defaultOutgoingBubbleDrawable = sharedPreferences.getInt("chatgroup_messaging_bubble_right", CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_bubble_right"));
		defaultIncomingBubbleDrawable = sharedPreferences.getInt("chatgroup_messaging_bubble_left", CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_bubble_left"));
		defaultSenderDetailTextColor = sharedPreferences.getInt("chatgroup_messaging_sender_text_color", CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_sender_text_color"));
		defaultIncomingMessageTextColor = sharedPreferences.getInt("chatgroup_messaging_incoming_message_text_color", CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_incoming_message_text_color"));
		defaultOutgoingMessageTextColor = sharedPreferences.getInt("chatgroup_messaging_outgoing_message_text_color", CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_outgoing_message_text_color"));
		defaultDetailTextColor = sharedPreferences.getInt("chatgroup_messaging_detail_text_color", CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_detail_text_color"));

		// Populate the experimental list view
		String[] experimentalMessages = { detailMessage, outgoingMessage1, incomingMessage1, incomingMessage2, outgoingMessage2 };
		// The adapter receives the seven values just loaded, so the preview matches the stored
		// theme on opening.
		messagesAdapter = new PersonalizeMessageAdapter(this, experimentalMessages, defaultIncomingBubbleDrawable, defaultOutgoingBubbleDrawable, defaultSenderDetailTextColor, defaultIncomingMessageTextColor, defaultOutgoingMessageTextColor, defaultDetailTextColor);
		activitySettingsPersonalizeChatroomMessageList.setAdapter(messagesAdapter);
	}

	/**
	 * Reset the settings to the built-in defaults without saving them
	 */
	private void resetToDefaultSettings() {
		// Take the built-in defaults
		defaultBackgroundColor = CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_background_color");
		// The list background is set here as in loading, since a new adapter alone would not
		// change it.
		activitySettingsPersonalizeChatroomMessageList.setBackgroundColor(defaultBackgroundColor);
		defaultOutgoingBubbleDrawable = CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_bubble_right");
		defaultIncomingBubbleDrawable = CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_bubble_left");
		defaultSenderDetailTextColor = CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_sender_text_color");
		defaultIncomingMessageTextColor = CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_incoming_message_text_color");
		defaultOutgoingMessageTextColor = CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_outgoing_message_text_color");
		defaultDetailTextColor = CoreApplication.getDefaultColorOrDrawableResource("chatgroup_messaging_detail_text_color");

		// Populate the experimental list view
		String[] experimentalMessages = { detailMessage, outgoingMessage1, incomingMessage1, incomingMessage2, outgoingMessage2 };
		// Rebuilding the adapter shows the built-in theme at once, though nothing is stored until
		// saveSettings runs.
		messagesAdapter = new PersonalizeMessageAdapter(this, experimentalMessages, defaultIncomingBubbleDrawable, defaultOutgoingBubbleDrawable, defaultSenderDetailTextColor, defaultIncomingMessageTextColor, defaultOutgoingMessageTextColor, defaultDetailTextColor);
		activitySettingsPersonalizeChatroomMessageList.setAdapter(messagesAdapter);
	}
}
