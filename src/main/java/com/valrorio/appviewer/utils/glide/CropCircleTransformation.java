package com.valrorio.appviewer.utils.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * Crops the source to its centred square and draws it as a circle. A positive padding adds a white
 * ring with a grey shadow around the circle.
 */
public class CropCircleTransformation implements Transformation<Bitmap> {

  private BitmapPool bitmapPool;
  private int padding;
  private int borderWidth;

  public CropCircleTransformation(BitmapPool pool) {
    this(pool, 0);
  }

  public CropCircleTransformation(BitmapPool pool, int padding) {
    bitmapPool = pool;
    this.padding = padding;
    // The border width always equals padding, so a padding of 0 gives no border.
    if (this.padding > 0) {
      borderWidth = padding;
    }
  }

  @Override
  public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
    final Bitmap source = resource.get();

    final int size = Math.min(source.getWidth(), source.getHeight());
    // Offsets of the square's corner. For example, a 100x60 source with padding 5 gives size 60,
    // canvasSize 80, x = (100-10-10-60)/2 = 10 and y = -10, so the crop shifts right and the image is
    // pushed down into the padded canvas.
    final int x = (source.getWidth() - padding*2 - borderWidth*2 - size) / 2;
    final int y = (source.getHeight() - padding*2 - borderWidth*2 - size) / 2;
    final int canvasSize = padding*2 + size + borderWidth*2;

    // Tries to reuse a pooled bitmap first and falls back to a new allocation when the pool has
    // none.
    Bitmap result = bitmapPool.get(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);

    if (result == null) {
      result = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
    }

    Canvas canvas = new Canvas(result);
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
    // Integer division here, so an odd canvasSize loses half a pixel from the centre.
    float center = canvasSize / 2;
    if (padding > 0) {
      //draw border
      Paint paintBorder = new Paint();
      paintBorder.setAntiAlias(true);
      paintBorder.setColor(Color.WHITE);
      paintBorder.setShadowLayer(borderWidth, 0f, 0f, Color.DKGRAY);
      // The ring is inset by half the border width so its shadow stays inside the canvas.
      canvas.drawCircle(center, center, center - borderWidth/2, paintBorder);
    }
    canvas.drawCircle(center, center, radius, paint);

    return BitmapResource.obtain(result, bitmapPool);
  }

  /**
   * The id names the padding, so caches tell apart instances built with different padding.
   */
  @Override public String getId() { return "CropCircleTransformation(padding=" + padding + ")"; }
}
