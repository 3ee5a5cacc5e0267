/*
 * Runs on the IntentService worker thread and turns a saved cache file back into a live
 * AudioCacheMap for AudioCacheService. It then reports the outcome as a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR. AudioCacheUpdater also uses the static read when
 * no cache is registered.
 */
package com.jalvedex.songs.beehits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file named EXTRA_FILENAME into a new cache and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.jalvedex.songs.beehits.extra.FILENAME";
    private static final String BROADCAST
            = "com.jalvedex.songs.beehits.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The stream is opened before the try, so a missing file throws FileNotFoundException with
     * nothing to close. The map has no delete listener, so items past the default capacity are
     * dropped while reading and their files are deleted silently.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        InputStream in = context.openFileInput(filename);
        try {
            cache.read(in);
        } finally {
            in.close();
        }
        return (cache);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The request's extras go back with the result, EXTRA_MERGE_AND_DELETE among them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
