package com.meltemex;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the screen named by -Dscreen in Robolectric, runs the services that it starts and binds,
 * and prints the track titles that it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

    @Test
    public void launch() throws Exception {
        AndroidHost host = new AndroidHost();
        host.service(AudioCacheService.class);
        Class<? extends PlayerActivity> screen =
                Class.forName("com.meltemex." + System.getProperty("screen")).asSubclass(PlayerActivity.class);
        final PlayerActivity activity = Robolectric.buildActivity(screen).setup().get();
        host.runUntil(() -> activity.trackList.getAdapter() != null);
        ListAdapter titles = activity.trackList.getAdapter();
        System.out.println(activity.getTitle());
        for (int i = 0; i < titles.getCount(); i++) {
            System.out.println("  " + titles.getItem(i));
        }
    }
}
