/*
 * Glide module built on the OkHttp module, so network loading still goes through OkHttp. It
 * registers a String-to-stream loader that can ask known image hosts for a resized image. It also
 * asks Glide to decode at full colour depth.
 */
package com.valrorio.appviewer.utils.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp.OkHttpGlideModule;
import com.bumptech.glide.load.DecodeFormat;

import java.io.InputStream;

public class MeridianGlideConfig extends OkHttpGlideModule {

  @Override
  public void registerComponents(Context context, Glide glide) {
    super.registerComponents(context, glide);
    glide.register(String.class, InputStream.class, new MeridianModelLoader.MeridianModelLoaderFactory());
  }

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    super.applyOptions(context, builder);
    // Decoded bitmaps keep full colour and alpha, rather than Glide's default RGB_565.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }
}
