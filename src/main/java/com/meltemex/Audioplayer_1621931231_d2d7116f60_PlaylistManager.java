/*
 * Runs as an IntentService that loads a playlist from a file, builds an expanded playlist from
 * four string-array resources, and saves a playlist to a file, handling one queued intent at a
 * time on a worker thread. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static isLoading, isSaving and isExpanding checks can read it without
 * a running instance. Results go out as local broadcasts carrying the filename, playlist id or
 * status. EXPAND and SAVE work on the static currentPlaylist, so a successful LOAD or a call to
 * setCurrentPlaylist must come first. A CANCEL intent is caught in onStartCommand, which flags the
 * running loader or expander and stops the service.
 */
package com.meltemex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1621931231_d2d7116f60_PlaylistManager extends IntentService {
    /**
     * Preferences file name is the action prefix without its trailing dot; calling getActionPrefix
     * here works because ACTION_PREFIX is a compile-time constant and so is already set.
     */
    private final static String SHARED_PREFS = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    private final static String PREF_STATUS = "STATUS";
    private final static String ACTION_PREFIX = "com.meltemex.Audioplayer_1621931231_d2d7116f60.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.meltemex.PlaylistManager.extra.";
    /**
     * The Intent actions and extras for this service
     */
    public interface Action {
        final static String LOAD    = ACTION_PREFIX + "action.LOAD";
        final static String EXPAND  = ACTION_PREFIX + "action.EXPAND";
        final static String SAVE    = ACTION_PREFIX + "action.SAVE";
        final static String CANCEL  = ACTION_PREFIX + "action.CANCEL";
    }
    public interface Extra {
        final static String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        final static String FILENAME = EXTRA_PREFIX + "FILENAME";
        final static String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        final static String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        final static String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        final static String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        final static String STATUS = EXTRA_PREFIX + "STATUS";
        final static String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
        /**
         * Playlists expanded with this flag also save themselves after expanding completes
         */
        final static String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    }
    public interface Broadcast {
        final static String PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        final static String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        final static String PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        final static String PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        final static String ERROR               = ACTION_PREFIX + "broadcast.ERROR";
    }

    /**
     * Helper method to create a LOAD intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            Action.LOAD,
            null, context, Audioplayer_1621931231_d2d7116f60_PlaylistManager.class
        );
        intent.putExtra(Extra.FILENAME, filename);
        // Without this the load process falls back to a default maximum age
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Load the specified Playlist
     *
     * @param filename The playlist filename to load
     * @param  maxAgeMillis  if >0, and if  the playlist is older than this, do not load it
     * @return The loaded Playlist, or null if no playlists were loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark this
        // read as cancelled while it runs.
        loader = new Playlist.PlaylistStore();
        try {
            // Taken before the read, so the time spent reading does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.read(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // Loading was cancelled or failed; nothing to return
            } else {
                final long age = now - loader.timestamp;
                // A negative age means the stored timestamp lies in the future, and it is treated
                // as stale too; e.g. with the one-day default of 86,400,000 ms, a file stamped two
                // days ago gives age 172,800,000 and is rejected as STALE with null returned.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH); // It was loaded fine
                    // The audio service learns of the playlist here, before onHandleIntent
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Return the last stored PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException if the stored text is not a
            // PlaylistStatus constant name.
            currentStatus = PlaylistStatus.valueOf(
                prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }

        return currentStatus;
    }

    /**
     * Return the Action prefix for this class
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1621931231_d2d7116f60_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the given (expanded) Playlist to a file with the specified filename and sends the appropriate
     * broadcast to inform the UI.
     *
     * @param playlist  The Playlist to save
     * @param filename  The playlist filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and drops to the
        // ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left from a LOAD; onDestroy checks for SAVING so that it does
            // not cancel this store mid-write.
            loader = new Playlist.PlaylistStore(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here is what keeps a successful save from also sending the error
                // broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Save the current operation status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field feeds the status extra of later broadcasts; the preference lets callers
        // outside this instance read it.
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Broadcast an intent to tell the UI that the Playlist was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Broadcast.PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Extra.FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Save the given status so activities can still access it even if they weren't running when
     * the operation ran
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast a failure intent
     */
    private void broadcastError(String filename, String playlistId) {
        // Tell the UI that the operation failed
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Broadcast.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before this method for the
        // broadcast to carry the right reason.
        broadcastIntent.putExtra(Extra.STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Extra.FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading and also, in isSaving, as saving, because an expand may end
        // with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    // End of static methods

    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives one service instance and is shared by EXPAND and SAVE, as well as the
     * static accessors.
     */
    static private  Playlist currentPlaylist;
    private         LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1621931231_d2d7116f60_PlaylistManager() {
        super("Audioplayer_1621931231_d2d7116f60_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field is also the save store; a save in progress is left to finish while a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Load, expand or save a playlist, depending on the Intent's action
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load a playlist from the given file
            if (Action.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename   = intent.getStringExtra(Extra.FILENAME);
                // Default maxAgeMillis is 1 day
                final long   maxAgeMillis =
                    intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a loaded result: even if loadPlaylist returned a
                    // playlist, it is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Tell the UI that the Playlist was loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Broadcast.PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(Extra.FILENAME, filename);
                        broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Tell the UI that the Playlist was not loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(Extra.STATUS, status.name());
                        broadcastIntent.putExtra(Extra.FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename; loadPlaylist is never called.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Expand all files and file filters in the current Playlist
            else if (Action.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copied once so the whole expand works on the same playlist even if the static
                // field changes meanwhile.
                final Playlist currentPlaylist = Audioplayer_1621931231_d2d7116f60_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured so the error broadcasts below can name the playlist that was expanded.
                final String playlistId = currentPlaylist.id;
                // A missing resource-id extra leaves 0, which getStringArray cannot resolve and
                // throws Resources.NotFoundException for.
                final int titlesId       = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                final int filesId        = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId   = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                final String filename    = intent.getStringExtra(Extra.FILENAME);
                // A null filename passes the empty-string test; if saving is requested,
                // savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                    !"".equals(filename)
                        && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);

                // Cancelled before the expander was created
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                // Expand the current Playlist
                else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so a CANCEL arriving through onStartCommand can call
                        // cancel on it during addTracks or build.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        String files[] = resources.getStringArray(filesId);
                        String titles[] = resources.getStringArray(titlesId);
                        String descriptions[] = resources.getStringArray(descriptionsId);
                        String trackTypes[] = resources.getStringArray(trackTypesId);
                        // Read the current playlist's settings
                        expander.mode = currentPlaylist.mode;
                        expander.flags = currentPlaylist.flags;
                        expander.options = currentPlaylist.options;
                        expander.extras = currentPlaylist.extras;
                        // If getResources returns null, playlist stays null and the
                        // ERROR_EXPANDING branch below runs.
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // Catches a cancel that arrived while the expander was running, even if build
                // still returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the expanded playlist before the UI broadcast
                    // goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    // Tell the UI that the Playlist was expanded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The local variable shadows the field, so the class name is needed to store
                    // the expanded playlist in the static field.
                    Audioplayer_1621931231_d2d7116f60_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Runs after the PLAYLIST_EXPANDED broadcast, so listeners see EXPANDED before
                    // PLAYLIST_SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            // Save the current playlist to the specified file
            else if (Action.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Here no local named currentPlaylist exists, so this reads the static field
                // directly.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(Extra.FILENAME);
                savePlaylist(playlist, filename);
            }
            // Cancelling is handled in onStartCommand
            else if (Action.CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the loader and expander while the worker thread is still busy with an earlier intent.
        if (intent != null && Action.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Ask the running loader and expander to stop
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service triggers onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
        }

        // Passing the intent on still queues it, so CANCEL later reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
