package com.valrelio.roro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    public void wideTabletGetsMoreColumnsAndPhoneKeepsItsCount() {
        // 1280 px wide, 800 px in portrait: 266 px a column by default, 5 columns of 256 are closest.
        assertEquals(5, Host.spanCountOn("sw800dp-w1280dp-h800dp-land"));
        assertEquals(3, Host.spanCountOn("w360dp-h640dp-port"));
    }
}
