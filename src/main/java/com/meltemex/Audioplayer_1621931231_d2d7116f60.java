package com.meltemex;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of build 1621931231: its playlist comes through its own PlaylistManager, and a
 * track's info shows artist, album and genre.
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
    boolean infoLoaded;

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
        return new ItemDownloadCallback(this, item);
    }

    @Override
    InfoCallback infoCallback(AudioItem item) {
        return new ItemInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    @Override
    Runnable trackInfoUnavailable() {
        return new TrackInfoUnavailable(this);
    }

    private void handleDownload(AudioItem item, DownloadResult download) {
        recordDownload(item, download, downloadErrorMessage);
    }

    private void setInfoDialogHtml() {
        infoDialogHtml = infoHtml(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    private void setDetailsBtnEnable() {
        detailsButton.setEnabled(infoLoaded);
    }

    /**
     * Passes one item's download result to the outer class and keeps the message of some errors in
     * downloadErrorMessage.
     */
    static final class ItemDownloadCallback implements Downloader.DownloadCallback {
        final Audioplayer_1621931231_d2d7116f60 outer;
        final AudioItem item;

        ItemDownloadCallback(final Audioplayer_1621931231_d2d7116f60 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(final DownloadResult download) {
            this.outer.handleDownload(this.item, download);
        }

        @Override
        public final void onError(final String message, final int code) {
            // Only ERROR_NOT_STARTED and ERROR_DOWNLOAD_FAILED store the message. A later one
            // overwrites an earlier one, and all other codes are ignored.
            if (code == Downloader.ERROR_NOT_STARTED || code == Downloader.ERROR_DOWNLOAD_FAILED) {
                this.outer.downloadErrorMessage = message;
            }
        }
    }

    /**
     * Fills the track info fields for item and opens the info dialog once the lookup returns.
     */
    static final class ItemInfoCallback implements InfoCallback {
        final Audioplayer_1621931231_d2d7116f60 outer;
        final AudioItem item;

        ItemInfoCallback(final Audioplayer_1621931231_d2d7116f60 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // The loading dialog is removed before the fields change and the info dialog is shown.
            this.outer.removeDialog(DIALOG_LOADING);
            this.outer.stopAnimation();
            this.outer.infoTitle = this.item.title;
            // With no track info these are blanked, so they never keep values from an earlier track.
            if (trackInfo != null) {
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
                this.outer.infoGenre = trackInfo.genre;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            // The comment is always cleared. Title and description come from item, not from trackInfo.
            this.outer.infoComment = "";
            this.outer.infoDescription = this.item.description;
            this.outer.setInfoDialogHtml();
            this.outer.infoLoaded = true;
            this.outer.setDetailsBtnEnable();
            this.outer.showDialog(DIALOG_INFO);
        }
    }

    /**
     * Opens the same info dialog as the lookup callback, but without track info. Only title and
     * description are filled.
     */
    static final class NoTrackInfo implements Runnable {
        final Audioplayer_1621931231_d2d7116f60 outer;
        final AudioItem item;

        NoTrackInfo(final Audioplayer_1621931231_d2d7116f60 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(DIALOG_LOADING);
            this.outer.stopAnimation();
            // Runs before the fields are set here. The lookup callback runs it after infoLoaded is
            // set.
            this.outer.setDetailsBtnEnable();
            this.outer.infoTitle = this.item.title;
            // Blanked so nothing from an earlier track shows.
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoDescription = this.item.description;
            this.outer.setInfoDialogHtml();
            this.outer.infoLoaded = true;
            this.outer.showDialog(DIALOG_INFO);
        }
    }

    /**
     * Closes the loading dialog, stops the loading animation and shows a long toast saying the
     * track info is unavailable. The info fields are left as they were.
     */
    static final class TrackInfoUnavailable implements Runnable {
        final Audioplayer_1621931231_d2d7116f60 outer;

        TrackInfoUnavailable(final Audioplayer_1621931231_d2d7116f60 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(DIALOG_LOADING);
            this.outer.stopAnimation();
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
