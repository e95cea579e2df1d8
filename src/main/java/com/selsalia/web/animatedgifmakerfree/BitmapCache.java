package com.selsalia.web.animatedgifmakerfree;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

/**
 * Bitmaps keyed by Uri; least recently used entries are evicted first once the cache is full.
 */
public class BitmapCache extends LruCache<Uri, Bitmap>{

    /**
     * @param maxSize for caches that do not override {@link #sizeOf}, this is
     *                the maximum number of entries in the cache. For all other caches,
     *                this is the maximum sum of the sizes of the entries in this cache.
     */
    public BitmapCache(int maxSize) {
        super(maxSize);
    }
}
