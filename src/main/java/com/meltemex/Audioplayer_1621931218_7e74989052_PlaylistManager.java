/*
 * Runs playlist load, expand and save requests one at a time on a background worker. Each outcome
 * is reported through local broadcasts, and a status is recorded in private shared preferences so
 * other components can poll it through the static readers. A load reads a stored playlist, rejects
 * it when it is older than the requested age, and makes it the static current playlist. An expand
 * builds a larger playlist from the current one plus string-array resources, and can save the
 * result; a save writes the current playlist. Cancel requests are caught in onStartCommand and
 * flag the running loader or expander.
 */
package com.meltemex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1621931218_7e74989052_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.meltemex.Audioplayer_1621931218_7e74989052.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.meltemex.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	public static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	public static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String TRACK_TYPES_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String DESCRIPTIONS_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	/**
	 * Drops the trailing dot of ACTION_PREFIX to give the name of the preferences file.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1); 
	private static final String STATUS_PREF = "STATUS";
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread, so a cancel reaches the current loader or expander.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist; a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	public Audioplayer_1621931218_7e74989052_PlaylistManager()
	{
		super("Audioplayer_1621931218_7e74989052_PlaylistManager");
	}
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context c, String playlistFilename)
	{
		Intent i = new Intent(LOAD_ACTION, null, c, Audioplayer_1621931218_7e74989052_PlaylistManager.class);
		i.putExtra(FILENAME_EXTRA, playlistFilename);
		i.putExtra(MAX_AGE_EXTRA, 0L);
		return i;
	}
	/**
	 * Keeps the in-memory field and the persisted copy in step; commit writes synchronously, so a
	 * poll made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(STATUS_PREF, status);
	}
	private void writeStatus(String name, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that names no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREF))
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * The status name sent is whatever setStatus recorded just before, so receivers can tell
	 * CANCELLED_LOADING from ERROR_LOADING; the filename and id are attached only when they are
	 * known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			intent.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// Destruction leaves a save alone; otherwise a loader that is still loading or saving is
		// marked cancelled, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Each branch sets its in-progress status first, so the static status checks report
			// the work as soon as it starts.
			if (LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
				// When the extra is missing, the limit is one day. createLoadIntent always passes 0.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
				if (playlistFilename != null && !"".equals(playlistFilename))
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					// Cancellation outranks the result: even a successfully loaded playlist is
					// dropped and reported as an error.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else
					{
						if (playlist == null)
						{
							// A null playlist here means loadPlaylist set NOT_FOUND, STALE or
							// ERROR_LOADING, or left LOADING after a failed read; that status
							// travels in the broadcast.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(STATUS_EXTRA, status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if (EXPAND_ACTION.equals(intent.getAction()))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static is read once, so the whole expansion works from one source even if
				// setCurrentPlaylist is called in the meantime.
				Playlist sourcePlaylist = currentPlaylist;
				int filesResId = 0;
				int titlesResId = 0;
				int descrResId = 0;
				int trackTypesResId = 0;
				Playlist playlist = null;
				String filename = null;
				boolean savePlaylist = false;
				String playlistId = null;
				if (sourcePlaylist != null)
				{
					playlistId = sourcePlaylist.id;
					filesResId = intent.getIntExtra(FILES_EXTRA, 0);
					titlesResId = intent.getIntExtra(TITLES_EXTRA, 0);
					descrResId = intent.getIntExtra(DESCRIPTIONS_EXTRA, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_EXTRA, 0);
					filename = intent.getStringExtra(FILENAME_EXTRA);
					// Saving needs the flag and a filename that is not empty; a missing filename
					// is left to savePlaylist, which reports ERROR_SAVING.
					savePlaylist = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							// The four arrays are looked up by the resource ids taken from the
							// intent extras and passed together to addTracks, with album, icon,
							// artist and event info copied from the source playlist.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descrResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.album = sourcePlaylist.album;
							expander.icon = sourcePlaylist.icon;
							expander.artist = sourcePlaylist.artist;
							expander.eventInfo = sourcePlaylist.eventInfo;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// a request cancelled while expanding ends in the result checks below
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						// When saving, the status moves on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING.
						if (savePlaylist)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment, which may come from an
				// earlier load or expand.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		if (intent != null)
		{
			// IntentService queues intents behind the one being handled, so a cancel is acted on
			// here on the main thread while work may still be running; stopSelf then asks for the
			// service to be stopped, which leads to onDestroy.
			if (CANCEL_ACTION.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startid);
	}
	/**
	 * Returns null unless the read succeeds and the stored timestamp falls within maxAgeMillis;
	 * every outcome is recorded through setStatus.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist p = null;
		loader = new Playlist.PlaylistStore();
		try
		{
			// The time is taken before the read, so the time spent reading is not counted as age.
			long now = System.currentTimeMillis();
			loader.read(this, filename);
			// A cancelled or failed read returns null and leaves the status as LOADING.
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				// For example, now 1,000,000 and timestamp 900,000 give an age of 100,000, which
				// is fresh under a one-day limit of 86,400,000. A timestamp later than now gives a
				// negative age and counts as stale unless maxAgeMillis is 0 or less.
				long age = now - loader.timestamp;
				if (maxAgeMillis <= 0 || (age >=0 && age <= maxAgeMillis))
				{
					p = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist here, before onHandleIntent broadcasts
					// it and stores it as current.
					AudioService.onPlaylistLoaded(p);
				}
				else
					setStatus(PlaylistStatus.STALE);                      
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a kind of IOException, so it has to be caught first to get
			// its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Both the SAVE action and expand-then-save end up here; failures are broadcast with the
		// filename when there is one.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else
			writePlaylist(playlist, filename);
	}
	private void writePlaylist(Playlist playlist, String filename)
	{
		setStatus(PlaylistStatus.SAVING);
		// The new store replaces loader, so onStartCommand and onDestroy act on the save that is
		// now in progress.
		loader = new Playlist.PlaylistStore(playlist);
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
