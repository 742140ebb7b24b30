/*
 * Stand-in for Android-Image-Cropper's CropImageView (see CropImage): an ImageView that shows the
 * picked image with its crop window, the largest centred rectangle of the aspect ratio (the whole
 * image without one), drawn as a rectangle or an oval over the dimmed rest.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum CropShape {
        RECTANGLE, OVAL
    }

    private final Paint dim = new Paint();
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CropShape cropShape = CropShape.RECTANGLE;
    private int aspectRatioX;
    private int aspectRatioY;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        dim.setColor(Color.argb(160, 0, 0, 0));
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(3);
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        invalidate();
    }

    /** The crop window in the image's pixels, or null without an image. */
    public Rect getCropRect() {
        // The window is recomputed on each call as the largest centred rectangle of the ratio, so
        // the user cannot move or resize it. The library's view lets the window be dragged and
        // resized by touch.
        Drawable image = getDrawable();
        if (image == null) {
            return null;
        }
        int width = image.getIntrinsicWidth();
        int height = image.getIntrinsicHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            if ((long) width * aspectRatioY > (long) height * aspectRatioX) {
                cropWidth = Math.max(1, (int) ((long) height * aspectRatioX / aspectRatioY));
            } else {
                cropHeight = Math.max(1, (int) ((long) width * aspectRatioY / aspectRatioX));
            }
        }
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect crop = getCropRect();
        if (crop == null) {
            return;
        }
        RectF window = new RectF(crop);
        getImageMatrix().mapRect(window);
        window.offset(getPaddingLeft(), getPaddingTop());
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (cropShape == CropShape.OVAL) {
            outside.addOval(window, Path.Direction.CW);
            canvas.drawPath(outside, dim);
            canvas.drawOval(window, border);
        } else {
            outside.addRect(window, Path.Direction.CW);
            canvas.drawPath(outside, dim);
            canvas.drawRect(window, border);
        }
    }
}
