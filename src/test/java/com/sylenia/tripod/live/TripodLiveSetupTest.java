package com.sylenia.tripod.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sylenia.tripod.live.model.TripodValidity;
import com.sylenia.tripod.live.utils.PrefManager;
import com.sylenia.tripod.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** TripodLive.setup against the console backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TripodLiveSetupTest {
    static final String KEY = "demo-environment";
    static final String SECRET = "demo-secret";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns servers;

    @Before
    public void startServers() {
        servers = StandIns.start();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeps before idling so background replies have time to post work to the main
            // looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean logged(String text) {
        // Matches any log line under the TripodLive tag that contains the text, not only a whole
        // message.
        return ShadowLog.getLogsForTag("TripodLive").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void validKeyStoresTokenAndFlags() throws Exception {
        TripodLive.setup(app, KEY, SECRET);
        await(() -> PrefManager.getBool(app, "IS_TRIPOD_SETUP_SUCCESS", false));

        assertTrue(PrefManager.getBool(app, "IS_TRIPOD_LIVE_KEY_VALID", false));
        assertEquals(KEY, PrefManager.getString(app, "APP_KEY", null));
        assertEquals(SECRET, PrefManager.getString(app, "APP_SECRET", null));
        String token = PrefManager.getString(app, "APP_DEVICE_ACCESS_TOKEN", null);
        assertEquals(KEY, servers.console.tokens.get(token));
        TripodValidity sent = servers.console.validations.get(servers.console.validations.size() - 1);
        assertEquals(app.getPackageName(), sent.identifier);
        // The latest validation request carries the app's package name and the platform "ANDROID".
        assertEquals("ANDROID", sent.platform);
    }

    @Test
    public void wrongSecretIsRefusedAndStoresNothing() throws Exception {
        TripodLive.setup(app, KEY, "wrong-secret");
        // Failure sets no flag, so the test waits on the log message instead.
        await(() -> logged("Tripod Setup failed with Invalid key"));

        assertFalse(PrefManager.getBool(app, "IS_TRIPOD_LIVE_KEY_VALID", false));
        assertFalse(PrefManager.getBool(app, "IS_TRIPOD_SETUP_SUCCESS", false));
        for (String key : new String[]{"APP_KEY", "APP_SECRET", "APP_DEVICE_ACCESS_TOKEN"}) {
            assertNull(key, PrefManager.getString(app, key, null));
        }
    }

    @Test
    public void storedValidFlagSendsNothing() throws Exception {
        PrefManager.saveBool(app, "IS_TRIPOD_LIVE_KEY_VALID", true);
        int before = servers.console.validations.size();
        TripodLive.setup(app, KEY, "wrong-secret");
        // A fixed wait rather than await, because the test checks that nothing happens; the sleep
        // gives any request time to start.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(logged("Validating Tripod setup"));
        // No request reached the console and no validation was logged, so the stored flag
        // short-circuits setup.
        assertEquals(before, servers.console.validations.size());
    }
}
