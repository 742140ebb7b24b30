/*
 * Base for objects that hand a bitmap to the renderer, each given a sequential id when
 * constructed. getNativeBitmap wraps the subclass's getBitmap and, whenever a bitmap comes back,
 * records its width and height in the size array. The overlay getters supply defaults that a
 * subclass can override, and each method ending in Interface just forwards to its overridable
 * partner.
 */
package com.valrorio.meridian.maprender;

import android.graphics.Bitmap;

public abstract class TextureProvider {

    /**
     * Shared by every subclass: the first provider constructed gets id 0, the next gets 1, and so
     * on.
     */
    private static long idCounter = 0;

    private final int[] size = new int[2];
    private final long id;

    protected TextureProvider() {
        id = idCounter++;
    }

    public final long getId() {
        return id;
    }

    public void setSize(int width, int height) {
        size[0] = width;
        size[1] = height;
    }

    public int[] getSize() {
        // Returns the live array, so a caller writing into it changes this provider's size.
        return size;
    }

    public abstract Bitmap getBitmap();

    public final Bitmap getNativeBitmap() {
        Bitmap bmp = getBitmap();
        if (bmp == null) {
            // A null bitmap leaves the last recorded size untouched.
            return null;
        } else {
            setSize(bmp.getWidth(), bmp.getHeight());
            return bmp;
        }
    }

    public int getOverlayType() {
        return OverlayType.NONE;
    }

    public int getOverlayTypeInterface() {
        return getOverlayType();
    }

    @SuppressWarnings("unused")
    public long getOverlayColor() {
        return -1440603529L;
    }

    public long getOverlayColorInterface() {
        return getOverlayColor();
    }

    @SuppressWarnings("unused")
    public long getOverlayFillColor() {
        return 859010867L;
    }

    public long getOverlayFillColorInterface() {
        return getOverlayFillColor();
    }

    public float getOverlayWidth() {
        return 5;
    }

    public float getOverlayWidthInterface() {
        return getOverlayWidth();
    }

    @SuppressWarnings("SameReturnValue")
    public float[] getOverlayPoints() {
        return null;
    }

    public float[] getOverlayPointsInterface() {
        return getOverlayPoints();
    }

    @SuppressWarnings("unused")
    public class OverlayType {
        public final static short NONE               = 0;
        public final static short OUTLINE_WITH_FILL  = 1;
        public final static short OUTLINE            = 2;
        public final static short FILL               = 3;
        public final static short OPEN_PATH          = 4;
    }

    /**
     * Only OUTLINE, OUTLINE_WITH_FILL and FILL count as closed; NONE, OPEN_PATH and any other
     * value give false.
     */
    public static boolean overlayClosed(int overlayType) {
        return overlayType == OverlayType.OUTLINE ||
               overlayType == OverlayType.OUTLINE_WITH_FILL ||
               overlayType == OverlayType.FILL;
    }
}
