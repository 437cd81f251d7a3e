/*
 * Holds cache entries per uri in a concurrent map, creating an entry on the first write and
 * answering reads of unknown uris with CacheItem.empty(). Paths are kept as bare file names and
 * resolved against the cache folder on external storage. setState tells statusListener only of
 * real changes, and merge reports the files it deletes to deleteListener. read and write share one
 * binary layout: a count, then per entry the uri, file name, cached flag, state name and progress.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by uri, with their files in the cache folder.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String uri, String absPath, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(1, null);

    /**
     * Set after construction; while null, state changes are not reported.
     */
    CacheController.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * Writers need a non-null uri, since ConcurrentHashMap rejects null keys; hasItem and getItem
     * treat null as absent.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        items = new ConcurrentHashMap<>(capacity);
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        // Creates and stores an empty item on first use, so each setter always has an item to
        // change.
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public boolean hasItem(String uri) {
        return (uri != null) && items.containsKey(uri);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        // Unknown and null uris get CacheItem.empty() instead of null, so getState and isCached
        // need no null check.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = obtain(uri);
        // Only a real change reaches the listener; setting the same state twice notifies once.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, state);
            }
        }
    }

    public void setFlag(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public void setFileName(String uri, String fileName) {
        obtain(uri).localPath = fileName;
    }

    public void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
        // Progress goes first, so a listener woken by the state change already sees the new
        // progress.
        setProgress(uri, progress);
        setState(uri, state);
    }

    /**
     * The cache folder, in the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Allelor.Sounds.Notification.Effects.Music.Ringtones/files/audio_cache").getAbsolutePath();
    }

    /**
     * The absolute path of the item's file, "" when it has none.
     */
    public String getPath(String uri) {
        String fileName = getItem(uri).localPath;
        // Example: localPath "a.mp3" gives the cache folder plus "/a.mp3"; a null or "" localPath
        // gives "".
        return ((fileName != null) && (fileName.length() > 0)) ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    public String getItemDirectory(String uri) {
        String path = getPath(uri);
        // Falls back to the cache folder when the item has no file.
        return (path.length() > 0) ? new File(path).getParent() : getDirectory();
    }

    /**
     * A file name of the uri's last segment, made unique by the uri's hash.
     */
    public String createFileName(String uri) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores.
        // The hex of the uri's hashCode keeps two uris with the same name apart: "my song.mp3"
        // becomes the hex, "_" and "my_song.mp3".
        String name = AudioCacheService.extractFileName(uri).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    /**
     * Adds the other map's entries that this one lacks. Where both hold a uri with different files,
     * this map's file is kept and the other's is deleted and reported.
     */
    public void merge(AudioCacheMap other) {
        // Missing items are put in by reference, so afterwards both maps hold the same CacheItem
        // objects.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String uri = entry.getKey();
            CacheItem mine = items.get(uri);
            if (mine == null) {
                items.put(uri, entry.getValue());
            } else {
                String otherPath = other.getPath(uri);
                String path = getPath(uri);
                // A file is deleted only when both sides have one and the paths differ; otherwise
                // nothing happens, and this map's item always stays.
                if ((otherPath.length() > 0) && (path.length() > 0) && !otherPath.equals(path)) {
                    // delete returns false when the file was not removed, and the merge carries on
                    // either way.
                    boolean deleted = new File(otherPath).delete();
                    if (deleteListener != null) {
                        deleteListener.onDelete(uri, otherPath, deleted);
                    }
                }
            }
        }
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The map read from disk has no delete listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            // A count of zero or less yields an empty map. A file cut short ends in EOFException,
            // which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String uri = in.readUTF();
                item.localPath = in.readUTF();
                item.cached = in.readBoolean();
                // An unknown state name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into an IOException, so callers handle a single error type.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        return map;
    }

    void write(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // A missing file name is written as "", which getPath also treats as no file.
                out.writeUTF((item.localPath != null) ? item.localPath : "");
                out.writeBoolean(item.cached);
                // state must be non-null, since its name() is what read parses back with valueOf.
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }
}
