/*
 * Follows one track download: it registers a local receiver for the AudioCache broadcasts, then
 * asks the AudioCacheManager to start. The receiver reacts only to broadcasts about the item's URI
 * and unregisters itself on the first one that ends the download. DOWNLOADED or ALREADY_IN_CACHE
 * gives a result with the local path. ERROR, a CANCELLED status change or a start that never began
 * gives onError followed by a result with a null path.
 */
package com.meltemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads a track through the AudioCacheManager and follows the AudioCache broadcasts for its
 * URI until the download ends.
 */
class Downloader {
    private static final String BROADCAST_PREFIX = "com.meltemex.AudioCache.broadcast.";
    private static final String EXTRA_FROM_URI = "com.meltemex.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.meltemex.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.meltemex.extra.FILE";
    private static final String EXTRA_STATUS = "com.meltemex.extra.STATUS";
    private static final String EXTRA_ERROR_MESSAGE = "com.meltemex.extra.ERROR_MESSAGE";
    /**
     * Negative codes that callers compare against; the player callbacks keep the message only for
     * ERROR_DOWNLOAD_FAILED and ERROR_NOT_STARTED.
     */
    static final int ERROR_DOWNLOAD_FAILED = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_NOT_STARTED = -3;

    /**
     * Told of a failure (onError, with its code) and then of the result (onResult).
     */
    interface DownloadCallback {
        void onResult(DownloadResult result);

        void onError(String message, int code);
    }

    private final Context context;
    private final AudioCacheManager audioCacheManager;

    Downloader(Context context, AudioCacheManager audioCacheManager) {
        this.context = context;
        this.audioCacheManager = audioCacheManager;
    }

    void download(final AudioItem item, final DownloadCallback callback) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // The filter admits only the four prefixed actions, so removing the prefix leaves
                // DOWNLOADED, ALREADY_IN_CACHE, ERROR or STATUS_CHANGE.
                String action = intent.getAction().substring(BROADCAST_PREFIX.length());
                // Success broadcasts carry the URI in FROM_URI, while errors and status changes
                // carry it in FILE; broadcasts for other URIs leave the receiver registered.
                if (("DOWNLOADED".equals(action) || "ALREADY_IN_CACHE".equals(action))
                        && item.file.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                    broadcastManager.unregisterReceiver(this);
                    callback.onResult(new DownloadResult(intent.getStringExtra(EXTRA_TO_PATH)));
                } else if ("ERROR".equals(action) && item.file.equals(intent.getStringExtra(EXTRA_FILE))) {
                    broadcastManager.unregisterReceiver(this);
                    fail(callback, intent.getStringExtra(EXTRA_ERROR_MESSAGE), ERROR_DOWNLOAD_FAILED);
                } else if ("STATUS_CHANGE".equals(action) && item.file.equals(intent.getStringExtra(EXTRA_FILE))
                        && CacheItem.CacheItemStatus.CANCELLED.name().equals(intent.getStringExtra(EXTRA_STATUS))) {
                    broadcastManager.unregisterReceiver(this);
                    fail(callback, context.getString(R.string.download_cancelled), ERROR_CANCELLED);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST_PREFIX + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before startDownload, so an immediate answer such as ALREADY_IN_CACHE is not
        // missed.
        broadcastManager.registerReceiver(receiver, filter);
        if (!audioCacheManager.startDownload(item.file)) {
            // Unregistered so that no later broadcast can report to the callback a second time.
            broadcastManager.unregisterReceiver(receiver);
            fail(callback, context.getString(R.string.download_not_started), ERROR_NOT_STARTED);
        }
    }

    /**
     * The error always comes first: a player stores the message in onError, and recordDownload
     * then reads it while handling the null-path result, whose success is false.
     */
    private static void fail(DownloadCallback callback, String message, int code) {
        callback.onError(message, code);
        callback.onResult(new DownloadResult(null));
    }
}
