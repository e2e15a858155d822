/*
 * onDraw fits the largest centred circle into the padded area. render centre-crops the drawable
 * into a square bitmap that is cached per drawable and size, and a BitmapShader on imagePaint
 * fills an inner circle from that bitmap. A ring in borderPaint's colour is then drawn over the
 * outer edge.
 */
package com.ixbetra.du.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cropped to a circle (centre crop) inside an outer ring.
 */
public class RoundImageView extends ImageView {

	private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int borderWidth;

	// the drawable last drawn into roundBitmap
	private Drawable renderedDrawable;
	private Bitmap roundBitmap;

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 2 dp, and never under 1 px on low-density screens.
		borderWidth = Math.max(1, Math.round(2 * getResources().getDisplayMetrics().density));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setColor(Color.WHITE);
	}

	/** Colour of the outer ring (ARGB). */
	public void setBorderOutsideColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int diameter = Math.min(width, height);
		if (diameter <= 0) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		float radius = diameter / 2f;

		Drawable drawable = getDrawable();
		// The image sits inside the ring. Example: diameter 100 and border 4 give an image of 92.
		int imageSize = diameter - 2 * borderWidth;
		if (drawable != null && imageSize > 0) {
			render(drawable, imageSize);
			canvas.save();
			// The shader draws the bitmap from the canvas origin, so the canvas is moved to the
			// image square's top-left corner to line the bitmap up with the circle.
			canvas.translate(cx - imageSize / 2f, cy - imageSize / 2f);
			canvas.drawCircle(imageSize / 2f, imageSize / 2f, imageSize / 2f, imagePaint);
			canvas.restore();
		}
		// A stroke is centred on its path, so the radius drops by half the width. Example: radius
		// 50 and border 4 put the path at 48, and the ring spans 46 to 50.
		canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
	}

	/** Draws the drawable centre-cropped into a square bitmap of size pixels, kept while unchanged. */
	private void render(Drawable drawable, int size) {
		// Rebuilds only for a new drawable or size.
		if (drawable == renderedDrawable && roundBitmap != null && roundBitmap.getWidth() == size) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		Rect bounds;
		if (w > 0 && h > 0) {
			// The larger scale covers the square fully. Example: 200×100 into 92 gives scale 0.92,
			// so 184×92 with left −46, cropping both sides.
			float scale = Math.max((float) size / w, (float) size / h);
			int sw = Math.round(w * scale);
			int sh = Math.round(h * scale);
			int left = (size - sw) / 2;
			int top = (size - sh) / 2;
			bounds = new Rect(left, top, left + sw, top + sh);
		} else {
			// A drawable with no intrinsic size, such as a colour, simply fills the square.
			bounds = new Rect(0, 0, size, size);
		}
		// The ImageView draws the same drawable with its own bounds, so they are restored after
		// drawing into the bitmap.
		Rect oldBounds = new Rect(drawable.getBounds());
		drawable.setBounds(bounds);
		drawable.draw(new Canvas(bitmap));
		drawable.setBounds(oldBounds);
		renderedDrawable = drawable;
		roundBitmap = bitmap;
		imagePaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	}
}
