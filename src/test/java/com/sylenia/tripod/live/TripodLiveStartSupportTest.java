/*
 * Covers each way TripodLive.startSupport can end: with no instance, with an unvalidated key or
 * with no network it shows a toast and opens nothing. With a valid key it starts the support
 * screen with the auto-connect extra. setUp in each case comes from TripodLive.setup plus stored
 * preferences and a null active network.
 */
package com.sylenia.tripod.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sylenia.tripod.live.utils.PrefManager;
import com.sylenia.tripod.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** TripodLive.startSupport. */
@RunWith(RobolectricTestRunner.class)
public class TripodLiveStartSupportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() {
        StandIns.start();
    }

    private void assertToastAndNoActivity(int text) {
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
        // A refusal must also leave no started activity behind.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notSetUp() {
        // TripodLive keeps its instance in a static field, which other tests may have set.
        ReflectionHelpers.setStaticField(TripodLive.class, "tripod", null);
        TripodLive.startSupport(app);
        assertToastAndNoActivity(R.string.error_init_tripod);
    }

    @Test
    public void keyNotValidated() throws Exception {
        TripodLive.setup(app, TripodLiveSetupTest.KEY, "wrong-secret");
        // Waits for the failure log so the refusal is stored before startSupport runs.
        TripodLiveSetupTest.await(() -> TripodLiveSetupTest.logged("Tripod Setup failed"));
        TripodLive.startSupport(app);
        assertToastAndNoActivity(R.string.error_init_setup);
    }

    @Test
    public void noNetwork() {
        // Presetting the valid flag lets setup pass without any network request.
        PrefManager.saveBool(app, "IS_TRIPOD_LIVE_KEY_VALID", true);
        TripodLive.setup(app, TripodLiveSetupTest.KEY, TripodLiveSetupTest.SECRET);
        // A null active network is treated as offline, so startSupport stops with the
        // no-connection toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TripodLive.startSupport(app);
        assertToastAndNoActivity(R.string.no_internet_connection);
    }

    @Test
    public void opensTheSupportScreenWithAutoConnect() {
        PrefManager.saveBool(app, "IS_TRIPOD_LIVE_KEY_VALID", true);
        TripodLive.setup(app, TripodLiveSetupTest.KEY, TripodLiveSetupTest.SECRET);
        TripodLive.startSupport(app, true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TripodLiveSupportActivity.class.getName(), started.getComponent().getClassName());
        // The auto-connect extra is set to true when startSupport gets true as its second
        // argument.
        assertTrue(started.getBooleanExtra("com.gettripod.live.AUTO_CONNECT", false));
        // The start comes from the application context, which Android allows for an activity only
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
