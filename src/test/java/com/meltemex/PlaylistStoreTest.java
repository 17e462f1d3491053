/*
 * Checks that Playlist.PlaylistStore writes a playlist to an app-private file and reads it back
 * unchanged, and how it handles content that is not a playlist, a missing file and a cancelled
 * load. It also checks that Playlist.PlaylistExpander builds tracks from parallel arrays and
 * builds none once cancelled. The shared helpers build a sample playlist and render it as text, so
 * each test compares a single string.
 */
package com.meltemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {
    /**
     * Each name must match a declared field of Playlist, because describe looks the name up by
     * reflection and throws NoSuchFieldException otherwise.
     */
    static final String[] ALL_SETTINGS = {"album", "icon", "artist", "eventInfo", "currentTrack", "position",
            "shuffle", "repeat", "mode", "flags", "options", "extras"};
    private final Application app = RuntimeEnvironment.getApplication();

    /** A playlist whose settings all differ from their defaults */
    static Playlist sample(String id) {
        // Setting every field away from its default means a field that save or read drops shows up
        // as a difference in describe.
        Playlist playlist = new Playlist(id, "Sample");
        playlist.album = "Album";
        playlist.icon = "icon.png";
        playlist.artist = "Artist";
        playlist.eventInfo = "Event";
        playlist.currentTrack = 2;
        playlist.position = 1234L;
        playlist.shuffle = true;
        playlist.repeat = true;
        playlist.mode = 3;
        playlist.flags = 5;
        playlist.options = "options";
        playlist.extras = "extras";
        playlist.tracks.add(new AudioItem("http://127.0.0.1:1/a.mp3", "A", "First", "audio/mpeg"));
        return playlist;
    }

    /** The id, name, tracks and the named settings, as text to compare */
    static String describe(Playlist playlist, String... settings) throws Exception {
        // Field values go through StringBuilder.append(Object), so a null setting prints as "null"
        // and still takes part in the comparison.
        StringBuilder text = new StringBuilder(playlist.id + "/" + playlist.name);
        for (String setting : settings) {
            Field field = Playlist.class.getDeclaredField(setting);
            text.append(' ').append(setting).append('=').append(field.get(playlist));
        }
        for (AudioItem track : playlist.tracks) {
            text.append(" [").append(track.file).append('|').append(track.title).append('|')
                    .append(track.description).append('|').append(track.type).append(']');
        }
        return text.toString();
    }

    @Test
    public void savedPlaylistReadsBackEqual() throws Exception {
        // The saving store and the reading store are separate instances, so the read result can
        // only come from the file.
        Playlist.PlaylistStore saver = new Playlist.PlaylistStore(sample("p1"));
        saver.save(app, "list");
        Playlist.PlaylistStore reader = new Playlist.PlaylistStore();
        reader.read(app, "list");
        // The timestamp must travel through the file too, not just the playlist contents.
        assertEquals(saver.timestamp, reader.timestamp);
        // The expected side is a freshly built sample, not the saver's own object.
        assertEquals(describe(sample("p1"), ALL_SETTINGS), describe(reader.toPlaylist(app), ALL_SETTINGS));
    }

    @Test
    public void contentThatIsNoPlaylistFailsWithoutThrowingAndMissingFileThrows() throws Exception {
        // Mode 0 is MODE_PRIVATE, so this replaces the content of "list" with valid JSON that
        // lacks the playlist structure.
        try (FileOutputStream out = app.openFileOutput("list", 0)) {
            out.write("{\"not\": \"a playlist\"}".getBytes("UTF-8"));
        }
        Playlist.PlaylistStore reader = new Playlist.PlaylistStore();
        reader.read(app, "list");
        assertTrue(reader.hasFailed());
        assertNull(reader.toPlaylist(app));
        try {
            new Playlist.PlaylistStore().read(app, "missing");
            throw new AssertionError("no exception");
        } catch (FileNotFoundException expected) {
            // NOT_FOUND in the managers
        }
    }

    @Test
    public void cancelledStoreReadsNothing() throws Exception {
        new Playlist.PlaylistStore(sample("p1")).save(app, "list");
        Playlist.PlaylistStore reader = new Playlist.PlaylistStore();
        // The state is set before read is called, so read has to check it and return without
        // loading.
        reader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        reader.read(app, "list");
        assertTrue(reader.isCancelled());
        assertNull(reader.toPlaylist(app));
    }

    @Test
    public void expanderAddsOneTrackPerFileUntilCancelled() throws Exception {
        String[] files = {"f1", "f2"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Sample");
        assertTrue(expander.isPending());
        // The four arrays are parallel: index i supplies the file, title, description and type of
        // track i, and tracks keep that order.
        Playlist built = expander.addTracks(files, new String[] {"t1", "t2"}, new String[] {"d1", "d2"},
                new String[] {"y1", "y2"}).build();
        assertFalse(expander.isPending() || expander.isRunning());
        // With no setting names, describe renders only the id, the name and the tracks.
        assertEquals("p1/Sample [f1|t1|d1|y1] [f2|t2|d2|y2]", describe(built));

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("p2", "Other");
        cancelled.cancel();
        // The array contents do not matter here, because cancel before addTracks must leave the
        // built playlist with no tracks.
        assertTrue(cancelled.addTracks(files, files, files, files).build().tracks.isEmpty());
    }
}
