package com.lornevex.NatureActivities.NatureEffectActivities;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

/**
 * In-memory bitmap cache that drops the least recently used images beyond its size in KB.
 */
public class SizeLimitedMemoryCache extends LruMemoryCache {
    public SizeLimitedMemoryCache(int sizeKb) {
        super(sizeKb * 1024);
    }
}
