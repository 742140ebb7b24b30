/*
 * LRU cache of JSON objects keyed by string. Each entry is weighed by the length of its serialized
 * text, against a budget of one sixteenth of the heap limit in KiB.
 */
package com.valrorio.appviewer.requests.cache;

import androidx.collection.LruCache;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import org.json.JSONObject;

public class JsonRequestCache extends LruCache<String, JSONObject> {

	private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("JsonRequestCache").withFeature(WhitelabelLogger.Feature.REQUESTS);
	
	public JsonRequestCache() {
		super(getCacheSize());
	}

	public static int getCacheSize() {
		// For example, a 256 MiB heap limit gives 262144, which divided by 16 is 16384.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 16;
        logger.debug("Saving %s for cache", cacheSize);
        return cacheSize;
	}

	@Override
	protected int sizeOf(String key, JSONObject value) {
		return (value != null) ? value.toString().length() : 0;
	}
}
