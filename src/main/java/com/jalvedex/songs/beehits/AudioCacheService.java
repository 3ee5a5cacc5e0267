/*
 * Keeps one in-memory AudioCacheMap as the current cache, plus a static name-to-map registry
 * shared by every instance in the process, and turns start commands and bound calls into work for
 * helper services: FileDownloader fetches URLs, AudioCacheSaver and AudioCacheLoader write and
 * read cache files, AudioCacheUpdater records downloads for caches other than the current one, and
 * FileDeleter removes files. Results come back as local broadcasts to four receivers registered in
 * onCreate. They update item status, the pending URL set and the active download count, then
 * re-broadcast this service's own events. The foreground notification starts when a download is
 * handed off, and stops, after saving unsaved changes, when the count returns to zero.
 */
package com.jalvedex.songs.beehits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 This service wraps one AudioCacheMap to keep track of downloaded audio
 files, and handles downloads as well as loading and saving of caches.
 Each cache is registered under its file name; only one is current
 at a time.

 Loading, saving and downloading are done by separate services.
 */
public class AudioCacheService extends Service implements StatusListener {
    // Caches registered by file name.
    @Nullable
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Name of the file the loader or saver is working on, or an empty string when that helper is
     * idle. onCreate, onDestroy and the result receivers reset them to "". startSaver and
     * loadCache compare against them so the same file is not handed to the same helper twice while
     * a run is in progress.
     */
    @Nullable
    private String loaderFileName, saverFileName;
    /**
     * Used as the file name when ACTION_SAVE_CACHE or ACTION_LOAD_CACHE carries none. Downloader
     * broadcasts are compared with it to decide whether a result belongs to the current map. Only
     * setCurrentCache assigns it, so it can become null or empty if that method is given such a
     * name.
     */
    @Nullable
    String currentCacheName = "";  // cache used by default
    /**
     * A load asked for while the same file was being saved. The saver receiver starts it once the
     * save ends with SAVED, CANCELLED or ERROR, and then clears it back to "".
     */
    @NonNull
    private String pendingFileName = "";
    /**
     * Compared by hasUnsavedChanges(). lastChangeTime is set on every status change and after a
     * load. lastSavedTime is set only when the saver reports success for saverFileName, to the time
     * that save began.
     */
    private long lastChangeTime, lastSavedTime;  // change and save times of the current cache
    /**
     * Copied into lastSavedTime when the save succeeds, so the saved state dates from the start of
     * the save rather than its end.
     */
    private long saverStartTime;  // when the running save began
    @Nullable
    private AudioCacheLoaderReceiver loaderReceiver;
    @Nullable
    private AudioCacheSaverReceiver saverReceiver;
    @Nullable
    private AudioCacheUpdaterReceiver updaterReceiver;
    @Nullable
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URLs handed to FileDownloader or reported by it as downloading. The set is created lazily in
     * addPending and set back to null whenever it empties, so every reader checks for null first.
     * isPending reads it so startDownload does not queue a URL twice.
     */
    @Nullable
    private Set<String> pendingUrls;

    @NonNull
    LocalBroadcastManager localBroadcastManager;
    @Nullable
    private NotificationManager notificationManager;
    @Nullable
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised only in showForegroundNotification. It is lowered by final downloader and updater
     * results and clamped at 0. Reaching 0 saves the current cache if it changed and leaves the
     * foreground state.
     */
    private int activeDownloads;
    // optional listener for status changes
    private StatusCallback listener;

