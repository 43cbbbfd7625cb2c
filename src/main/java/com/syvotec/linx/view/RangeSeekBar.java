/*
 * Keeps both selections as fractions of the absolute range, with 0 <= min <= max <= 1, and
 * converts them on demand: to values of the limits' number type for callers and the listener, and
 * to x positions for drawing and hit tests. A drag begins on ACTION_DOWN by picking a thumb into
 * pressedThumb; later moves and the release feed x through screenToNormalized into the clamping
 * setters, which invalidate so onDraw repaints from the same fractions.
 */
package com.syvotec.linx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.syvotec.linx.R;

/**
 * A horizontal bar with two thumbs that select a range between an absolute minimum and maximum.
 * The selected values have the number type of the absolute limits; whole-number types are
 * rounded. The listener hears of a change when a thumb is released, and also while it is dragged
 * once setNotifyWhileDragging(true) is set.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    private enum Thumb { MIN, MAX }

    /**
     * Kept only for its runtime class, which toValue uses to choose the result type.
     */
    private final T absoluteMinValue;
    private final double absoluteMinValuePrim;
    private final double absoluteMaxValuePrim;
    /**
     * Fractions of the absolute range; the pair starts covering all of it.
     */
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    /**
     * Set on ACTION_DOWN and cleared on release or cancel, so null means no drag is running.
     */
    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;
    private final int defaultWidth;

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMinValuePrim = absoluteMinValue.doubleValue();
        this.absoluteMaxValuePrim = absoluteMaxValue.doubleValue();
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        defaultWidth = (int) (200 * density);
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(normalizedToValue(normalizedMinValue));
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedToValue(normalizedMaxValue));
    }

    /** Values outside the absolute range, or above the selected maximum, are clamped. */
    public void setSelectedMinValue(T value) {
        setNormalizedMinValue(valueToNormalized(value));
    }

    /** Values outside the absolute range, or below the selected minimum, are clamped. */
    public void setSelectedMaxValue(T value) {
        setNormalizedMaxValue(valueToNormalized(value));
    }

    private void setNormalizedMinValue(double value) {
        // The value is first held at or below the maximum, then kept in 0..1; with the maximum at
        // 0.6, a request of 0.8 gives 0.6 and one of -0.2 gives 0.
        normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(value, normalizedMaxValue)));
        invalidate();
    }

    private void setNormalizedMaxValue(double value) {
        normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(value, normalizedMinValue)));
        invalidate();
    }

    /**
     * A linear map: with limits 18 and 65, 0.5 gives 18 + 0.5 * 47 = 41.5, which toValue rounds to
     * 42 for Integer limits.
     */
    private double normalizedToValue(double normalized) {
        return absoluteMinValuePrim + normalized * (absoluteMaxValuePrim - absoluteMinValuePrim);
    }

    private double valueToNormalized(T value) {
        // Equal limits would divide by zero, so every value maps to 0.
        if (absoluteMaxValuePrim == absoluteMinValuePrim) {
            return 0d;
        }
        return (value.doubleValue() - absoluteMinValuePrim) / (absoluteMaxValuePrim - absoluteMinValuePrim);
    }

    /** Turns a double back into the number type of the limits. */
    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        Class<?> type = absoluteMinValue.getClass();
        Number number;
        if (type == Integer.class) {
            number = Integer.valueOf((int) Math.round(value));
        } else if (type == Long.class) {
            number = Long.valueOf(Math.round(value));
        } else if (type == Short.class) {
            number = Short.valueOf((short) Math.round(value));
        } else if (type == Byte.class) {
            number = Byte.valueOf((byte) Math.round(value));
        } else if (type == Float.class) {
            number = Float.valueOf((float) value);
        } else {
            // Double limits keep the value unrounded.
            number = Double.valueOf(value);
        }
        return (T) number;
    }

    private float normalizedToScreen(double normalized) {
        // Thumb centres run from thumbRadius to width minus thumbRadius, so a whole circle fits at
        // each end: width 400 and radius 24 put 0.25 at 24 + 0.25 * 352 = 112.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // A view no wider than both radii has no track, so every x maps to 0.
        if (width <= 0) {
            return 0d;
        }
        // Clamping makes a drag past either end stop the thumb at that end.
        return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = defaultWidth;
        // Any bounded spec, exact or at-most, is filled to its full size.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // Tall enough for one thumb plus padding, shrunk to a bounded spec's size.
        int height = (int) (2 * thumbRadius + getPaddingTop() + getPaddingBottom());
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.light_gray2));
        // The grey track spans the thumb-centre range; the selected part and both thumbs are then
        // drawn over it in one colour with the same fill paint.
        canvas.drawRect(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2, paint);

        paint.setColor(getResources().getColor(R.color.orange_button_bg));
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
    }

    /**
     * The thumb under x, or null. When both thumbs are under x (they overlap), a touch left of
     * their centre takes the minimum and any other the maximum, so overlapping thumbs can still
     * be pulled apart.
     */
    private Thumb evalPressedThumb(float x) {
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);
        // The hit zone reaches two radii from each centre, twice the drawn thumb: with radius 24,
        // a touch within 48 px counts.
        boolean minHit = Math.abs(x - minX) <= thumbRadius * 2;
        boolean maxHit = Math.abs(x - maxX) <= thumbRadius * 2;
        if (minHit && maxHit) {
            // With both centres at 112, a touch at 100 takes the minimum and one at 112 the
            // maximum.
            return x < (minX + maxX) / 2 ? Thumb.MIN : Thumb.MAX;
        } else if (minHit) {
            return Thumb.MIN;
        } else if (maxHit) {
            return Thumb.MAX;
        }
        return null;
    }

    private void trackTouchEvent(MotionEvent event) {
        // The fraction is clamped to 0..1 here and against the other thumb in the setter, so a
        // dragged minimum stops at the maximum.
        double normalized = screenToNormalized(event.getX());
        if (pressedThumb == Thumb.MIN) {
            setNormalizedMinValue(normalized);
        } else if (pressedThumb == Thumb.MAX) {
            setNormalizedMaxValue(normalized);
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = evalPressedThumb(event.getX());
                if (pressedThumb == null) {
                    // Touches away from both thumbs go to ImageView; later moves and the release
                    // also fall through, as no thumb is pressed.
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                // Keeps a surrounding list from taking the drag as a scroll.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouchEvent(event);
                    if (notifyWhileDragging) {
                        notifyListener();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    // A cancel leaves the thumb where the last move put it but still ends the drag
                    // and notifies.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        trackTouchEvent(event);
                    }
                    pressedThumb = null;
                    setPressed(false);
                    // The listener is told on every release, even when the values did not change.
                    notifyListener();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
