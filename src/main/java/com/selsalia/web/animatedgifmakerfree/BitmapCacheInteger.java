package com.selsalia.web.animatedgifmakerfree;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Same LRU bitmap cache as BitmapCache, keyed by Integer values instead of Uri.
 */
public class BitmapCacheInteger extends LruCache<Integer, Bitmap> {

    /**
     * @param maxSize for caches that do not override {@link #sizeOf}, this is
     *                the maximum number of entries in the cache. For all other caches,
     *                this is the maximum sum of the sizes of the entries in this cache.
     */
    public BitmapCacheInteger(int maxSize) {
        super(maxSize);
    }
}
