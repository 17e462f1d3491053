package com.meltemex;

/**
 * Passes one item's download result to the outer class and keeps the message of some statuses in
 * downloadErrorMessage.
 */
final class Audioplayer_1621931231_d2d7116f60$16 implements Downloader.DownloadCallback {
    final Audioplayer_1621931231_d2d7116f60 outer;
    final AudioItem item;

    Audioplayer_1621931231_d2d7116f60$16(final Audioplayer_1621931231_d2d7116f60 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(final DownloadResult download) {
        Audioplayer_1621931231_d2d7116f60.access$3300(this.outer, this.item, download);
    }

    @Override
    public final void onStatus(final String message, final int status) {
        // Only statuses -3 and -1 store the message. A later one overwrites an earlier one, and
        // all other statuses are ignored.
        if (status == -3 || status == -1) {
            this.outer.downloadErrorMessage = message;
        }
    }
}
