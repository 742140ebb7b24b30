package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView showing an icon glyph, with an optional circle stroke drawn behind the text.
 */
public class IconView extends AppCompatTextView {

	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// STROKE draws only the outline, leaving the inside of the circle clear.
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	public void setStrokeColor(int color) {
		strokePaint.setColor(color);
		invalidate();
	}

	/** In pixels; 0 draws no circle. */
	public void setStrokeWidth(int width) {
		strokePaint.setStrokeWidth(width);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = strokePaint.getStrokeWidth();
		if (width > 0) {
			// The stroke is centred on the circle's path, so the stroke width is subtracted to
			// keep it inside the view. In a 48 px view with a 4 px stroke, the radius is 22 and
			// the outer edge reaches 24.
			float radius = (Math.min(getWidth(), getHeight()) - width) / 2;
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, strokePaint);
		}
		// The circle is drawn first so that the glyph appears on top of it.
		super.onDraw(canvas);
	}
}
