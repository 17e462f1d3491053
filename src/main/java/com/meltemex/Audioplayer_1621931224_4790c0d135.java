/*
 * Gives a PlayerActivity subclass its playlist access, through the matching PlaylistManager, and
 * its download and track-info callbacks. The callbacks are static nested classes that hold the
 * player and write its fields directly. The download callback stores an error message that
 * handleDownload later passes to recordDownload. The info callbacks fill the info fields, build
 * infoDialogHtml, set infoLoaded and show DIALOG_INFO.
 */
package com.meltemex;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of build 1621931224: its playlist comes through its own PlaylistManager, and a
 * track's info shows artist, album and year.
 */
public class Audioplayer_1621931224_4790c0d135 extends PlayerActivity {
	/** The message of the last failed download, kept by the download callback */
	String downloadError;
	/**
	 * The six parts of the info dialog, which setInfoDialogHtml passes to infoHtml in this order;
	 * both info callbacks set all six before building the HTML.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	/**
	 * Set true by either info callback; setDetailsBtnEnable copies its current value to the
	 * details button.
	 */
	boolean infoLoaded;

	@Override
	String actionPrefix()
	{
		return Audioplayer_1621931224_4790c0d135_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<? extends Service> playlistManager()
	{
		return Audioplayer_1621931224_4790c0d135_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent()
	{
		return Audioplayer_1621931224_4790c0d135_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
	}

	@Override
	Playlist currentPlaylist()
	{
		return Audioplayer_1621931224_4790c0d135_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1621931224_4790c0d135_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadCallback downloadCallback(AudioItem item)
	{
		return new ItemDownloadCallback(this, item);
	}

	@Override
	InfoCallback infoCallback(AudioItem item)
	{
		return new ItemInfoCallback(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item)
	{
		return new NoTrackInfo(this, item);
	}

	@Override
	Runnable trackInfoUnavailable()
	{
		return new TrackInfoUnavailable(this);
	}

	void handleDownload(AudioItem item, DownloadResult result)
	{
		// Passes the last message stored by ItemDownloadCallback.onError, which is null until such
		// an error has been stored.
		recordDownload(item, result, downloadError);
	}

	void setInfoDialogHtml()
	{
		infoDialogHtml = infoHtml(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
	}

	void setDetailsBtnEnable()
	{
		detailsButton.setEnabled(infoLoaded);
	}

	/**
	 * Forwards the result, with its item, to handleDownload, but errors only update the player's
	 * shared downloadError, so a later error replaces an earlier one from any item.
	 */
	static final class ItemDownloadCallback implements Downloader.DownloadCallback {
		final Audioplayer_1621931224_4790c0d135 player;
		final AudioItem item;

		ItemDownloadCallback(Audioplayer_1621931224_4790c0d135 player, AudioItem item)
		{
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onResult(DownloadResult result)
		{
			player.handleDownload(item, result);
		}

		@Override
		public final void onError(String message, int code)
		{
			// Only ERROR_NOT_STARTED and ERROR_DOWNLOAD_FAILED store the message. Any other error
			// code is dropped.
			if (code == Downloader.ERROR_NOT_STARTED || code == Downloader.ERROR_DOWNLOAD_FAILED)
			{
				player.downloadError = message;
			}
		}
	}

	/**
	 * Fills the info fields for one item once its track info arrives, then swaps the loading dialog
	 * for the info dialog.
	 */
	static final class ItemInfoCallback implements InfoCallback {
		final Audioplayer_1621931224_4790c0d135 player;
		final AudioItem item;

		ItemInfoCallback(Audioplayer_1621931224_4790c0d135 player, AudioItem item)
		{
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			player.removeDialog(DIALOG_LOADING);
			player.stopAnimation();
			player.infoTitle = item.title;
			// A null trackInfo still yields the dialog: artist, album and year become empty
			// strings, while title and description come from the item.
			if (trackInfo != null)
			{
				player.infoArtist = trackInfo.artist;
				player.infoAlbum = trackInfo.album;
				player.infoYear = trackInfo.year;
			}
			else
			{
				player.infoArtist = "";
				player.infoAlbum = "";
				player.infoYear = "";
			}
			player.infoComment = "";
			player.infoDescription = item.description;
			// infoLoaded is set before setDetailsBtnEnable, so the details button is enabled here.
			player.setInfoDialogHtml();
			player.infoLoaded = true;
			player.setDetailsBtnEnable();
			player.showDialog(DIALOG_INFO);
		}
	}

	/**
	 * Opens the info dialog from the item alone, with the same empty artist, album, year and
	 * comment that a null trackInfo gives.
	 */
	static final class NoTrackInfo implements Runnable {
		final Audioplayer_1621931224_4790c0d135 player;
		final AudioItem item;

		NoTrackInfo(Audioplayer_1621931224_4790c0d135 player, AudioItem item)
		{
			this.player = player;
			this.item = item;
		}

		@Override
		public final void run()
		{
			player.removeDialog(DIALOG_LOADING);
			player.stopAnimation();
			// This reads infoLoaded before the later line sets it to true, so the button takes the
			// state left by an earlier load.
			player.setDetailsBtnEnable();
			player.infoTitle = item.title;
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
			player.infoComment = "";
			player.infoDescription = item.description;
			player.setInfoDialogHtml();
			player.infoLoaded = true;
			player.showDialog(DIALOG_INFO);
		}
	}

	/**
	 * Ends loading with a long toast instead of the info dialog; the info fields, infoLoaded and
	 * the details button are left as they were.
	 */
	static final class TrackInfoUnavailable implements Runnable {
		final Audioplayer_1621931224_4790c0d135 player;

		TrackInfoUnavailable(Audioplayer_1621931224_4790c0d135 player)
		{
			this.player = player;
		}

		@Override
		public final void run()
		{
			player.removeDialog(DIALOG_LOADING);
			player.stopAnimation();
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
