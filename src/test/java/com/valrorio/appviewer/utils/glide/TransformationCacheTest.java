/*
 * Loads the same image through Glide with different settings of CropCircleTransformation and
 * RoundedCornerTransformation and expects a different picture for each, which fails if one
 * setting's cached result is served for another. NATIVE graphics mode draws real pixels, so
 * getPixel reports the alpha actually painted.
 */
package com.valrorio.appviewer.utils.glide;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.valrorio.appviewer.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Glide caches a transformed picture under its transformation's id, so each setting gets its own. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransformationCacheTest extends AppTestCase {

    private static Bitmap load(Transformation<Bitmap> transformation) throws InterruptedException {
        // One-element array lets the anonymous target hand back the bitmap; idleUntil then pumps
        // until it is set.
        Bitmap[] loaded = new Bitmap[1];
        Glide.with(RuntimeEnvironment.getApplication()).load(server.getBaseUrl() + "/images/logo.png").asBitmap()
                .transform(transformation).into(new SimpleTarget<Bitmap>(64, 64) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                        loaded[0] = bitmap;
                    }
                });
        idleUntil(() -> loaded[0] != null);
        return loaded[0];
    }

    @Test
    public void eachPaddingAndRadiusGetsItsOwnPicture() throws Exception {
        BitmapPool pool = Glide.get(RuntimeEnvironment.getApplication()).getBitmapPool();
        // Width with padding 0 is the baseline that the padded load is measured against.
        int plain = load(new CropCircleTransformation(pool, 0)).getWidth();
        assertEquals(plain + 20, load(new CropCircleTransformation(pool, 5)).getWidth()); // padding and border each side

        // Radius 0 leaves the corner pixel opaque (alpha 255) while radius 20 cuts it away (alpha
        // 0), so the two loads cannot share a cached bitmap.
        assertEquals(255, Color.alpha(load(new RoundedCornerTransformation(pool, 0)).getPixel(0, 0)));
        assertEquals(0, Color.alpha(load(new RoundedCornerTransformation(pool, 20)).getPixel(0, 0)));
    }
}
