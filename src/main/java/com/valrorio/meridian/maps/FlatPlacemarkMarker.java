/*
 * Builds the bitmap for a placemark marker: either a tinted backing shape with an icon and an
 * optional semi-bold caption beneath it, or, when the type maps to no icon, a bold text label on
 * its own. The setters for text, icon and tint rebuild their parts and call updateLayout to
 * recompute bounds, anchor and size, then call invalidate once a bitmap is cached. getBitmap draws
 * lazily into that cache using the bounds updateLayout left. The Builder collects position,
 * colours and strings, optionally from a Placemark, and supplies the default tint.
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

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.math.MathUtils;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.views.MeridianIconDrawable;

@SuppressWarnings("unused")
public class FlatPlacemarkMarker extends Marker {
    /**
     * Both typefaces are static: the first marker built loads them from assets and every later
     * marker reuses them.
     */
    private static Typeface boldTypeface;

    private static Typeface semiBoldTypeface;

    static {
        // Below API 22, turns on AppCompat's support for loading vector drawables from resources,
        // once per class load.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 && !AppCompatDelegate.isCompatVectorFromResourcesEnabled()) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }

    // Inputs
    private final Drawable backingDrawable;

    /**
     * Upper limit, in pixels, on the width the text layouts are wrapped to.
     */
    private final float maxTextWidth;

    // Dimensions
    private final int borderSize;

    private final int strokeColor;

    private final int textFillColor;

    private final int labelFillColor;

    private final float fontSize;

    // State
    private boolean ready;

    private String iconType;

    private String text;

    private int tintColor;

    // Renderables
    private Rect textBounds;

    /**
     * Semi-bold fill and stroke pair, used as the caption under the backing when there is an icon.
     */
    private StaticLayout textFillLayout;

    private StaticLayout textStrokeLayout;

    /**
     * Bold fill and stroke pair, used when there is no icon; the stroke layout is only read while
     * labelFillLayout is non-null.
     */
    private StaticLayout labelFillLayout;

    private StaticLayout labelStrokeLayout;

    /**
     * Null when the icon type has no icon string, which switches the marker to the label-only
     * form.
     */
    private MeridianIconDrawable iconDrawable;

    // Cache
    private Bitmap cachedBitmap;

    private FlatPlacemarkMarker(Context context,
            float x, float y,
            int tintColor,
            String iconType,
            String text, String name) {
        super(x, y, 0.5f, 0.5f);
        setCollision(true);
        setName(name);

        // Load fonts
        if (semiBoldTypeface == null) {
            semiBoldTypeface = Typeface.createFromAsset(context.getAssets(),
                    "OpenSans-SemiBold.ttf");
        }
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(context.getAssets(),
                    "OpenSans-Bold.ttf");
        }

        // Read in color scheme
        textFillColor = ContextCompat.getColor(context, R.color.mr_placemark_text_tint);
        labelFillColor = ContextCompat.getColor(context, R.color.mr_placemark_label_text_tint);
        strokeColor = ContextCompat.getColor(context, R.color.mr_placemark_outline_tint);

        // Read in dimensions
        fontSize = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_font_size);
        borderSize = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_border_size);
        maxTextWidth = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_text_max_width);

        // Get icon backing
        backingDrawable = ContextCompat.getDrawable(context, R.drawable.mr_marker_backing);

        // Set terminal values
        this.setTintColor(tintColor);
        this.setText(text);
        this.setIconType(context, iconType);

        // Trigger initial update
        this.ready = true;
        this.updateLayout();
    }

    private void updateLayout() {
        // ready is false while the constructor runs its setters, so they skip layout until every
        // input is set, and the constructor's own call then does the first pass.
        if (!ready) {
            return;
        }

        // Calculate size of everything
        Rect rect = new Rect();
        // A union with an empty Rect just copies the argument, so rect becomes the backing's size
        // at the origin.
        if (iconDrawable != null) {
            rect.union(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicHeight());
        }
        textBounds = null;
        int textWidth = 0;
        int textHeight = 0;
        // With an icon, or when no label layouts exist, the caption sets the text area; otherwise
        // the bold label does. For example, no icon with the text "Lobby" takes the label branch.
        if (iconDrawable != null || labelFillLayout == null) {
            if (textFillLayout != null && textStrokeLayout != null) {
                textWidth = textStrokeLayout.getWidth();
                textHeight = textStrokeLayout.getHeight();
            }
        } else {
            textWidth = labelStrokeLayout.getWidth();
            textHeight = labelStrokeLayout.getHeight();
        }
        if (textWidth > 0 && textHeight > 0) {
            // The text starts at the backing's bottom, or at 0 with no icon, in which case the
            // union makes rect equal to textBounds.
            textBounds = new Rect(0, rect.bottom, textWidth, rect.bottom + textHeight);
            rect.union(textBounds);
        }

        // Position backing drawable
        if (iconDrawable != null) {
            Rect backingBounds = new Rect(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicHeight());
            // Centres the backing above wider text: a rect width of 200 and a backing width of 80
            // shift it right by 60.
            if (rect.width() > backingBounds.width()) {
                backingBounds.offset((int) ((rect.width() - backingBounds.width()) / 2f), 0);
            }

            // Position icon
            Rect iconBounds = new Rect();
            // A square whose side is the backing's intrinsic width, placed over the backing.
            RectF mapped = new RectF(0, 0,
                    backingDrawable.getIntrinsicWidth(),
                    backingDrawable.getIntrinsicWidth());
            // Insets each side by 0.1875 of the width: a width of 80 loses 15 per side, leaving a
            // 50 by 50 box for the icon.
            mapped.inset(mapped.width() * (0.75f / 4f),
                    mapped.width() * (0.75f / 4f));
            mapped.offset(backingBounds.left, backingBounds.top);

            RectF src = new RectF(0, 0,
                    iconDrawable.getIntrinsicWidth(),
                    iconDrawable.getIntrinsicHeight());

            Matrix m = new Matrix();
            // CENTER scales the icon's intrinsic rectangle uniformly to fit the box and centres
            // it; mapRect rewrites src to that result, and roundOut gives integer bounds that
            // cover it.
            m.setRectToRect(src, mapped, Matrix.ScaleToFit.CENTER);
            m.mapRect(src);
            src.roundOut(iconBounds);

            backingDrawable.setBounds(backingBounds);
            iconDrawable.setBounds(iconBounds);
        }

        // Anchor
        if (iconDrawable != null && textBounds != null) {
            // The anchor's y uses the content height before border padding: a backing height of 80
            // and a content height of 120 give 1 - 40 / 120, about 0.667.
            float myHeight = rect.height();
            setAnchor(0.5f, 1-((backingDrawable.getIntrinsicHeight()/2f)/myHeight));
        } else {
            setAnchor(0.5f, 0.5f);
        }

        // Set final size
        this.setSize(rect.width() + borderSize * 4, rect.height() + borderSize * 4);
    }

    @Override
    public Bitmap getBitmap() {
        // Make sure we get a bitmap
        if (this.cachedBitmap == null || this.cachedBitmap.isRecycled()) {
            // Only reached when there is no cache or the cached bitmap was recycled; a failed
            // allocation below returns null and caches nothing, so the next call tries again.
            int[] size = getSize();
            if (size[0] > 0 || size[1] > 0) {
                Bitmap bitmap;
                try {
                    bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                } catch (Exception | OutOfMemoryError e) { // in case of OOM
                    return null;
                }
                Canvas canvas = new Canvas(bitmap);
                canvas.save();
                // Drawing starts inside the padding: updateLayout made the size the content plus 2
                // * borderSize per side, room for the 2 * borderSize-wide text stroke. Content of
                // 80 by 120 with borderSize 2 gives 88 by 128.
                canvas.translate(borderSize * 2, borderSize * 2);
                if (iconDrawable != null) {
                    backingDrawable.draw(canvas);
                    iconDrawable.draw(canvas);
                    if (textFillLayout != null) {
                        canvas.save();
                        canvas.translate(textBounds.left, textBounds.top);
                        // The stroke is drawn before the fill so the fill sits on top of its
                        // outline.
                        textStrokeLayout.draw(canvas);
                        textFillLayout.draw(canvas);
                        canvas.restore();
                    }
                } else if (labelFillLayout != null) {
                    canvas.save();
                    canvas.translate(textBounds.left, textBounds.top);
                    labelStrokeLayout.draw(canvas);
                    labelFillLayout.draw(canvas);
                    canvas.restore();
                }
                canvas.restore();
                this.cachedBitmap = bitmap;
            }
        }
        return this.cachedBitmap;
    }

    public String getIconType() {
        return iconType;
    }

    public String getText() {
        return text;
    }

    @ColorInt
    public int getTintColor() {
        return tintColor;
    }

    public void setIconType(Context context, String iconType) {
        this.iconType = iconType;

        // Create new icon
        TextPaint paint = new TextPaint(
                TextPaint.SUBPIXEL_TEXT_FLAG |
                        TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE); // Always show white regardless of tint
        paint.setTextSize(12 * 100f);
        String iconRef = MeridianIconDrawable.TypeHandler.getStringForType(iconType);
        // When getStringForType returns null, iconDrawable is null, and updateLayout and getBitmap
        // take the label-only path.
        iconDrawable = iconRef == null ? null : new MeridianIconDrawable(context, paint, iconRef);

        this.updateLayout();

        // Clear out image & render, so next fetch is regenerated
        if (this.cachedBitmap != null) {
            // Skipped while nothing is cached, which covers every setter call made from the
            // constructor.
            this.invalidate(true);
        }
    }

    public void setText(String text) {
        this.text = text;
        textFillLayout = null;
        textStrokeLayout = null;
        labelFillLayout = null;
        // For null or empty text the fill layouts stay null, which removes the text area in
        // updateLayout and skips text drawing in getBitmap.
        if (!Strings.isNullOrEmpty(text)) {
            TextPaint paint;
            int textWidth;

            // Stroke
            paint = new TextPaint(
                    TextPaint.SUBPIXEL_TEXT_FLAG |
                    TextPaint.ANTI_ALIAS_FLAG);
            paint.setTextSize(fontSize);
            paint.setTypeface(semiBoldTypeface);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * borderSize);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(strokeColor);
            // Measures the text on one line, then clamps it between the backing width and
            // maxTextWidth: with a backing of 80 and a maximum of 240, 50 becomes 80, while 300
            // becomes 240 and wraps onto more lines.
            textWidth = (int) Math.ceil(paint.measureText(text));
            textWidth = (int) MathUtils.clamp(textWidth, backingDrawable.getIntrinsicWidth(), maxTextWidth);
            // From API 23 the builder adds high-quality line breaking and full hyphenation; both
            // branches use centred text, single line spacing and included padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textStrokeLayout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, textWidth)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setLineSpacing(0F, 1F)
                        .setIncludePad(true)
                        .build();
            } else {
                //noinspection deprecation
                textStrokeLayout = new StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, true);
            }

            // Fill
            paint = new TextPaint(
                    TextPaint.SUBPIXEL_TEXT_FLAG |
                    TextPaint.ANTI_ALIAS_FLAG);
            paint.setTextSize(fontSize);
            paint.setTypeface(semiBoldTypeface);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textFillColor);
            // The fill reuses the stroke's width so both wrap identically and overlap line for
            // line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textFillLayout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, textWidth)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setLineSpacing(0F, 1F)
                        .setIncludePad(true)
                        .build();
            } else {
                //noinspection deprecation
                textFillLayout = new StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, true);
            }

            // Stroke 2
            paint = new TextPaint(
                    TextPaint.SUBPIXEL_TEXT_FLAG |
                    TextPaint.ANTI_ALIAS_FLAG);
            paint.setTextSize(fontSize);
            paint.setTypeface(boldTypeface);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * borderSize);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(strokeColor);
            // Re-measured with the bold typeface, so the label pair gets its own width, which its
            // fill layout below shares.
            textWidth = (int) Math.ceil(paint.measureText(text));
            textWidth = (int) MathUtils.clamp(textWidth, backingDrawable.getIntrinsicWidth(), maxTextWidth);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                labelStrokeLayout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, textWidth)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setLineSpacing(0F, 1F)
                        .setIncludePad(true)
                        .build();
            } else {
                //noinspection deprecation
                labelStrokeLayout = new StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, true);
            }

            // Fill 2
            paint = new TextPaint(
                    TextPaint.SUBPIXEL_TEXT_FLAG |
                    TextPaint.ANTI_ALIAS_FLAG);
            paint.setTextSize(fontSize);
            paint.setTypeface(boldTypeface);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(labelFillColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                labelFillLayout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, textWidth)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setLineSpacing(0F, 1F)
                        .setIncludePad(true)
                        .build();
            } else {
                //noinspection deprecation
                labelFillLayout = new StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, true);
            }
        }

        this.updateLayout();

        // Clear out image & render, so next fetch is regenerated
        if (this.cachedBitmap != null) {
            this.invalidate(true);
        }
    }

    public void setTintColor(@ColorInt int tintColor) {
        this.tintColor = tintColor;
        // SRC_IN paints the tint over the backing's opaque pixels, keeping its shape and alpha.
        this.backingDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // A tint changes no sizes, so updateLayout is not needed here.
        if (this.cachedBitmap != null) {
            this.invalidate(true);
        }
    }

    /**
     * Collects marker inputs; a later setter call overwrites an earlier one, including values set
     * by setPlacemark.
     */
    public static class Builder {
        private final Context context;

        private float x = 0;
        private float y = 0;
        /**
         * Boxed so that null means unset; build then falls back to the mr_placemark_tint colour.
         */
        private Integer tintColor = null;
        private String iconType = null;
        private String text = null;
        private String name = null;
        private String subtitle = null;

        public Builder(Context context) {
            this.context = context;
        }

        public FlatPlacemarkMarker build() {
            if (this.tintColor == null) {
                this.tintColor = ContextCompat.getColor(this.context, R.color.mr_placemark_tint);
            }

            return new FlatPlacemarkMarker(this.context,
                    x,
                    y,
                    this.tintColor,
                    this.iconType,
                    this.text,
                    this.name);
        }

        public Builder setIconType(String iconType) {
            this.iconType = iconType;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPlacemark(Placemark pm) {
            // A null placemark leaves the builder unchanged.
            if (pm == null) {
                return this;
            }

            this.x = pm.getX();
            this.y = pm.getY();

            this.tintColor = pm.getColor();
            this.iconType = pm.getType();

            this.text = pm.getName();
            // The marker name falls back to the type name when the placemark has no name.
            this.name = (Strings.isNullOrEmpty(this.text)) ? pm.getTypeName() : this.text;

            if (!Strings.isNullOrEmpty(pm.getType())) {
                // Types starting with label_ show upper-case text while the name keeps its case:
                // type label_room with the name Lobby gives the text LOBBY and the name Lobby.
                if (pm.getType().startsWith("label_")) {
                    if (this.text != null) {
                        this.text = this.text.toUpperCase();
                    }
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

        public Builder setTintColor(@ColorInt int tintColor) {
            this.tintColor = tintColor;
            return this;
        }
    }
}
