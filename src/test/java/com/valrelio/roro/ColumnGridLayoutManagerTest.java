/*
 * Checks the span count ColumnGridLayoutManager picks for a device configuration: a wide tablet
 * gets more columns than requested, a phone keeps the requested count, and attaching a second time
 * does not change the count again.
 */
package com.valrelio.roro;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    public void wideTabletGetsMoreColumnsAndPhoneKeepsItsCount() {
        // 1280 px wide, 800 px in portrait: 266 px a column by default, 5 columns of 256 are closest.
        assertEquals(5, Host.spanCountOn("sw800dp-w1280dp-h800dp-land"));
        // A 360dp portrait phone keeps the 3 columns requested.
        assertEquals(3, Host.spanCountOn("w360dp-h640dp-port"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void attachingAgainKeepsTheTabletCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        // Each pass attaches the RecyclerView, idles the main looper so layout runs, then detaches
        // it by replacing the content view; after two attaches the count must still be 5.
        for (int attach = 0; attach < 2; attach++) {
            activity.setContentView(recycler);
            shadowOf(Looper.getMainLooper()).idle();
            activity.setContentView(new View(activity));
        }
        assertEquals(5, manager.getSpanCount());
    }
}
