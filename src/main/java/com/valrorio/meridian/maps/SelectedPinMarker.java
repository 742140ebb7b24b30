/*
 * Draws a selected-item pin as one bitmap: a tinted backing shape with an icon fitted inside it,
 * and an optional outlined text label stacked below. setTintColor recolors the backing, while
 * setText and setIconType rebuild their parts and call updateBounds, which lays out the rectangles
 * and sets the marker's size and anchor. getBitmap paints everything once into cachedBitmap and
 * returns that same bitmap on later calls until it is null or recycled. The constructor calls
 * setTintColor, then setText, then setIconType; updateBounds returns early while iconDrawable is
 * null, so bounds are first computed in that final call. Builder gathers position, tint, icon,
 * text and name before constructing the marker.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.math.MathUtils;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.views.MeridianIconDrawable;

/**
 * A marker with a pin-drop look, used to indicate a selected item.
 */
public class SelectedPinMarker extends Marker {

    //static instance of typeface for SelectedPinMarker
    private static Typeface fontTypeface;

    private final int textColor;
    private final int outlineColor;
    private final float textSize;

    private final float maxTextWidth;
    private final Drawable backingDrawable;
    private final int borderWidth;

    private String iconType;
    private String text;
    private int tintColor;

    private Drawable iconDrawable;
    private StaticLayout fillLayout;
    private StaticLayout outlineLayout;
    private Rect textBounds;

    /**
     * Filled lazily by getBitmap; the setters only call invalidate when this is non-null and do
     * not clear it themselves.
     */
    private Bitmap cachedBitmap;

