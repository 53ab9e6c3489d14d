package com.sylenia.tripod.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.sylenia.tripod.live.live.SupportService;
import com.sylenia.tripod.live.model.WebSocketMessage;
import com.sylenia.tripod.live.utils.PrefManager;
import com.sylenia.tripod.stubs.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

/** The Connect button, against the live backend and signalling stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConnectSupportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns servers;
    private ServiceController<SupportService> service;

    @Before
    public void setUp() throws Exception {
        servers = StandIns.start();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        // The host's part: binding reaches a SupportService that Robolectric makes.
        service = Robolectric.buildService(SupportService.class).create();
        // Without this mapping Robolectric's bindService would not connect the activity to the
        // service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SupportService.class),
                service.get().onBind(new Intent(app, SupportService.class)));
    }

    @After
    public void tearDown() {
        // Destroys the service built in setUp so the next test starts with a new one.
        service.destroy();
    }

    private TripodLiveSupportActivity connect() {
        TripodLiveSupportActivity a = Robolectric.buildActivity(TripodLiveSupportActivity.class).setup().get();
        a.findViewById(R.id.tl_connect_support_btn).performClick();
        return a;
    }

    @Test
    public void connectShowsTheRoomAndJoinsIt() throws Exception {
        TripodLive.setup(app, TripodLiveSetupTest.KEY, TripodLiveSetupTest.SECRET);
        TripodLiveSetupTest.await(() -> PrefManager.getBool(app, "IS_TRIPOD_SETUP_SUCCESS", false));
        TripodLiveSupportActivity a = connect();
        TextView room = a.findViewById(R.id.tl_app_room_name);
        TripodLiveSetupTest.await(() -> room.getText().length() > 0);

        String shown = room.getText().toString();
        // The room is shown as three groups of three digits, for example "Room : 123-456-789".
        assertTrue(shown, shown.matches("Room : \\d{3}-\\d{3}-\\d{3}"));
        assertEquals(shown, a.getSupportActionBar().getTitle().toString());
        String name = shown.replaceAll("\\D", "");
        assertTrue(servers.live.rooms.containsKey(name));
        // While connected only Disconnect of the pair is enabled.
        assertFalse(a.findViewById(R.id.tl_connect_support_btn).isEnabled());
        assertTrue(a.findViewById(R.id.tl_disconnect_support_btn).isEnabled());

        // Robolectric leaves running a started service to its host.
        assertEquals(SupportService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Runs the service command by hand; only then does the device join the signalling room.
        service.startCommand(0, 1);
        TripodLiveSetupTest.await(() -> servers.signalling.members(name).size() == 1);
        WebSocketMessage joined = servers.signalling.members(name).get(0);
        // The single member is this device, and it joins with isCsa false.
        assertFalse(joined.isCsa);
    }

    @Test
    public void refusedCreateRoomIsShown() throws Exception {
        PrefManager.saveBool(app, "IS_TRIPOD_LIVE_KEY_VALID", true);
        PrefManager.saveString(app, "APP_KEY", TripodLiveSetupTest.KEY);
        PrefManager.saveString(app, "APP_DEVICE_ACCESS_TOKEN", "a-token-never-issued");
        int rooms = servers.live.rooms.size();
        TripodLiveSupportActivity a = connect();
        // Waits for the snackbar to appear, since the refusal arrives asynchronously.
        TripodLiveSetupTest.await(() -> a.findViewById(android.support.design.R.id.snackbar_text) != null);

        assertEquals(a.getString(R.string.tl_error_creating_session),
                ((TextView) a.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertTrue(a.findViewById(R.id.tl_connect_support_btn).isEnabled());
        assertFalse(a.findViewById(R.id.tl_disconnect_support_btn).isEnabled());
        // After the refusal Connect is usable again, Disconnect is not, and no room was created.
        assertEquals(rooms, servers.live.rooms.size());
    }
}
