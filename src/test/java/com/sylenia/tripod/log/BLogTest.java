/*
 * Checks under Robolectric's log shadow that this BLog writes every level to the platform log at
 * the matching priority under the given tag. Unlike the live BLog, each level here reaches the
 * log. It also fixes how a null message and a thrown object are written.
 */
package com.sylenia.tripod.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLogTest {

    @Test
    public void eachLevelWritesUnderTheClassName() {
        BLog.d("Cls", "d");
        BLog.e("Cls", "e");
        BLog.i("Cls", "i");
        BLog.v("Cls", "v");
        BLog.w("Cls", "w");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Cls");
        // Expected priorities and messages, in call order, matching the order the shadow keeps
        // entries in.
        int[] types = {Log.DEBUG, Log.ERROR, Log.INFO, Log.VERBOSE, Log.WARN};
        String[] msgs = {"d", "e", "i", "v", "w"};
        assertEquals(5, logs.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(types[i], logs.get(i).type);
            assertEquals(msgs[i], logs.get(i).msg);
        }
    }

    @Test
    public void nullMessagesAndExceptions() {
        BLog.d("N", null);
        BLog.e("N", "failed", new IllegalStateException("boom"));
        BLog.e("N", "broke", (Throwable) new Error("bad"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("N");
        // A null message is logged as the text "null". A throwable is folded into the message as a
        // space and its toString, with nothing attached to the entry's throwable field.
        assertEquals("null", logs.get(0).msg);
        assertEquals("failed java.lang.IllegalStateException: boom", logs.get(1).msg);
        assertNull(logs.get(1).throwable);
        assertEquals("broke java.lang.Error: bad", logs.get(2).msg);
    }
}
