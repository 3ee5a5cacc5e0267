package com.jalvedex.songs.beehits;

/**
 * Marks a listener of cache item status; AudioCacheService is one.
 */
public interface StatusListener {
}
