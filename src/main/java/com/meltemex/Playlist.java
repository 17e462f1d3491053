package com.meltemex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the settings that the PlaylistManagers carry over when they expand
 * it.
 */
public class Playlist {
    final String id;
    final String name;
    String album;
    String icon;
    String artist;
    String eventInfo;
    int currentTrack;
    long position;
    boolean shuffle;
    boolean repeat;
    int mode;
    int flags;
    String options;
    String extras;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    private JSONObject toJson() throws JSONException {
        JSONArray items = new JSONArray();
        for (AudioItem track : tracks) {
            items.put(new JSONObject().put("file", track.file).put("title", track.title)
                    .put("description", track.description).put("type", track.type));
        }
        return new JSONObject().put("id", id).put("name", name).put("album", album).put("icon", icon)
                .put("artist", artist).put("eventInfo", eventInfo).put("currentTrack", currentTrack)
                .put("position", position).put("shuffle", shuffle).put("repeat", repeat).put("mode", mode)
                .put("flags", flags).put("options", options).put("extras", extras).put("tracks", items);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
        playlist.album = json.optString("album", null);
        playlist.icon = json.optString("icon", null);
        playlist.artist = json.optString("artist", null);
        playlist.eventInfo = json.optString("eventInfo", null);
        playlist.currentTrack = json.getInt("currentTrack");
        playlist.position = json.getLong("position");
        playlist.shuffle = json.getBoolean("shuffle");
        playlist.repeat = json.getBoolean("repeat");
        playlist.mode = json.getInt("mode");
        playlist.flags = json.getInt("flags");
        playlist.options = json.optString("options", null);
        playlist.extras = json.optString("extras", null);
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            playlist.tracks.add(new AudioItem(item.optString("file", null), item.optString("title", null),
                    item.optString("description", null), item.optString("type", null)));
        }
        return playlist;
    }

    /**
     * Reads a playlist from, or saves one to, the app's private file of the given name. A read
     * stops when state is set to CANCELLED from another thread.
     */
    static class PlaylistStore {
        enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        volatile LoadState state = LoadState.PENDING;
        /** When the stored playlist was saved, in milliseconds since the epoch */
        long timestamp;
        private Playlist playlist;

        /** A store that reads */
        PlaylistStore() {
        }

        /** A store that saves the given playlist */
        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        private synchronized boolean begin(LoadState running) {
            if (state == LoadState.CANCELLED) return false;
            state = running;
            return true;
        }

        private synchronized void finish(LoadState result) {
            if (state != LoadState.CANCELLED) state = result;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        boolean isLoading() {
            return state == LoadState.LOADING;
        }

        boolean isSaving() {
            return state == LoadState.SAVING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** True when the file held no stored playlist, or could not be read or written */
        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the stored playlist and its timestamp. A missing file throws
         * FileNotFoundException; content that is no stored playlist leaves the store failed.
         */
        void read(Context context, String filename) throws IOException {
            if (!begin(LoadState.LOADING)) return;
            StringBuilder text = new StringBuilder();
            try (Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (isCancelled()) return;
                    text.append(buffer, 0, count);
                }
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            try {
                JSONObject stored = new JSONObject(text.toString());
                timestamp = stored.getLong("timestamp");
                playlist = fromJson(stored.getJSONObject("playlist"));
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
            }
        }

        /**
         * The playlist that was read, or null when the read failed or was cancelled.
         */
        Playlist toPlaylist(Context context) {
            return isCancelled() || hasFailed() ? null : playlist;
        }

        /**
         * Writes the playlist, stamped with the current time, to the app's private file.
         */
        void save(Context context, String filename) throws IOException {
            begin(LoadState.SAVING);
            timestamp = System.currentTimeMillis();
            try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
                    StandardCharsets.UTF_8)) {
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson()).toString());
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            finish(LoadState.DONE);
        }
    }

    /**
     * Builds a new playlist with the settings set on it and one track for each file.
     */
    static class PlaylistExpander extends Playlist {
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Adds a track for each entry of files, with the title, description and type at the same
         * index. A cancel stops it.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            done = true;
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.album = album;
            playlist.icon = icon;
            playlist.artist = artist;
            playlist.eventInfo = eventInfo;
            playlist.currentTrack = currentTrack;
            playlist.position = position;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.mode = mode;
            playlist.flags = flags;
            playlist.options = options;
            playlist.extras = extras;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !running && !done && !cancelled;
        }

        boolean isRunning() {
            return running;
        }
    }
}
