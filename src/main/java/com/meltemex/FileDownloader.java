/*
 * Runs download requests one at a time on a single worker thread and reports each one's progress
 * and outcome as local broadcasts. onStartCommand records the URI in queued and hands a job to the
 * executor. The job calls download, which calls fetch to write the body to a ".part" file and then
 * renames that file to the target. A cancel only adds the URI to cancelled, which download and
 * fetch check at several points; a running download is also disconnected through the connection
 * field that fetch publishes. When the last queued URI finishes, the service stops itself.
 */
package com.meltemex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one URI at a time off the main thread, through a temporary file that becomes TO_PATH
 * only when complete, and reports through the local broadcasts
 * com.meltemex.FileDownloader.broadcast.*. A CANCEL is handled on arrival.
 */
public class FileDownloader extends Service {
    /**
     * Only this exact action cancels; an intent with any other action is treated as a download
     * request.
     */
    private static final String ACTION_CANCEL = "com.meltemex.FileDownloader.action.CANCEL";
    /**
     * Broadcast names appended here are DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.meltemex.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.meltemex.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.meltemex.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.meltemex.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.meltemex.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.meltemex.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.meltemex.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.meltemex.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.meltemex.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.meltemex.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.meltemex.extra.TOTAL_BYTES";
    /**
     * The first read always sends PROGRESS because lastProgress starts at 0. After one sent at
     * time t, reads at t+100 and t+240 are skipped and a read at t+260 sends.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Jobs run in arrival order. shutdownNow in onDestroy interrupts the running job and drops the
     * waiting ones.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** URIs queued or running */
    private final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** URIs whose cancel has arrived */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Written by the worker in fetch and read on the main thread by a cancel. Volatile so the main
     * thread sees the current values.
     */
    private volatile String runningUri;
    private volatile HttpURLConnection connection;
    /**
     * stopSelf(int) stops the service only if no start with a later id has arrived, so a request
     * queued after this one keeps the service alive.
     */
    private volatile int lastStartId;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent carries nothing to download or cancel.
        if (intent == null) return START_NOT_STICKY;
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Handled here on the main thread: a queued download ends as soon as its turn comes,
            // and a running one is disconnected at once.
            if (fromUri != null && queued.contains(fromUri)) {
                cancelled.add(fromUri);
                // Copied to a local variable because the worker may set the field to null between
                // the check and the disconnect.
                HttpURLConnection running = connection;
                // Disconnecting makes the blocked connect or read in fetch throw. download then
                // sees the URI in cancelled and reports CANCELLED instead of ERROR.
                if (fromUri.equals(runningUri) && running != null) running.disconnect();
            } else if (queued.isEmpty()) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        lastStartId = startId;
        // The URI is added before the job is queued, so a cancel that arrives right afterwards
        // already finds it.
        queued.add(fromUri);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent, fromUri);
                // cancelled is cleared so that a later request for the same URI is not cancelled
                // by this old cancel.
                cancelled.remove(fromUri);
                queued.remove(fromUri);
                if (queued.isEmpty()) stopSelf(lastStartId);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Every broadcast carries FROM_URI and echoes the request's AUDIO_CACHE_FILENAME so receivers
     * can match it to their request. Because of the category, a receiver's filter must list
     * CATEGORY_DEFAULT.
     */
    private Intent broadcast(String name, Intent request, String fromUri) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void download(Intent request, String fromUri) {
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // A download cancelled while waiting reports CANCELLED without ever sending DOWNLOADING.
        if (cancelled.contains(fromUri)) {
            broadcastManager.sendBroadcast(broadcast("CANCELLED", request, fromUri));
            return;
        }
        broadcastManager.sendBroadcast(broadcast("DOWNLOADING", request, fromUri).putExtra(EXTRA_TO_PATH, toPath));
        File target = new File(toPath);
        // For example, /a/b.mp3 is written to /a/b.mp3.part, so the target path appears only once
        // the whole body has arrived.
        File temp = new File(toPath + ".part");
        try {
            fetch(request, fromUri, toPath, temp);
            if (!temp.renameTo(target)) throw new IOException("Unable to move " + temp + " to " + target);
            Intent downloaded = broadcast("DOWNLOADED", request, fromUri).putExtra(EXTRA_TO_PATH, toPath);
            downloaded.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The cast selects the Parcelable overload of putExtra for the generic result of
            // getParcelableExtra.
            downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            broadcastManager.sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            // Cancelled is checked first because a disconnect surfaces here as an ordinary
            // IOException.
            if (cancelled.contains(fromUri)) {
                broadcastManager.sendBroadcast(broadcast("CANCELLED", request, fromUri));
            } else {
                // Exceptions without a message fall back to toString, which gives at least the
                // class name.
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                broadcastManager.sendBroadcast(broadcast("ERROR", request, fromUri).putExtra(EXTRA_ERROR_MESSAGE, message));
            }
        }
    }

    /**
     * Writes the body of fromUri to temp, sending PROGRESS as bytes arrive.
     */
    private void fetch(Intent request, String fromUri, String toPath, File temp) throws IOException {
        // openConnection does not connect yet. Publishing the connection before the request is
        // sent lets a cancel interrupt the connect itself.
        HttpURLConnection http = (HttpURLConnection) new URL(fromUri).openConnection();
        runningUri = fromUri;
        connection = http;
        try {
            // Catches a cancel that arrived between download's check and the publishing of the
            // connection.
            if (cancelled.contains(fromUri)) throw new InterruptedIOException("Cancelled");
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) http.setRequestProperty("Accept", accept);
            // A server that stalls longer than 15 s to connect or 30 s on a read ends as an
            // IOException and is reported as ERROR.
            http.setConnectTimeout(15000);
            http.setReadTimeout(30000);
            int code = http.getResponseCode();
            // For example, a 404 becomes the error message "HTTP 404 Not Found".
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " " + http.getResponseMessage());
            // Parameters are stripped and the type is lowercased, e.g. "text/html; charset=utf-8"
            // becomes "text/html". A missing header gives "".
            String type = http.getContentType() != null ? http.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type)) throw new IOException("Unacceptable content type " + type);
            // getContentLength returns -1 when the length is unknown, as with a chunked body, and
            // PROGRESS passes that -1 on as the total.
            long total = http.getContentLength();
            temp.getParentFile().mkdirs();
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                long received = 0;
                long lastProgress = 0;
                // Cancel is checked after each read, so the loop ends either at end of stream or
                // at a cancel.
                for (int count; (count = in.read(buffer)) != -1 && !cancelled.contains(fromUri); ) {
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = broadcast("PROGRESS", request, fromUri).putExtra(EXTRA_TO_PATH, toPath);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, received);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // The loop may have ended at a cancel rather than at end of stream. Throwing here
            // keeps the partial file from being renamed to the target.
            if (cancelled.contains(fromUri)) throw new InterruptedIOException("Cancelled");
        } finally {
            // Cleared before disconnecting so that a cancel arriving later cannot reach this
            // finished connection.
            connection = null;
            runningUri = null;
            http.disconnect();
        }
    }
}
