/*
 * Renders a solid circle in one colour as a texture whose size follows the display width.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.WindowManager;

import com.valrorio.meridian.maprender.TextureProvider;

@SuppressWarnings("WeakerAccess")
public class AccuracyTexture extends TextureProvider {

    private final float radius;
    private final int color;
    private final Paint paint = new Paint();

    protected AccuracyTexture(Context context, int color) {
        Point p = new Point();
        float diameter;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            //noinspection deprecation
            wm.getDefaultDisplay().getSize(p);
            // The stored radius equals this diameter, so the bitmap is twice it: a 1080-pixel-wide
            // display gives radius 270 and a 540 by 540 bitmap.
            diameter = p.x / 4f;
        } else {
            // With radius 0 the bitmap width is 0, createBitmap throws, and getBitmap returns
            // null.
            diameter = 0;
        }
        radius = diameter;
        this.color = color;
    }

    @Override
    public Bitmap getBitmap() {
        int width = (int) Math.ceil(radius * 2);
        // Subtracting 0.5 puts the circle on pixel centres; for width 540 the centre and radius
        // are both 269.5, so the circle touches every edge.
        float center = width/2f - 0.5f;
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_4444);
        } catch (Exception | OutOfMemoryError e) {
            return null; //in case of oom.
        }

        Canvas canvas = new Canvas(bitmap);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(center, center, center, paint);
        return bitmap;
    }

}
