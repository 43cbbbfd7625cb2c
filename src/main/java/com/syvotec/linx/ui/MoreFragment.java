/*
 * Shows a grid built from the MoreItems string array and opens a screen for the tapped position.
 * The position doubles as the request code, so the grid order must match the GRID_ITEM constants.
 * Positions with no screen show a placeholder toast, and results returned under a request code
 * outside the handled ones show the same toast.
 */
package com.syvotec.linx.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.ui.adapter.GridAdapter;
import com.syvotec.linx.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MoreFragment extends RootFragment implements AdapterView.OnItemClickListener {
	/**
	 * Each value is both a grid position and the request code used when that screen is started.
	 */
	public static final int GRID_ITEM_PROFILE = 0;
	public static final int GRID_ITEM_SETTINGS = 1;
	public static final int GRID_ITEM_DISCOVER_PEOPLE = 2;
	public static final int GRID_ITEM_STICKER = 3;
	public static final int GRID_ITEM_APPS = 4;
	public static final int GRID_ITEM_GAMES = 5;
	public static final int GRID_ITEM_PARTNERS = 6;

	/**
	 * Loaded once when the class is first used, from the application context rather than an
	 * activity.
	 */
	public static List<String> moreItems = Arrays.asList(CoreApplication.getContext()
			.getResources().getStringArray(R.array.MoreItems));

	private GridView gridview;
	private GridAdapter gridAdapter;
	private SharedPreferences sharedPreferences;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.fragment_more, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Logger.f("tabs","");

		gridview = (GridView) getView().findViewById(R.id.gridview);
		gridAdapter = new GridAdapter(getActivity(),0);
		
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list shared by every
        // instance, so the adapter gets its own.
        List<String> tempMoreItems = new ArrayList<String>(moreItems.size());
        for (String moreItem:moreItems) {
        	tempMoreItems.add(moreItem);
        }
        
		gridAdapter.setList(tempMoreItems);
		gridview.setAdapter(gridAdapter);
		gridview.setOnItemClickListener(this);
		
		// Uses the same preference key and default as the other tabs, applied to both the root
		// view and the grid.
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(CoreApplication.getContext());
		int parentBackgroundColor = sharedPreferences.getInt(
				"display_background_color", CoreApplication.getDefaultColorOrDrawableResource(
						"display_background_color"));
		rootView.setBackgroundColor(parentBackgroundColor);
		gridview.setBackgroundColor(parentBackgroundColor);
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from the profile, settings, discover, sticker and partner screens are ignored;
		// any other request code shows the placeholder toast.
		switch (requestCode) {
		case GRID_ITEM_PROFILE:
			break;
		case GRID_ITEM_SETTINGS:
			break;
		case GRID_ITEM_DISCOVER_PEOPLE:
			break;
		case GRID_ITEM_STICKER:
			break;
		case GRID_ITEM_PARTNERS:
			break;
		default:
			CoreApplication.showCenteredToast(getActivity(),"Coming soon. Watch this space.", Toast.LENGTH_SHORT);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions 4 and 5, apps and games, open nothing and only show the placeholder toast.
		switch (position) {
		case GRID_ITEM_PROFILE:
			Intent profileIntent = new Intent(getActivity(),
					ProfileSettingsActivity.class);
			// Flag passed to ProfileSettingsActivity when it is opened from this grid.
			profileIntent.putExtra("isRoot", true);
			startActivityForResult(profileIntent, GRID_ITEM_PROFILE);
			break;
		case GRID_ITEM_SETTINGS:
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			startActivityForResult(intent, GRID_ITEM_SETTINGS);
			break;
	    case GRID_ITEM_DISCOVER_PEOPLE:
	        Intent heartlinxIntent = new Intent(getActivity(), DiscoverPeopleActivity.class);
	        startActivityForResult(heartlinxIntent, GRID_ITEM_DISCOVER_PEOPLE);
	        break;
	    case GRID_ITEM_STICKER:
            Intent stickersIntent = new Intent(getActivity(), StickerShopActivity.class);
            startActivityForResult(stickersIntent,GRID_ITEM_STICKER);
            break;
	    case GRID_ITEM_PARTNERS:
	        startActivityForResult(new Intent(getActivity(), PartnersActivity.class), GRID_ITEM_PARTNERS);
	        break;
		default:
			CoreApplication.showCenteredToast(getActivity(),"Coming soon. Watch this space.", Toast.LENGTH_SHORT);
		}
	}

}