    /**
     * Capacity passed to each AudioCacheMap this service creates: in the cacheMap field
     * initializer, in onCreate and in setCurrentCache.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Counts one more download and promotes the service to the foreground. Every call uses the
     * same notification id, and the progress updates post under that id too, so there is a single
     * download notification however many downloads are running.
     */
    private void showForegroundNotification(@NonNull Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored, and a null cache removes the entry for that name. The map
     * is static and created on first use, so registrations persist for the life of the process,
     * across service instances. ConcurrentHashMap also rejects null keys and values, which the
     * checks here keep out.
     */
    public static void registerCache(@Nullable String filename,
                                     @Nullable AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (cache != null) {
                    cachesByName.put(filename, cache);
                } else {  // delete the cache from the map
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Writes the boolean "notfound_" + filename = true into the private preferences named
     * "AudioCacheService". apply() commits in memory at once and writes to disk in the background.
     * A null or empty name writes nothing. Within this class the flag is only written.
     */
    private static void markNotFound(@NonNull Context context,
                                     @Nullable String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs
                    = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a file that is already being saved.
     * The intent carries only the file name, so the map is registered under that name first; that
     * makes it reachable through the static getCache by the same name.
     */
    private void startSaver(@Nullable String filename,
                            @Nullable AudioCacheMap cache) {
        if (filename != null && filename.length() > 0
                && cache != null && !filename.equals(saverFileName)) {
            Intent saverIntent = new Intent(this,
                    AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra(
                    EXTRA_FILENAME, filename);
            saverFileName = filename;
            // Taken before the saver starts. A status change after this moment gives
            // lastChangeTime a later value than the lastSavedTime that a successful save records,
            // so that change still counts as unsaved.
            saverStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on API 26 and above and plain startService
            // below.
            ContextCompat
                    .startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is registered under the name.
     */
    @Nullable
    public static AudioCacheMap getCache(
            @Nullable String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0
                && cachesByName != null) {
            result = cachesByName.get(filename);
        }
        return (result);
    }

    /**
     * Saves the current map under currentCacheName only when something changed since the last
     * successful save. For example, lastChangeTime 5000 and lastSavedTime 4000 start a save; if
     * both are 4000, nothing happens. startSaver still skips an empty name, a null map, or a save
     * of the same file already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentCacheName, cacheMap);
        }
    }

    /**
     * Sent when startDownload finds the item already downloaded and its file present on disk, so
     * listeners can use the existing path without a download.
     */
    private void broadcastAlreadyInCache(@Nullable String fromUri,
                                         @Nullable String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Both times start at 0, so a fresh service reports no unsaved changes until a status change
     * or a load sets lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSavedTime);
    }

    // Constants for passing data within intents.
    private static final String ACTION = "com.jalvedex.songs.beehits.AudioCache.";
    /**
     * These extra keys are also read back from helper broadcasts. For example, EXTRA_FROM_URI,
     * EXTRA_TO_PATH and EXTRA_AUDIO_CACHE_FILENAME come from FileDownloader results, and EXTRA_KEY
     * and EXTRA_PATH come from AudioCacheUpdater results.
     */
    private static final String EXTRA = "com.jalvedex.songs.beehits.extra.";
    private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    private static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";
    private static final String EXTRA_ERROR_MSG = EXTRA + "ERROR_MESSAGE";
    private static final String EXTRA_OVERWRITE = EXTRA + "OVERWRITE";
    private static final String EXTRA_AUTOPLAY = EXTRA + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA + "AUTOPLAY_INTENT";
    private static final String EXTRA_ONLY_IF_CHANGED = EXTRA + "ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = EXTRA + "MERGE_AND_DELETE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA + "ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = EXTRA + "TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = EXTRA + "KEY";
    private static final String EXTRA_PATH = EXTRA + "PATH";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA + "TOTAL_BYTES";
    /**
     * ACTION_* values are accepted by onStartCommand. BROADCAST_* values are this service's own
     * local broadcasts to its clients.
     */
    private static final String ACTION_SET_ITEM = ACTION + "action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = ACTION + "action.DOWNLOAD";
    private static final String ACTION_DELETE = ACTION + "action.DELETE";
    private static final String ACTION_SAVE_CACHE = ACTION + "action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = ACTION + "action.LOAD_CACHE";
    private static final String ACTION_START = ACTION + "action.START";
    private static final String BROADCAST_ERROR = ACTION + "broadcast.ERROR";
    private static final String BROADCAST_LOADED = ACTION + "broadcast.LOADED";
    private static final String BROADCAST_SAVED = ACTION + "broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = ACTION + "broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADED = ACTION + "broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = ACTION + "broadcast.DOWNLOADING";
    private static final String BROADCAST_ALREADY_IN_CACHE = ACTION + "broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DELETED = ACTION + "broadcast.DELETED";
    private static final String BROADCAST_STATUS_CHANGE = ACTION + "broadcast.STATUS_CHANGE";
    private static final String EXTRA_STATUS = EXTRA + "STATUS";
    private static final String EXTRA_FILE = EXTRA + "FILE";
    // Broadcasts and actions of the helper services.
    private static final String DOWNLOADER = "com.jalvedex.songs.beehits.FileDownloader.";
    private static final String DOWNLOADER_DOWNLOADED = DOWNLOADER + "broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = DOWNLOADER + "broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = DOWNLOADER + "broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = DOWNLOADER + "broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = DOWNLOADER + "broadcast.ERROR";
    private static final String SAVER = "com.jalvedex.songs.beehits.AudioCacheSaver.";
    private static final String SAVER_SAVED = SAVER + "broadcast.SAVED";
    private static final String SAVER_CANCELLED = SAVER + "broadcast.CANCELLED";
    private static final String SAVER_ERROR = SAVER + "broadcast.ERROR";
    private static final String LOADER = "com.jalvedex.songs.beehits.AudioCacheLoader.";
    private static final String LOADER_LOADED = LOADER + "broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = LOADER + "broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = LOADER + "broadcast.CANCELLED";
    private static final String LOADER_ERROR = LOADER + "broadcast.ERROR";
    private static final String UPDATER = "com.jalvedex.songs.beehits.AudioCacheUpdater.";
    private static final String UPDATER_SET_DOWNLOADED = UPDATER + "action.SET_DOWNLOADED";
    private static final String UPDATER_SAVED = UPDATER + "broadcast.SAVED";
    private static final String UPDATER_CANCELLED = UPDATER + "broadcast.CANCELLED";
    private static final String UPDATER_ERROR = UPDATER + "broadcast.ERROR";
    /**
     * Used both to create the channel on API 26 and above and to build every download
     * notification, so the two must keep the same value.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    // reports status changes of cache items
    private StatusCallback mapCallback = new StatusCallback() {
        @Override
        public void onStatusChanged(@Nullable String fromUri, CacheItem.Status status) {
            // Every item status change marks the current cache as changed, which is what makes
            // hasUnsavedChanges true. The status is sent by its enum name, so receivers can
            // rebuild it with CacheItem.Status.valueOf. The optional listener is called after the
            // broadcast.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE, fromUri);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Saves the current map under any given name, which may differ from currentCacheName. A null
     * or empty name does nothing.
     */
    final void saveCache(@Nullable String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has cleared it.
     * Changes that fire the map's statusCallback also update lastChangeTime.
     */
    public final void setItemSize(@Nullable String fromUri,
                                  int bytes) {
        if (cacheMap != null) {
            cacheMap.setItemSize(fromUri, bytes);
        }
    }

    public final void setItemState(@Nullable String fromUri,
                                   int bytes,
                                   CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setItemState(fromUri, bytes, state);
        }
    }

    public final void setStatus(@Nullable String fromUri,
                                CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Also called by the updater receiver, with the path that AudioCacheUpdater reports for a
     * download recorded in another cache.
     */
    final void broadcastDownloaded(@Nullable String fromUri,
                                   @Nullable String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A name with no registered map gets a new empty map, which is registered and then loaded; the
     * previous current map is replaced without being carried over. A name already registered
     * reuses that map and gives it this service's listeners. When loading, the current map is
     * passed to its merge method first. With a null or empty name, registering and loading both do
     * nothing, but the new empty map still becomes current.
     */
    final void setCurrentCache(@Nullable String filename, boolean loading) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {  // new cache
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
            // The constructor takes only the delete listener, so the status callback has to be
            // attached separately; without it, changes to the new map would not reach
            // lastChangeTime or the broadcasts.
            cacheMap.statusCallback = mapCallback;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {  // cache already used and registered
            cache.deleteListener = mapListener;
            cache.statusCallback = mapCallback;
            // merge the previously registered cache with current
            if (loading && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentCacheName = filename;
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or handed to
     * FileDownloader. Returns false when there is no map, the URI is null or empty, or there is no
     * connection. The foreground notification is posted, and activeDownloads raised, only when the
     * download is handed to FileDownloader.
     */
    public final boolean startDownload(@Nullable String fromUri,
                                       boolean overwrite, boolean autoplay,
                                       @Nullable PendingIntent autoplayIntent) {
        // already being downloaded
        if (isPending(fromUri)) {
            // A URL already handed off counts as success, so a repeated request neither starts a
            // second download nor raises activeDownloads again.
            return (true);
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Reusing a cached item needs both the map's flag and the file on disk. If the file is
            // gone, the code falls through and downloads it again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                final String filename = cacheMap.getItemPath(fromUri);
                if ((new File(filename)).exists()) {
                    // already cached
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, filename);
                    return (true);
                }
            }
            // With no connection the method returns false and the item's status is left as it was.
            if (ConnectivityUtil.isConnected()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                (new File(cacheMap.getCacheDirectory())).mkdirs();
                // The new file name is stored in the map before the intent is built, so
                // getItemPath below returns the target path for this download.
                String filename = cacheMap.makeFilename(fromUri);
                cacheMap.setItemFilename(fromUri, filename);
                // downloadIntent downloads from the URL to the file specified.
                Intent downloadIntent = new Intent(this,
                        FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH,
                        cacheMap.getItemPath(fromUri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The downloader receiver reads this key back from FileDownloader's broadcasts and
                // compares it with currentCacheName, so a result can still be matched to its cache
                // after the current cache has changed.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentCacheName);
                downloadIntent.putExtra(EXTRA_TIMESTAMP,
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT,
                            autoplayIntent);
                }
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> typeBlacklist = new ArrayList<>();
                // MIME types that are not accepted as audio
                typeBlacklist.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        EXTRA_UNACCEPTABLE_MIME_TYPES,
                        typeBlacklist);
                // The shared builder keeps whatever text it was last given, so the text is cleared
                // here; otherwise a new download would show the previous file name.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The service enters the foreground before the download starts. addPending runs
                // last, after which isPending makes any further request for this URL return true
                // early.
                showForegroundNotification(notification);
                startService(downloadIntent);
                addPending(fromUri);
                return (true);
            }
        }
        return (false);
    }

    @NonNull
    public final String getCacheDirectory() {
        // Returns "" when there is no current map, for example after onDestroy.
        return (cacheMap != null ? cacheMap.getCacheDirectory() : "");
    }

    /**
     * Skipped while the same file is already loading. loaderFileName is reset when the loader
     * reports a result for it. While the same file is being saved, it waits in pendingFileName.
     */
    final void loadCache(@Nullable String filename) {
        if (filename != null && filename.length() > 0
                && filename.equals(saverFileName)) {
            // The load is deferred rather than run alongside a save of the same file. The saver
            // receiver starts it when the save ends.
            pendingFileName = filename;
        } else if (filename != null && filename.length() > 0
                && !filename.equals(loaderFileName)) {
            Intent loaderIntent = new Intent(this,
                    AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loaderFileName = filename;
            startService(loaderIntent);
            // This file is now loading, so it no longer needs to wait as the deferred load.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    final void broadcastDeleted(@Nullable String fromUri,
                                @Nullable String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public final void setDownloadedFlag(@Nullable String fromUri,
                                        boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * A generic error with an empty EXTRA_FILE and no message, used when a helper reports failure
     * without usable text.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Callers in this class pass the item URI as filename, so EXTRA_FILE can hold a URI rather
     * than a path.
     */
    final void broadcastErrorMessage(@Nullable String filename,
                                     @Nullable String errorMsg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MSG, errorMsg);
        broadcastIntent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns false for a null URI or while no URL is pending, because the set is null then.
     */
    final boolean isPending(@Nullable String fromUri) {
        return (pendingUrls != null && fromUri != null
                && pendingUrls.contains(fromUri));
    }

    /**
     * Shorthand for startDownload with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean enqueueDownload(@Nullable String fromUri) {
        return (startDownload(fromUri, false, false, null));
    }

    /**
     * fromUri is the item key, as in startDownload. Returns true as soon as a cached item is
     * found. The file deletion itself runs later in FileDeleter, and the
     * map is updated from its callback.
     */
    public final boolean deleteCache(@Nullable String fromUri) {
        // changes are only made when connected
        if (cacheMap != null && fromUri != null && fromUri.length() > 0
                && ConnectivityUtil.isConnected() && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getItemPath(fromUri);
            // An item with an empty path changes nothing, yet the method still returns true.
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    // The callback runs after the deletion. On success the item is marked not
                    // downloaded and READY, and a deleted broadcast is sent; on failure an error
                    // with the localized message is sent instead.
                    new FileDeleter(
                            new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(
                                        boolean success) {
                                    if (success) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri,
                                                CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }
                    ).execute(path);
                } else {
                    // The file is already gone, so the item is reset at once and no deleted
                    // broadcast is sent.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            } // filename not empty
            return (true);
        } else {
            return (false);
        }
    }

    /**
     * Never returns null: CacheItem.empty() stands in when there is no current map.
     */
    @NonNull
    public final CacheItem getItem(@Nullable String fromUri) {
        if (cacheMap != null) {
            return (cacheMap.getItem(fromUri));
        } else {
            return (CacheItem.empty());
        }
    }

    public final boolean hasItem(@Nullable String fromUri) {
        if (cacheMap != null) {
            return (cacheMap.hasItem(fromUri));
        } else {
            return (false);
        }
    }

    /**
     * Returns false when there is no map, as hasItem does; getItemPath and getItemName return ""
     * in that case.
     */
    public final boolean isCached(@Nullable String fromUri) {
        if (cacheMap != null) {
            return (cacheMap.isCached(fromUri));
        } else {
            return (false);
        }
    }

    @NonNull
    public final String getItemPath(@Nullable String fromUri) {
        if (cacheMap != null) {
            return (cacheMap.getItemPath(fromUri));
        } else {
            return ("");
        }
    }

    @NonNull
    public final String getItemName(@Nullable String fromUri) {
        if (cacheMap != null) {
            return (cacheMap.getItemName(fromUri));
        } else {
            return ("");
        }
    }

    /**
     * Sent after a plain load of the current cache and after a merge-and-delete load, always with
     * the loaded file name.
     */
    final void broadcastLoaded(@Nullable String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by loader and saver cancellations; the file name tells listeners which one ended.
     */
    final void broadcastCancelled(@Nullable String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // reports the result of deleting cached files.
    private AudioCacheMap.DeleteListener mapListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleted(@Nullable String fromUri,
                                      @Nullable String filename, boolean deleted) {
                    // Called by the map when it deletes a file itself. A failure reaches listeners
                    // as an error whose EXTRA_FILE is the item URI and whose message names the
                    // path.
                    if (deleted) {
                        broadcastDeleted(fromUri, filename);
                    } else {
                        broadcastErrorMessage(fromUri,
                                getString(R.string.unable_to_delete_file, filename));
                    }
                }
            };
    // Access to the current cache map.
    // Each call should obtain the up-to-date reference.
    @Nullable
    AudioCacheMap cacheMap =
            new AudioCacheMap(getDefaultCapacity(), mapListener);

    /////////////////////////////////////////////////////////////
    // binding
    /////////////////////////////////////////////////////////////
    @Nullable
    @Override
    public IBinder onBind(@NonNull Intent intent) {
        // Each bind gets a new LocalBinder that wraps this service instance.
        return (new LocalBinder<>(this));
    }

    @Override
    public boolean onUnbind(@NonNull Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return (true);
    }

    /////////////////////////////////////////////////////////////
    // service lifecycle
    /////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before anything broadcasts, since mapCallback and every broadcast helper use
        // this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and above. This one is low importance and
        // hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        
        // The cacheMap field initializer runs after mapListener is set, because it is declared
        // later, so the initial map already has the delete listener. The status callback is not
        // part of the constructor, so it is attached here.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        cacheMap.statusCallback = mapCallback;
        // Each receiver is registered only if its field is null, and onDestroy sets the fields
        // back to null, so every receiver is registered once per service life.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // register for saver results
            IntentFilter filter = new IntentFilter
                    (SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Marks the saver as idle, so the first startSaver call is not mistaken for a
                // repeat of a running save.
                saverFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // register for loader results
            IntentFilter filter = new IntentFilter
                    (LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // register for notifications from AudioCacheUpdater so we
            // know if items were downloaded to caches other than the current one.
            IntentFilter filter = new IntentFilter
                    (UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper result can change state while the service is
        // shutting down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save is started before the map is detached. startSaver registers the map under its
        // name, so it stays reachable through getCache after this service drops its reference.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        // After this, the item getters return their defaults and the setters do nothing.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(@NonNull Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(@NonNull Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // ACTION_START only makes sure the service is created, and with it the receivers
        // registered in onCreate.
        if (action.equals(ACTION_START)) {
            // nothing to do - set up in onCreate above.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing file name falls back to the current cache. If currentCacheName
            // is also empty, the name stays empty and startSaver does nothing.
            if ((filename == null || filename.length() == 0)
                    && currentCacheName != null && currentCacheName.length() > 0) {
                // use the default cache
                filename = currentCacheName;
            }
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when
            // lastChangeTime is later than lastSavedTime, for example 5000 against 4000.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)
                    || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Uses the same fallback to currentCacheName as the save action, before loadCache
            // applies its own checks for a running load or save.
            if ((filename == null || filename.length() == 0)
                    && currentCacheName != null && currentCacheName.length() > 0) {
                // use the default cache
                filename = currentCacheName;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // downloadIntent downloads from the URL to the file specified.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent
                    = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // request arrives.
        return (Service.START_NOT_STICKY);
    }

    @NonNull
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so the start-of-download notification and each progress update
        // change the same builder. Ongoing, alert-once and no timestamp keep repeated progress
        // posts quiet.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return (notificationBuilder);
    }

    /**
     * ArraySet ignores duplicates, so a URL added both when queued and on the DOWNLOADING
     * broadcast is stored once.
     */
    private void addPending(@Nullable String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /////////////////////////////////////////////////////////////
    // broadcast receivers for the helper services
    /////////////////////////////////////////////////////////////
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull Context context,
                @NonNull Intent intent) {
            String action = intent.getAction();
            String cache = intent.getStringExtra(
                EXTRA_AUDIO_CACHE_FILENAME);
            // For example, a broadcast naming the cache "songs" while currentCacheName is "songs"
            // gives true. After switching to another cache it gives false, and the event is still
            // applied to the current map only if that map holds the URI.
            final boolean isCurrent = (cache != null
                && cache.equals(currentCacheName));
            // The URI is also added to the pending set here, so a download that FileDownloader
            // reports as running blocks new requests for it. This path does not raise
            // activeDownloads.
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                final String fromUri = intent.getStringExtra(
                    EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                    && (isCurrent || cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra(
                        EXTRA_TO_PATH);
                    // mark as pending so it isn't enqueued again
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // A separate if, but an intent has one action, so at most one of these branches runs.
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                final String fromUri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(
                                EXTRA_TO_PATH);
                        // it downloaded fine - mark it as cached
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay runs only after the item is marked downloaded. A PendingIntent
                        // that was cancelled meanwhile is skipped without error.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY,
                                false)) {
                            // the download is done, do any other requested tasks.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        // Read before the URI is removed from the pending set, because removing it
                        // first would make isPending false and the count would never come down.
                        boolean adjustCount = (isCurrent || isPending(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // When the last active download finishes, the count is clamped at 0, the
                        // current cache is saved if it changed, and stopForeground(true) removes
                        // the notification.
                        if (adjustCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache goes to AudioCacheUpdater with the cache name,
                    // the key and the path. If the current map also holds the URI, the branch
                    // above has already updated it, so both caches record the download.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(
                            EXTRA_TO_PATH);
                        if (cache != null && !cache.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                UPDATER_SET_DOWNLOADED,
                                null, getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast are copied, then the
                                // cache name, key and path are set over them.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(
                                EXTRA_AUDIO_CACHE_FILENAME,
                                cache);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat
                                    .startForegroundService(
                                            AudioCacheService.this,
                                            updaterIntent);
                        }
                    }
                }
            } else if (DOWNLOADER_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        // Both counts default to 0 when absent. The int casts keep only the low 32
                        // bits of the long values.
                        long progress = intent.getLongExtra(
                                EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(
                                EXTRA_TOTAL_BYTES, 0);
                        String filename =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        // show only the last path segment
                        if (filename == null) {
                            filename = "";
                        } else {
                            // For example, "/data/cache/a.mp3" has its last '/' at index 11, so
                            // the text becomes "a.mp3". A backslash is looked for only when the
                            // path has no '/'.
                            int index = filename.lastIndexOf('/');
                            if (index < 0) {
                                index = filename.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filename = filename.substring(index + 1);
                            }
                        }
                        Notification notification
                                = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the foreground notification id replaces that notification
                        // rather than adding a second one.
                        notificationManager.notify(
                                R.id.audio_download_notification, notification);
                    }
                }
            } else if (DOWNLOADER_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        // Same bookkeeping as a finished download, with the status set to
                        // CANCELLED and no broadcast to clients.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (DOWNLOADER_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        // A message from the downloader is passed on when present; otherwise the
                        // generic error is sent. The count is then lowered as for a cancellation.
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMsg = intent.getStringExtra(EXTRA_ERROR_MSG);
                        if (errorMsg != null && errorMsg.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MSG, errorMsg);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull Context context,
                @NonNull Intent intent) {
            String action = intent.getAction();
            // Results for downloads that the downloader receiver handed to AudioCacheUpdater,
            // keyed by EXTRA_KEY and EXTRA_PATH as set on that updater intent.
            if (UPDATER_SAVED.equals(action)) {
                final String fromUri = intent.getStringExtra(
                    EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra(
                        EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        // the download is done, do any other requested tasks.
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // Read before the removal below, for the same reason as in the downloader
                    // receiver.
                    boolean adjustCount = isPending(fromUri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // Both branches send the downloaded broadcast; only a URI that was still
                    // pending lowers the active count and can end the foreground state.
                    if (adjustCount) {
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if (UPDATER_CANCELLED.equals(action)) {
                // The item belongs to another cache, so no status changes and no broadcast is
                // sent; only a pending URI affects the count.
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_ERROR.equals(action)) {
                // Handled the same way as a cancellation: only a pending key lowers the count, and
                // nothing is broadcast.
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each result is matched against saverFileName, so results for any other file are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull Context context,
                @NonNull Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                if (filename != null && filename.equals(saverFileName)) {
                    // Changes made while the save ran stay unsaved.
                    lastSavedTime = saverStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // The saver is marked idle before the deferred load starts; otherwise
                    // loadCache would see the file as still being saved and defer it again.
                    saverFileName = "";
                    if (pendingFileName != null && pendingFileName.length()
                            > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                if (filename != null && filename.equals(saverFileName)) {
                    // A cancelled or failed save leaves lastSavedTime as it was, so the changes
                    // still count as unsaved and the next saveIfChanged starts another save.
                    broadcastCancelled(filename);
                    saverFileName = "";
                    if (pendingFileName != null && pendingFileName.length()
                                > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
            } else if (SAVER_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                if (filename != null && filename.equals(saverFileName)) {
                    broadcastError();
                    saverFileName = "";
                    if (pendingFileName != null && pendingFileName.length()
                                > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull Context context,
                @NonNull Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean done = false;
                    // Merge-and-delete applies only to a file other than the current cache that
                    // has a map registered under its name. That map takes this service's
                    // listeners, has the current map passed to its merge method, becomes the
                    // current map under currentCacheName, and loses its own name in the registry.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentCacheName)) {
                            AudioCacheMap fromCache = getCache(filename);
                            if (fromCache != null) {
                                if (fromCache != null) {
                                    // merge the current cache into the loaded one
                                    fromCache.deleteListener = mapListener;
                                    fromCache.statusCallback = mapCallback;
                                    if (fromCache != cacheMap
                                            && cacheMap != null) {
                                        fromCache.merge(cacheMap);
                                    }
                                    cacheMap = fromCache;
                                    registerCache(currentCacheName, cacheMap);
                                }
                                // the merged file is no longer needed
                                File fromFile = getFileStreamPath(filename);
                                final String fromPath = fromFile.getAbsolutePath();
                                if (fromFile.exists()) {
                                    new FileDeleter(
                                        new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleted(
                                                boolean success) {
                                                // failures are ignored
                                            }
                                        }
                                    ).execute(fromPath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0
                                        && cachesByName != null) {
                                    cachesByName.remove(filename);
                                }
                                done = true;
                            }
                        }
                        if (done) {
                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentCacheName)) {
                        // loaderFileName is cleared only after this call. If no map is registered
                        // under the name, setCurrentCache calls loadCache again, which sees the
                        // same file still loading and does not start a second load.
                        setCurrentCache(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // A load counts as a change, so the loaded map is saved again on the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loaderFileName = "";
                    } else if (filename.equals(loaderFileName)) {
                        loaderFileName = "";
                    }
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                if (filename != null && filename.equals(loaderFileName)) {
                    broadcastCancelled(filename);
                    loaderFileName = "";
                }
            } else if (LOADER_FILE_NOT_FOUND.equals(action)) {
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // For merge-and-delete the missing file is only flagged in preferences. No error
                // is sent and loaderFileName is left as it was.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loaderFileName)) {
                    broadcastError();
                    loaderFileName = "";
                }
            } else if (LOADER_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // Loader errors during merge-and-delete are not reported. Other errors are
                // reported only for the file the loader was started with.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null
                            && filename.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

}
