/*
 * Supplies the pages of a fragment pager in one of two modes fixed at construction: MODE_INTRO
 * shows the five bundled intro drawables and MODE_PROFILE shows the photos set through
 * setPhotoFiles. Each page is an IntroScreenFragment set up for that mode. getCount follows the
 * same mode switch, so the pager only asks for positions that exist.
 */
package com.syvotec.linx.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.syvotec.linx.R;
import com.syvotec.linx.api.PhotoFile;
import com.syvotec.linx.ui.IntroScreenFragment;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentPagerAdapter {

	public static final int MODE_INTRO = 0;
	public static final int MODE_PROFILE = 1;
	private ArrayList<PhotoFile> photoFiles;
	int[] introPages = new int[]{
		R.drawable.intro_1,
		R.drawable.intro_2,
		R.drawable.intro_3,
		R.drawable.intro_4,
		R.drawable.intro_5
	};
    private Context _context;
    private int mode;
     
    public ViewPagerAdapter(Context context, FragmentManager fm, int mode) {
        super(fm);
        this._context = context;
        this.mode = mode;
    }
 
    @Override
    public Fragment getItem(int position) {
        // Getting Fragment From IntroScreenFragment Class and Returning It
    	Fragment f = new Fragment();
    	f = IntroScreenFragment.newInstance(_context);
    	// A mode other than the two constants returns the fragment without image or photo info.
    	switch(mode) {
    	case MODE_INTRO:
            ((IntroScreenFragment) f).setImageIdInfo(introPages[position]);
    		break;
    	case MODE_PROFILE:
    		// A null or empty list leaves the fragment without photo info; getCount reports 0
    		// pages in that case.
    		if(getPhotoFiles() != null && getPhotoFiles().size() > 0) {
    			((IntroScreenFragment) f).setPhotoFileInfo(getPhotoFiles().get(position));
    		}
    		break;
    	
    	}
        return f;
    }
 
    @Override
    public int getCount() {
    	// An unknown mode falls through with 0 pages; MODE_INTRO gives 5, and MODE_PROFILE with
    	// three photos gives 3.
    	int count = 0;
    	switch(mode) {
    	case MODE_INTRO:
    		count = introPages.length;
    		break;
    	case MODE_PROFILE:
    		if (photoFiles != null) count = getPhotoFiles().size();
    		break;
    	}
    	
        return count;
    }

	public ArrayList<PhotoFile> getPhotoFiles() {
		return photoFiles;
	}

	/**
	 * Notifies the pager so getCount is read again after the list changes.
	 */
	public void setPhotoFiles(ArrayList<PhotoFile> photoFiles) {
		this.photoFiles = photoFiles;
		notifyDataSetChanged();
	}
}
