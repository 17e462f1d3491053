package com.meltemex;

/**
 * Fills the track info fields for item and opens dialog 2 once the lookup returns.
 */
final class Audioplayer_1621931231_d2d7116f60$17 implements InfoCallback {
    final Audioplayer_1621931231_d2d7116f60 outer;
    final AudioItem item;

    Audioplayer_1621931231_d2d7116f60$17(final Audioplayer_1621931231_d2d7116f60 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields change and dialog 2 is shown.
        this.outer.removeDialog(3);
        Audioplayer_1621931231_d2d7116f60.access$5300(this.outer);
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
        Audioplayer_1621931231_d2d7116f60.access$5100(this.outer);
        this.outer.showTrackInfo = true;
        Audioplayer_1621931231_d2d7116f60.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
