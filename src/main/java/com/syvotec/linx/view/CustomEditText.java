package com.syvotec.linx.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.syvotec.linx.R;

/**
 * EditText with a clear button at its right end. The button shows while the field has focus and
 * text; tapping it empties the field and tells the OnClearSearchListener. showClearButton(false)
 * keeps the button away, for example on a locked field.
 */
public class CustomEditText extends EditText {

    private Drawable clearDrawable;
    private boolean clearButtonEnabled = true;
    private OnClearSearchListener clearSearchListener;

    public interface OnClearSearchListener {
        /** Called after the clear button has emptied the field. */
        void onClearSearch();
    }

    public CustomEditText(Context context) {
        super(context);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        clearDrawable = getResources().getDrawable(R.drawable.abs__ic_clear_holo_light);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        updateClearButton();
    }

    public void setClearSearchListener(OnClearSearchListener clearSearchListener) {
        this.clearSearchListener = clearSearchListener;
    }

    public void showClearButton(boolean show) {
        clearButtonEnabled = show;
        updateClearButton();
    }

    private void updateClearButton() {
        // The superclass constructor sets the text before init() has made the drawable.
        if (clearDrawable == null) {
            return;
        }
        boolean visible = clearButtonEnabled && isFocused() && length() > 0;
        Drawable[] drawables = getCompoundDrawables();
        Drawable right = visible ? clearDrawable : null;
        if (drawables[2] != right) {
            setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearButton();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCompoundDrawables()[2] == clearDrawable && clearDrawable != null
                && event.getX() > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
            // Touches on the button do not move the cursor; the release clears the field.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
                if (clearSearchListener != null) {
                    clearSearchListener.onClearSearch();
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
