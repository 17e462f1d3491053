package com.meltemex;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen of build 1621931231: its playlist comes through its own PlaylistManager, and a
 * track's info shows artist, album and genre. Its callbacks reach the private methods through the
 * static access methods.
 */
public class Audioplayer_1621931231_d2d7116f60 extends PlayerActivity {
    /** The message of the last failed download, kept by the download callback */
    String downloadErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showTrackInfo;

    static void access$3300(Audioplayer_1621931231_d2d7116f60 outer, AudioItem item, DownloadResult download) {
        outer.handleDownload(item, download);
    }

    static void access$5100(Audioplayer_1621931231_d2d7116f60 outer) {
        outer.setInfoDialogHtml();
    }

    static void access$5300(Audioplayer_1621931231_d2d7116f60 outer) {
        outer.stopAnimation();
    }

    static void access$5500(Audioplayer_1621931231_d2d7116f60 outer) {
        outer.setDetailsBtnEnable();
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1621931231_d2d7116f60_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<? extends Service> playlistManager() {
        return Audioplayer_1621931231_d2d7116f60_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1621931231_d2d7116f60_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1621931231_d2d7116f60_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1621931231_d2d7116f60_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.DownloadCallback downloadCallback(AudioItem item) {
        return new Audioplayer_1621931231_d2d7116f60$16(this, item);
    }

    @Override
    InfoCallback infoCallback(AudioItem item) {
        return new Audioplayer_1621931231_d2d7116f60$17(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1621931231_d2d7116f60$18(this, item);
    }

    @Override
    Runnable trackInfoUnavailable() {
        return new Audioplayer_1621931231_d2d7116f60$19(this);
    }

    private void handleDownload(AudioItem item, DownloadResult download) {
        recordDownload(item, download, downloadErrorMessage);
    }

    private void setInfoDialogHtml() {
        infoDialogHtml = infoHtml(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    private void setDetailsBtnEnable() {
        detailsButton.setEnabled(showTrackInfo);
    }
}
