package com.meltemex;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen of build 1621931224: its playlist comes through its own PlaylistManager, and a
 * track's info shows artist, album and year.
 */
public class Audioplayer_1621931224_4790c0d135 extends PlayerActivity {
	/** The message of the last failed download, kept by the download callback */
	String downloadError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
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
		return new Audioplayer_1621931224_4790c0d135$16(this, item);
	}

	@Override
	InfoCallback infoCallback(AudioItem item)
	{
		return new Audioplayer_1621931224_4790c0d135$17(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item)
	{
		return new Audioplayer_1621931224_4790c0d135$18(this, item);
	}

	@Override
	Runnable trackInfoUnavailable()
	{
		return new Audioplayer_1621931224_4790c0d135$19(this);
	}

	void handleDownload(AudioItem item, DownloadResult result)
	{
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
}
