/*
 * Draws an asset tag as a map marker. The constructor sets the position once from the tag's
 * current location, plus the name and weight. getBitmap() draws the default dot on its first call
 * and returns the same cached bitmap afterwards.
 */
package com.valrorio.meridian.tags;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.Marker;

/**
 * An asset tag on the map, at the tag's last location; by default a white-ringed dot.
 */
public class TagMarker extends Marker {
    private static final int DOT_COLOR = 0xFF7B1FA2;

    private final TagBeacon tagBeacon;
    private Bitmap defaultBitmap;

    public TagMarker(Context context, TagBeacon tagBeacon) {
        // The marker starts at 0,0 and stays there if the tag has no location, since only the
        // constructor sets the position.
        super(0, 0);
        this.tagBeacon = tagBeacon;
        MeridianLocation location = tagBeacon.getLocation();
        if (location != null) {
            PointF point = location.getPoint();
            setPosition(point.x, point.y);
        }
        setName(tagBeacon.getTitle());
        setWeight(1.1f);
    }

    public TagBeacon getTagBeacon() {
        return tagBeacon;
    }

    @Override
    public Bitmap getBitmap() {
        // The bitmap is drawn lazily on the first request and then reused.
        if (defaultBitmap == null) {
            int size = Dev.get().dpToPix(20);
            float r = size / 2f;
            defaultBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(defaultBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // A full-radius white circle is drawn first, then the colored one at three quarters of
            // the radius on top, leaving a white ring. If dpToPix(20) gives 40, then r is 20, the
            // inner circle's radius is 15, and the ring is 5 px wide.
            canvas.drawCircle(r, r, r, paint);
            paint.setColor(DOT_COLOR);
            canvas.drawCircle(r, r, r * 0.75f, paint);
        }
        return defaultBitmap;
    }
}
