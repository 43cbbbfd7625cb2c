package com.syvotec.linx.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView that can also show a local bitmap or resource (a cached photo, an upload
 * preview, a placeholder). NetworkImageView resets the image to its default on every layout while
 * it has no URL, so the local image is kept here and put back after each layout. Photo messages
 * may be drawn with rounded corners and, while their upload runs, under a dark mask.
 */
public class CustomNetworkImageView extends NetworkImageView {

	private static final float CORNER_RADIUS_DP = 8f;
	private static final int MASK_COLOR = 0x80000000;

	private Bitmap mLocalBitmap;
	private int mLocalResId;
	private boolean mRounded;
	private boolean mShowMask;
	private final Path mClipPath = new Path();
	private final RectF mClipRect = new RectF();

	public CustomNetworkImageView(Context context) {
		super(context);
	}

	public CustomNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the bitmap instead of any URL set before; a later setImageUrl replaces it again.
	 */
	public void setLocalImageBitmap(Bitmap bitmap) {
		mLocalBitmap = bitmap;
		mLocalResId = 0;
		// Drops the URL and cancels its request, so a late response cannot cover the bitmap.
		super.setImageUrl(null, null);
		setImageBitmap(bitmap);
	}

	/**
	 * Shows the drawable resource instead of any URL set before.
	 */
	public void setLocalImageResource(int resId) {
		mLocalBitmap = null;
		mLocalResId = resId;
		super.setImageUrl(null, null);
		setImageResource(resId);
	}

	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		mLocalBitmap = null;
		mLocalResId = 0;
		super.setImageUrl(url, imageLoader);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mLocalBitmap != null) {
			setImageBitmap(mLocalBitmap);
		} else if (mLocalResId != 0) {
			setImageResource(mLocalResId);
		}
	}

	/**
	 * Rounds the corners of what is drawn. Clipping to a path needs software drawing before API
	 * 18, so the view draws in software while rounded.
	 */
	public void setRounded(boolean rounded) {
		mRounded = rounded;
		setLayerType(rounded ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE, null);
		invalidate();
	}

	/**
	 * Darkens the image, as for a photo whose upload is still running.
	 */
	public void showMask(boolean show) {
		mShowMask = show;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int saveCount = canvas.save();
		if (mRounded) {
			float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
			mClipRect.set(0, 0, getWidth(), getHeight());
			mClipPath.reset();
			mClipPath.addRoundRect(mClipRect, radius, radius, Path.Direction.CW);
			canvas.clipPath(mClipPath);
		}
		super.onDraw(canvas);
		if (mShowMask) {
			canvas.drawColor(MASK_COLOR);
		}
		canvas.restoreToCount(saveCount);
	}
}
