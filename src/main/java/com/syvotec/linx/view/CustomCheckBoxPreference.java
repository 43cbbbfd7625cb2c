/*
 * Checkbox preference whose row click can be sent to a listener given through
 * setOnRowItemClickListener, which takes effect at the next onBindView. Without such a listener,
 * the row is made non-clickable. Each bind captures the row's checkbox and clears its click
 * listener. From then on, isChecked reports the widget's state instead of the stored value.
 */
package com.syvotec.linx.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.syvotec.linx.util.Logger;

public class CustomCheckBoxPreference extends CheckBoxPreference
{
	private View.OnClickListener parentOnClickListener;
	private CheckBox checkBox;
	public CustomCheckBoxPreference(Context context)
	{
		super(context);
	}
	public CustomCheckBoxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public CustomCheckBoxPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		Logger.d("WHAT onBindView");
		if (parentOnClickListener != null)
			view.setOnClickListener(parentOnClickListener);
		else
		{
			// setOnClickListener(null) does not reset clickability set by an earlier listener, so
			// setClickable(false) is also needed.
			view.setOnClickListener(null);
			view.setClickable(false);
		}
		// Stays null until the first bind, so getCheckBox returns null before then.
		checkBox = (CheckBox)view.findViewById(android.R.id.checkbox);
		checkBox.setOnClickListener(null);
	}
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		Logger.d("WHAT onCreateView");
		return super.onCreateView(parent);
	}
	
	public CheckBox getCheckBox()
	{
		return this.checkBox;		
	}
	
	public void setOnRowItemClickListener(View.OnClickListener onClickListener)
	{
		Logger.d("WHAT setOnRowItemClickListener");
		this.parentOnClickListener = onClickListener;
	}
	
	@Override
	public boolean isChecked()
	{
		// Before any bind, the stored preference value is used.
		if (this.checkBox != null)
			return this.checkBox.isChecked();
		return super.isChecked();
	}
}
