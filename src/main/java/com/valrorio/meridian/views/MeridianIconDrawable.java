/*
 * Draws a single text glyph as a scalable icon. The constructor copies the paint, left-aligns it,
 * and takes the glyph's measured width and its ascent-to-descent height as the intrinsic size.
 * draw() stretches that box to the bounds. TypeHandler maps lowercased placemark type names to
 * glyph strings, and getDrawableForType combines the lookup with a white 16dp paint, returning
 * null for types that aren't in the map.
 */
package com.valrorio.meridian.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.valrorio.meridian.internal.util.Dev;

import java.util.HashMap;
import java.util.Map;

/**
 * A placemark type's icon: one glyph drawn with the given paint, scaled to the bounds. The glyphs
 * are plain Unicode symbols (see TypeHandler), drawn in the paint's typeface.
 */
public class MeridianIconDrawable extends Drawable {

    private final TextPaint paint;
    private final String glyph;
    private final int width;
    private final int height;
    private final float baseline;

    public MeridianIconDrawable(Context context, TextPaint paint, String iconRef) {
        // The copy keeps setAlpha and setColorFilter from changing the caller's paint.
        this.paint = new TextPaint(paint);
        // With left alignment, x = 0 is the glyph's left edge, which matches the measured box.
        this.paint.setTextAlign(Paint.Align.LEFT);
        // A null icon reference draws nothing, and its box is held to 1 by 1.
        this.glyph = iconRef == null ? "" : iconRef;
        Paint.FontMetrics metrics = this.paint.getFontMetrics();
        // Width and height are at least 1, so the scale factors in draw() never divide by zero.
        width = Math.max(1, (int) Math.ceil(this.paint.measureText(glyph)));
        height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        // The ascent is negative, so this is the distance from the box top to the baseline. For
        // example, ascent -30 and descent 8 give height 38 and baseline 30.
        baseline = -metrics.ascent;
    }

    /** The icon of a placemark type in white at 16dp, or null for a type without one. */
    public static Drawable getDrawableForType(Context context, String type) {
        String glyph = TypeHandler.getStringForType(type);
        if (glyph == null) {
            return null;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Dev.get().dpToPix(16));
        return new MeridianIconDrawable(context, paint, glyph);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Empty bounds would give a zero scale, so nothing is drawn.
        if (bounds.isEmpty()) {
            return;
        }
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // The x and y scales are independent, so the glyph stretches when the bounds' shape
        // differs from its box. For example, a 20 by 38 box drawn into 40 by 40 bounds is scaled 2
        // times horizontally and about 1.05 times vertically.
        canvas.scale(bounds.width() / (float) width, bounds.height() / (float) height);
        canvas.drawText(glyph, 0, baseline, paint);
        // Restoring keeps the translate and scale from leaking into later drawing on the caller's
        // canvas.
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the glyph's pixels are painted, so the rest of the bounds show through.
        return PixelFormat.TRANSLUCENT;
    }

    /** The glyph of each placemark type; label types have none. */
    public static class TypeHandler {
        private static final Map<String, String> GLYPHS = new HashMap<>();

        static {
            // Keys and glyphs alternate in this array, and several keys share one glyph.
            String[] pairs = {
                    "generic", "\u25CF", "cafe", "\u2615", "restaurant", "\u2615", "restroom", "WC",
                    "restroom_men", "\u2642", "restroom_women", "\u2640", "restroom_ada", "\u267F",
                    "handicap", "\u267F", "elevator", "\u21C5", "escalator", "\u21D7", "stairs", "\u2197",
                    "exit", "\u279C", "gate", "\u279C", "conference_room", "\u25A3", "information", "i",
                    "pharmacy", "\u271A", "first_aid", "\u271A", "exhibit", "\u2605", "gallery", "\u2605",
                    "museum", "\u2605", "parking", "P", "atm", "$", "shop", "\u2302", "phone", "\u260E",
                    "water_fountain", "\u2652", "security", "\u2691", "mailbox", "\u2709", "theater", "\u266B",
            };
            // The step of 2 relies on the array having an even length. A repeated key would keep
            // its last glyph.
            for (int i = 0; i < pairs.length; i += 2) {
                GLYPHS.put(pairs[i], pairs[i + 1]);
            }
        }

        public static String getStringForType(String type) {
            // Keys are lowercase and the lookup lowercases its argument, so "Cafe" finds "cafe". A
            // null or unknown type gives null.
            return type == null ? null : GLYPHS.get(type.toLowerCase());
        }
    }
}
