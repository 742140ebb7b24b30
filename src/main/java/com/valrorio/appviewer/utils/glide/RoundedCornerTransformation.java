/*
 * Produces an outWidth x outHeight bitmap showing the source scaled to cover it, centred, and
 * clipped to a rounded rectangle. A matrix maps source coordinates onto the output. Its inverse
 * carries the output rectangle and the corner radius back into source space. Drawing that
 * rectangle through the canvas matrix then lands exactly on the output bounds, and the corners
 * measure `radius` in output pixels. The bitmap is reused from Glide's pool when one fits.
 */
package com.valrorio.appviewer.utils.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public class RoundedCornerTransformation implements Transformation<Bitmap> {
  private final BitmapPool bitmapPool;
  private int radius;

  public RoundedCornerTransformation(BitmapPool pool, int radius) {
    bitmapPool = pool;
    this.radius = radius;
  }

  @Override
  public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
    Bitmap bmp = resource.get();
    int bmpWidth = bmp.getWidth();
    int bmpHeight= bmp.getHeight();

    float scale;
    float widthScale = ((float) outWidth)/bmpWidth;
    float heightScale = ((float) outHeight)/bmpHeight;
    // Takes the larger scale so the source covers both sides. Example: a 200x100 source into
    // 100x100 gives widthScale 0.5 and heightScale 1, so scale is 1 and 50 pixels are cut from
    // each side.
    if (heightScale < widthScale) scale = widthScale;
    else scale = heightScale;

    float centerX = ((float)outWidth) / 2;
    float centerY = ((float)outHeight) / 2;

    RectF rect = new RectF(0, 0, outWidth, outHeight);
    Matrix matrix = new Matrix();
    matrix.setTranslate(centerX - ((float)bmpWidth)/2, centerY - ((float)bmpHeight)/2); //centers the bitmap in the output
    matrix.postScale(scale, scale, centerX, centerY); //puts the bitmap centered in the mask

    Matrix inverse = new Matrix();
    matrix.invert(inverse);
    // Now in source coordinates. In the example above, (0,0,100,100) becomes (50,0,150,100), the
    // middle of the source.
    inverse.mapRect(rect);
    // Scaled by the inverse, so at scale 2 a radius of 10 becomes 5 here and returns to 10 once
    // the canvas matrix is applied.
    float cornerRadius = inverse.mapRadius(radius);

    Bitmap result = bitmapPool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
    if (result == null) {
      result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }
    // Marks the bitmap as having alpha, so the pixels outside the rounded corners count as
    // transparent even if a pooled bitmap was flagged opaque.
    result.setHasAlpha(true);

    Canvas canvas = new Canvas(result);
    canvas.setMatrix(matrix);

    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setShader(new BitmapShader(bmp, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

    return BitmapResource.obtain(result, bitmapPool);
  }

  /**
   * The id names the radius, so cached results vary with it.
   */
  @Override
  public String getId() { return "RoundedCornerTransformation(radius=" + radius + ")"; }
}
