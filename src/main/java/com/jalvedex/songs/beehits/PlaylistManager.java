/*
 * Keeps one current playlist in a static field and changes it through load, expand and save
 * requests, each ending in a local broadcast. A load reads a JSON file and accepts it only if the
 * file is young enough. An expand replaces the current playlist with one built from resource
 * string arrays and may save it afterwards, and a save writes the current playlist out. Cancel
 * flips flags on the PlaylistFile or PlaylistExpander the worker is using, and after the work
 * returns the worker checks those flags to pick a CANCELLED status.
 */
package com.jalvedex.songs.beehits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread.
 * Cancel is picked up in onStartCommand on the main thread, so it can reach work that is already
 * running. Status is persisted to SharedPreferences so the static query methods can read it
 * without a service instance.
 */
public class PlaylistManager extends IntentService {

    // ACTIONS
    private static final String
            EXTRA_PREFIX = "com.jalvedex.songs.beehits.";
    private static final String
            ACTION_PREFIX = EXTRA_PREFIX + "Audioplayer_1587384738_787b4b8f70.PlaylistManager.";
    private static final String
            BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * The requests this service accepts. Load, expand and save run in onHandleIntent; cancel does
     * its work in onStartCommand and does nothing once it reaches the worker.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Result broadcasts, sent with CATEGORY_DEFAULT through LocalBroadcastManager. LOADED carries
     * the file name and playlist id, NOT_LOADED the file name and status, EXPANDED the id and
     * SAVED the file name. ERROR carries the status plus whichever of file name and id is known.
     */
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    // EXTRAS
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String
            EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * In this class only newLoadIntent sets it. An intent without it gets the one-day default in
     * onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * PREF_PREFIX names the SharedPreferences file and PREF_STATUS is the key holding the status
     * name; the stored value survives the service ending.
     */
    private static final String PREF_PREFIX = EXTRA_PREFIX + "Audioplayer_1587384738_787b4b8f70.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * The status of the request being handled. It is volatile because broadcastError reads it on
     * the worker thread while onDestroy reads it on the main thread.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These are written from the main thread (onStartCommand, onDestroy) and read on the worker
     * thread, hence volatile. Once cancelRequested is set, it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelRequested;
    /**
     * A new object is made for every load, expand or save, so a cancel reaches only the most
     * recent one.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that makes this service load a Playlist from the given file.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        // The explicit component together with the action makes this intent start only this
        // service.
        Intent ret = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 disables the age check in loadPlaylist.
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * Returns the playlist only when the load finished LOADED and the file is young enough;
     * otherwise it returns null, with the status FRESH, STALE, NOT_FOUND or ERROR_LOADING telling
     * why. A load stopped early by a cancel leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before the file is opened, so the age is measured from the
                // start of the load.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!playlistFile.isBusy()) {
                    boolean playlistIsLoaded = playlistFile.state
                            == Playlist.PlaylistFile.PlaylistFileState.LOADED;

                    if (playlistIsLoaded) {
                        long age = currentTimeMillis - playlistFile.lastModified;
                        // Example: maxAgeMillis 86,400,000 and a file modified 2 h ago gives age
                        // 7,200,000, which is accepted. A negative age (timestamp in the future)
                        // is rejected unless maxAgeMillis <= 0.
                        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                            playlist = new Playlist(playlistFile, this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService receives the playlist here, before onHandleIntent's
                            // cancel check and before the static field is set.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException ffe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored status on every call, so it works with no service running; it returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREF_PREFIX,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // The stored string must be an exact PlaylistStatus constant name, or valueOf throws
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, status.name()));
        }

        return status;
    }

    /**
     * All request actions and broadcast actions of this service begin with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets code outside the service supply the playlist that later expand and save requests work
     * on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Writes the playlist through a fresh PlaylistFile. On success the status moves from SAVING to
     * SAVED and ACTION_PLAYLIST_SAVED carries the file name. On any failure, an IOException from
     * the write included, the status becomes ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name falls through to ERROR_SAVING plus an error
        // broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the field and the stored value in step. commit() writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum name, which is the string getStatus passes to valueOf.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The file name and playlist id are added only when non-null, so receivers must allow for
     * either extra to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These static checks read the stored status, not the instance field, so they can answer from
     * any context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may end
        // with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    ///
    /// service lifecycle
    ///

    public PlaylistManager() {
        // The name is given to the worker thread.
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any request is handled, so every broadcast helper can rely on this
        // field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file write can finish. Only a load or save still
        // marked busy on the file is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING
                        || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING)) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        // IntentService lets the current request keep running on its worker thread after
        // onDestroy, so marking the expander cancelled is what stops its loop between tracks.
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.EXPANDING
                        || playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    ///
    /// service
    ///

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before anything else, so the static isLoading check answers true while
                // the file is being read.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms (one day).
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty name skips the load and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Checked before the result, so a cancel wins even if a playlist was built. A
                    // file still busy after load also counts as cancelled.
                    if (cancelRequested
                            || (playlistFile != null && playlistFile.isBusy())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // successful
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is handed on, so receivers calling
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel. The status is
                        // then STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the load ended
                        // without finishing. Example: with the one-day default, a file modified
                        // two days ago gives STALE; the max age of 0 from newLoadIntent never
                        // does.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Needs a playlist left by an earlier load, an earlier expand or
                // setLoadedPlaylist. Without one, the request ends with ERROR_EXPANDING and
                // carries no ids.
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field. It keeps the pre-expansion playlist, while
                // the static field is replaced with the expanded result.
                Playlist loadedPlaylist = getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    Playlist playlist = null;

                    String loadedPlaylistId = loadedPlaylist.id;
                    // Missing ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test. savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveOutputPlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and folder only,
                            // so the expanded playlist holds just the tracks from the four arrays
                            // and not the loaded playlist's own tracks.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsArrayResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesArrayResId);

                                // The descriptive fields are copied from the loaded playlist so
                                // that build() carries them into the result.
                                playlistExpander.name = loadedPlaylist.name;
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.trackType = loadedPlaylist.trackType;
                                playlistExpander.extra = loadedPlaylist.extra;

                                // Runs on the worker thread. A cancel from onStartCommand stops
                                // the loop between tracks, and build() still makes a playlist from
                                // the tracks added so far.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (playlist != null) {
                        // successful
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService and the static field both receive the expanded playlist
                        // before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the expanded broadcast, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveOutputPlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached whenever no playlist was built and the expander, if there is
                        // one, is not cancelled.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever playlist the static field holds; savePlaylist sets SAVING again
                // itself.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so this reaches
            // a load or expand already running on the worker thread. stopSelf() leads to
            // onDestroy, which cancels any expander still pending or expanding.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                // Unlike onDestroy, this marks the file CANCELLED whatever its current state.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent. Without it, no request would ever
        // be handled.
        return super.onStartCommand(intent, flags, startId);
    }
}
