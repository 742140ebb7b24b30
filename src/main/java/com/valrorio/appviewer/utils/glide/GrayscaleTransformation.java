/*
 * Turns a bitmap into a grey circle. The centred square of the source, sized by its shorter side,
 * is drawn as a circle on a transparent bitmap. That bitmap is then redrawn through a
 * zero-saturation colour filter into a second bitmap of the same size. Both bitmaps come from
 * Glide's pool when it has one that fits, and are created otherwise. outWidth and outHeight play
 * no part, so the output size depends only on the source.
 */
package com.valrorio.appviewer.utils.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public class GrayscaleTransformation implements Transformation<Bitmap> {

  private BitmapPool bitmapPool;

  public GrayscaleTransformation(BitmapPool pool) {
    bitmapPool = pool;
  }

  @Override
  public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
    final Bitmap source = resource.get();

    final int size = Math.min(source.getWidth(), source.getHeight());
    // Example: a 120x80 source gives size 80, x = 20 and y = 0, so the shader shifts left by 20
    // and the middle 80 columns fill the square.
    final int x = (source.getWidth() - size) / 2;
    final int y = (source.getHeight() - size) / 2;

    Bitmap circle = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
    if (circle == null) {
      circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }

    Canvas canvas = new Canvas(circle);
    Paint paint = new Paint();
    BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
    if (x != 0 || y != 0) {
      Matrix matrix = new Matrix();
      matrix.setTranslate(-x, -y);
      shader.setLocalMatrix(matrix);
    }
    paint.setShader(shader);
    paint.setAntiAlias(true);

    float radius = size / 2f;
    // The circle touches all four edges of the square, and nothing is drawn into the corners
    // outside it.
    canvas.drawCircle(radius, radius, radius, paint);

    Bitmap result = BitmapResource.obtain(circle, bitmapPool).get();

    //-------- Gray
    int w = result.getWidth();
    int h = result.getHeight();
    // Uses ARGB_8888 when getConfig returns null.
    Bitmap.Config config = result.getConfig() != null ? result.getConfig() : Bitmap.Config.ARGB_8888;
    Bitmap grayscale = bitmapPool.get(w, h, config);
    if (grayscale == null) {
      grayscale = Bitmap.createBitmap(w, h, config);
    }

    Canvas grayCanvas = new Canvas(grayscale);
    ColorMatrix cm = new ColorMatrix();
    // Zero saturation maps each colour to its grey level and leaves alpha alone, so the corners
    // outside the circle keep their transparency.
    cm.setSaturation(0f);
    Paint grayPaint = new Paint();
    grayPaint.setColorFilter(new ColorMatrixColorFilter(cm));
    grayCanvas.drawBitmap(result, 0f, 0f, grayPaint);

    return BitmapResource.obtain(grayscale, bitmapPool);
  }

  /**
   * The id takes no parameters, so all instances share one cache key.
   */
  @Override public String getId() { return "GrayscaleTransformation()"; }
}
