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

/**
 * Crops the source to a centred circle, then desaturates it into a second pooled bitmap.
 */
public class GrayscaleTransformation implements Transformation<Bitmap> {

  private BitmapPool bitmapPool;

  public GrayscaleTransformation(BitmapPool pool) {
    bitmapPool = pool;
  }

  @Override
  public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
    final Bitmap source = resource.get();

    final int size = Math.min(source.getWidth(), source.getHeight());
    // For example, a 100x60 source gives size 60, x 20 and y 0, so the middle 60 columns are kept.
    final int x = (source.getWidth() - size) / 2;
    final int y = (source.getHeight() - size) / 2;

    Bitmap result1 = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
    if (result1 == null) {
      result1 = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }

    Canvas canvas = new Canvas(result1);
    Paint paint = new Paint();
    BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
    if (x != 0 || y != 0) {
      Matrix matrix = new Matrix();
      matrix.setTranslate(-x, -y);
      shader.setLocalMatrix(matrix);
    }
    paint.setShader(shader);
    paint.setAntiAlias(true);

    float r = size / 2f;
    canvas.drawCircle(r, r, r, paint);

    // Wrapping the circle bitmap in a resource only to read it back; the intermediate bitmap is
    // not returned to the pool here.
    Bitmap result = BitmapResource.obtain(result1, bitmapPool).get();

    //-------- Gray
    int w = result.getWidth();
    int h = result.getHeight();
    // Falls back to ARGB_8888 when the bitmap reports no config.
    Bitmap.Config config = result.getConfig() != null ? result.getConfig() : Bitmap.Config.ARGB_8888;
    Bitmap bmpGrayscale1 = bitmapPool.get(w, h, config);
    if (bmpGrayscale1 == null) {
      bmpGrayscale1 = Bitmap.createBitmap(w, h, config);
    }

    Canvas c = new Canvas(bmpGrayscale1);
    ColorMatrix cm = new ColorMatrix();
    // Saturation 0 maps every pixel to grey while keeping alpha, so the transparent corners stay
    // transparent.
    cm.setSaturation(0f);
    Paint paint1 = new Paint();
    paint1.setColorFilter(new ColorMatrixColorFilter(cm));
    c.drawBitmap(result, 0f, 0f, paint1);

    return BitmapResource.obtain(bmpGrayscale1, bitmapPool);
  }

  @Override public String getId() { return "GrayscaleTransformation()"; }
}
