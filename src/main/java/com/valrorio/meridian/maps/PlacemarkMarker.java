package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.views.MeridianIconDrawable;

/**
 * Represents an object in the map when a POI point needs to be rendered. Drawable only drawn if map zoom is in between
 * the specified min and max zoom levels
 */
public class PlacemarkMarker extends Marker {

    /**
     * Shared by every instance and loaded from assets by the first constructor call only; later
     * instances reuse it.
     */
    private static Typeface fontTypeface;

    private final Placemark placemark;
    private final TextPaint outlinePaint;
    private final TextPaint fillPaint;
    private DynamicLayout outlineLayout;
    private DynamicLayout fillLayout;
    private Drawable backingDrawable;
    private Drawable iconDrawable;
    private int iconSize;
    private int spacing;
    /**
     * A zero width marks the label as not yet laid out, and getBitmap lays it out lazily on first
     * use.
     */
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    private PlacemarkMarkerOptions options;
    private Context appContext;

    private PlacemarkMarker(Context context, int textColor, Placemark placemark, PlacemarkMarkerOptions options) {
        this(context, textColor, placemark, options, null);
    }

    private PlacemarkMarker(Context context, int textColor, Placemark placemark, PlacemarkMarkerOptions options, MarkerListener markerListener) {
        // Anchor 0.5/0.5 centres the bitmap on the placemark point, so the icon and label sit
        // centred over it.
        super(placemark.getX(), placemark.getY(), 0.5f, 0.5f, 1.0f);
        int borderSize = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_border_size);
        int outlineColor = ContextCompat.getColor(context, R.color.mr_placemark_outline_tint);
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_font_size);
        if (fontTypeface == null) {
            fontTypeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-SemiBold.ttf");
        }
        // Only the application context is kept, because layout happens later in getBitmap and must
        // not hold an activity.
        this.appContext = context.getApplicationContext();
        this.options = options;
        this.placemark = placemark;
        this.setListener(markerListener);
        this.setMaxZoomLevel(placemark.getMaxZoomLevel());
        this.setMinZoomLevel(placemark.getMinZoomLevel());
        // Zero means no colour was chosen, because the builder's int field defaults to 0, so fully
        // transparent black can never be requested as a text colour.
        if (textColor == 0) {
            textColor = ContextCompat.getColor(context, R.color.mr_placemark_text_tint);
        }

        //create paint for stroke
        outlinePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        outlinePaint.setTextSize(textSize);
        outlinePaint.setTypeface(fontTypeface);
        outlinePaint.setStyle(Paint.Style.STROKE);
        // A stroke is drawn centred on the glyph edge, so doubling the border size leaves one full
        // border width outside the filled text.
        outlinePaint.setStrokeWidth(borderSize * 2);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setColor(outlineColor);

        //create paint for text fill
        fillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        fillPaint.setTextSize(textSize);
        fillPaint.setTypeface(fontTypeface);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(textColor);

        // Options text size, when present, overrides the dimension resource set on both paints
        // just above.
        updateTextSize();
    }

    /**
     * Returns the widest single whitespace-separated word, so the layout width never forces a word
     * to break mid-word.
     */
    private float maxWordWidth(TextPaint textPaint, String textString) {
        String[] split = textString.split("\\s");
        float maxLength = 0;
        for (String s : split) {
            float wordWidth = textPaint.measureText(s);
            if (maxLength < wordWidth) {
                maxLength = wordWidth;
            }
        }
        return maxLength;
    }

    static private Drawable createIconDrawable(Context context, Placemark placemark, int iconId) {
        if (context == null) {
            return null;
        }
        Drawable drawable;
        // A positive resource id takes precedence; otherwise the icon comes from the placemark
        // type and is forced to white with SRC_ATOP so it shows on the tinted backing.
        if (iconId > 0) {
            drawable = ResourcesCompat.getDrawable(context.getResources(), iconId, null );
        } else {
            drawable = MeridianIconDrawable.getDrawableForType(context, placemark.getType());
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
            }
        }
        return drawable;
    }

    static private Drawable createBackingDrawable(Context context, Placemark placemark, PlacemarkMarkerOptions options) {
        if (context == null || placemark == null) {
            return null;
        }
        Drawable backingDrawable = getDrawable(context, "iconbacking");
        // Options colour wins over the placemark's own colour whenever options exist.
        int tintColor = options != null ? options.getIconColor() : placemark.getColor();
        return tintDrawable(backingDrawable, tintColor);
    }

    static private Drawable tintDrawable(Drawable drawable, int tintColor) {
        if (drawable == null) {
            return null;
        }
        // Each output channel is a third of the source channel plus the full tint channel, with
        // alpha left as is. For example, a source red of 90 and a tint red of 200 give 30 + 200 =
        // 230, and results are clamped to 255.
        float weight = 1 / 3f;
        ColorMatrix matrix = new ColorMatrix();
        float[] array = matrix.getArray();
        array[0] = weight;
        array[1] = 0;
        array[2] = 0;
        array[3] = 0;
        array[4] = Color.red(tintColor);
        array[5] = 0;
        array[6] = weight;
        array[7] = 0;
        array[8] = 0;
        array[9] = Color.green(tintColor);
        array[10] = 0;
        array[11] = 0;
        array[12] = weight;
        array[13] = 0;
        array[14] = Color.blue(tintColor);
        array[15] = 0;
        array[16] = 0;
        array[17] = 0;
        array[18] = 1;
        array[19] = 0;
        drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
        return drawable;
    }

    private void updateTextSize() {
        if (options != null) {
            fillPaint.setTextSize(Dev.get().dpToPix(options.getTextSize()));
            outlinePaint.setTextSize(Dev.get().dpToPix(options.getTextSize()));
        }
    }
    
    private void layoutLabel(Context context) {
        String text = getDisplayText();
        
        // Null options mean the type's icon with no extra padding.
        iconDrawable = createIconDrawable(context, placemark, options != null ? options.getIcon() : 0);
        backingDrawable = createBackingDrawable(context, placemark, options);
        if (iconDrawable != null) {

            int max = iconDrawable.getIntrinsicWidth() > iconDrawable.getIntrinsicHeight() ? iconDrawable.getIntrinsicWidth() : iconDrawable.getIntrinsicHeight();
            // Icon box is the larger intrinsic side plus 8 dp and the configured padding, so the
            // backing is square and slightly bigger than the icon.
            iconSize = Dev.get().dpToPix(8) + Dev.get().dpToPix(options != null ? options.getIconPadding() : 0) + max;
        }

        // Without a backing drawable the bitmap size stays 0, so getBitmap draws nothing and
        // will try to lay out again on every call.
        if (backingDrawable == null) {
            return;
        }

        // Target width is three icon widths, raised to the widest word and then capped at the full
        // single-line text width. For example, with a 40 px icon, a 70 px widest word and 300 px
        // text, the width is max(120, 70) = 120, and min(120, 300) = 120.
        int idealWidth = (int) Math.ceil(3f * iconSize);
        int minWidth = (int) Math.ceil(maxWordWidth(fillPaint, text));
        int actualWidth = (int) Math.ceil(fillPaint.measureText(text));

        if (idealWidth < minWidth) { idealWidth = minWidth; }
        if (actualWidth < idealWidth) { idealWidth = actualWidth; }

        // Fill and outline layouts must use identical width and spacing so the stroked and filled
        // glyphs line up exactly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            fillLayout = DynamicLayout.Builder.obtain(text, fillPaint, idealWidth)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                    .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0.0f, 0.80f)
                    .setIncludePad(false)
                    .build();

            outlineLayout = DynamicLayout.Builder.obtain(text, outlinePaint, idealWidth)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                    .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0.0f, 0.80f)
                    .setIncludePad(false)
                    .build();
        } else {
            fillLayout = new DynamicLayout(text, fillPaint, idealWidth, Layout.Alignment.ALIGN_CENTER, 0.80f, 0.f, false);
            outlineLayout = new DynamicLayout(text, outlinePaint, idealWidth, Layout.Alignment.ALIGN_CENTER, 0.80f, 0.f, false);
        }

        bitmapWidth = outlineLayout.getWidth() >= iconSize ? outlineLayout.getWidth() : iconSize;
        // On API 21 and lower, the descent is added so the last line's descenders are not clipped
        // when padding is excluded.
        bitmapHeight = Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP ? outlineLayout.getHeight() + (int) Math.ceil(outlinePaint.getFontMetrics().descent) : outlineLayout.getHeight();

        // A zero layout width means no text (text hidden or empty), so the bitmap is only the icon
        // box.
        if (outlineLayout.getWidth() > 0 && iconDrawable != null) {
            bitmapHeight += iconSize + Dev.get().dpToPix(1);
        } else if (iconDrawable != null) {
            bitmapHeight = iconSize;
        }

        // Vertical gap between the icon box and the first text line.
        spacing = Dev.get().dpToPix(1);
    }

    private String getDisplayText() {
        if (this.options != null) {
            if (!this.options.showsTextOnMap()) {
                return "";
            }
        }
        return getName();
    }

    public static Drawable getDrawable(Context context, String filename) {
        // A drawable prefixed "mrs_" takes precedence over the "mr_" version of the same name.
        int id = context.getResources().getIdentifier("mrs_" + filename, "drawable", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier("mr_" + filename, "drawable", context.getPackageName());
        }
        if (id == 0) {
            return null;
        }
        return context.getResources().getDrawable(id, null);
    }

    /**
     * Determines if the given placemark can possibly be drawn for this marker.  For display purposes
     * we consider invalid placemarks to be "not drawable"
     *
     * @param context   the application or activity context
     * @param placemark the placemark object to test
     *
     * @return true if the placemark can be drawn, false otherwise
     */
    public static boolean isDrawable(Context context, Placemark placemark) {
        if (placemark.isHideOnMap()) return false;

        if (context == null) return false;

        // check for name, sort of a no-brainer
        String name = placemark.getName();
        if (!Strings.isNullOrEmpty(name)) return true;

        // check for supported icon type
        String iconType = placemark.getType();
        if (!Strings.isNullOrEmpty(MeridianIconDrawable.TypeHandler.getStringForType(iconType))) return true;

        // invalid placemark data
        return false;
    }

    @Override
    public Bitmap getBitmap() {
        // Layout is computed once, and again after setPlacemarkMarkerOptions; a width still zero
        // (no backing drawable, or neither text nor icon) leaves nothing to draw.
        if (bitmapWidth == 0) {
            layoutLabel(appContext);
        }
        if (bitmapWidth == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int xOffset = 0;
        int translate = 0;
        if (outlineLayout.getWidth() > 0) {
            // Centres the icon over the text. If the text is narrower than the icon, the negative
            // offset becomes a translation for the text instead.
            xOffset = (int) Math.ceil((float) outlineLayout.getWidth() / 2 - (float) iconSize / 2);
        }
        if (xOffset < 0) {
            translate = Math.abs(xOffset);
            xOffset = 0;
        }


        if (backingDrawable != null && iconDrawable != null) {
            int yOffset = 0;
            backingDrawable.setBounds(xOffset, yOffset, xOffset + iconSize, yOffset + iconSize);
            // Colour is reapplied on each draw so a changed option's icon colour takes effect
            // without a new layout.
            tintDrawable(backingDrawable, this.options != null ? this.options.getIconColor() : this.placemark.getColor());
            backingDrawable.draw(canvas);

            xOffset += (iconSize - iconDrawable.getIntrinsicWidth()) / 2;
            yOffset += (iconSize - iconDrawable.getIntrinsicHeight()) / 2;
            iconDrawable.setBounds(xOffset, yOffset, xOffset + iconDrawable.getIntrinsicWidth(), yOffset + iconDrawable.getIntrinsicHeight());
            iconDrawable.draw(canvas);
        }
        if (fillLayout.getWidth() > 0) {
            if (backingDrawable != null && iconDrawable != null) {
                // Translation is only applied when an icon was drawn; otherwise the text starts at
                // the top of the bitmap.
                canvas.translate(translate, iconSize + spacing);
            }
            // Outline goes first so the fill paints over the inner half of the stroke.
            outlineLayout.draw(canvas);
            fillLayout.draw(canvas);
        }

        return bitmap;
    }

    @Override
    public String getCalloutTitle() {
        if (Strings.isNullOrEmpty(super.getCalloutTitle())) {
            return this.placemark.getTypeName();
        } else {
            return super.getCalloutTitle();
        }

    }

    @Override
    public String getName() {
        String name = super.getName();
        if (Strings.isNullOrEmpty(name)) {
            name = this.placemark.getName();
        }

        // Placemark types starting with "label_" are shown in upper case.
        if (!Strings.isNullOrEmpty(this.placemark.getType()) && this.placemark.getType().startsWith("label_")) {
            name = name.toUpperCase();
        }

        return name;
    }

    public Placemark getPlacemark() {
        return this.placemark;
    }

    public PlacemarkMarkerOptions getPlacemarkMarkerOptions() {
        return this.options;
    }

    public void setPlacemarkMarkerOptions(PlacemarkMarkerOptions options) {
        this.options = options;
        updateTextSize();
        bitmapWidth = 0;
    }

    /**
     * Used for constructing and displaying placemarks
     */
    public static class Builder {
        private Context context;
        private Placemark placemark;
        private int textColor;
        private PlacemarkMarkerOptions options;

        /**
         * Creates a new builder to display the given placemark
         *
         * @param context   the application or activity context
         * @param placemark the placemark you wish to display
         */
        public Builder(Context context, Placemark placemark) {

            if (context == null) {
                throw new UnsupportedOperationException("Must pass a non-null Context object to PlacemarkMarkerBuilder()");
            }

            if (placemark == null) {
                throw new UnsupportedOperationException("Must pass a non-null Placemark object to PlacemarkMarkerBuilder()");
            }

            this.context = context;
            this.placemark = placemark;
            // Options start from the placemark, so individual setters below modify that copy.
            this.options = PlacemarkMarkerOptions.fromPlacemark(placemark);
        }

        /**
         * Creates and returns a new PlacemarkMarker object
         *
         * @return {@link PlacemarkMarker}
         */
        public PlacemarkMarker build() {
            // A text colour that was never set reaches the constructor as 0, which selects the
            // default text tint.
            return new PlacemarkMarker(context, textColor, placemark, options);
        }

        /**
         * Sets the icon drawable for the PlacemarkMarker being created.
         *
         * @param iconId used to set the icon.
         *
         * @return this, so you can chain calls
         */
        public Builder setIcon(int iconId) {
            options.setIcon(iconId);
            return this;
        }

        /**
         * Sets the color for the icon drawable of the PlacemarkMarker being created.
         *
         * @param iconColor used to set the icon color
         *
         * @return this, so you can chain calls
         */
        public Builder setIconColor(int iconColor) {
            options.setIconColor(iconColor);
            return this;
        }

        /**
         * Sets the padding for the icon drawable of the PlacemarkMarker being created.
         *
         * @param iconPadding used to set padding for the icon
         * @return this, so you can chain calls
         */
        public Builder setIconPadding(int iconPadding) {
            options.setIconPadding(iconPadding);
           return this;
        }

        /**
         * Sets the PlacemarkMarkerOptions object from which all of the options will
         * be derived.  Each individual setter method will update the attached PlacemarkMarkerOptions
         * as well, so they are not mutually exclusive
         *
         * @param options a PlacemarkMarkerOptions object that will be used to setup this PlacemarkMarker
         *
         * @return {@link Builder}
         */
        public Builder setPlacemarkMarkerOptions(PlacemarkMarkerOptions options) {
            // Replaces the options so later setters modify the new object; null here makes those
            // setters throw, while the marker itself draws with its defaults.
            this.options = options;
            return this;
        }

        /**
         * Sets whether or not the placemark should display its text on the map.
         *
         * @param showsTextOnMap whether to show or hide the text on the map
         *
         * @return this, so you can chain calls
         */
        public Builder setShowsTextOnMap(boolean showsTextOnMap) {
            options.setShowsTextOnMap(showsTextOnMap);
            return this;
        }

        /**
         * Sets the color for the text to be drawn in
         *
         * @param textColor the color to be used to render the text
         *
         * @return {@link Builder}
         */
        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        /**
         * Sets the size of the placemark's text when displayed on the map.
         *
         * @param textSize size of the text in pixels
         *
         * @return this, so you can chain calls
         */
        public Builder setTextSize(float textSize) {
            options.setTextSize(textSize);
            return this;
        }

        /**
         * Sets the size of the placemark's text when displayed on the map.
         *
         * @param textSize size of the text in dp
         *
         * @return this, so you can chain calls
         */
        public Builder setTextSizeInDP(float textSize) {
            options.setTextSizeInDP(textSize);
            return this;
        }
    }
}
