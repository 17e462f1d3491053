package com.meltemex;

import com.meltemex.CacheItem.CacheItemStatus;

/**
 * Told of each status change of a cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItemStatus status);
}
