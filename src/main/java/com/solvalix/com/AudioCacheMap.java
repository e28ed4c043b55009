package com.solvalix.com;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by track URL. Safe to use from several threads: the service's receivers
 * write on the main thread, CacheSyncTask and the saver/updater services on worker threads.
 * Null or empty keys are never stored: reads answer as for an absent key, writes are ignored.
 *
 * File format (written by write, read by read), all through DataOutputStream:
 *   int version (FILE_VERSION = 1), int count, then per entry
 *   UTF key, UTF filePath, boolean downloaded, UTF state name, int progress.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of deleting an entry's file: its key, path and whether it worked.
     */
    public interface MapDeleteListener {
        void onDeleteFinished(String key, String path, boolean success);
    }

    // The empty map used where there is no map; never written to.
    public static final AudioCacheMap NULL = new AudioCacheMap(null);

    /**
     * Written first in every file; read consumes it without checking it.
     */
    static final int FILE_VERSION = 1;

    // Cached files live in <external storage>/Audio540448/cache.
    private static final String CACHE_FOLDER = "Audio540448/cache";

    /**
     * ConcurrentHashMap rejects null keys and values, one reason null keys are filtered out before
     * every access.
     */
    private final ConcurrentHashMap<String,CacheItem> items = new ConcurrentHashMap<>();

    // Told of every status change made through setStatus.
    public volatile AudioCacheControl.StatusListener statusListener;
    // Kept for the owner; the map itself deletes no files.
    public volatile MapDeleteListener deleteListener;

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Null and empty keys count as absent everywhere in this class.
     */
    private static boolean isKey(String key) {
        return key != null && key.length() > 0;
    }

    public boolean contains(String key) {
        return isKey(key) && items.containsKey(key);
    }

    public boolean isCached(String key) {
        CacheItem item = isKey(key) ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    /**
     * The live item, so later setters on the same key change the returned object; an empty
     * (unstored) item when the key is absent.
     */
    public CacheItem getItem(String key) {
        CacheItem item = isKey(key) ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        CacheItem item = isKey(key) ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public String getPath(String key) {
        CacheItem item = isKey(key) ? items.get(key) : null;
        if(item != null && item.filePath != null) {
            return item.filePath;
        }
        return "";
    }

    // Returns the stored item of the key, creating it when absent; created[0] tells which.
    private CacheItem obtain(String key, boolean[] created) {
        // putIfAbsent settles a race on a new key: both threads get the one stored item, and only
        // the thread whose item was stored sets created[0].
        CacheItem item = items.get(key);
        if(item == null) {
            CacheItem fresh = new CacheItem();
            item = items.putIfAbsent(key, fresh);
            if(item == null) {
                item = fresh;
                if(created != null) {
                    created[0] = true;
                }
            }
        }
        return item;
    }

    public void setPath(String key, String path) {
        if(isKey(key)) {
            // A null path is stored as "", so getPath and write get no null from here.
            obtain(key, null).filePath = (path != null) ? path : "";
        }
    }

    /**
     * Creates the entry if needed. The status listener hears of the change when the entry is new
     * or its state differs from before.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        if(!isKey(key) || state == null) {
            return;
        }
        boolean[] created = new boolean[1];
        CacheItem item = obtain(key, created);
        boolean changed;
        // Locked so comparing and setting the state is one step against mergeFrom, which writes
        // under the same lock; the listener is called after the lock is released.
        synchronized(item) {
            changed = created[0] || item.state != state;
            item.state = state;
        }
        // Read once, so a concurrent change of statusListener cannot null it between the check and
        // the call.
        AudioCacheControl.StatusListener listener = statusListener;
        if(changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Sets the downloaded flag only (creating the entry if needed); the state is the caller's.
     */
    public void setDownloaded(String key, boolean downloaded) {
        if(isKey(key)) {
            obtain(key, null).downloaded = downloaded;
        }
    }

    public void setProgress(String key, int progress) {
        if(isKey(key)) {
            obtain(key, null).progress = progress;
        }
    }

    /**
     * Adds the other map's entries that this map lacks, and takes the other's downloaded entries
     * over this map's entries that are not downloaded (copied into the existing item, so held
     * references stay live). Entries are copied, never shared. No listener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        if(other == null || other == this) {
            return;
        }
        for(Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
            CacheItem from = entry.getValue();
            boolean[] created = new boolean[1];
            CacheItem to = obtain(entry.getKey(), created);
            // Example: this map has K not downloaded, the other has K downloaded at /a; K takes /a
            // with the other's state and progress. When both are downloaded, this map's entry
            // stays.
            if(created[0] || (from.downloaded && !to.downloaded)) {
                synchronized(to) {
                    to.downloaded = from.downloaded;
                    to.filePath = from.filePath != null ? from.filePath : "";
                    to.state = from.state;
                    to.progress = from.progress;
                }
            }
        }
    }

    /**
     * The folder of cached files: <external storage>/Audio540448/cache (not created here).
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
    }

    /**
     * getDirectory() + "/" + the URL's file name, with characters other than letters, digits,
     * '.', '-' and '_' replaced by '_'. A path already used by another key of this map gets a
     * "-1", "-2", ... suffix before the extension.
     */
    public String createLocalPath(String uri) {
        String name = AudioItem.fileName(uri);
        StringBuilder safe = new StringBuilder();
        if(name != null) {
            for(int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_') {
                    safe.append(c);
                } else {
                    safe.append('_');
                }
            }
        }
        name = safe.toString();
        // An empty name, or "." or "..", would name a folder rather than a file, so "audio" is
        // used; e.g. a URL ending in "/" gives "audio".
        if(name.length() == 0 || name.equals(".") || name.equals("..")) {
            name = "audio";
        }

        // dot > 0 keeps a leading dot in the base: ".mp3" has no extension. Example: "song.mp3"
        // taken by another key becomes "song-1.mp3", then "song-2.mp3".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String ext = (dot > 0) ? name.substring(dot) : "";
        String dir = getDirectory();
        String path = dir + "/" + name;
        // The key's own entry is skipped, so asking again for the same key gives its own path back
        // rather than a suffixed one.
        for(int n = 1; isPathUsedByOther(path, uri); n++) {
            path = dir + "/" + base + "-" + n + ext;
        }
        return path;
    }

    /**
     * Scans every entry, so each call is linear in the map's size.
     */
    private boolean isPathUsedByOther(String path, String key) {
        for(Map.Entry<String,CacheItem> entry : items.entrySet()) {
            if(!entry.getKey().equals(key) && path.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }

    public void write(DataOutputStream out) throws IOException {
        // snapshot first, so the count matches the entries written
        List<Map.Entry<String,CacheItem>> entries = new ArrayList<>(items.entrySet());
        out.writeInt(FILE_VERSION);
        out.writeInt(entries.size());
        for(Map.Entry<String,CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // Nulls are written as "" or NONE because writeUTF cannot take null; a string over
            // 65535 encoded bytes throws UTFDataFormatException and fails the whole write.
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state != null ? item.state.name() : CacheItem.CacheState.NONE.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    public static AudioCacheMap read(DataInputStream in, MapDeleteListener deleteListener) throws IOException {
        in.readInt();   // FILE_VERSION
        int count = in.readInt();
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        for(int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            // State names are stored as CacheState constant names, so renaming a constant makes
            // older files unreadable.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            // All fields are read even for a skipped key, so the stream stays aligned with the
            // next entry.
            if(isKey(key)) {
                map.items.put(key, item);
            }
        }
        return map;
    }
}
