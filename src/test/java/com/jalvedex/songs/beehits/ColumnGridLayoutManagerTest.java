/*
 * Checks under Robolectric device qualifiers that ColumnGridLayoutManager keeps its span count on
 * a phone and changes it on a large screen once the RecyclerView has been laid out.
 */
package com.jalvedex.songs.beehits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        // The manager starts at 2 columns, the count the phone case expects to stay.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Idling the main looper runs the pending layout pass, so the span count is read after the
        // first layout.
        shadowOf(Looper.getMainLooper()).idle();
        return (layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletInLandscapeRaisesTheSpanCountAfterTheFirstLayout() {
        // the upright column is 600 / 2 = 300px; 960 / 3 = 320px comes closest
        assertEquals(3, spanCountAfterLayout());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phoneKeepsTheGivenSpanCount() {
        // A 360dp-wide phone is below the 600dp smallest width, so the given 2 columns stay.
        assertEquals(2, spanCountAfterLayout());
    }
}
