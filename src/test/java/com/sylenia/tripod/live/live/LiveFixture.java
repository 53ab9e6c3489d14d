package com.sylenia.tripod.live.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sylenia.tripod.live.R;
import com.sylenia.tripod.live.TripodLive;
import com.sylenia.tripod.live.TripodLiveSupportActivity;
import com.sylenia.tripod.live.enums.Action;
import com.sylenia.tripod.live.model.TripodAction;
import com.sylenia.tripod.live.utils.PrefManager;
import com.sylenia.tripod.stubs.StandIns;
import com.sylenia.tripod.stubs.SupportConsole;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.UUID;
import java.util.function.Supplier;

/**
 * A live session as the program joins it: the support screen connects to a room made by the live
 * backend stand-in, SupportService runs TripodConnect, and the support console joins as the agent.
 */
abstract class LiveFixture {
    static final String KEY = "demo-environment";
    static final String LOG_LINE = "a line of the device log";
    final Application app = RuntimeEnvironment.getApplication();
    StandIns servers;
    ServiceController<SupportService> service;
    ActivityController<TripodLiveSupportActivity> screen;
    TripodLiveSupportActivity activity;
    SupportConsole agent;
    /**
     * The room name taken from SupportService once the session starts; the agent joins this room.
     */
    String room;

    @Before
    public void openSession() {
        servers = StandIns.start();
        // The JVM has no logcat program: the log reader runs echo instead.
        TripodConnect.logcatCommand = new String[]{"echo", LOG_LINE};
        // SupportService keeps these in statics, which outlive a test.
        SupportService.gps = SupportService.sensors = SupportService.testCamera = false;
        SupportService.supportDisconnect = SupportService.screenShareInterrupted = SupportService.isVisualHelpEnabled = false;
        // Granted up front so no runtime permission prompt blocks the session or the GPS and
        // camera tests.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Overlay drawing is allowed so visual help windows can be added.
        ShadowSettings.setCanDrawOverlays(true);
        String token = UUID.randomUUID().toString();
        servers.console.tokens.put(token, KEY);
        PrefManager.saveBool(app, "IS_TRIPOD_LIVE_KEY_VALID", true);
        PrefManager.saveString(app, "APP_KEY", KEY);
        PrefManager.saveString(app, "APP_DEVICE_ACCESS_TOKEN", token);
        TripodLive.setup(app, KEY, "demo-secret");
        // A 48 by 48 icon gives the application details answer an icon to encode.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        service = Robolectric.buildService(SupportService.class).create();
        // Robolectric does not bind services by itself; this hands the created service's binder to
        // any bindService call for SupportService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SupportService.class),
                service.get().onBind(null));
        screen = Robolectric.buildActivity(TripodLiveSupportActivity.class).setup();
        activity = screen.get();
        activity.findViewById(R.id.tl_connect_support_btn).performClick();
        // The Connect click starts SupportService, but Robolectric only records the start, so the
        // test waits for it and then runs onStartCommand itself.
        until(() -> shadowOf(app).getNextStartedService());
        service.startCommand(0, 1);
        // Waits until the service has a room name, then until the device alone is a member of that
        // room.
        room = until(SupportService::getRoomName);
        until(() -> servers.signalling.members(room).size() == 1);
    }

    @After
    public void closeSession() {
        service.destroy();
        // agent is null in tests that never made one.
        if (agent != null) {
            agent.close();
        }
        screen.pause().stop().destroy();
    }

    void connectAgent() {
        // An agent already made by a test is reused, so a test can build one before it joins.
        if (agent == null) {
            agent = new SupportConsole(room);
        }
        agent.join();
        // Waits for both sides: the console's connection and the service's joined-room flag.
        until(() -> agent.awaitConnected(1, 0) && SupportService.isRoomJoined());
    }

    void command(String action, String payload) {
        // The action name becomes the failure message when the console cannot send.
        assertTrue(action, agent.send(action, payload));
    }

    TripodAction answer(Action action) {
        // Polls the console for that action on each pass of until and returns the first one
        // received.
        return until(() -> agent.awaitAction(action, 0));
    }

    /** Waits for an alert dialog with this message. */
    AlertDialog dialog(int message) {
        return until(() -> {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf lets a null or styled message still be compared with the resource
            // string.
            return shown != null && shown.isShowing() && app.getString(message).equals(String.valueOf(shadowOf(shown).getMessage())) ? shown : null;
        });
    }

    TextView view(int id) {
        return activity.findViewById(id);
    }

    /** The session notification as shown. */
    View notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(100000);
        // The notification's RemoteViews are inflated so tests can read its text and button
        // states.
        return notification.contentView.apply(app, null);
    }

    String notificationInfo() {
        return ((TextView) notification().findViewById(R.id.tl_support_notif_info)).getText().toString();
    }

    /** Runs the main looper until found gives a value (not false), for up to 15 seconds. */
    static <T> T until(Supplier<T> found) {
        // The deadline is 15 seconds of wall-clock time. Each pass idles the main looper before
        // polling and sleeps 10 ms between passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            // A Boolean supplier therefore waits for TRUE and returns it; any other non-null value
            // ends the wait at once.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
