/*
 * Exercises AudioCacheService under Robolectric by driving it as the app does: action intents
 * started through the application context, broadcasts posted as FileDownloader would post them,
 * and direct calls on the service object. Each test starts listening for the service's broadcasts
 * before it acts, so a reply sent at once is not missed. It then waits with host.await and checks
 * the cache map, the files at getItemPath and which service was started next. The helper services
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater are checked at the end through their
 * error broadcasts.
 */
package com.meltemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.meltemex.CacheItem.CacheItemStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the broadcasts AudioCacheService sends; tests append the ending they wait for,
     * such as SAVED, DELETED or ERROR.
     */
    private static final String CACHE = "com.meltemex.AudioCache.broadcast.";
    /**
     * Prefix shared by every extra key that the cache service, the downloader broadcasts and the
     * helper services use in these tests.
     */
    private static final String EXTRA = "com.meltemex.extra.";
    /**
     * Used as the cache key throughout; its file location always comes from service.getItemPath,
     * never from the URI text.
     */
    private static final String URI = "http://127.0.0.1:1/a.mp3";
    private final AndroidHost host = new AndroidHost();
    /**
     * The tests expect intents started through host.app to reach this same instance, since they
     * check its state right after sending them.
     */
    private final AudioCacheService service = host.service(AudioCacheService.class);

    /**
     * Starts AudioCacheService explicitly with a full action built from the short name, so
     * "DELETE" becomes com.meltemex.AudioCache.action.DELETE, and carries one string extra.
     */
    private void command(String action, String extra, String value) {
        host.app.startService(new Intent("com.meltemex.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(extra, value));
    }

    /**
     * Posts, on the local broadcast manager, the broadcast FileDownloader would send for the given
     * state. TO_PATH is always the service's own item path for the URI. cacheFile names the cache
     * map the download belongs to, which lets a test aim at a map other than the current one.
     */
    private void fromDownloader(String broadcast, String uri, String cacheFile) {
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.meltemex.FileDownloader.broadcast." + broadcast)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", service.getItemPath(uri)).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFile));
    }

    private static void write(String path) throws IOException {
        // Item paths sit in a cache directory that may not exist yet, so its parents are made
        // before the file is opened.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Three bytes are enough to make the file exist and be non-empty.
            out.write(new byte[] {1, 2, 3});
        }
    }

    /** Sets the current cache file of the service and waits until its load has ended */
    private void useCache(AudioCacheService cacheService, String name, String ending) {
        // Listening begins before setCurrentFile so that a broadcast sent during the call is still
        // captured.
        List<Intent> received = host.listen(CACHE + ending);
        // A name never saved ends in ERROR, as most tests use for a fresh cache; one saved earlier
        // ends in LOADED.
        cacheService.setCurrentFile(name);
        host.await(received, CACHE + ending);
    }

    @Test
    public void downloadedItemIsSavedAndLoadedBackByANewService() throws Exception {
        // No file named "cache" exists yet, so the load ends in ERROR, yet "cache" is then the
        // current file that the downloader broadcasts below name.
        useCache(service, "cache", "ERROR");
        List<Intent> received = host.listen(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "SAVED");
        // Mimics a download: DOWNLOADING first, then the file appears at the item path, then
        // DOWNLOADED, so the file exists when DOWNLOADED arrives, as after a real download.
        fromDownloader("DOWNLOADING", URI, "cache");
        write(service.getItemPath(URI));
        fromDownloader("DOWNLOADED", URI, "cache");
        command("SAVE_CACHE", EXTRA + "FILENAME", "cache");
        host.await(received, CACHE + "SAVED");
        // The first broadcast received is DOWNLOADING, so the service relayed the downloader's
        // events in the order they were sent.
        assertEquals(CACHE + "DOWNLOADING", received.get(0).getAction());
        // Reads the map straight from the saved file, independent of the running service, to prove
        // the save wrote the entry and its path.
        AudioCacheMap saved = AudioCacheMap.load(host.app, "cache");
        assertTrue(saved.isCached(URI));
        assertEquals(service.getItemPath(URI), saved.getItemPath(URI));

        // registerCache is called with null for "cache" before a second service is built; that
        // service must then reach LOADED and report URI as cached, using what the save above
        // wrote.
        AudioCacheService.registerCache("cache", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        useCache(restarted, "cache", "LOADED");
        assertTrue(restarted.isCached(URI));
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedAgain() throws Exception {
        useCache(service, "cache", "ERROR");
        List<Intent> received = host.listen(CACHE + "SAVED");
        // The save is started directly and the short sleep lets it begin before the status change
        // below, so that change lands while the save runs.
        service.onStartCommand(new Intent("com.meltemex.AudioCache.action.SAVE_CACHE"), 0, 0);
        Thread.sleep(5);
        service.setItemStatus(URI, CacheItemStatus.QUEUED);
        host.await(received, CACHE + "SAVED");
        // Since the change came after the first save began, a save asked only if changed still
        // finds work and starts AudioCacheSaver.
        service.onStartCommand(new Intent("com.meltemex.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 0);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void downloadOfACachedFileAnswersAlreadyInCacheWithoutForeground() throws Exception {
        // The item is marked finished and its file written, so a DOWNLOAD for it must be answered
        // from the cache.
        service.setItemFinished(URI, true);
        write(service.getItemPath(URI));
        List<Intent> received = host.listen(CACHE + "ALREADY_IN_CACHE");
        command("DOWNLOAD", EXTRA + "FROM_URI", URI);
        // The ALREADY_IN_CACHE reply carries the existing item path as TO_PATH, and the item moves
        // to READY.
        assertEquals(service.getItemPath(URI), host.await(received, CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItemStatus.READY, service.getItem(URI).status);
        // No foreground notification was posted, because no download was started.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // With these arguments enqueueDownload still queues the cached item, and the intent it
        // starts carries OVERWRITE true.
        assertTrue(service.enqueueDownload(URI, true, false, null));
        assertTrue(shadowOf(host.app).getNextStartedService().getBooleanExtra(EXTRA + "OVERWRITE", false));
    }

    @Test
    public void deleteRemovesTheFileOrSaysItCanNot() throws Exception {
        service.setItemFinished(URI, true);
        write(service.getItemPath(URI));
        List<Intent> received = host.listen(CACHE + "DELETED", CACHE + "ERROR");
        command("DELETE", EXTRA + "FROM_URI", URI);
        host.await(received, CACHE + "DELETED");
        assertFalse(new File(service.getItemPath(URI)).exists());
        assertFalse(service.isCached(URI));

        String stuck = "http://127.0.0.1:1/stuck.mp3";
        service.setItemFinished(stuck, true);
        // Writing a file under the item path makes that path a non-empty directory, which the
        // delete is expected to fail on and report as ERROR.
        write(service.getItemPath(stuck) + "/inside");
        command("DELETE", EXTRA + "FROM_URI", stuck);
        Intent error = host.await(received, CACHE + "ERROR");
        // The message is the unable_to_delete_file string formatted with the item path that could
        // not be removed.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, service.getItemPath(stuck)),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));

        String late = "http://127.0.0.1:1/late.mp3";
        service.setItemFinished(late, true);
        String latePath = service.getItemPath(late);
        write(latePath);
        List<Intent> deleted = host.listen(CACHE + "DELETED");
        command("DELETE", EXTRA + "FROM_URI", late);
        // The started command is run and the service destroyed before the result is awaited; the
        // DELETED broadcast must still come and the file be gone.
        host.runStartedServices();
        service.onDestroy();
        host.await(deleted, CACHE + "DELETED");
        assertFalse(new File(latePath).exists());
    }

    @Test
    public void mergeAndDeleteJoinsAnOldCacheOnce() throws Exception {
        // A map holding at most 10 entries, with no removal listener, saved as "old" so
        // mergeAndDelete has a file to join.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemFinished("http://127.0.0.1:1/old.mp3", true);
        old.save(host.app, "old");
        useCache(service, "cache", "ERROR");
        service.setItemFinished(URI, true);
        List<Intent> received = host.listen(CACHE + "LOADED");
        // mergeAndDelete loads "old" into the current map; LOADED marks the end, after which
        // entries from both maps are present.
        service.mergeAndDelete("old");
        host.await(received, CACHE + "LOADED");
        assertTrue(service.isCached(URI) && service.isCached("http://127.0.0.1:1/old.mp3"));
        // Deleting the old file happens after LOADED, so the test waits for it before the second
        // call.
        host.runUntil(() -> !host.app.getFileStreamPath("old").exists());
        service.mergeAndDelete("old");
        // With "old" gone, the second mergeAndDelete starts no service at all.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        List<Intent> received = host.listen(CACHE + "DOWNLOADED");
        // The service has no current file here, so a DOWNLOADED naming "other" must be written
        // into the "other" map file instead.
        fromDownloader("DOWNLOADED", URI, "other");
        host.await(received, CACHE + "DOWNLOADED");
        assertTrue(AudioCacheMap.load(host.app, "other").isCached(URI));
        assertFalse(service.hasItem(URI));
    }

    @Test
    public void cancelOfAQueuedDownloadCancelsItAndEndsTheForeground() {
        // startDownload queues the item and starts FileDownloader; its started intent is consumed
        // so that the next one is the cancel.
        assertTrue(service.startDownload(URI));
        assertEquals(CacheItemStatus.QUEUED, service.getItem(URI).status);
        assertEquals(FileDownloader.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        service.cancelDownload(URI);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.meltemex.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(URI, cancel.getStringExtra(EXTRA + "FROM_URI"));
        // Sending CANCEL alone does not end the foreground state; that waits for the downloader's
        // CANCELLED broadcast below.
        assertFalse(shadowOf(service).isForegroundStopped());
        fromDownloader("CANCELLED", URI, "");
        // CANCELLED is handled asynchronously, so the test waits until the item status changes
        // before checking the foreground state.
        host.runUntil(() -> service.getItem(URI).status == CacheItemStatus.CANCELLED);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void entryPastTheSizeDropsTheLeastRecentlyUsedFile() throws Exception {
        write(service.getItemPath(URI));
        service.setItemFinished(URI, true);
        List<Intent> received = host.listen(CACHE + "DELETED");
        // URI was added first; adding getDefaultCacheSize more items puts one more entry in the
        // cache than its size allows. With a size of N, URI and N others give N+1, so URI, the
        // least recently used, is dropped.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemFinished(URI + i, true);
        }
        // Dropping an entry deletes its file and announces it with DELETED and FROM_URI.
        assertEquals(URI, host.await(received, CACHE + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(service.getItemPath(URI)).exists());
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedAndMergesReplacing() {
        final List<String> removed = new ArrayList<>();
        // A map that holds two entries; the listener records each removed URI with its third
        // argument.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> removed.add(uri + " " + deleted));
        map.setItemStatus("a", CacheItemStatus.QUEUED);
        map.setItemSize("b", 10);
        // Reading "a" makes it the most recently used, so adding "c" drops "b" rather than "a".
        map.getItem("a");
        map.setItemFinished("c", true);
        // Exactly one entry was removed and the listener received true for it.
        assertEquals("[b true]", removed.toString());
        assertTrue(map.hasItem("a") && !map.hasItem("b"));
        assertTrue(map.getItemPath("x").startsWith(map.getCachePath() + File.separator));
        // Each call for the same key gives a different temporary path.
        assertFalse(map.newItemTempPath("a").equals(map.newItemTempPath("a")));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setItemSizeAndStatus("a", 5, CacheItemStatus.DOWNLOADED);
        // mergeFrom replaces the existing "a" with the other map's entry, both status and size.
        map.mergeFrom(other);
        assertEquals(CacheItemStatus.DOWNLOADED, map.getItemStatus("a"));
        assertEquals(5, map.getItem("a").size);
    }

    @Test
    public void helpersReportMissingOrUnreadableFiles() throws Exception {
        // A file with plain text content, so reading it as a cache fails and is not a missing-file
        // case.
        try (FileOutputStream out = host.app.openFileOutput("broken", 0)) {
            out.write("not a cache".getBytes("UTF-8"));
        }
        List<Intent> received = host.listen("com.meltemex.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "com.meltemex.AudioCacheLoader.broadcast.ERROR", "com.meltemex.AudioCacheSaver.broadcast.ERROR",
                "com.meltemex.AudioCacheUpdater.broadcast.ERROR");
        // Each helper service is started once with input that makes it fail: a missing file with
        // MERGE_AND_DELETE, the unreadable file, an unregistered name for saving, and an update
        // against the unreadable file.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "missing")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "broken"));
        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "unregistered"));
        host.app.startService(new Intent("com.meltemex.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "broken").putExtra(EXTRA + "KEY", URI).putExtra(EXTRA + "PATH", "/x"));
        // The four services report independently and in no fixed order, so the test waits until
        // all four broadcasts have arrived before picking each one by action.
        host.runUntil(() -> received.size() == 4);
        // FILE_NOT_FOUND hands the MERGE_AND_DELETE flag back, so the receiver knows which kind of
        // load failed.
        assertTrue(host.await(received, "com.meltemex.AudioCacheLoader.broadcast.FILE_NOT_FOUND").getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        assertEquals("broken", host.await(received, "com.meltemex.AudioCacheLoader.broadcast.ERROR").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("unregistered", host.await(received, "com.meltemex.AudioCacheSaver.broadcast.ERROR").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(URI, host.await(received, "com.meltemex.AudioCacheUpdater.broadcast.ERROR").getStringExtra(EXTRA + "KEY"));
    }
}
