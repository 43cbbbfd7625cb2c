/*
 * Lets the user pick display-list colors from swatches and previews them live before storing them.
 * A spinner chooses one of six color settings. setGalleryItems turns that choice into a row of
 * color swatches inside a horizontal scroll view. Tapping a swatch updates the matching color
 * field, sets hasChanges and rebuilds the preview ListView's adapter. The eight color fields are
 * loaded from SharedPreferences or CoreApplication defaults in onCreate, written back by
 * saveSettings and replaced by resetToDefaultSettings. Leaving with unsaved changes prompts the
 * user to save or discard.
 */
package com.syvotec.linx.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.ui.adapter.PersonalizeDisplayListAdapter;
import com.syvotec.linx.util.DialogUtils;
import com.syvotec.linx.util.Logger;

import java.util.ArrayList;

/**
 * Responsible for allowing user personalization
 * of the Display List view.
 */
public class PersonalizeDisplayListActivity extends SherlockActivity {
	
	
	/**
	 * These are the gallery modes. setGalleryItems receives the spinner position, so entry N of
	 * the PersonalizeSettingsDisplayListSegments array must be the setting whose constant is N;
	 * for example, position 4 shows the divider swatches.
	 */
	static final int DISPLAY_LIST_ROW_ITEM_HEADER_TEXT_COLOR = 0;
	static final int DISPLAY_LIST_ROW_ITEM_TITLE_TEXT_COLOR = 1;
	static final int DISPLAY_LIST_ROW_ITEM_SUBTITLE_TEXT_COLOR = 2;
	static final int DISPLAY_LIST_ROW_ITEM_DETAIL_TEXT_COLOR = 3;
	static final int DISPLAY_LIST_ROW_ITEMS_DIVIDER_BACKGROUND_COLOR = 4;
	static final int DISPLAY_LIST_BACKGROUND_COLOR = 5;

	private HorizontalScrollView activitySettingsPersonalizeDisplayScrollView;
	private SharedPreferences sharedPreferences;
	private ActionBar actionBar;
	private Resources resources;
	private LinearLayout activitySettingsPersonalizeDisplayGallery;
	/**
	 * Set to true by any swatch tap or by a reset, and cleared by saveSettings; while it is true,
	 * leaving through back or home shows the save/discard dialog.
	 */
	private boolean hasChanges;
	private ListView activitySettingsPersonalizeDisplayList;
	private PersonalizeDisplayListAdapter personalizeDisplayListAdapter;
	/**
	 * Working colors held as packed ARGB ints. They start from stored or default values, change on
	 * swatch taps, and are exactly what saveSettings writes.
	 */
	private int defaultDisplayBackgroundColor;
	private int defaultDisplayListRowItemHeaderTextColor;
	private int defaultDisplayListRowItemTitleTextColor;
	private int defaultDisplayListRowItemSubtitleTextColor;
	private int defaultDisplayListRowItemDetailTextColor;
	private int defaultDisplayListRowItemsDividerBackgroundColor;
	/**
	 * Row item background and header background have no spinner mode of their own; a pick in
	 * DISPLAY_LIST_BACKGROUND_COLOR sets both, along with defaultDisplayBackgroundColor.
	 */
	private int defaultDisplayListRowItemBackgroundColor;
	private int defaultDisplayListRowItemHeaderBackgroundColor;
	
	/**
	 * Spinner labels, one per mode constant.
	 */
	private String[] personalizeSettingsDisplayListSegments;
	/**
	 * Color strings in a form Color.parseColor accepts. The four text-color arrays all load
	 * PersonalizeSettingsTextColors, and the divider and background arrays both load
	 * PersonalizeSettingsBackgroundColors, so settings of the same kind offer the same swatches.
	 */
	private String[] personalizeSettingsDisplayListRowItemHeaderTextColors;
	private String[] personalizeSettingsDisplayListRowItemTitleTextColors;
	private String[] personalizeSettingsDisplayListRowItemSubtitleTextColors;
	private String[] personalizeSettingsDisplayListRowItemDetailTextColors;
	private String[] personalizeSettingsDisplayListRowDividerBackgroundColors;
	private String[] personalizeSettingsDisplayListBackgroundColors;
	
