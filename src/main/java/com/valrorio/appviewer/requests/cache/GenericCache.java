/*
 * LRU cache of objects keyed by string. A capacity of 1 and a size of 1 per entry mean it holds a
 * single entry, and each new key evicts the previous one.
 */
package com.valrorio.appviewer.requests.cache;

import androidx.collection.LruCache;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

public class GenericCache extends LruCache<String, Object> {
	private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("GenericCache").withFeature(WhitelabelLogger.Feature.REQUESTS);

    public GenericCache() {
        super(getCacheSize());
    }

    public static int getCacheSize() {
        return 1;
    }

    @Override
	protected int sizeOf(String key, Object value) {
        return 1;
    }
}
