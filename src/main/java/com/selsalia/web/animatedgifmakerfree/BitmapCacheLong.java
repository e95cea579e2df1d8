package com.selsalia.web.animatedgifmakerfree;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Same LRU bitmap cache as BitmapCache, keyed by Long values instead of Uri.
 */
public class BitmapCacheLong extends LruCache<Long, Bitmap>{

    /**
     * @param maxSize for caches that do not override {@link #sizeOf}, this is
     *                the maximum number of entries in the cache. For all other caches,
     *                this is the maximum sum of the sizes of the entries in this cache.
     */
    public BitmapCacheLong(int maxSize) {
        super(maxSize);
    }
}
