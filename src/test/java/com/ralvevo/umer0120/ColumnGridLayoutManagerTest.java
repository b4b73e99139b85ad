/*
 * Checks under Robolectric how ColumnGridLayoutManager sets its span count on a fixed-width
 * RecyclerView, with screen size and orientation set by resource qualifiers.
 */
package com.ralvevo.umer0120;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The span count of a ColumnGridLayoutManager set on a RecyclerView in an activity's window.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * A 1200 pixel wide RecyclerView with 3 columns; the span count before and after its first
     * layout.
     */
    private static int[] spanCounts() {
        // setup() takes the activity through create, start and resume, so it has a window to lay
        // out in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        // The list is always 1200 pixels wide, whatever the screen; at mdpi one dp equals one
        // pixel.
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1200, 400));
        activity.setContentView(frame);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        // Read before any layout pass has run.
        final int before = manager.getSpanCount();
        // Idling runs the pending layout pass.
        shadowOf(getMainLooper()).idle();
        return new int[] {before, manager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w540dp-h960dp-port-mdpi")
    public void portraitKeepsColumns() {
        // In portrait the requested three columns stay.
        assertEquals(3, spanCounts()[1]);
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-mdpi")
    public void landscapePicksBestColumnsAfterFirstLayout() {
        final int[] counts = spanCounts();
        // The view has no width until laid out, so the count waits for the first layout.
        assertEquals(3, counts[0]);
        // Tiles of the screen share 960 / 3 = 320: 1200 / 4 = 300 comes closest.
        assertEquals(4, counts[1]);
    }
}
