/*
 * Tests the audio cache service under Robolectric against a local HTTP server that answers every
 * path with the same short byte array, typed as HTML for paths starting with /page and as audio
 * otherwise. Each test binds to the service through its LocalBinder, then drives it by direct
 * calls or by start intents, and waits on the broadcasts that the ServiceHost listener collects.
 * The last two tests use AudioCacheMap on its own to check least-recently-used eviction, merging,
 * and writing to and reading back from a stream.
 */
package com.jalvedex.songs.beehits;

import static com.jalvedex.songs.beehits.ServiceHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Command actions are this prefix plus "action.X" and broadcasts are this prefix plus
     * "broadcast.X"; extras are EXTRA plus the extra's name.
     */
    private static final String ACTION = "com.jalvedex.songs.beehits.AudioCache.";
    private static final String EXTRA = "com.jalvedex.songs.beehits.extra.";
    private static final String DOWNLOADED = ACTION + "broadcast.DOWNLOADED";
    private static final String ERROR = ACTION + "broadcast.ERROR";
    /**
     * Served as every response body, so a downloaded file can be compared byte for byte against
     * it.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Gathers every cache broadcast sent during a test; tests await one action and then clear the
     * list, so that a later await cannot match an intent left over from an earlier step.
     */
    private final List<Intent> received = ServiceHost.listen(DOWNLOADED, ERROR,
            ACTION + "broadcast.ALREADY_IN_CACHE", ACTION + "broadcast.DELETED",
            ACTION + "broadcast.STATUS_CHANGE", ACTION + "broadcast.SAVED",
            ACTION + "broadcast.LOADED");
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, and base is built from the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // An HTML content type on /page paths makes the service reject the body as non-audio,
            // which the error test relies on.
            boolean page = exchange.getRequestURI().getPath().startsWith("/page");
            exchange.getResponseHeaders().add("Content-Type",
                    page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is known up front, so the response carries a fixed Content-Length rather
            // than chunked encoding.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The service is created but not started; binding hands back its LocalBinder, through
        // which the tests call the service directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>)
                controller.get().onBind(new Intent(context, AudioCacheService.class));
        service = binder.getService();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server stops, so no download is still running
        // against a closed port.
        controller.destroy();
        server.stop(0);
    }

    private String download(String name) throws Exception {
        // The nanoTime suffix keeps each URL unique, so an item cached earlier cannot answer
        // ALREADY_IN_CACHE where DOWNLOADED is awaited.
        String url = base + name + System.nanoTime() + ".mp3";
        assertTrue(service.startDownload(url, false, false, null));
        await(received, DOWNLOADED);
        // Cleared so that the caller's next await sees only broadcasts sent after the download.
        received.clear();
        return (url);
    }

    @Test
    public void downloadsIntoTheCacheAndPlaysWhenDone() throws Exception {
        String url = base + "song" + System.nanoTime() + ".mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("PLAY"),
                PendingIntent.FLAG_IMMUTABLE);

        // Passes the autoplay intent, which the service sends once the file is in place; the PLAY
        // check below confirms it was the first broadcast.
        assertTrue(service.startDownload(url, false, true, autoplay));
        await(received, DOWNLOADED);

        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.getItemPath(url).startsWith(service.getCacheDirectory()));
        assertTrue(service.getItemPath(url).endsWith(service.getItemName(url)));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertEquals("PLAY", shadowOf(context).getBroadcastIntents().get(0).getAction());

        // Enqueuing a URL that is already cached still returns true, but it only broadcasts
        // ALREADY_IN_CACHE instead of starting another download.
        assertTrue(service.enqueueDownload(url));
        await(received, ACTION + "broadcast.ALREADY_IN_CACHE");
        // nothing is downloading, so no notification stays behind
        assertTrue(shadowOf(context.getSystemService(NotificationManager.class))
                .getAllNotifications().isEmpty());
    }

    @Test
    public void aPageInsteadOfAudioEndsInError() throws Exception {
        String url = base + "page" + System.nanoTime() + ".mp3";
        // The download here comes from a start intent carrying FROM_URI rather than a direct call,
        // with start flags 0 and start id 1.
        controller.withIntent(new Intent(ACTION + "action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 1);

        // The error message names the content type the server sent, which is how the test knows
        // the download was rejected for being HTML.
        assertTrue(await(received, ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE")
                .contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheFileOfACachedItemOnly() throws Exception {
        String url = download("delete");
        File file = new File(service.getItemPath(url));

        // The first delete returns true and removes the file; the second returns false because the
        // item is no longer cached.
        assertTrue(service.deleteCache(url));
        assertEquals(url, await(received, ACTION + "broadcast.DELETED")
                .getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertFalse(service.deleteCache(url));
    }

    @Test
    public void statusChangesAreBroadcast() throws Exception {
        // Creates item "key" with size 10 and status QUEUED; the broadcast carries the key as FILE
        // and the status name as STATUS.
        service.setItemState("key", 10, CacheItem.Status.QUEUED);

        Intent change = await(received, ACTION + "broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("key", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(10, service.getItem("key").size);
        assertTrue(service.hasItem("key"));
    }

    @Test
    public void savesTheCurrentCacheToItsFile() throws Exception {
        // Marks an item downloaded, so the saved file has something for isCached to find.
        service.setDownloadedFlag("key", true);
        Intent save = new Intent(ACTION + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c3");
        controller.withIntent(save).startCommand(0, 1);
        // The short sleep gives the save a head start before the late change arrives.
        Thread.sleep(2);
        // a change made while the saver runs is still unsaved afterwards
        service.setStatus("late", CacheItem.Status.QUEUED);

        assertEquals("c3", await(received, ACTION + "broadcast.SAVED")
                .getStringExtra(EXTRA + "FILENAME"));
        // Reads file c3 back independently of the service, to show what was actually written.
        assertTrue(AudioCacheLoader.read(context, "c3").isCached("key"));
        received.clear();
        // Because the late change left the cache modified, a save limited to changes still writes
        // and broadcasts SAVED, and awaiting it would otherwise time out.
        controller.withIntent(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        await(received, ACTION + "broadcast.SAVED");
    }

    @Test
    public void opensASavedCacheAndMergesItWithTheCurrentOne() throws Exception {
        // Capacity 10 and no eviction listener, so nothing is evicted or reported.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setDownloaded("saved", true);
        // The file is written before the service is asked to open it.
        AudioCacheSaver.write(context, "c4", saved);

        service.setCurrentCache("c4", false);
        // an item set while the file loads stays with the loaded ones
        service.setStatus("meanwhile", CacheItem.Status.QUEUED);
        // The load is asynchronous and ends with a LOADED broadcast, after which the saved items
        // and the merged item are both present.
        await(received, ACTION + "broadcast.LOADED");

        assertTrue(service.isCached("saved"));
        assertTrue(service.hasItem("meanwhile"));

        received.clear();
        // Opening a cache file that does not exist is reported with an ERROR broadcast.
        service.setCurrentCache("missing", false);
        await(received, ERROR);
    }

    @Test
    public void aDownloadForAnotherCacheIsWrittenIntoThatCache() throws Exception {
        service.setCurrentCache("c5a", false);
        String url = base + "other" + System.nanoTime() + ".mp3";
        assertTrue(service.startDownload(url, false, false, null));
        // Switching caches while the download runs does not move it: the finished item is written
        // into c5a, where the download started, not into the now-current c5b.
        service.setCurrentCache("c5b", false);

        assertEquals(url, await(received, DOWNLOADED).getStringExtra(EXTRA + "FROM_URI"));

        assertFalse(service.isCached(url));
        // Reading c5a from disk shows the service wrote that cache out after the switch.
        assertTrue(AudioCacheLoader.read(context, "c5a").isCached(url));
    }

    @Test
    public void evictsTheLeastRecentlyUsedItemAndItsFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each evicted item's URI, file path and final flag as
        // one string.
        AudioCacheMap map = new AudioCacheMap(2,
                (fromUri, filename, done) -> deleted.add(fromUri + " " + filename + " " + done));
        // The cache directory must exist before the item files can be created in it.
        new File(map.getCacheDirectory()).mkdirs();
        List<File> files = new ArrayList<>();
        for (String key : new String[] {"a", "b", "c"}) {
            map.setItemFilename(key, map.makeFilename(base + key + ".mp3"));
            File file = new File(map.getItemPath(key));
            // createNewFile returns false when the file already exists, which is also acceptable
            // here.
            assertTrue(file.createNewFile() || file.exists());
            files.add(file);
            // Touching "a" after each insert keeps it most recent: after a, b, a and c the order
            // is b, a, c, so adding the third item over capacity 2 evicts b.
            map.getItem("a");
        }

        // Exactly one eviction, of b, reported with its file path and true.
        assertEquals("[b " + files.get(1).getPath() + " true]", deleted.toString());
        assertFalse(files.get(1).exists());
        assertTrue(map.hasItem("a") && map.hasItem("c") && !map.hasItem("b"));
        // Both deletes return true only if the files still exist, which shows that the files of a
        // and c were kept.
        assertTrue(files.get(0).delete() && files.get(2).delete());
    }

    @Test
    public void mergeAndTheStreamKeepEveryItem() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemState("a", 5, CacheItem.Status.DOWNLOADED);
        map.setItemFilename("a", "a.mp3");
        map.setDownloaded("a", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        // Item "a" also exists in the other map, with size 1 and status ERROR, to show which copy
        // the merge keeps.
        other.setItemState("a", 1, CacheItem.Status.ERROR);
        other.setStatus("b", CacheItem.Status.QUEUED);
        // After the merge "a" keeps this map's filename, size 5, DOWNLOADED status and downloaded
        // flag, and "b" is added from the other map.
        map.merge(other);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writing to a byte stream and reading it into a fresh map checks that every item field
        // survives the round trip.
        map.write(out);
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));

        CacheItem a = read.getItem("a");
        assertEquals("a.mp3 5 DOWNLOADED true",
                a.filename + " " + a.size + " " + a.status + " " + a.downloaded);
        assertEquals(CacheItem.Status.QUEUED, read.getItem("b").status);
        assertFalse(read.isCached("b"));
        // Asking for an unknown key returns an item, never null.
        assertNotNull(read.getItem("none"));
    }
}
