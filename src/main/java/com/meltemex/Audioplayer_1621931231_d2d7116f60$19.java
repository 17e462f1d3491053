package com.meltemex;

import android.widget.Toast;

/**
 * Closes dialog 3, stops the loading animation and shows a long toast saying the track info is
 * unavailable. The info fields are left as they were.
 */
final class Audioplayer_1621931231_d2d7116f60$19 implements Runnable {
    final Audioplayer_1621931231_d2d7116f60 outer;

    Audioplayer_1621931231_d2d7116f60$19(final Audioplayer_1621931231_d2d7116f60 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1621931231_d2d7116f60.access$5300(this.outer);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
