/*
 * A compound widget that lays out a plus button, a numeric text field and a minus button, and
 * keeps an int value within the MIN and MAX bounds. Clicking a button steps the value by one. A
 * long press starts a runnable on a Handler that keeps stepping every 50 ms until the touch
 * listener clears the matching flag on release or cancel. Typed digits are parsed back into the
 * value on each key event, and each step rewrites the field's text so the two stay in sync.
 */
package com.syvotec.linx.view;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syvotec.linx.R;

public class CustomNumberPicker extends LinearLayout {

	/**
	 * These are final with literal initializers, so they are constant expressions that the click
	 * and long-click switches can use as case labels; they are also set as the buttons' view ids.
	 */
	public final int ID_button_plus = 0;
	public final int ID_button_minus = 1;

	private int value = 0;
	private int MIN = 0;
	private int MAX = 10;

	private Button button_plus;
	private Button button_minus;
	private EditText editTextValue;

	public CustomNumberPicker(Context context, int orientation) {
		super(context);
		setOrientation(orientation);
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			    LinearLayout.LayoutParams.WRAP_CONTENT,
			    LinearLayout.LayoutParams.WRAP_CONTENT);

		initializeButtons(context);
		createEditText(context);

		// A vertical picker stacks plus above the field and minus below it; a horizontal one puts
		// minus on the left and plus on the right.
		if (orientation == LinearLayout.VERTICAL) {
			this.addView(button_plus, layoutParams);
			this.addView(editTextValue, layoutParams);
			this.addView(button_minus, layoutParams);
		} else {
			this.addView(button_minus, layoutParams);
			this.addView(editTextValue, layoutParams);
			this.addView(button_plus, layoutParams);
		}
	}

	/**
	 * Here the orientation comes from the XML attributes handled by the superclass constructor, so
	 * it is read back with getOrientation before the children are added.
	 */
	public CustomNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		initializeButtons(context);
		createEditText(context);

		if (this.getOrientation() == LinearLayout.VERTICAL) {
			this.addView(button_plus, layoutParams);
			this.addView(editTextValue, layoutParams);
			this.addView(button_minus, layoutParams);
		} else {
			this.addView(button_minus, layoutParams);
			this.addView(editTextValue, layoutParams);
			this.addView(button_plus, layoutParams);
		}
	}


	public void setMaxValue(int max_value) {
		MAX = max_value;
	}

	public void setMinValue(int min_value) {
		MIN = min_value;
	}


	/**
	 * Both buttons share one set of listeners, which tell them apart only by view id.
	 */
	private void initializeButtons(Context context) {

		button_plus = new Button(context);
		button_minus = new Button(context);

		button_plus.setId(ID_button_plus);
		button_minus.setId(ID_button_minus);

		button_plus.setBackgroundResource(R.drawable.numberpicker_up_selector);
		button_minus.setBackgroundResource(R.drawable.numberpicker_down_selector);

		button_plus.setOnClickListener(buttonClickListener);
		button_plus.setOnLongClickListener(longClickListener);
		button_plus.setOnTouchListener(touchListener);

		button_minus.setOnClickListener(buttonClickListener);
		button_minus.setOnLongClickListener(longClickListener);
		button_minus.setOnTouchListener(touchListener);
	}

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case ID_button_plus:
					increment();
					break;

				case ID_button_minus:
					decrement();
					break;

				default:
					break;
			}
		}
	};


	private void createEditText(Context context) {

		editTextValue = new EditText(context);

		editTextValue.setBackgroundResource(R.drawable.numberpicker_input_selector);
		editTextValue.setPadding(20, 15, 20, 15);
		editTextValue.setMinimumWidth(90);

		editTextValue.setText("" + value);
		editTextValue.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		editTextValue.setInputType(InputType.TYPE_CLASS_NUMBER);

		editTextValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					((EditText) v).selectAll();
			}
		});

		// This runs on every key event, both down and up, so the value tracks the text as it is
		// typed. Empty or non-numeric text makes parseInt throw, and the previous value is kept.
		// Returning false lets the EditText still handle the key.
		editTextValue.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				int cValue = value;

				try {
					value = Integer.parseInt(((EditText) v).getText().toString());
				} catch (NumberFormatException e) {
					value = cValue;
				}

				return false;
			}

		});

	}

	public void setEditTextEditable(boolean editable) {
		editTextValue.setClickable(editable);
		editTextValue.setFocusableInTouchMode(editable);
		editTextValue.setFocusable(editable);
	}

	public int getValue() {
		return value;
	}

	/**
	 * Values above MAX are lowered to MAX, so 15 with a MAX of 10 becomes 10. Negative values
	 * leave both the value and the text unchanged.
	 */
	public void setValue(int new_value) {

		if (new_value > MAX) {
			new_value = MAX;
		}

		if (new_value >= 0) {

			value = new_value;
			editTextValue.setText("" + value);
		}
	}


	/**
	 * Both steps stop at the bounds, but a running long-press loop keeps rescheduling until the
	 * button is released or its gesture is cancelled.
	 */
	public void increment() {
		if (value < MAX) {
			value++;
			editTextValue.setText("" + value);
		}
	}

	public void decrement() {
		if (value > MIN) {
			value--;
			editTextValue.setText("" + value);
		}
	}

	// Long Hold Auto Increment / Decrement value
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
				case ID_button_plus:
					autoIncrement = true;
					lpvHandler.post(new LongPressValueSetter());
					break;

				case ID_button_minus:
					autoDecrement = true;
					lpvHandler.post(new LongPressValueSetter());
					break;

				default:
					break;
			}
			// Returning false leaves the long press unconsumed, so the button still reports a
			// click when it is released, and the value takes one more step.
			return false;
		}
	};

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Clearing the flag on release, or when a parent takes the gesture, ends the long-press
			// loop at its next run. Returning false keeps the button's own click and long-click
			// detection working.
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				switch (v.getId()) {
					case ID_button_plus:
						if (autoIncrement)
							autoIncrement = false;
						break;

					case ID_button_minus:
						if (autoDecrement)
							autoDecrement = false;
						break;

					default:
						break;
				}
			}
			return false;
		}
	};

	/**
	 * This is the delay in milliseconds between steps while a button is held, which gives about 20
	 * steps per second.
	 */
	private final long DELAY = 50;
	/**
	 * The Handler is created without a Looper, so it posts to the thread that constructs the
	 * picker, which is normally the UI thread where the button listeners also run.
	 */
	private Handler lpvHandler = new Handler();

	/**
	 * A long press sets these flags and the touch listener clears them; the running loop reads
	 * them before each step.
	 */
	private boolean autoIncrement = false;
	private boolean autoDecrement = false;

	/**
	 * Each run takes one step and posts a fresh instance 50 ms later only while a flag is still
	 * set, so clearing the flag ends the loop at its next check. If both flags are set, increment
	 * wins.
	 */
	public class LongPressValueSetter implements Runnable {

		@Override
		public void run() {

			if (autoIncrement) {

				increment();
				lpvHandler.postDelayed(new LongPressValueSetter(), DELAY);

			} else if (autoDecrement) {

				decrement();
				lpvHandler.postDelayed(new LongPressValueSetter(), DELAY);
			}
		}
	}

}
