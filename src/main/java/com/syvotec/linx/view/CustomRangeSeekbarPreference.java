/*
 * A preference row that shows an age range selector: onCreateView builds a vertical layout with a
 * text label above a RangeSeekBar that spans 18 to 100. The stored minimum and maximum ages are
 * read from the default shared preferences to place the initial thumbs. Each range change updates
 * the label and is forwarded to the listener registered through the setter, if there is one. The
 * view only reads the stored range and never writes it.
 */
package com.syvotec.linx.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvotec.linx.R;
import com.syvotec.linx.util.Logger;

public class CustomRangeSeekbarPreference extends Preference {

	/**
	 * The context is kept so that onCreateView can build views and read resources with the context
	 * given at construction.
	 */
	private Context mContext;
	private SharedPreferences sharedPreferences;
	private OnCustomRangeSeekbarPreferenceChangeListener onCustomRangeSeekbarPreferenceChangeListener;

	public CustomRangeSeekbarPreference(Context context) {
		super(context);
		mContext = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public CustomRangeSeekbarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public CustomRangeSeekbarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public void setOnCustomRangeSeekbarPreferenceChangeListener(OnCustomRangeSeekbarPreferenceChangeListener onCustomRangeSeekbarPreferenceChangeListener) {
		this.onCustomRangeSeekbarPreferenceChangeListener = onCustomRangeSeekbarPreferenceChangeListener;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		Logger.d("");
		LinearLayout linearLayout = new LinearLayout(mContext);
		try {
			linearLayout.setBackgroundResource(R.drawable.list_orange_selector);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			int space = mContext.getResources().getDimensionPixelOffset(R.dimen.dp_10);
			linearLayout.setPadding(space, space, space, space);
			final TextView rangeTextView = new TextView(mContext);
			// Keys that are missing from the preferences fall back to the full range of 18 to 100.
			int sMinVal = sharedPreferences.getInt("chatlinx_min_age", 18);
			int sMaxVal = sharedPreferences.getInt("chatlinx_max_age", 100);

			RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(18, 100, mContext);
			seekBar.setSelectedMinValue(sMinVal);
			seekBar.setSelectedMaxValue(sMaxVal);
			rangeTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			// The label is built from the bar's selected values, not the raw stored ones, so it
			// matches the thumbs as they were set on the bar.
			rangeTextView.setText(String.valueOf(seekBar.getSelectedMinValue()) + "-" + String.valueOf(seekBar.getSelectedMaxValue()));
			linearLayout.addView(rangeTextView);

			seekBar.setNotifyWhileDragging(true);
			seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
				@Override
				public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
					rangeTextView.setText(minValue + "-" + maxValue);
					// The listener is optional; with none registered, only the label changes.
					if (onCustomRangeSeekbarPreferenceChangeListener != null)
						onCustomRangeSeekbarPreferenceChangeListener.onCustomRangeSeekbarPreferenceChanged(minValue, maxValue);
				}
			});
			linearLayout.addView(seekBar);
		} catch (Exception e) {
			Logger.e("", e);
		}
		return linearLayout;
	}

	public interface OnCustomRangeSeekbarPreferenceChangeListener {
		/** Called when the selected range changes. **/
		void onCustomRangeSeekbarPreferenceChanged(int minValue, int maxValue);
	}
}
