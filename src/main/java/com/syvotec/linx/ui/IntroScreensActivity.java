/*
 * Runs the intro pager: pages come from ViewPagerAdapter, a row of indicator buttons tracks the
 * current page, and a skip label changes to the done text on the last page. Either swiping out
 * past the last page or tapping the label opens MainActivity and closes this screen. Indicators
 * exist only when there is more than one page.
 */
package com.syvotec.linx.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.syvotec.linx.R;
import com.syvotec.linx.ui.adapter.ViewPagerAdapter;
import com.syvotec.linx.view.CustomViewPager;

import java.util.ArrayList;

public class IntroScreensActivity extends SherlockFragmentActivity {

	private CustomViewPager mViewPager;
	private ViewGroup pageFooter;
	private TextView skipTextView;
	private CharSequence skipText;
	private ViewPagerAdapter _adapter;
	private ArrayList<ImageButton> buttons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intro_screens);
		// The slide-in animation is applied when the screen opens.
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);

		pageFooter = (ViewGroup) findViewById(R.id.page_footer);
		skipTextView = (TextView) findViewById(R.id.intro_skip);
		// The layout's original skip text is kept so it can be restored when the user moves back
		// from the last page.
		skipText = skipTextView.getText();
		
		mViewPager = (CustomViewPager) findViewById(R.id.viewPager);
		_adapter = new ViewPagerAdapter(getApplicationContext(), this.getSupportFragmentManager(),0);

		mViewPager.setAdapter(_adapter);
		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {
				setSelectedButton(index);
				// With four pages, only index 3 switches the label to done; indexes 0 to 2 restore
				// the skip text.
				if(index == _adapter.getCount()-1){
					skipTextView.setText(getString(R.string.dialog_label_done));
				} else {
					skipTextView.setText(skipText);
				}
			}
		});
		
		mViewPager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener() {
		    @Override
		    public void onSwipeOutAtEnd() {
		    	startMainActivity();
		    }
		});
		
		skipTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMainActivity();
			}
		});
		
		
		// With a single page no indicator row is built, and buttons stays null.
		if(_adapter.getCount()>1){
			initButton();
		}
	}
	
	private void startMainActivity(){
		Intent mainIntent = new Intent(this,MainActivity.class);
    	startActivity(mainIntent);
    	// Finishing removes the intro from the back stack, so Back from MainActivity does not
    	// return here.
    	finish();
	}

	private void initButton() {
		buttons = new ArrayList<ImageButton>();
		for (int i = 0; i < _adapter.getCount(); i++) {
			// With attachToRoot true, inflate returns pageFooter itself, not the new indicator, so
			// the lookup below searches the whole footer.
			LinearLayout footer = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_page_indicator, pageFooter, true);
			ImageButton btn = (ImageButton) footer.findViewById(R.id.btn);
			// Renumbering each found button to its index frees the R.id.btn id, so the next
			// iteration's lookup finds only the newly added indicator.
			btn.setId(i);
			buttons.add(btn);
		}
		// The first page is the one shown at start, so its indicator begins selected.
		setSelectedButton(0);
		
	}

	/**
	 * Gives only the button at btnIndex the dark drawable and all the others the light one; an
	 * index outside the list leaves every button light.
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

}
