/*
 * Keeps cache entries in an access-ordered LinkedHashMap, so every get or put moves an entry to
 * the newest end. Once the size passes the capacity fixed at construction, the oldest entry is
 * evicted and its file deleted. Every setter goes through item(), which creates an entry on first
 * use, and all of them synchronize on the map instance. write() and read() store and restore the
 * entries in a binary format, and merge() folds another map in.
 */
package com.jalvedex.songs.beehits;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached items by key, least recently used first. Past its capacity the least recently used
 * item is dropped and its file deleted. Its files live in one folder under java.io.tmpdir, which
 * Android sets to the app's cache folder.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(@Nullable String fromUri, @Nullable String filename, boolean deleted);
    }

    /**
     * With capacity 0, removeEldestEntry removes each entry right after it is inserted, so this
     * map stays empty even when setters are called on it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    @Nullable
    StatusCallback statusCallback;
    @Nullable
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, @Nullable DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true argument selects access order. get and put count as use but containsKey does
        // not, so hasItem leaves the order alone while getItem, isCached and getItemName refresh
        // the entry.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return (false);
                }
                // The path is looked up while the eldest entry is still in the map. An item with
                // an empty filename has no file, so nothing is deleted or reported for it.
                String key = eldest.getKey();
                if (eldest.getValue().filename.length() > 0) {
                    String path = getItemPath(key);
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(key, path, deleted);
                    }
                }
                return (true);
            }
        };
    }

    /**
     * Inserts a fresh READY item for an unknown key, and that insert can evict the oldest entry.
     */
    private CacheItem item(@Nullable String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return (item);
    }

    public synchronized void setStatus(@Nullable String key, @NonNull CacheItem.Status status) {
        CacheItem item = item(key);
        // The callback fires only on a real change, after the field is set, so setting the same
        // status twice notifies once.
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setItemState(@Nullable String key, int bytes,
                                          @NonNull CacheItem.Status status) {
        item(key).size = bytes;
        setStatus(key, status);
    }

    public synchronized void setItemSize(@Nullable String key, int bytes) {
        item(key).size = bytes;
    }

    public synchronized void setDownloaded(@Nullable String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setItemFilename(@Nullable String key, @NonNull String filename) {
        item(key).filename = filename;
    }

    /**
     * A name unique to the URL that keeps the extension of its last path segment.
     */
    @NonNull
    public String makeFilename(@NonNull String url) {
        String path = url.replaceFirst("[?#].*", "");
        int dot = path.lastIndexOf('.');
        String extension = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
        return (UUID.nameUUIDFromBytes(url.getBytes(Charset.forName("UTF-8"))) + extension);
    }

    /**
     * The item, or an empty one when the key is not in the map.
     */
    @NonNull
    public synchronized CacheItem getItem(@Nullable String key) {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized boolean hasItem(@Nullable String key) {
        return (items.containsKey(key));
    }

    public synchronized boolean isCached(@Nullable String key) {
        CacheItem item = items.get(key);
        return (item != null && item.downloaded);
    }

    @NonNull
    public synchronized String getItemName(@Nullable String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.filename : "");
    }

    /**
     * The item's file inside the cache directory, or "" when the item has no file name.
     */
    @NonNull
    public synchronized String getItemPath(@Nullable String key) {
        String name = getItemName(key);
        return (name.length() > 0 ? new File(getCacheDirectory(), name).getPath() : "");
    }

    @NonNull
    public String getCacheDirectory() {
        return (new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath());
    }

    /**
     * Adds the items of the other map that this one lacks.
     */
    public synchronized void merge(@NonNull AudioCacheMap other) {
        // Entries are added as newest, in the other map's order, and share the same CacheItem
        // objects. They can evict this map's oldest entries.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes every item, least recently used first, so that read() restores the order.
     */
    public synchronized void write(@NonNull OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Format: an int count, then for each item its key, filename, size, status name and
        // downloaded flag, which read() consumes in exactly this order.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.key);
            out.writeUTF(item.filename);
            out.writeInt(item.size);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
        }
        out.flush();
    }

    public synchronized void read(@NonNull InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Entries are put on top of existing ones, so a key already present is replaced and moved
        // to the newest end. A count above the capacity evicts the first entries read.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.filename = in.readUTF();
            item.size = in.readInt();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name becomes an IOException, so callers handle a bad file
                // through one exception type.
                throw new IOException(e);
            }
            item.downloaded = in.readBoolean();
            items.put(item.key, item);
        }
    }
}
