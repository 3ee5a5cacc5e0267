/*
 * Saves a cache registered with AudioCacheService to the app-private file of the same name,
 * running as a foreground IntentService. It answers with a local broadcast ending in SAVED or
 * ERROR that echoes the request's extras. AudioCacheUpdater reuses its showNotification and write
 * helpers.
 */
package com.jalvedex.songs.beehits;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under EXTRA_FILENAME to the app's file of that name. Started in the
 * foreground by AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.jalvedex.songs.beehits.extra.FILENAME";
    private static final String BROADCAST = "com.jalvedex.songs.beehits.AudioCacheSaver.broadcast.";
    // The channel that AudioCacheService creates.
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification that a service started by startForegroundService owes.
     */
    static void showNotification(Service service) {
        // Uses R.id.audio_cache_notification as the notification id. On Android 8 and later the
        // channel must already exist for the notification to appear.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name rather than appending, and the
        // stream is closed even when writing fails.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            cache.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before the first intent is handled, so the foreground
        // call is made before any work starts.
        showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR when no cache is registered under the name or when writing throws.
        String result = "ERROR";
        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
