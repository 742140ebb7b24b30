/*
 * Turns String models into image URLs for Glide's stream loading. getUrl casts the model and
 * passes the target size to resizeUrl. For the two matched hosts, resizeUrl appends a size suffix
 * based on the larger side. Other URLs pass through unchanged. A null or empty string, or a string
 * with no host, gives null. The factory builds each loader on Glide's GlideUrl stream loader and
 * gives every loader the same model cache.
 */
package com.valrorio.appviewer.utils.glide;

import android.content.Context;
import android.net.Uri;

import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;

import java.io.InputStream;

public class MeridianModelLoader extends BaseGlideUrlLoader {

	private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("MeridianGlideModelLoader");

	public MeridianModelLoader(ModelLoader<GlideUrl, InputStream> concreteLoader, ModelCache<String, GlideUrl> modelCache) {
		super(concreteLoader, modelCache);
	}

  //appends the requested size for urls of the known image hosts
	protected String resizeUrl(String url, int width, int height) {
		if (StringUtils.isNullOrEmpty(url)) return null;

		Uri uri = Uri.parse(url);
		// Relative paths and strings Uri cannot read as having a host end here.
		if (uri.getHost() == null) return null;
		if (uri.getHost().contains("googleusercontent") || uri.getHost().contains("mapcontent.example")) {
			// The host check is a substring match. For example, a 200x120 target gives url +
			// "=s200".
			return url + "=s" + Math.max(width, height);
		}
		return url;
	}

	@Override protected String getUrl(Object model, int width, int height) {
		// A model that is not a String throws ClassCastException here.
		String url = (String) model;
		return resizeUrl(url, width, height);
	}

	public static class MeridianModelLoaderFactory implements ModelLoaderFactory<String, InputStream> {

		/**
		 * Created once per factory and shared by every loader it builds, holding up to 500
		 * entries.
		 */
		private final ModelCache<String, GlideUrl> cache = new ModelCache<>(500);

		@Override
		public ModelLoader<String, InputStream> build(Context context, GenericLoaderFactory factories) {
			return new MeridianModelLoader(factories.buildModelLoader(GlideUrl.class, InputStream.class), cache);
		}

		/**
		 * Holds nothing that needs releasing.
		 */
		@Override public void teardown() {}

	}
}
