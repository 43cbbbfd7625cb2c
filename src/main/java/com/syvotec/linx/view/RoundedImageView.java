package com.syvotec.linx.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image cut to a circle (profile photos, chatroom icons). The circle
 * fills the view's width.
 */
public class RoundedImageView extends ImageView {

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int size = getWidth();
		if (drawable == null || size == 0 || getHeight() == 0) {
			return;
		}
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Other drawables (shapes, state lists) are first drawn into a bitmap of the view's size.
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, size, size);
			drawable.draw(bitmapCanvas);
		}
		if (bitmap == null) {
			return;
		}
		canvas.drawBitmap(getCroppedBitmap(bitmap, size), 0, 0, null);
	}

	/**
	 * Returns a diameter x diameter bitmap holding the centre square of bmp, scaled, cut to a
	 * circle; outside the circle it is transparent.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bmp, int diameter) {
		Bitmap square = ThumbnailUtils.extractThumbnail(bmp, diameter, diameter);
		Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		float radius = diameter / 2f;
		new Canvas(output).drawCircle(radius, radius, radius, paint);
		return output;
	}
}
