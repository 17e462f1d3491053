package com.meltemex;

import android.content.Context;

import com.meltemex.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index, keyed by URI. It holds at most size entries: past that the least
 * recently used entry is dropped and its file deleted.
 */
public class AudioCacheMap {

    interface RemoveListener {
        void onRemove(String fromUri, String fileName, boolean removed);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile StatusListener statusCallback;
    volatile RemoveListener removeListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int size, RemoveListener removeListener) {
        this.removeListener = removeListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) return false;
                String path = eldest.getValue().path;
                File file = new File(path);
                boolean deleted = !file.exists() || file.delete();
                RemoveListener listener = AudioCacheMap.this.removeListener;
                if (listener != null) listener.onRemove(eldest.getKey(), path, deleted);
                return true;
            }
        };
    }

    /**
     * The folder of the cached files: audio_cache in the temporary folder, which Android sets to
     * the app's cache folder.
     */
    String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    private String pathFor(String uri) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8));
            return new File(getCachePath(), String.format("%040x", new BigInteger(1, digest))).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri, pathFor(uri));
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItemStatus status) {
        StatusListener listener = statusCallback;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** True when the whole file of uri has been downloaded */
    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.finished;
    }

    /** The final file of uri in the cache folder */
    synchronized String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : pathFor(uri);
    }

    synchronized CacheItemStatus getItemStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItemStatus.READY;
    }

    synchronized String getItemTempPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.tempPath != null ? item.tempPath : "";
    }

    synchronized void setItemStatus(String uri, CacheItemStatus status) {
        entry(uri).status = status;
        notifyStatus(uri, status);
    }

    synchronized void setItemSize(String uri, int size) {
        entry(uri).size = size;
    }

    synchronized void setItemSizeAndStatus(String uri, int size, CacheItemStatus status) {
        CacheItem item = entry(uri);
        item.size = size;
        item.status = status;
        notifyStatus(uri, status);
    }

    synchronized void setItemFinished(String uri, boolean finished) {
        entry(uri).finished = finished;
    }

    synchronized void setItemTempPath(String uri, String tempPath) {
        entry(uri).tempPath = tempPath;
    }

    /** A new path, beside the item's file, that no other download uses */
    String newItemTempPath(String uri) {
        return getItemPath(uri) + "." + UUID.randomUUID() + ".tmp";
    }

    /** Puts the entries of other into this map, replacing those of the same URI */
    void mergeFrom(AudioCacheMap other) {
        List<CacheItem> merged;
        synchronized (other) {
            merged = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : merged) {
                items.put(item.uri, item);
            }
        }
    }

    /** Writes the entries, least recently used first, to the app's file of that name */
    void save(Context context, String fileName) throws IOException {
        ArrayList<CacheItem> saved;
        synchronized (this) {
            saved = new ArrayList<>(items.values());
        }
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(saved);
        }
    }

    /** Reads a map that save wrote; a missing file throws FileNotFoundException */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            for (Object item : (List<?>) in.readObject()) {
                map.items.put(((CacheItem) item).uri, (CacheItem) item);
            }
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
        return map;
    }
}
