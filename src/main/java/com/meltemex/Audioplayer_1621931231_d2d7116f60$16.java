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
    public final void onResult(final DownloadResult download) {
        Audioplayer_1621931231_d2d7116f60.access$3300(this.outer, this.item, download);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store the message. A later one overwrites an earlier one, and
        // all other codes are ignored.
        if (code == -3 || code == -1) {
            this.outer.downloadErrorMessage = message;
        }
    }
}
