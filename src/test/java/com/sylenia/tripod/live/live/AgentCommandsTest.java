package com.sylenia.tripod.live.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sylenia.tripod.live.R;
import com.sylenia.tripod.live.TripodLiveSupportActivity;
import com.sylenia.tripod.live.enums.Action;
import com.sylenia.tripod.live.model.ApplicationData;
import com.sylenia.tripod.live.model.CameraResultModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The agent's commands, run through TripodConnect, SupportService and the support screen. */
@RunWith(RobolectricTestRunner.class)
public class AgentCommandsTest extends LiveFixture {
    private final Gson gson = new Gson();

    /** Robolectric has no MediaProjection: the job runs until the service asks it for a display. */
    private void runsUpToTheProjection(String step) {
        // The supplier is always false, so the only way out besides a timeout AssertionError is an
        // exception thrown by a looper task. The NPE's top frame must be the named step, which
        // shows the job got exactly that far.
        NullPointerException stop = assertThrows(NullPointerException.class, () -> until(() -> false));
        assertEquals(step, stop.getStackTrace()[0].getMethodName());
    }

    private ShadowActivity.IntentForResult started() {
        // Waits for the next activity the screen started for a result, such as the share consent
        // or the camera capture.
        return until(() -> shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void screenShareAsksConsentStopsAndReencodes() {
        connectAgent();
        command("START_SHARE", null);
        ShadowActivity.IntentForResult consent = started();
        // Cancelling the consent screen must reach the agent as a denied permission.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        answer(Action.SCREENSHARE_PERMISSION_DENIED);

        command("STOP_SHARE", null);
        answer(Action.SCREENSHARE_STOPPED);
        // After a stop, the screen offers start again and disables stop.
        assertTrue(view(R.id.tl_start_share_btn).isEnabled());
        assertFalse(view(R.id.tl_stop_share_btn).isEnabled());

        // LOW_RESOLUTION also drives the share job to the projection step, even though the consent
        // above was cancelled.
        command("LOW_RESOLUTION", null);
        runsUpToTheProjection("startDisplayManager");

        command("START_SHARE", null);
        // Granting consent with an empty result Intent lets the job run to the projection step;
        // SCREENSHARE_STARTED reaches the agent after that.
        shadowOf(activity).receiveResult(started().intent, Activity.RESULT_OK, new Intent());
        runsUpToTheProjection("startDisplayManager");
        answer(Action.SCREENSHARE_STARTED);
    }

    @Test
    public void screenshotWithNoShareIsDenied() {
        connectAgent();
        command("REQUEST_SCREENSHOT", null);
        // No share is running here, so a screenshot request is refused.
        answer(Action.REQUEST_DENIED);
    }

    @Test
    public void visualHelpAskedShownAndSwitchedOff() {
        connectAgent();
        command("REQUSEST_VISUAL_HELP", null);
        // Accepting the agent's request checks the switch and sets the static flag the service
        // reads.
        dialog(R.string.tl_remote_visual_help_request).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Switch help = activity.findViewById(R.id.tl_enable_visial_help);
        until(() -> help.isChecked() && SupportService.isVisualHelpEnabled);

        // x and y are given in a 100 by 200 source frame. Since 50/100 and 100/200 are both one
        // half, the hint should sit at half the device's width and height, as asserted below.
        command("VISUAL_HELP", "{\"type\":100,\"x\":50,\"y\":100,\"sourceWidth\":100,\"sourceHeight\":200}");
        WindowManager wm = service.get().getWindowManager();
        ShadowWindowManagerImpl windows = Shadow.extract(wm);
        // The hint is a window added through the service's WindowManager and is found as the view
        // that holds the help text.
        View hint = until(() -> windows.getViews().stream().filter(v -> v.findViewById(R.id.tl_visual_help_text) != null).findFirst().orElse(null));
        assertEquals(app.getString(R.string.tl_tap_here), ((TextView) hint.findViewById(R.id.tl_visual_help_text)).getText().toString());
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) hint.getLayoutParams();
        assertEquals(metrics.widthPixels / 2, at.x);
        assertEquals(metrics.heightPixels / 2, at.y);
        // One second of looper time is enough for the hint to be removed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(windows.getViews().contains(hint));

        // Clicking the checked switch turns help off and tells the agent.
        help.performClick();
        answer(Action.VISUAL_HELP_DISABLED);
        assertFalse(SupportService.isVisualHelpEnabled);
    }

    @Test
    public void cameraTestSendsTheScaledPictureOrTheCancel() throws Exception {
        connectAgent();
        // Registers an activity for the capture Intent so the device finds a camera app to launch.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        command("TEST_CAMERA", null);
        ShadowActivity.IntentForResult capture = started();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture Intent carries the output Uri, and the photo is the file named by its last
        // segment in the app's pictures folder; the test writes it in place of a camera app.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "TripodSupport/Tripod/Images/" + output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 1600 by 1200 image; the expected 960 by 720 is that size scaled by 0.6, which
            // keeps the 4:3 shape.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        CameraResultModel picture = gson.fromJson(answer(Action.CAMERA_PICTURE_RESULT).getPayload(), CameraResultModel.class);
        assertEquals(960, picture.width);
        assertEquals(720, picture.height);
        byte[] jpeg = Base64.decode(picture.picture, Base64.DEFAULT);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the Base64 payload decodes to a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        command("TEST_CAMERA", null);
        // A cancelled capture is answered with CAMERA_CAPTURE_CANCELLED instead of a picture.
        shadowOf(activity).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
        answer(Action.CAMERA_CAPTURE_CANCELLED);
    }

    @Test
    public void gpsTestAnswersProvidersOffThenAFix() {
        connectAgent();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the device reports GPS_PERMISSION_DENIED, even though the
        // fixture granted the location permissions.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        command("TEST_GPS", null);
        answer(Action.GPS_PERMISSION_DENIED);

        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        // The simulated network fix is what the device sends back; Gson rebuilds a Location from
        // the payload so the coordinates can be compared exactly.
        shadowOf(lm).simulateLocation(fix);
        command("TEST_GPS", null);
        Location sent = gson.fromJson(answer(Action.GPS_RESULT).getPayload(), Location.class);
        assertEquals(12.5, sent.getLatitude(), 0);
        assertEquals(77.25, sent.getLongitude(), 0);

        // GPS on and no fix yet: the request stays until the screen goes.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        command("TEST_GPS", null);
        // Shows the update request was registered before the screen is torn down.
        until(() -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        screen.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // closeSession tears down screen, so a fresh one is built to replace the one destroyed
        // here.
        screen = Robolectric.buildActivity(TripodLiveSupportActivity.class).setup();
    }

    @Test
    public void sensorsListedTestedAndStopped() {
        connectAgent();
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The only sensor added, so the sensor list answer holds exactly one name.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensor).setName("Test accelerometer");
        shadowOf(sm).addSensor(sensor);
        command("GET_ALL_SENSORS", null);
        assertEquals("[\"Test accelerometer\"]", answer(Action.GET_ALL_SENSORS_RESULT).getPayload());

        command("TEST_SENSORS", "Test accelerometer");
        // TEST_SENSORS with a sensor name registers a listener, and the event below can only be
        // delivered once that listener exists.
        until(() -> !shadowOf(sm).getListeners().isEmpty());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{1f, 2f, 3f}).setTimestamp(1).build());
        String result = answer(Action.SENSOR_RESULT).getPayload();
        // Only the start of the payload is checked: the name, then the three values in order.
        assertTrue(result, result.startsWith("{\"name\":\"Test accelerometer\",\"values\":[1.0,2.0,3.0]"));

