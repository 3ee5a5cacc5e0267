/*
 * Receives a cache item's new status along with its source URI, which may be null.
 */
package com.jalvedex.songs.beehits;

import android.support.annotation.Nullable;

/**
 * Told of each status change of a cache item.
 */
public interface StatusCallback {
    void onStatusChanged(@Nullable String fromUri, CacheItem.Status status);
}
