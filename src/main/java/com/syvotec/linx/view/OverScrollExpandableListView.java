/*
 * An ExpandableListView that allows only vertical overscroll, capped at 200 pixels, and reports
 * each overscroll to an optional OverScrollListener before the default handling. Initialisation
 * installs a group indicator and, on each layout pass, places it in the rightmost 40 dp of the
 * view.
 */
package com.syvotec.linx.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListView;

import com.syvotec.linx.R;
import com.syvotec.linx.util.Utils;

/**
 * ExpandableListView that can listen to overscroll events.
 * 
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class OverScrollExpandableListView extends ExpandableListView {
    
    /**
     * Optional; when null, overscroll is handled only by the base class.
     */
    public OverScrollListener overScrollListener;
    
    public interface OverScrollListener {
        /**
         * Method will be called from onOverScrolled method
         * 
         * @param scrollX
         * @param scrollY
         * @param clampedX
         * @param clampedY
         */
        void onOverScroll(int scrollX, int scrollY, boolean clampedX,
                                    boolean clampedY);
    }
    
    public OverScrollListener getOverScrollListener() {
        return overScrollListener;
    }
    
    public void setOverScrollListener(OverScrollListener overScrollListener) {
        this.overScrollListener = overScrollListener;
    }
    
    public OverScrollExpandableListView(Context context) {
        super(context);
        if (Utils.hasGingerbread()) {
            setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }
        init();
    }
    
    public OverScrollExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    /**
     * Enables overscroll on Gingerbread and later, then installs the selector drawable as the
     * group indicator. The layout listener is never removed, so the indicator bounds are
     * recomputed from the current width on every layout pass; API 18 and later use the relative
     * variant.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void init() {
        if (Utils.hasGingerbread()) {
            setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }
        Drawable expandListSelector = getResources().getDrawable(
                R.drawable.expandable_list_selector);
        setGroupIndicator(expandListSelector);

        ViewTreeObserver vto = getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            @Override 
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 18) {
                    setIndicatorBounds(getWidth() - getDipsFromPixel(40),
                            getWidth());
                } else {
                    setIndicatorBoundsRelative(getWidth() - getDipsFromPixel(40),
                            getWidth());
                }
            } 
        });
    }
    
    /**
     * Discards horizontal deltas and ranges and replaces the vertical overscroll limit with 200
     * pixels, whatever the caller passed.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(0, deltaY, 0, scrollY, 0, scrollRangeY, 0, 200, isTouchEvent);
    }
    
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
            boolean clampedY) {
        // The listener sees the values before the base class applies them.
        if (overScrollListener != null) {
            overScrollListener.onOverScroll(scrollX, scrollY, clampedX, clampedY);
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
    
    /**
     * Multiplies by the display density and rounds to the nearest integer, turning a dp value into
     * pixels: 40 at density 2.0 gives 40 * 2.0 + 0.5 = 80.5, cast to 80.
     */
    public int getDipsFromPixel(float pixels)
    {
          float scale = getResources().getDisplayMetrics().density;
          return (int) (pixels * scale + 0.5f);
          
    }
}
