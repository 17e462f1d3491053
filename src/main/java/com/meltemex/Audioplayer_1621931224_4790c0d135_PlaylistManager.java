/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. It also writes a status value to shared preferences so the static
 * helpers can answer queries without a running instance. onHandleIntent dispatches on the action.
 * A load reads a store file, checks its age, notifies AudioService and keeps the result in the
 * static currentPlaylist. An expand builds a larger playlist from string-array resources on top of
 * currentPlaylist and can chain into a save, while a save writes currentPlaylist to a named file.
 * Cancel requests are taken in onStartCommand on the main thread, which sets the volatile fields
 * the worker checks.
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

public class Audioplayer_1621931224_4790c0d135_PlaylistManager extends IntentService {
	/**
	 * Common prefix of the four action strings below, handed out through getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.meltemex.Audioplayer_1621931224_4790c0d135.PlaylistManager.";
	private static final String ACTION_LOAD = "com.meltemex.Audioplayer_1621931224_4790c0d135.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.meltemex.Audioplayer_1621931224_4790c0d135.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.meltemex.Audioplayer_1621931224_4790c0d135.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.meltemex.Audioplayer_1621931224_4790c0d135.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.meltemex.Audioplayer_1621931224_4790c0d135.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.meltemex.Audioplayer_1621931224_4790c0d135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.meltemex.Audioplayer_1621931224_4790c0d135.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.meltemex.Audioplayer_1621931224_4790c0d135.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.meltemex.Audioplayer_1621931224_4790c0d135.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.meltemex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.meltemex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.meltemex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.meltemex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.meltemex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.meltemex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meltemex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.meltemex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meltemex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_FILENAME = "com.meltemex.Audioplayer_1621931224_4790c0d135.PlaylistManager";
	private static final String KEY_PLAYLIST_STATUS = "STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; used as the max age when a load intent carries no
	 * max-age extra.
	 */
	private static final long ONE_DAY = 86400000L;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance; load and expand replace it only
	 * on success, and save reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * the worker thread assigns and runs them.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1621931224_4790c0d135_PlaylistManager() {
		super("Audioplayer_1621931224_4790c0d135_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1621931224_4790c0d135_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so intents built here
		// accept a file of any age.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	/**
	 * Returns null when the store was cancelled, failed, stale, missing or unreadable; in the
	 * cancelled and failed cases no status is set here and the caller decides what to report.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;		
		loader = new Playlist.PlaylistStore();
		
		try {
			final long start = System.currentTimeMillis();
			loader.read(this, filename);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Age is measured from the moment before reading began, e.g. start 10,000 and
				// stored timestamp 9,000 give an age of 1,000 ms.
				final long playlistAge = start - loader.timestamp;
				
				// A playlist older than maxAgeMillis is treated as stale and not returned.
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					// A negative age means the stored timestamp lies after the read began, which
					// also counts as stale; e.g. max 86,400,000 with age 90,000,000 also lands
					// here.
					setStatus(PlaylistStatus.STALE);					
				} else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told about the playlist before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}					   
			}
		} catch (final FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ioe) {
			ioe.printStackTrace();				
			setStatus(PlaylistStatus.ERROR_LOADING);				
		}

		return playlist;
	}

	/**
	 * Reads the persisted value, so it works from any context; a missing key yields UNKNOWN, and
	 * Enum.valueOf throws if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(KEY_PLAYLIST_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING with an
	 * error broadcast; success reports SAVED and a saved broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
    		
			// Replacing loader here means a cancel arriving during the write targets this store,
			// which onDestroy leaves alone while status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
	    	
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);    				
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Each change updates the field and is committed to preferences, keeping the static query
	 * helpers in step with the worker.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		persistStatus(KEY_PLAYLIST_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a getStatus call made after
				// setStatus returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Either argument may be null and is then left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);			
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true during EXPANDING, so callers treat an expand as a kind of load.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed; a pending or running
		// load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}		
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is validated, so isLoading reports true
				// as soon as the intent is taken.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra fall back to one day; those from createLoadIntent
				// carry 0 and skip the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);				

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Any of the cancel flag, a cancelled store or a cancelled expander turns the
					// outcome into CANCELLED_LOADING, even when a playlist was read.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							final Intent loaded = new Intent();
							
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(loaded);
						} else {
							final Intent notLoaded = new Intent();
							
							notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
							// when the store reported failure without an exception.
							notLoaded.putExtra(EXTRA_STATUS, status.name());
							notLoaded.putExtra(EXTRA_FILENAME, filename);							
							
							broadcastManager.sendBroadcast(notLoaded);
						}
					}
				} 
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (playlist != null) {
					final String playlistId = playlist.id;					
					final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra flag and a non-empty filename; a null filename passes
					// this test and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean save = !"".equals(newFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else { 					
						final Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							final String[] fileNames = resources.getStringArray(fileNamesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);							
							
							// Carries the current track, position, shuffle and repeat settings
							// over to the expanded playlist.
							expander.currentTrack = playlist.currentTrack;
							expander.position = playlist.position;
							expander.shuffle = playlist.shuffle;
							expander.repeat = playlist.repeat;
							
							expandedPlaylist = expander
									.addTracks(fileNames, titles, descriptions, trackTypes)
									.build();
						}
					}
							
					// onStartCommand can cancel the expander while addTracks or build runs, so
					// this check follows the build.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else { 					
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before currentPlaylist is replaced and the
							// expanded broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							final Intent loaded = new Intent();
							
							loaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							loaded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(loaded);

							// The save runs after the expanded broadcast, so receivers get
							// EXPANDED before SAVED or ERROR.
							if (save) {
								savePlaylist(expandedPlaylist, newFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist; a null filename or playlist then turns
				// it into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		
	    		savePlaylist(playlist, filename);				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
 		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Handled here because onHandleIntent runs queued intents one at a time, so a cancel
			// queued there would only run after the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			} 
		}
		
		// The superclass also queues the cancel intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
