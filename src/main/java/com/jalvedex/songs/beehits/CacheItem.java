/*
 * Holds the mutable state of one entry that AudioCacheMap creates, stores and serializes.
 */
package com.jalvedex.songs.beehits;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One cached URL: its key (the URL), the name of its file in the cache directory, its size in
 * bytes, its status and whether its file is downloaded.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    @Nullable
    public final String key;
    @NonNull
    public String filename = "";
    public int size;
    @NonNull
    public Status status = Status.READY;
    public boolean downloaded;

    CacheItem(@Nullable String key) {
        this.key = key;
    }

    /**
     * An item with no key, for a service that has no map.
     */
    @NonNull
    public static CacheItem empty() {
        // Returns a new instance on each call, so changes made to it never reach another caller.
        return (new CacheItem(""));
    }
}
