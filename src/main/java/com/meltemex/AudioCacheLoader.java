/*
 * Loads one cache file per request on the IntentService worker thread, hands the resulting
 * AudioCacheMap to AudioCacheService and reports the outcome as a local broadcast. The broadcast
 * echoes the file name and the merge flag, so the receiver can tell which request it answers.
 */
package com.meltemex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads a cache file from the app's files and registers its map with AudioCacheService before it
 * broadcasts LOADED; FILE_NOT_FOUND or ERROR when it can't.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.meltemex.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.meltemex.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.meltemex.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        // Checked first so a missing file reports FILE_NOT_FOUND; otherwise load would throw
        // FileNotFoundException, an IOException, and the result would be ERROR.
        if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // registerCache runs only after load returns, so a failed read registers nothing.
                AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The action is the prefix plus the result, for example
        // com.meltemex.AudioCacheLoader.broadcast.LOADED.
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Passed back unchanged, false when the request lacked it, so the receiver decides about
        // merging.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
