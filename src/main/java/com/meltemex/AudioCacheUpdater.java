/*
 * Marks one key as downloaded in a named cache file, one request at a time on the IntentService
 * worker thread, with the service held in the foreground from onCreate. It uses the map registered
 * under that name, otherwise the saved file, otherwise a new empty map. It sets the entry
 * finished, DOWNLOADED and at the given path, writes the map back, and answers with a local SAVED
 * or ERROR broadcast.
 */
package com.meltemex;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.meltemex.CacheItem.CacheItemStatus;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the registered map of
 * that name when there is one, else the file. SAVED or ERROR, with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.meltemex.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.meltemex.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.meltemex.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.meltemex.extra.KEY";
    private static final String EXTRA_PATH = "com.meltemex.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.meltemex.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.meltemex.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions return without any broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Starts as SAVED and the catch changes only the action, so KEY goes out on both outcomes,
        // while PATH and the autoplay extras are added only on success.
        Intent broadcast = new Intent(BROADCAST_PREFIX + "SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCache(cacheFileName);
            if (map == null) {
                // A cache that was never saved starts empty.
                map = getFileStreamPath(cacheFileName).exists() ? AudioCacheMap.load(this, cacheFileName)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // These two calls go through entry(), which creates the item at pathFor(key) when it
            // is missing, so the getItem below returns that stored item and the path is kept;
            // before them getItem could return a throwaway empty item.
            map.setItemFinished(key, true);
            map.setItemStatus(key, CacheItemStatus.DOWNLOADED);
            map.getItem(key).path = path;
            // When the map came from AudioCacheService, the edits above are made on the registered
            // object itself, not on a copy.
            map.save(this, cacheFileName);
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            // Covers load and save failures alike; in both cases the receiver gets ERROR with KEY
            // only.
            e.printStackTrace();
            broadcast.setAction(BROADCAST_PREFIX + "ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
