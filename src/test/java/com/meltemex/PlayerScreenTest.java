/*
 * Drives each PlayerActivity subclass as a user would, parameterized over two screens and the tag
 * each shows in its track info. Every test instance starts AudioCacheService through the host and
 * a loopback server that serves three bytes. Tests either let the first start expand the bundled
 * playlist, or store a playlist pointing at that server, then tap, long-press and read the dialogs
 * and toasts that result. Metadata for downloaded files is supplied through
 * ShadowMediaMetadataRetriever, keyed by the cached path, so the info dialog's content is set by
 * the test.
 */
package com.meltemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/**
 * Each player screen tried as a new user would, with its services run as Android runs them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry is a screen class and the tag its info dialog is expected to show.
        return Arrays.asList(new Object[] {Audioplayer_1621931224_4790c0d135.class, "1999"},
                new Object[] {Audioplayer_1621931231_d2d7116f60.class, "Jazz"});
    }

    private final Class<? extends PlayerActivity> screen;
    /** The year (1224) or genre (1231) that the info shows */
    private final String shownTag;
    private final AndroidHost host = new AndroidHost();
    private final HttpServer server;

    public PlayerScreenTest(Class<? extends PlayerActivity> screen, String shownTag) throws Exception {
        this.screen = screen;
        this.shownTag = shownTag;
        // The cache service is created before any screen starts, so a screen's requests to it find
        // a running instance.
        host.service(AudioCacheService.class);
        // Every path on this server serves the same three bytes, except paths the server answers
        // otherwise, such as the missing track.
        server = AndroidHost.server(new byte[] {1, 2, 3});
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts the screen and waits until it lists its tracks */
    private PlayerActivity start() {
        final PlayerActivity activity = Robolectric.buildActivity(screen).setup().get();
        // A screen is ready only when its list has an adapter and its cache manager is set; both
        // arrive after setup returns.
        host.runUntil(() -> activity.trackList.getAdapter() != null && activity.audioCacheManager != null);
        return activity;
    }

    /** Stores a playlist whose tracks are on the loopback server */
    private void storeLoopbackPlaylist() throws Exception {
        Playlist playlist = new Playlist("loopback", "Loopback");
        playlist.tracks.add(new AudioItem(AndroidHost.url(server, "/track.mp3"), "Served", "On loopback", "audio/mpeg"));
        // A path that the server does not serve, giving the 404 that the tap test expects as a
        // toast.
        playlist.tracks.add(new AudioItem(AndroidHost.url(server, "/missing.mp3"), "Missing", "Not there", "audio/mpeg"));
        // Same file as the first track but with a query, so it is a separate cache item whose
        // metadata a test can make unreadable on its own.
        playlist.tracks.add(new AudioItem(AndroidHost.url(server, "/track.mp3?copy"), "Copy", "Unreadable", "audio/mpeg"));
        // Saved under the screen's playlist file, so the next start loads it instead of expanding
        // the bundled list.
        new Playlist.PlaylistStore(playlist).save(host.app, PlayerActivity.PLAYLIST_FILE);
    }

    private void tap(final PlayerActivity activity, int position) {
        ListView list = activity.trackList;
        // performItemClick needs a row view, so one is built from the adapter; the id passed
        // equals the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void download(final PlayerActivity activity, int position) {
        tap(activity, position);
        final String uri = activity.tracks.get(position).file;
        // A tap downloads the track; it is done once the screen maps the track's URI to a local
        // file.
        host.runUntil(() -> activity.localFiles.containsKey(uri));
    }

    private void longPress(PlayerActivity activity, int position) {
        // The long-click listener is called directly with no view, and a showing ProgressDialog
        // shows the info lookup started.
        activity.trackList.getOnItemLongClickListener().onItemLongClick(activity.trackList, null, position, position);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    private String infoShown() {
        // The info is ready when the latest dialog is no longer the progress dialog; its message
        // text is then read.
        host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstStartExpandsAndSavesTheBundledPlaylistAndTheNextLoadsIt() {
        // The broadcast action is built from the screen's simple class name, so each screen is
        // heard separately.
        List<Intent> loaded = host.listen("com.meltemex." + screen.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        ActivityController<? extends PlayerActivity> first = Robolectric.buildActivity(screen).setup();
        // No playlist is stored yet, so the first start must expand the bundled one and write the
        // playlist file.
        host.runUntil(() -> first.get().trackList.getAdapter() != null && host.app.getFileStreamPath(PlayerActivity.PLAYLIST_FILE).exists());
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles)), titles(first.get()));
        // Nothing was loaded on the first start, since there was no stored file to load.
        assertTrue(loaded.isEmpty());
        first.destroy();
        PlayerActivity next = start();
        // The second start loads the saved file exactly once and shows the same titles.
        assertEquals(1, loaded.size());
        assertEquals(titles(first.get()), titles(next));
    }

    @Test
    public void tapDownloadsIntoTheCacheOrToastsTheError() throws Exception {
        storeLoopbackPlaylist();
        PlayerActivity activity = start();
        assertEquals(Arrays.asList("Served", "Missing", "Copy"), titles(activity));
        download(activity, 0);
        String path = activity.localFiles.get(activity.tracks.get(0).file);
        // The local file the screen uses is the cache service's item path for that track.
        assertEquals(host.service(AudioCacheService.class).getItemPath(activity.tracks.get(0).file), path);
        tap(activity, 1);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The missing track's failure reaches the user as a toast that includes the 404 status.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        storeLoopbackPlaylist();
        PlayerActivity activity = start();
        download(activity, 0);
        String path = activity.localFiles.get(activity.tracks.get(0).file);
        // Metadata is keyed by the cached path that the screen will hand to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        longPress(activity, 0);
        // Lines come in this order: title, artist, album, the screen's tag, then description.
        assertEquals("Served\nArtist\nAlbum\n" + shownTag + "\nOn loopback", infoShown().trim());
        // The loading animation is hidden once the info is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_animation).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // The details button repeats the info for the current track and shows the dialog again.
        assertTrue(activity.detailsButton.isEnabled() && activity.detailsButton.performClick());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it
        // at each show.
        activity.removeDialog(PlayerActivity.DIALOG_INFO);

        longPress(activity, 1);
        // A track never downloaded shows only its title and description.
        assertEquals("Missing\nNot there", infoShown().trim());

        download(activity, 2);
        // The third track's file is made to throw on read, so the info lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(activity.localFiles.get(activity.tracks.get(2).file)),
                new IllegalArgumentException("unreadable"));
        longPress(activity, 2);
        // The failure is shown as the unable_to_get_track_info toast.
        host.runUntil(() -> host.app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Reads every title through the adapter, in list order, as the screen shows them.
     */
    private static List<String> titles(PlayerActivity activity) {
        String[] titles = new String[activity.trackList.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = (String) activity.trackList.getAdapter().getItem(i);
        return Arrays.asList(titles);
    }
}
