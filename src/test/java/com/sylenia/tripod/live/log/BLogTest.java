/*
 * Checks under Robolectric's log shadow that the live BLog's d, e, i, v and w calls put nothing in
 * the platform log. It also checks that only log writes, leaving one entry at INFO with the
 * message as given.
 */
package com.sylenia.tripod.live.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLogTest {

    @Test
    public void onlyLogWritesAndItWritesAtInfo() {
        BLog.d("live", "d");
        BLog.e("live", "e");
        BLog.e("live", "e", new Exception("x"));
        // The cast makes the compiler pick an overload whose third parameter accepts a Throwable,
        // so an Error goes through e as well as an Exception.
        BLog.e("live", "e", (Throwable) new Error("y"));
        BLog.i("live", "i");
        BLog.v("live", "v");
        BLog.w("live", "w");
        assertTrue(ShadowLog.getLogsForTag("live").isEmpty());

        BLog.log("live", "kept");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("live");
        assertEquals(1, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("kept", logs.get(0).msg);
    }
}
