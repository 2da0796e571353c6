package com.pelmetra.qmloader;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Least-recently-used bitmaps, weighed by their bytes against a maximum size in bytes.
 */
public class MemoryCache extends LruCache<String, Bitmap> {

    public MemoryCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    public void clear() {
        evictAll();
    }
}
