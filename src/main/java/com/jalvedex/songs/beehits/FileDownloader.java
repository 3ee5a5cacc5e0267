/*
 * Copies the body of an HTTP response into a local file, one request at a time, and reports each
 * stage as a local broadcast. A request goes DOWNLOADING, then one PROGRESS per chunk read, then
 * DOWNLOADED or CANCELLED. A failed check or an IOException ends it with ERROR and a message
 * instead. The flag set by onDestroy is the only thing that stops a copy already running.
 */
package com.jalvedex.songs.beehits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI into EXTRA_TO_PATH over HTTP. Every broadcast carries the request's
 * extras, so the receiver can tell whose download it is.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.jalvedex.songs.beehits.extra.";
    private static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";
    private static final String EXTRA_ERROR_MSG = EXTRA + "ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA + "TOTAL_BYTES";
    private static final String BROADCAST = "com.jalvedex.songs.beehits.FileDownloader.broadcast.";

    // Set on the main thread in onDestroy, read by the copy loop.
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // IntentService keeps running the current request on its worker thread after onDestroy, so
        // this flag is what makes the copy loop stop at its next read.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            // Any 2xx passes: 200 / 100 and 206 / 100 both give 2. A 304 gives 3, and a -1 from an
            // unreadable response gives 0.
            if (code / 100 != 2) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable
                    = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                error(intent, "Unacceptable content type " + type);
                return;
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is passed on as
            // the total in every progress broadcast.
            long total = connection.getContentLength();
            long progress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(intent.getStringExtra(EXTRA_TO_PATH));
            try {
                byte[] buffer = new byte[16384];
                // The flag is checked before each read, so a cancel takes effect at the next
                // 16384-byte chunk at the latest. A read may return fewer bytes, and each read
                // sends one PROGRESS broadcast with the running total.
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    Intent progressIntent = new Intent();
                    progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                    progressIntent.putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcast("PROGRESS", intent, progressIntent);
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled copy leaves the partial file at the target path and broadcasts CANCELLED
            // instead of DOWNLOADED.
            broadcast(cancelled ? "CANCELLED" : "DOWNLOADED", intent, null);
        } catch (IOException e) {
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void error(Intent request, String message) {
        Intent extras = new Intent();
        extras.putExtra(EXTRA_ERROR_MSG, message);
        broadcast("ERROR", request, extras);
    }

    private void broadcast(String name, Intent request, Intent extras) {
        Intent broadcastIntent = new Intent(BROADCAST + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first, so the progress or error extras overwrite any key of
        // the same name.
        broadcastIntent.putExtras(request);
        if (extras != null) {
            broadcastIntent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
