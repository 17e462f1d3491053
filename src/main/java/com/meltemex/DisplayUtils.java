package com.meltemex;

import android.content.Context;

/**
 * Display measures read from resources.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * True when the resources give a preferred grid width above zero.
     */
    static boolean hasPreferredGridWidth(Context context) {
        return getPreferredGridWidth(context) > 0;
    }

    /**
     * The preferred width of the whole grid, in pixels.
     */
    static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
