package com.meltemex;

/**
 * Opens the same info dialog as the lookup callback, but without track info. Only title and
 * description are filled.
 */
final class Audioplayer_1621931231_d2d7116f60$18 implements Runnable {
    final Audioplayer_1621931231_d2d7116f60 outer;
    final AudioItem item;

    Audioplayer_1621931231_d2d7116f60$18(final Audioplayer_1621931231_d2d7116f60 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1621931231_d2d7116f60.access$5300(this.outer);
        // Runs before the fields are set here. The lookup callback runs it after showTrackInfo is
        // set.
        Audioplayer_1621931231_d2d7116f60.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        // Blanked so nothing from an earlier track shows.
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1621931231_d2d7116f60.access$5100(this.outer);
        this.outer.showTrackInfo = true;
        this.outer.showDialog(2);
    }
}
