/*
 * Checks the PlaylistManager service of three builds through one parameterized test, finding each
 * class by name and reaching its static methods by reflection, since the builds name some of them
 * differently. Requests are intents with the build's action prefix and a FILENAME extra of "list".
 * run registers for the expected broadcast before starting the service, then waits for it. The
 * tests cover EXPAND, LOAD, SAVE and CANCEL, and the static status checks, which read a STATUS
 * string from shared preferences named after the prefix without its last character.
 */
package com.meltemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the three builds' PlaylistManagers, each started by intent as Android starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every extra key that the PlaylistManager requests and replies use here.
     */
    private static final String EXTRA = "com.meltemex.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> builds() {
        // Each entry is a build name and the playlist fields that build keeps when it expands.
        return Arrays.asList(
                new Object[] {"Audioplayer_1621931218_7e74989052", new String[] {"album", "icon", "artist", "eventInfo"}},
                new Object[] {"Audioplayer_1621931224_4790c0d135", new String[] {"currentTrack", "position", "shuffle", "repeat"}},
                new Object[] {"Audioplayer_1621931231_d2d7116f60", new String[] {"mode", "flags", "options", "extras"}});
    }

    private final Class<? extends Service> manager;
    /** The settings that this build copies when it expands */
    private final String[] settings;
    private final AndroidHost host = new AndroidHost();

    public PlaylistManagerTest(String build, String[] settings) throws ClassNotFoundException {
        // The class name is the build name plus "_PlaylistManager"; asSubclass fails the test at
        // once if it is not a Service.
        this.manager = Class.forName("com.meltemex." + build + "_PlaylistManager").asSubclass(Service.class);
        this.settings = settings;
    }

    /** Calls the first of the named static methods that this build has */
    private Object call(String[] names, Object... args) throws Exception {
        // Takes the first declared method whose name is in the list and whose parameter count
        // matches; types are not compared. setAccessible allows private methods, and the null
        // receiver means only static ones can be called.
        for (Method method : manager.getDeclaredMethods()) {
            if (Arrays.asList(names).contains(method.getName()) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        // No match means this build lacks all the given names, which fails the test and names what
        // was sought.
        throw new AssertionError("no " + Arrays.toString(names));
    }

    private String prefix() throws Exception {
        return (String) call(new String[] {"getActionPrefix"});
    }

    private PlaylistStatus status() throws Exception {
        // Builds call this either getStatus or readStatus; both take a context.
        return (PlaylistStatus) call(new String[] {"getStatus", "readStatus"}, host.app);
    }

    private Playlist current() throws Exception {
        return (Playlist) call(new String[] {"getCurrentPlaylist"});
    }

    private Intent request(String action) throws Exception {
        // Every request goes to the explicit manager class and names the file "list" unless a test
        // overrides FILENAME.
        return new Intent(prefix() + "action." + action, null, host.app, manager).putExtra(EXTRA + "FILENAME", "list");
    }

    private Intent expandRequest() throws Exception {
        // EXPAND takes the resource ids of the four parallel bundled arrays and a flag to save
        // once it is done.
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent run(Intent request, String broadcast) throws Exception {
        // Listening starts before the service does, so a broadcast sent at once is captured.
        List<Intent> received = host.listen(prefix() + "broadcast." + broadcast);
        host.app.startService(request);
        return host.await(received, prefix() + "broadcast." + broadcast);
    }

    @Test
    public void expandAddsTheBundledTracksKeepsTheSettingsAndSaves() throws Exception {
        // A current playlist must be set first, since EXPAND adds tracks to it and keeps its id
        // and settings.
        call(new String[] {"setCurrentPlaylist"}, PlaylistStoreTest.sample("p1"));
        List<Intent> saved = host.listen(prefix() + "broadcast.PLAYLIST_SAVED");
        // The PLAYLIST_SAVED listener is registered before the request, because the save follows
        // the expand without another request.
        assertEquals("p1", run(expandRequest(), "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        host.await(saved, prefix() + "broadcast.PLAYLIST_SAVED");

        Playlist expected = new Playlist("p1", "Sample");
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = host.app.getResources().getStringArray(R.array.playlist_descriptions);
        String[] types = host.app.getResources().getStringArray(R.array.playlist_track_types);
        // The four resource arrays are parallel: index i of each gives one track.
        for (int i = 0; i < files.length; i++) {
            expected.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
        }
        // Only the settings this build keeps are copied from the sample, and the comparison below
        // covers only those fields.
        for (String setting : settings) {
            ReflectionHelpers.setField(expected, setting, ReflectionHelpers.getField(PlaylistStoreTest.sample("p1"), setting));
        }
        assertEquals(PlaylistStoreTest.describe(expected, settings), PlaylistStoreTest.describe(current(), settings));
        assertTrue(host.app.getFileStreamPath("list").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void loadGivesTheStoredPlaylistOrSaysWhyNot() throws Exception {
        new Playlist.PlaylistStore(PlaylistStoreTest.sample("p1")).save(host.app, "list");
        // A max age of 0 still loads the file just written.
        Intent loaded = run(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), "PLAYLIST_LOADED");
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStoreTest.describe(PlaylistStoreTest.sample("p1"), PlaylistStoreTest.ALL_SETTINGS),
                PlaylistStoreTest.describe(current(), PlaylistStoreTest.ALL_SETTINGS));

        // Sleeping 20 ms makes the file older than the 10 ms limit, so the next load answers
        // STALE.
        Thread.sleep(20);
        Intent stale = run(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        host.app.deleteFile("list");
        // With the file deleted and no max age given, the load answers NOT_FOUND.
        Intent missing = run(request("LOAD"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsErrorSaving() throws Exception {
        call(new String[] {"setCurrentPlaylist"}, PlaylistStoreTest.sample("p1"));
        run(request("SAVE"), "PLAYLIST_SAVED");
        Playlist.PlaylistStore reader = new Playlist.PlaylistStore();
        reader.read(host.app, "list");
        // The saved file reads back as the playlist with the same id.
        assertEquals("p1", reader.toPlaylist(host.app).id);

        // The cast picks the String overload of putExtra, so FILENAME is explicitly null and
        // saving fails with ERROR_SAVING.
        Intent noFilename = run(request("SAVE").putExtra(EXTRA + "FILENAME", (String) null), "ERROR");
        assertEquals("ERROR_SAVING", noFilename.getStringExtra(EXTRA + "STATUS"));
        // The cast makes null the single argument instead of a null varargs array, so
        // setCurrentPlaylist is found and clears the playlist.
        call(new String[] {"setCurrentPlaylist"}, (Object) null);
        Intent noPlaylist = run(request("SAVE").putExtra(EXTRA + "FILENAME", "other"), "ERROR");
        assertEquals("ERROR_SAVING", noPlaylist.getStringExtra(EXTRA + "STATUS"));
        // After a failed save the stored status reads ERROR_SAVING.
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    /** Queues the request on a new service's worker, cancels it, and returns the ERROR broadcast */
    private Intent cancel(Intent request) throws Exception {
        List<Intent> errors = host.listen(prefix() + "broadcast.ERROR");
        ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
        // Pausing the service's worker looper keeps the first request from running before the
        // cancel is queued behind it.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();
        // Start ids 1 and 2 mirror Android's numbering of successive commands to one service
        // instance.
        controller.withIntent(request).startCommand(0, 1);
        controller.withIntent(request("CANCEL")).startCommand(0, 2);
        // Once resumed, the queued request sees the cancel and reports it as an ERROR broadcast.
        shadowOf(worker).unPause();
        return host.await(errors, prefix() + "broadcast.ERROR");
    }

    @Test
    public void cancelStopsALoadOrAnExpand() throws Exception {
        new Playlist.PlaylistStore(PlaylistStoreTest.sample("p1")).save(host.app, "list");
        assertEquals("CANCELLED_LOADING", cancel(request("LOAD")).getStringExtra(EXTRA + "STATUS"));
        call(new String[] {"setCurrentPlaylist"}, PlaylistStoreTest.sample("p1"));
        Intent expand = cancel(expandRequest());
        assertEquals("CANCELLED_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
        // A cancelled expand still names the playlist it was working on.
        assertEquals("p1", expand.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void staticChecksReadTheStoredStatus() throws Exception {
        // The preferences file name is the action prefix without its last character.
        String preferences = prefix().substring(0, prefix().length() - 1);
        String[] loading = {"isLoading", "isLoadingOrExpanding"};
        String[] saving = {"isSaving", "isSavingOrExpanding"};
        String[] expanding = {"isExpanding"};
        // With nothing stored yet, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        host.app.getSharedPreferences(preferences, 0).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as loading, saving and expanding at once, so every build's check
        // answers true.
        assertTrue((Boolean) call(loading, host.app) && (Boolean) call(saving, host.app) && (Boolean) call(expanding, host.app));
        host.app.getSharedPreferences(preferences, 0).edit().putString("STATUS", "SAVING").commit();
        assertTrue((Boolean) call(saving, host.app));
        // SAVING counts only as saving.
        assertFalse((Boolean) call(loading, host.app) || (Boolean) call(expanding, host.app));
        host.app.getSharedPreferences(preferences, 0).edit().putString("STATUS", "LOADING").commit();
        assertTrue((Boolean) call(loading, host.app));
        // LOADING counts only as loading.
        assertFalse((Boolean) call(saving, host.app) || (Boolean) call(expanding, host.app));
    }
}
