/*
 * Checks two widgets under Robolectric. ColumnGridLayoutManager must pick a span count from the
 * RecyclerView's width and the preferred grid width, and keep that count when the view is detached
 * and attached again. CustomCheckboxPreference must let its title wrap once it is bound.
 */
package com.meltemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void gridTakesTheSpanCountThatBringsColumnsNearThePreferredWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The preferred grid width is 600 px under Robolectric's default display, and the expected
        // span count depends on it.
        assertEquals(600, DisplayUtils.getPreferredGridWidth(activity));
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1200, 800));
        activity.setContentView(root);
        // Idling the main looper runs the layout pass in which the span count is computed.
        ShadowLooper.idleMainLooper();
        // 600 px over 3 columns is 200 px a column; 1200 px holds 6 of them.
        assertEquals(6, layoutManager.getSpanCount());
        // Detaching and re-attaching at the same 1200 px width must leave the span count at 6.
        root.removeView(recyclerView);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1200, 800));
        ShadowLooper.idleMainLooper();
        assertEquals(6, layoutManager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleSpansSeveralLines() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        // The parent supplies layout params, but the view is not attached to it.
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), new FrameLayout(activity), false);
        TextView title = view.findViewById(android.R.id.title);
        // The inflated layout starts single-line, so the later assertion shows that binding is
        // what clears it.
        assertTrue(title.isSingleLine());
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertFalse(title.isSingleLine());
    }
}
