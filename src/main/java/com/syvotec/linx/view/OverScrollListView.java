package com.syvotec.linx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that reports vertical overscroll to a listener, so a screen can react to a pull past
 * the top of the list (for example to reveal its search bar).
 */
public class OverScrollListView extends ListView {

    private OverScrollListener overScrollListener;

    public interface OverScrollListener {
        /**
         * Called from onOverScrolled, before the list applies the scroll.
         */
        void onOverScroll(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    public OverScrollListView(Context context) {
        super(context);
        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    public void setOverScrollListener(OverScrollListener overScrollListener) {
        this.overScrollListener = overScrollListener;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only vertical overscroll, up to 200 px, as in OverScrollExpandableListView.
        return super.overScrollBy(0, deltaY, 0, scrollY, 0, scrollRangeY, 0, 200, isTouchEvent);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (overScrollListener != null) {
            overScrollListener.onOverScroll(scrollX, scrollY, clampedX, clampedY);
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
}
