/*
 * Draws an animated loading arc with no animator state. Each onDraw() fits a square in the padded
 * area, sets the stroke to a tenth of its side, and takes the arc's start and sweep from the
 * uptime clock. While the view is visible it then schedules another frame, so the animation
 * continues until the view is hidden.
 */
package com.valrorio.meridian.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning arc shown while something loads.
 */
public class MeridianLoader extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public MeridianLoader(Context context) {
        this(context, null);
    }

    public MeridianLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.GRAY);
    }

    public void setTintColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The side is zero or less before layout, so nothing is drawn and no next frame is
        // scheduled.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        paint.setStrokeWidth(size / 10f);
        // The stroke is centered on the oval's edge, so insetting by its full width keeps the
        // stroke inside the square.
        float inset = paint.getStrokeWidth();
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        oval.set(left + inset, top + inset, left + size - inset, top + size - inset);
        // One turn a second, the arc's length breathing between 30 and 270 degrees.
        long t = SystemClock.uptimeMillis();
        // 0.36 degrees per millisecond is 360 degrees per 1000 ms. For example, t % 1000 = 500
        // gives a start of 180 degrees.
        float start = (t % 1000) * 0.36f;
        // Since sine runs from -1 to 1, the sweep runs from 30 to 270 degrees, repeating about
        // every 3770 ms (2π × 600).
        float sweep = 150 + 120 * (float) Math.sin(t / 600.0);
        canvas.drawArc(oval, start, sweep, false, paint);
        // Frames stop once the view is not VISIBLE, and drawing resumes only when something
        // invalidates the view again.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
