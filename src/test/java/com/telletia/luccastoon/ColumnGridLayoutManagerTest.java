/*
 * Checks that the grid layout manager replaces its starting span count with the column count whose
 * width comes closest to the starting column width. The recount happens once the list has a
 * measured width, either on a later global layout or at attach time when the list is already laid
 * out.
 */
package com.telletia.luccastoon;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w960dp-h720dp")
public class ColumnGridLayoutManagerTest {
    @Test
    public void aTabletRecomputesTheColumnsOnceTheListIsLaidOut() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(list.getContext(), 2);
        list.setLayoutManager(grid);
        grid.onAttachedToWindow(list);
        // The list has no width yet, so the starting count of 2 stays.
        assertEquals(2, grid.getSpanCount());

        // The screen's 960 px in 2 columns make 480 px ones; of 2000 px, 4 columns come closest.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 600);
        // The recount happens on the global layout callback, which is fired here by hand.
        list.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, grid.getSpanCount());

        // A side panel of 500 px comes closest to 480 px with a single column.
        grid = new ColumnGridLayoutManager(list.getContext(), 2);
        list.setLayoutManager(grid);
        list.layout(0, 0, 500, 600);
        // This manager attaches to a list that is already 500 px wide, so it recounts right away.
        grid.onAttachedToWindow(list);
        assertEquals(1, grid.getSpanCount());
    }
}
