/*
 * Records a finished download into a saved audio cache. It uses the cache registered for the file
 * name, or else reads that cache from disk, marks the key's item as downloaded with the downloaded
 * file's name, and writes the whole cache back. The result goes out as a local broadcast ending in
 * SAVED or ERROR.
 */
package com.jalvedex.songs.beehits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes a download that finished for a cache other than the current one into that cache's file.
 * Started in the foreground by AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.jalvedex.songs.beehits.extra.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA + "KEY";
    private static final String EXTRA_PATH = EXTRA + "PATH";
    private static final String UPDATER = "com.jalvedex.songs.beehits.AudioCacheUpdater.";
    private static final String SET_DOWNLOADED = UPDATER + "action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the SET_DOWNLOADED action is handled; any other intent is dropped without a
        // broadcast.
        if (intent == null || !SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "ERROR";
        try {
            // the registered cache, else the one in its file
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = AudioCacheLoader.read(this, filename);
            }
            // Only the last path segment is kept, because getItemPath rebuilds the full path from
            // the cache directory. The status is set last so that a status callback already sees
            // the filename and flag.
            cache.setItemFilename(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The request's extras go back with the result: the key, the path and the autoplay ones.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(UPDATER + "broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