    static {
        // Runs once when the class loads: below API 22 it turns on AppCompat's support for loading
        // vector drawables from resources, unless that is already on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 && !AppCompatDelegate.isCompatVectorFromResourcesEnabled()) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }

    private SelectedPinMarker(final Context context, float x, float y, int tint, String iconType, int iconResId, String text, String name) {
        super(x, y, 0.5f, 0.05f);
        setWeight(Float.MAX_VALUE);
        setShowsCallout(false);
        setName(name);

        // Static and shared by every instance, so the font asset is read only for the first marker
        // built.
        if (fontTypeface == null) {
            fontTypeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-SemiBold.ttf");
        }

        textColor = ContextCompat.getColor(context, R.color.mr_placemark_text_tint);
        outlineColor = ContextCompat.getColor(context, R.color.mr_placemark_outline_tint);
        textSize = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_pin_font_size);

        borderWidth = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_border_size);
        maxTextWidth = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_pin_text_max_width);
        backingDrawable = ContextCompat.getDrawable(context, R.drawable.mr_pin_marker_backing);

        // These calls depend on textSize, borderWidth, maxTextWidth and backingDrawable, which are
        // already assigned above. setIconType goes last so updateBounds sees both the icon and any
        // text layouts.
        setTintColor(tint);
        setText(text);
        setIconType(context, iconType, iconResId);
    }

    private void updateBounds() {
        if (this.iconDrawable == null) {
            return;
        }

        // Bounds start at the backing's intrinsic size. The text rectangle is placed directly
        // under the backing, and the union grows to the wider of the two.
        Rect bounds = new Rect(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicHeight());
        if (this.fillLayout != null) {
            this.textBounds = new Rect(0, bounds.bottom, outlineLayout.getWidth(), bounds.bottom + outlineLayout.getHeight());
            bounds.union(this.textBounds);
            // Example: a backing 100 px tall and text 50 px tall give bounds 150 px tall, so the
            // anchor y is 50/150 + 0.05 ≈ 0.383.
            setAnchor(0.5f, this.textBounds.height() / (float) bounds.height() + 0.05f); // 0.05 = this.backingDrawable tip offset
        } else {
            this.textBounds = null;
        }

        Rect backingBounds = new Rect(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicHeight());
        // Centers the backing when the text is wider. Example: bounds 200 wide and backing 80 wide
        // shift the backing right by 60.
        if (bounds.width() > backingBounds.width()) {
            backingBounds.offset((int)((bounds.width() - backingBounds.width()) / 2f), 0);
        }

        Rect iconBounds = new Rect();
        // Both sides of this square use the backing's width. Insetting 0.1875 of the width on
        // every side leaves the middle 62.5%; for example, width 80 gives a 50×50 area starting at
        // (15,15), then shifted by backingBounds.left.
        final RectF backingOffsets = new RectF(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicWidth());
        // compute the offsets for the icon inside the backing
        backingOffsets.inset(backingOffsets.width() * 0.1875f, backingOffsets.width() * 0.1875f);
        backingOffsets.offset(backingBounds.left, 0);
        RectF icon = new RectF(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
        Matrix m = new Matrix();
        // CENTER scales the icon uniformly to fit the inset area and centers it. roundOut then
        // widens the result to the smallest integer Rect that contains it.
        m.setRectToRect(icon, backingOffsets, Matrix.ScaleToFit.CENTER);
        m.mapRect(icon);
        icon.roundOut(iconBounds);

        // now size up the bitmap
        backingDrawable.setBounds(backingBounds);
        iconDrawable.setBounds(iconBounds);
        // Adds 2 × borderWidth on each side. getBitmap shifts the canvas by the same amount before
        // drawing, so the stroked text outline is not cut off at the edges.
        setSize(bounds.width() + borderWidth * 4, bounds.height() + borderWidth * 4);
    }

    @Override
    public boolean canBeSelected() {
        return false;
    }

    @Override
    public Bitmap getBitmap() {
        // Redraws only when nothing is cached or the cached bitmap was recycled; otherwise the
        // same Bitmap instance is returned.
        if (this.cachedBitmap == null || this.cachedBitmap.isRecycled()) {

            // The width and height come from the setSize call in updateBounds.
            final int[] size = getSize();
            Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.save();
            canvas.translate(borderWidth * 2, borderWidth * 2);
            backingDrawable.draw(canvas);
            iconDrawable.draw(canvas);
            if (fillLayout != null) {
                canvas.save();
                // Moves the canvas to the text rectangle just below the backing. The outline is
                // drawn first and the fill on top, so the stroke shows only as a border around the
                // filled glyphs.
                canvas.translate(textBounds.left, textBounds.top);
                outlineLayout.draw(canvas);
                fillLayout.draw(canvas);
                canvas.restore();
            }

            canvas.restore();

            this.cachedBitmap = bitmap;
        }
        return this.cachedBitmap;
    }

    public String getIconType() {
        return this.iconType;
    }

    public String getText() {
        return this.text;
    }

    public int getTintColor() {
        return this.tintColor;
    }

    public void setIconType(Context context, String iconType, int resourceId) {
        this.iconType = iconType;

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(1200);

        // A positive resource id takes priority over the type lookup.
        if (resourceId > 0) {
            this.iconDrawable = ResourcesCompat.getDrawable(context.getResources(), resourceId, null);
        } else {
            String glyph = MeridianIconDrawable.TypeHandler.getStringForType(iconType);
            // Any type with no glyph falls back to the "generic" glyph.
            if (glyph == null) {
                glyph = MeridianIconDrawable.TypeHandler.getStringForType("generic");
            }
            this.iconDrawable = new MeridianIconDrawable(context, textPaint, glyph);
        }

        this.updateBounds();
        // Calls invalidate only if a bitmap has already been drawn. Before the first getBitmap
        // there is nothing stale to refresh.
        if (this.cachedBitmap != null) {
            invalidate(true);
        }
    }

    public void setText(String text) {
        this.text = text;

        if (!Strings.isNullOrEmpty(text)) {
            // create paint for stroke
            TextPaint outlinePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            outlinePaint.setTextSize(this.textSize);
            outlinePaint.setTypeface(SelectedPinMarker.fontTypeface);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeJoin(Paint.Join.ROUND);
            outlinePaint.setStrokeWidth(2 * this.borderWidth);
            outlinePaint.setColor(outlineColor);

            // The width is measured with the stroke paint, and the same layoutWidth is used for
            // both layouts so the outline and fill lines break identically.
            int desiredWidth = (int)Math.ceil(outlinePaint.measureText(text));
            // Keeps the layout between the backing's width and maxTextWidth. Example: with a
            // backing 80 wide and a maximum of 200, text measuring 300 wraps inside 200, and text
            // measuring 40 is centered in 80.
            int layoutWidth = (int) MathUtils.clamp(desiredWidth, backingDrawable.getIntrinsicWidth(), this.maxTextWidth);
            // On M and later the builder adds high-quality line breaking and full hyphenation. The
            // older constructor uses the same alignment, spacing and padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.outlineLayout = StaticLayout.Builder.obtain(text, 0, text.length(), outlinePaint, layoutWidth)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setLineSpacing(0.0f, 1.0f)
                        .setIncludePad(true)
                        .build();
            } else {
                this.outlineLayout = new StaticLayout(text, outlinePaint, layoutWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
            }

            // create paint for text fill
            TextPaint fillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            fillPaint.setTextSize(this.textSize);
            fillPaint.setTypeface(SelectedPinMarker.fontTypeface);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(this.textColor);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                this.fillLayout = new StaticLayout(text, fillPaint, layoutWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
            } else {
                this.fillLayout = StaticLayout.Builder.obtain(text, 0, text.length(), fillPaint, layoutWidth)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setLineSpacing(0.0f, 1.0f)
                        .setIncludePad(true)
                        .build();
            }


        } else {
            // Null or empty text drops both layouts. updateBounds then sets textBounds to null,
            // and getBitmap skips drawing text.
            this.outlineLayout = null;
            this.fillLayout = null;
        }

        this.updateBounds();
        if (this.cachedBitmap != null) {
            invalidate(true);
        }
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;

        // SRC_IN keeps the backing's alpha but replaces its colors with the tint, giving a solid
        // tinted shape. Bounds are not recomputed because the tint does not change size.
        this.backingDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        if (this.cachedBitmap != null) {
            invalidate(true);
        }
    }

    public static class Builder {
        private final Context context;
        private String iconType;
        private int iconId;
        /**
         * Boxed so that null can mean "not set" until build resolves a default.
         */
        private Integer tintColor;
        private float x;
        private float y;
        private String text;
        private String name;
        private String tag;

        public Builder(Context context) {
            this.context = context;
            this.x = 0f;
            this.y = 0f;
            this.tintColor = null;
            this.iconType = null;
            this.iconId = 0;
            this.text = null;
            this.name = null;
            this.tag = null;
        }

        public SelectedPinMarker build() {
            if (tintColor == null) {
                // Writes the default back into the builder, so later builds reuse this color
                // unless it is set again.
                tintColor = ContextCompat.getColor(context, R.color.mr_placemark_pin_tint);
            }
            return new SelectedPinMarker(this.context, this.x, this.y, tintColor, this.iconType, this.iconId, this.text, this.name);
        }

        public Builder setIconId(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setIconType(String iconType) {
            this.iconType = iconType;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * A null placemark leaves the builder unchanged. Otherwise this overwrites position, tint,
         * type, text and name, but not iconId, so an earlier setIconId still wins in setIconType.
         */
        public Builder setPlacemark(Placemark placemark) {
            if (placemark == null) {
                return this;
            }
            this.x = placemark.getX();
            this.y = placemark.getY();
            this.tintColor = placemark.getColor();
            this.iconType = placemark.getType();
            this.text = placemark.getName();
            // The name is taken before uppercasing below, so it keeps the placemark's original
            // case. It falls back to the type name when the placemark has no name.
            this.name = Strings.isNullOrEmpty(this.text) ? placemark.getTypeName() : this.text;

            // Text for "label_" types is uppercased. The null check guards placemarks that have no
            // name.
            if (!Strings.isNullOrEmpty(placemark.getType()) && placemark.getType().startsWith("label_")) {
                if (this.text != null) {
                    this.text = this.text.toUpperCase();
                }
            }

            return this;
        }

        public Builder setPosition(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTintColor(int tintColor) {
            this.tintColor = tintColor;
            return this;
        }
    }
}