	private Spinner activitySettingsPersonalizeDisplaySpinner;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_personalize_displaylist);
		// Slide the activity in from the right...
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
		hasChanges = false;
		actionBar = getSupportActionBar();
		// Home-as-up makes the icon send android.R.id.home, which onOptionsItemSelected routes to
		// onBackPressed.
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.personalize_settings_display));
		resources = getResources();
		personalizeSettingsDisplayListSegments = resources.getStringArray(R.array.PersonalizeSettingsDisplayListSegments);
		personalizeSettingsDisplayListRowDividerBackgroundColors = resources.getStringArray(R.array.PersonalizeSettingsBackgroundColors);
		personalizeSettingsDisplayListBackgroundColors = resources.getStringArray(R.array.PersonalizeSettingsBackgroundColors);
		personalizeSettingsDisplayListRowItemSubtitleTextColors = resources.getStringArray(R.array.PersonalizeSettingsTextColors);
		personalizeSettingsDisplayListRowItemDetailTextColors = resources.getStringArray(R.array.PersonalizeSettingsTextColors);
		personalizeSettingsDisplayListRowItemTitleTextColors = resources.getStringArray(R.array.PersonalizeSettingsTextColors);
		personalizeSettingsDisplayListRowItemHeaderTextColors = resources.getStringArray(R.array.PersonalizeSettingsTextColors);
		// Assign references to views...
		activitySettingsPersonalizeDisplayList = 
				(ListView) findViewById(R.id.activitySettingsPersonalizeDisplayList);
		activitySettingsPersonalizeDisplayScrollView =
				(HorizontalScrollView) findViewById(R.id.activitySettingsPersonalizeDisplayListScrollView);
		// Set up the spinner adapter...
		ArrayAdapter<String> personalizeSpinnerAdapter =
			new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, personalizeSettingsDisplayListSegments);
		// The closed spinner shows simple_list_item_1 rows, and the open list uses the dropdown
		// row layout.
		personalizeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Set up the Spinner...
		activitySettingsPersonalizeDisplaySpinner = 
				(Spinner) findViewById(R.id.activitySettingsPersonalizeDisplayListSpinner);
		activitySettingsPersonalizeDisplaySpinner.setAdapter(personalizeSpinnerAdapter);
		// The position passed to onItemSelected is used directly as the gallery mode constant.
		activitySettingsPersonalizeDisplaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			/**
			 * Related to the "Spinner" UI component. 
			 */
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				Logger.d("WHAT item selected index: " + position);
				// Trigger the series creation of views for the Horizontal Scroll ;)
				setGalleryItems(position);

				// Posting defers the scroll to a later pass on this thread's looper, after the
				// gallery just refilled has been laid out, so the scroll works on the new row of
				// swatches.
				new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						// Scroll back to the start of the container refilled by setGalleryItems(...)...
						activitySettingsPersonalizeDisplayScrollView.fullScroll(View.FOCUS_LEFT);
					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Logger.d("WHAT nothing selected...");
			}
		});
		// Get a reference to the Horizontal Gallery container...
		activitySettingsPersonalizeDisplayGallery = 
				(LinearLayout) findViewById(R.id.activitySettingsPersonalizeDisplayListGallery);
		/**
		 * Query the "SharedPreferences" file for previous or
		 * default values...
		 */
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext());
		// Must run after sharedPreferences and the ListView reference are assigned, because it
		// reads the one and styles the other; it also builds the first preview adapter.
		loadDefaultSettings();
		// Fills the gallery for the spinner's current position, which is 0 (header text colors) on
		// a freshly set adapter.
		setGalleryItems(activitySettingsPersonalizeDisplaySpinner.getSelectedItemPosition());
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_activity_settings_personalize, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_activity_settings_personalize_resetdefault:
			resetToDefaultSettings();
			// Marked as a change so that leaving after a reset still goes through the save/discard
			// dialog.
			hasChanges = true;
			break;
		case R.id.menu_activity_settings_personalize_save:
			// Saving writes all eight colors and commits them before finish() closes the screen.
			saveSettings();
			finish();
			break;
		case android.R.id.home:
			/**
			 * Simulate the use of the phone's SoftKey "Back" key...
			 * All the logic of "valueable" input is present in the
			 * onBackPressed(...) @Override...
			 */
			onBackPressed();
			break;
		default:
			break;
		}
		
		// Every case, handled or not, still reaches the superclass, and its result is what this
		// method returns.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Both dialog choices end with finish(). The save choice runs saveSettings first, so the
	 * preferences are committed before the activity closes. With no changes, the normal back
	 * behavior applies.
	 */
	@Override
	public void onBackPressed() {
		/**
		 * Has unsaved changes...
		 */
		if(hasChanges)
			DialogUtils.showDialogWithTwoOptions(this, actionBar.getTitle().toString(),
					getString(R.string.personalize_save_dialog_msg), 
					getString(R.string.personalize_save_dialog_option_save), 
					getString(R.string.personalize_save_dialog_option_discard), 
					new Runnable() {
						
						@Override
						public void run() {
							// Do the action for when the user chooses to save...
							saveSettings();
							finish();
						}
					}, new Runnable() {
						
						@Override
						public void run() {
							// Do the action for when the user chooses to discard...
							finish();
						}
					});
		else
			super.onBackPressed();
	}
	
	/**
	 * Creates views and binds them to the horizontal scroll view...
	 */
	private void setGalleryItems(final int mode) {
		/**
		 * (1) Generate the views (dynamically based on the respective)
		 * option chosen from the Spinner, which represents user
		 * customizable settings.
		 * 
		 * (2) Wrap each generated view in a container for each "GalleryItem"...
		 */
		switch (mode) {
		// Each mode is paired with its own color array. An unknown mode only logs, and the gallery
		// keeps its previous swatches, since only addGeneratedItemsToCointainer clears the
		// container.
		case DISPLAY_LIST_ROW_ITEM_HEADER_TEXT_COLOR:
			addGeneratedItemsToCointainer(generateViews(mode, personalizeSettingsDisplayListRowItemHeaderTextColors));
			break;
		case DISPLAY_LIST_ROW_ITEM_TITLE_TEXT_COLOR:
			addGeneratedItemsToCointainer(generateViews(mode, personalizeSettingsDisplayListRowItemTitleTextColors));
			break;
		case DISPLAY_LIST_ROW_ITEM_SUBTITLE_TEXT_COLOR:
			addGeneratedItemsToCointainer(generateViews(mode, personalizeSettingsDisplayListRowItemSubtitleTextColors));
			break;
		case DISPLAY_LIST_ROW_ITEM_DETAIL_TEXT_COLOR:
			addGeneratedItemsToCointainer(generateViews(mode, personalizeSettingsDisplayListRowItemDetailTextColors));
			break;
		case DISPLAY_LIST_ROW_ITEMS_DIVIDER_BACKGROUND_COLOR:
			addGeneratedItemsToCointainer(generateViews(mode, personalizeSettingsDisplayListRowDividerBackgroundColors));
			break;
		case DISPLAY_LIST_BACKGROUND_COLOR:
			addGeneratedItemsToCointainer(generateViews(mode, personalizeSettingsDisplayListBackgroundColors));
			break;
		default:
			Logger.e("Are you missing a mode constant definition?");
			break;
		}
	}

	/**
	 * Parses through the list of views, binds each view to a
	 * parent RelativeLayout "XML" and then adds that parent
	 * layout to the Gallery container (LinearLayout).
	 * 
	 * @param viewsToAdd
	 */
	private void addGeneratedItemsToCointainer(ArrayList<View> viewsToAdd) {
		
		// Clearing first makes a mode switch replace the swatches rather than append to them, so
		// after each call the gallery holds only the views just generated.
		activitySettingsPersonalizeDisplayGallery.removeAllViews();
		for(View viewToAdd : viewsToAdd) {
			// Inflating with a null root returns the RelativeLayout itself, so it can be cast and
			// given the swatch as a child. A fresh wrapper is inflated for every swatch.
			RelativeLayout relativeLayout = (RelativeLayout) View.inflate(this, R.layout.custom_settings_personalize_gallery_item, null);
			relativeLayout.addView(viewToAdd);
			activitySettingsPersonalizeDisplayGallery.addView(relativeLayout);
		}
	}
	
	/**
	 * This function returns a normalized list of views to be added to
	 * the horizontal gallery container, from the respective resource
	 * passed to it.
	 * 
	 * @param itemResources
	 */
	private ArrayList<View> generateViews(final int itemType, final Object[] itemResources) {
		
		// Produces one swatch per entry of itemResources, in array order; an empty array yields an
		// empty list, which leaves the gallery blank.
		ArrayList<View> setOfGeneratedViews = new ArrayList<View>();
		
		for (int iGalleryItem = 0, iLen = itemResources.length; iGalleryItem < iLen; iGalleryItem++) {
			
			View view = null;
			
			// Use the dimension resource instead...
			int width = getResources().getDimensionPixelSize(R.dimen.dp_100);
			
			// Each swatch gets its own LayoutParams, because the height is changed below and the
			// object is handed to that view. The width comes from the dp_100 dimension in pixels,
			// and the margins are 10 pixels on each side.
			LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemLayoutParams.setMargins(10, 10, 10, 10);
			
			// All six mode constants share one branch. Any other itemType leaves view null, and
			// that entry is skipped below.
			switch (itemType) {
			case DISPLAY_LIST_ROW_ITEM_HEADER_TEXT_COLOR:
			case DISPLAY_LIST_ROW_ITEM_TITLE_TEXT_COLOR:
			case DISPLAY_LIST_ROW_ITEM_SUBTITLE_TEXT_COLOR:
			case DISPLAY_LIST_ROW_ITEM_DETAIL_TEXT_COLOR:
			case DISPLAY_LIST_ROW_ITEMS_DIVIDER_BACKGROUND_COLOR:
			case DISPLAY_LIST_BACKGROUND_COLOR:
				// Create generic image views...
				ImageView imageViewItem = new ImageView(this);
				//Create a scaling mode...
				imageViewItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// parseColor throws IllegalArgumentException for a string it cannot parse, so
				// every entry in the color arrays must use a form such as #RRGGBB; for example,
				// #FF0000 gives 0xFFFF0000. The value is final so that the click listener can
				// capture it.
				final int parsedColor = Color.parseColor(itemResources[iGalleryItem].toString());
				// Let each color swatch fill the height of its container...
				itemLayoutParams.height = LinearLayout.LayoutParams.FILL_PARENT;
				imageViewItem.setLayoutParams(itemLayoutParams);
				imageViewItem.setBackgroundColor(parsedColor);
				// The listener captures this swatch's mode and color, and the mode decides which
				// field a tap writes.
				imageViewItem.setOnClickListener(new View.OnClickListener() {
					
					/**
					 * Related to the Gallery which is a container
					 * with a horizontal scroll view. Applies the
					 * picked color to the user's pending settings
					 * and to the views displayed in the listview...
					 */
					@Override
					public void onClick(View v) {
						// Any tap counts as a change, even one that picks the color already in
						// effect.
						hasChanges = true;
						
						switch (itemType) {
						case DISPLAY_LIST_ROW_ITEM_HEADER_TEXT_COLOR:
							defaultDisplayListRowItemHeaderTextColor = parsedColor;
							break;
						case DISPLAY_LIST_ROW_ITEM_TITLE_TEXT_COLOR:
							defaultDisplayListRowItemTitleTextColor = parsedColor;
							break;
						case DISPLAY_LIST_ROW_ITEM_SUBTITLE_TEXT_COLOR:
							defaultDisplayListRowItemSubtitleTextColor = parsedColor;
							break;
						case DISPLAY_LIST_ROW_ITEM_DETAIL_TEXT_COLOR:
							defaultDisplayListRowItemDetailTextColor = parsedColor;
							break;
						case DISPLAY_LIST_ROW_ITEMS_DIVIDER_BACKGROUND_COLOR:
							defaultDisplayListRowItemsDividerBackgroundColor = parsedColor;
							// For dividers in listview, we need to save the divider height and apply it toward the newly set divider...
							int prevDividerHeight = activitySettingsPersonalizeDisplayList.getDividerHeight();
							// setDivider replaces the ListView's divider height with the new
							// drawable's intrinsic height, which a ColorDrawable lacks, so the
							// height read just before is restored afterwards.
							activitySettingsPersonalizeDisplayList.setDivider(new ColorDrawable(defaultDisplayListRowItemsDividerBackgroundColor));
							activitySettingsPersonalizeDisplayList.setDividerHeight(prevDividerHeight);
							break;
						case DISPLAY_LIST_BACKGROUND_COLOR:
							// One pick colors three things: the row item background, the header
							// background and the ListView behind the rows. The first two reach the
							// rows through the adapter rebuilt below.
							defaultDisplayListRowItemBackgroundColor = parsedColor;
							defaultDisplayListRowItemHeaderBackgroundColor = parsedColor;
							defaultDisplayBackgroundColor = parsedColor;
							activitySettingsPersonalizeDisplayList.setBackgroundColor(parsedColor);
							activitySettingsPersonalizeDisplayList.invalidate();
							break;

						default:
							break;
						}
						
						/**
						 * Rebind all list items to reflect the changes
						 * that were triggered from the UI (gallery)...
						 */
						personalizeDisplayListAdapter = new PersonalizeDisplayListAdapter(
								PersonalizeDisplayListActivity.this,
								THREAD_ROW_ITEMS.values(), 
								defaultDisplayListRowItemBackgroundColor,
								defaultDisplayListRowItemHeaderTextColor,
								defaultDisplayListRowItemHeaderBackgroundColor,
								defaultDisplayListRowItemTitleTextColor,
								defaultDisplayListRowItemSubtitleTextColor,
								defaultDisplayListRowItemDetailTextColor);
						// A new adapter is built on every tap because the colors are passed as
						// constructor arguments. The divider color is not among them; it is
						// applied to the ListView itself.
						activitySettingsPersonalizeDisplayList.setAdapter(personalizeDisplayListAdapter);
					}
				});
				
				view = imageViewItem;
				
				break;
			}

			if(view != null)
				setOfGeneratedViews.add(view);
		}
		
		return setOfGeneratedViews;
	}
	
	/**
	 * Writes the eight working colors under the same keys that loadDefaultSettings reads, so the
	 * next time this screen opens it starts from these values.
	 */
	private void saveSettings() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putInt("display_list_row_items_divider_background_color", defaultDisplayListRowItemsDividerBackgroundColor);
		editor.putInt("display_background_color", defaultDisplayBackgroundColor);
		editor.putInt("display_list_row_item_header_text_color", defaultDisplayListRowItemHeaderTextColor);
		editor.putInt("display_list_row_item_header_background_color", defaultDisplayListRowItemHeaderBackgroundColor);
		editor.putInt("display_list_row_item_title_text_color", defaultDisplayListRowItemTitleTextColor);
		editor.putInt("display_list_row_item_subtitle_text_color", defaultDisplayListRowItemSubtitleTextColor);
		editor.putInt("display_list_row_item_detail_text_color", defaultDisplayListRowItemDetailTextColor);
		editor.putInt("display_list_row_item_background_color", defaultDisplayListRowItemBackgroundColor);
		
		// commit() writes synchronously on this thread, before the toast and before any finish()
		// that follows the call.
		editor.commit();
		
		// No changes made OR changes saved...
		hasChanges = false;
		CoreApplication.showCenteredToast(this, "Settings Saved!", Toast.LENGTH_SHORT);
	}
	
	/**
	 * Each color comes from preferences, falling back to CoreApplication's default for the same
	 * key when that key has never been stored; on a first launch, for example, all eight come from
	 * defaults. The ListView background and divider are styled here and the preview adapter is
	 * built, so the list shows the current values before any pick.
	 */
	private void loadDefaultSettings() {
		/**
		 * Fall back on the defaults provided by CoreApplication
		 * when nothing has been stored yet...
		 */
		defaultDisplayBackgroundColor = 
			sharedPreferences.getInt("display_background_color", 
					CoreApplication.getDefaultColorOrDrawableResource("display_background_color"));
		activitySettingsPersonalizeDisplayList.setBackgroundColor(defaultDisplayBackgroundColor);
		
		
		defaultDisplayListRowItemHeaderTextColor =
			sharedPreferences.getInt("display_list_row_item_header_text_color", 
					CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_header_text_color"));
		defaultDisplayListRowItemHeaderBackgroundColor =
				sharedPreferences.getInt("display_list_row_item_header_background_color", 
						CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_header_background_color"));

		defaultDisplayListRowItemTitleTextColor =
			sharedPreferences.getInt("display_list_row_item_title_text_color", 
					CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_title_text_color"));

		defaultDisplayListRowItemSubtitleTextColor =
			sharedPreferences.getInt("display_list_row_item_subtitle_text_color", 
					CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_subtitle_text_color"));

		defaultDisplayListRowItemDetailTextColor =
			sharedPreferences.getInt("display_list_row_item_detail_text_color", 
					CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_detail_text_color"));
		
		defaultDisplayListRowItemsDividerBackgroundColor =
			sharedPreferences.getInt("display_list_row_items_divider_background_color", 
					CoreApplication.getDefaultColorOrDrawableResource("display_list_row_items_divider_background_color"));
		
		defaultDisplayListRowItemBackgroundColor = 
				sharedPreferences.getInt("display_list_row_item_background_color", 
						CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_background_color"));

		
		/**
		 * For dividers in listview, we need to save the divider height and apply it toward the newly set divider...
		 */
		int prevDividerHeight = activitySettingsPersonalizeDisplayList.getDividerHeight();
		activitySettingsPersonalizeDisplayList.setDivider(new ColorDrawable(defaultDisplayListRowItemsDividerBackgroundColor));
		activitySettingsPersonalizeDisplayList.setDividerHeight(prevDividerHeight);

		
		/**
		 * Bind all list items with the loaded settings...
		 */
		personalizeDisplayListAdapter = new PersonalizeDisplayListAdapter(
				PersonalizeDisplayListActivity.this,
				THREAD_ROW_ITEMS.values(), 
				defaultDisplayListRowItemBackgroundColor,
				defaultDisplayListRowItemHeaderTextColor,
				defaultDisplayListRowItemHeaderBackgroundColor,
				defaultDisplayListRowItemTitleTextColor,
				defaultDisplayListRowItemSubtitleTextColor,
				defaultDisplayListRowItemDetailTextColor);
		activitySettingsPersonalizeDisplayList.setAdapter(personalizeDisplayListAdapter);
	}
	
	/**
	 * Reverts all display list settings back to the defaults
	 * provided by CoreApplication and refreshes the preview list...
	 */
	private void resetToDefaultSettings() {
		
        // CoreApplication is handed the default preferences store, the same one this screen reads
        // and writes. The working fields are then set directly to the default values rather than
        // read back from preferences.
        CoreApplication.resetDefaultDisplayStyleSettings(PreferenceManager.getDefaultSharedPreferences(CoreApplication.getContext()));
        
		defaultDisplayBackgroundColor = 
			CoreApplication.getDefaultColorOrDrawableResource("display_background_color");
		activitySettingsPersonalizeDisplayList.setBackgroundColor(defaultDisplayBackgroundColor);
		
		
		defaultDisplayListRowItemHeaderTextColor =
			CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_header_text_color");
		defaultDisplayListRowItemHeaderBackgroundColor =
				CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_header_background_color");

		defaultDisplayListRowItemTitleTextColor =
			CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_title_text_color");

		defaultDisplayListRowItemSubtitleTextColor =
			CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_subtitle_text_color");

		defaultDisplayListRowItemDetailTextColor =
			CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_detail_text_color");
		
		defaultDisplayListRowItemsDividerBackgroundColor =
			CoreApplication.getDefaultColorOrDrawableResource("display_list_row_items_divider_background_color");
		
		defaultDisplayListRowItemBackgroundColor = 
			CoreApplication.getDefaultColorOrDrawableResource("display_list_row_item_background_color");

		
		/**
		 * For dividers in listview, we need to save the divider height and apply it toward the newly set divider...
		 */
		int prevDividerHeight = activitySettingsPersonalizeDisplayList.getDividerHeight();
		activitySettingsPersonalizeDisplayList.setDivider(new ColorDrawable(defaultDisplayListRowItemsDividerBackgroundColor));
		activitySettingsPersonalizeDisplayList.setDividerHeight(prevDividerHeight);

		
		/**
		 * Rebind all list items to reflect the restored defaults...
		 */
		personalizeDisplayListAdapter = new PersonalizeDisplayListAdapter(
				PersonalizeDisplayListActivity.this,
				THREAD_ROW_ITEMS.values(), 
				defaultDisplayListRowItemBackgroundColor,
				defaultDisplayListRowItemHeaderTextColor,
				defaultDisplayListRowItemHeaderBackgroundColor,
				defaultDisplayListRowItemTitleTextColor,
				defaultDisplayListRowItemSubtitleTextColor,
				defaultDisplayListRowItemDetailTextColor);
		activitySettingsPersonalizeDisplayList.setAdapter(personalizeDisplayListAdapter);
	}
	
	// Sample rows shown in the preview list.
	public static enum THREAD_ROW_ITEMS {
		/**
		 * HEADER has no subtitle or detail, so its getters return null. values() hands the adapter
		 * all four constants in declaration order.
		 */
		HEADER("Friends", null, null),
		ROW1("John Smith", "Hello my friend!", "4:33PM"),
		ROW2("Sam Carter", "Rock and Roll!", "10:37PM"),
		ROW3("Ann Baker", "Linx is Cool!", "6:45PM");
		
		String title;
		String subtitle;
		String detail;
		
		THREAD_ROW_ITEMS(String title, String subtitle, String detail) {
			this.title = title;
			this.subtitle = subtitle;
			this.detail = detail;
		}
		
		public String getTitle() {
			return title;
		}
		
		public String getSubtitle() {
			return subtitle;
		}
		
		public String getDetail() {
			return detail;
		}
	}
}
