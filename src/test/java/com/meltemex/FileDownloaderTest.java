/*
 * Runs real downloads end to end: AndroidHost serves a 100000-byte body over HTTP on loopback, a
 * DOWNLOAD action is started on AudioCacheService, and the test reads the cache and downloader
 * broadcasts it records. The shared received list is registered in a field initializer, so
 * listening starts before any test starts a download. Each test then checks the file on disk, the
 * item status and that the foreground state ended, and the server is stopped after each test.
 */
package com.meltemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.meltemex.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Downloads through AudioCacheService and FileDownloader from an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String CACHE = "com.meltemex.AudioCache.broadcast.";
    private static final String EXTRA = "com.meltemex.extra.";
    /**
     * The served content; its bytes follow a repeating pattern rather than zeros, so a truncated
     * or shifted copy would not compare equal.
     */
    private final byte[] body = new byte[100000];
    private final HttpServer server;
    private final AndroidHost host = new AndroidHost();
    private final AudioCacheService service = host.service(AudioCacheService.class);
    /**
     * One list for every broadcast the tests inspect, filled from the moment the test instance is
     * built.
     */
    private final List<Intent> received = host.listen(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ERROR",
            CACHE + "STATUS_CHANGE", "com.meltemex.FileDownloader.broadcast.PROGRESS");

    public FileDownloaderTest() throws Exception {
        // Each byte is i*7 cut to eight bits; for i = 37, 259 becomes 3.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 7);
        server = AndroidHost.server(body);
    }

    @After
    public void stopServer() {
        // Stops the server with no wait, so a slow transfer left running does not hold up the next
        // test.
        server.stop(0);
    }

    /**
     * Starts the download the way the app asks for one, through AudioCacheService and never
     * FileDownloader directly.
     */
    private void download(String uri) {
        host.app.startService(new Intent("com.meltemex.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
    }

    @Test
    public void downloadBringsTheServedBytesIntoTheCache() throws Exception {
        String uri = AndroidHost.url(server, "/track.mp3");
        download(uri);
        // DOWNLOADED is awaited first; DOWNLOADING and PROGRESS come earlier and are then found
        // among the broadcasts already received.
        Intent downloaded = host.await(received, CACHE + "DOWNLOADED");
        assertEquals(uri, host.await(received, CACHE + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        Intent progress = host.await(received, "com.meltemex.FileDownloader.broadcast.PROGRESS");
        // The downloader reports the full body length as TOTAL_BYTES.
        assertEquals(body.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // The file named by TO_PATH holds exactly the served bytes.
        assertArrayEquals(body, Files.readAllBytes(new File(downloaded.getStringExtra(EXTRA + "TO_PATH")).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getItem(uri).status);
        // The foreground state started for the download has ended once it completes.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notFoundOrHtmlIsAnErrorAndLeavesNoFile() {
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            // Clearing the list stops the previous path's ERROR from answering this iteration's
            // await.
            received.clear();
            String uri = AndroidHost.url(server, path);
            download(uri);
            Intent error = host.await(received, CACHE + "ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            // The error text names the cause: "404" for the missing path and "text/html" for the
            // page that the server answers with HTML.
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(path.equals("/page.mp3") ? "text/html" : "404"));
            // A failed download leaves no file at the item path, and the item is marked ERROR.
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertEquals(CacheItemStatus.ERROR, service.getItem(uri).status);
        }
    }

    @Test
    public void cancelOfARunningDownloadLeavesNoFile() {
        final String uri = AndroidHost.url(server, "/slow.mp3");
        download(uri);
        // Waiting for the first PROGRESS ensures the transfer is under way before it is cancelled.
        host.await(received, "com.meltemex.FileDownloader.broadcast.PROGRESS");
        service.cancelDownload(uri);
        host.runUntil(() -> service.getItem(uri).status == CacheItemStatus.CANCELLED);
        assertFalse(new File(service.getItemPath(uri)).exists());
        // Neither the final file nor its ".part" file is left behind after the cancel.
        assertFalse(new File(service.getItemPath(uri) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