        command("STOP_SENSOR", null);
        // STOP_SENSOR unregisters every listener the test started.
        until(() -> shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void appDetailsFromTheAgentAndTheVisualHelpSwitch() {
        connectAgent();
        command("APPLICATION_DETAILS", null);
        // Gson reads the payload into ApplicationData, whose screen fields must match the
        // service's default display.
        ApplicationData data = gson.fromJson(answer(Action.APPLICATION_DETAILS_RESULT).getPayload(), ApplicationData.class);
        DisplayMetrics metrics = new DisplayMetrics();
        service.get().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        assertEquals(app.getPackageName(), data.packageName);
        assertEquals(metrics.widthPixels, data.deviceWidth);
        assertEquals(metrics.heightPixels, data.deviceHeight);
        assertEquals(metrics.densityDpi, data.densityDPI, 0);
        // The icon set by the fixture comes back as bytes that begin with 0x89 and P, the start of
        // the PNG signature.
        assertEquals((byte) 0x89, data.applicationIcon[0]);
        assertEquals('P', data.applicationIcon[1]);
        assertTrue(data.permissions.visualHelp);

        // The click sends a new details answer with visualHelp false, followed by
        // VISUAL_HELP_DISABLED; a null from awaitAction shows that no VISUAL_HELP_ENABLED arrived.
        view(R.id.tl_enable_visial_help).performClick();
        ApplicationData after = gson.fromJson(answer(Action.APPLICATION_DETAILS_RESULT).getPayload(), ApplicationData.class);
        assertFalse(after.permissions.visualHelp);
        answer(Action.VISUAL_HELP_DISABLED);
        assertNull(agent.awaitAction(Action.VISUAL_HELP_ENABLED, 0));
    }
}
