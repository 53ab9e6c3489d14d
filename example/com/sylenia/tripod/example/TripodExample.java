/*
 * Runs the library end to end inside a Robolectric test. HostApp starts the local servers and sets
 * the library up before run() starts. run() grants permissions, adds a named accelerometer and a
 * network location, then waits for the key check's preference. With the image property set, it
 * only opens TripodSensor on that picture and prints its size. Otherwise it starts support,
 * creates SupportService by hand, joins the room with a SupportConsole and sends each agent
 * command, printing the answers and the support screen before and after. Every wait goes through
 * until(), which idles the main looper between polls.
 */
package com.sylenia.tripod.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylenia.tripod.activity.TripodSensor;
import com.sylenia.tripod.live.R;
import com.sylenia.tripod.live.TripodLive;
import com.sylenia.tripod.live.TripodLiveSupportActivity;
import com.sylenia.tripod.live.live.SupportService;
import com.sylenia.tripod.live.model.TripodAction;
import com.sylenia.tripod.live.utils.PrefManager;
import com.sylenia.tripod.stubs.StandIns;
import com.sylenia.tripod.stubs.SupportConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

/**
 * A short host app for the library, under Robolectric, on the stand-in servers and the support
 * console in stubs/:
 *   mvn -q -Pexample test -Dagent=HAND_SHAKE,APPLICATION_DETAILS,GET_ALL_SENSORS,TEST_GPS,MUTE
 *   mvn -q -Pexample test -Dimage=/path/to/picture.jpg
 * A command with a payload is written NAME:payload, e.g. TEST_SENSORS:Accelerometer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TripodExample.HostApp.class)
public class TripodExample {
    private static final String KEY = "demo-environment";
    private static final String SECRET = "demo-secret";

    /** The app's Application class: sets the library up, as its README says. */
    public static class HostApp extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // The servers on loopback, before the library reads its URL settings.
            StandIns.start();
            // run() later polls the preference IS_TRIPOD_LIVE_KEY_VALID for up to 10 s after this
            // setup.
            TripodLive.setup(this, KEY, SECRET);
        }
    }

    @Test
    public void run() {
        // Because of @Config this is a HostApp, so its onCreate has already run when the test body
        // starts.
        Application app = RuntimeEnvironment.getApplication();
        // Android's part: permissions granted as at install, drawing over other apps allowed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Lets the library show its overlay without a permission prompt.
        ShadowSettings.setCanDrawOverlays(true);
        // The device's part: Robolectric's has no sensor and no location fix.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Naming the sensor lets a command payload such as TEST_SENSORS:Accelerometer refer to it.
        shadowOf(accelerometer).setName("Accelerometer");
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // A network-provider location that TEST_GPS can report.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled first so the simulated location belongs to an enabled provider.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        // The result is not checked: if the flag stays false for 10 s, until returns null and the
        // run goes on, printing whatever token is stored, or the empty default.
        until(() -> PrefManager.getBool(app, "IS_TRIPOD_LIVE_KEY_VALID", false), 10000);
        System.out.println("Key valid: device token " + PrefManager.getString(app, "APP_DEVICE_ACCESS_TOKEN", ""));

        String image = System.getProperty("image");
        if (image != null) {
            Intent markup = new Intent(app, TripodSensor.class).putExtra("IMAGE_PATH", image);
            // setup() takes the activity through create, start and resume, so the fragment is
            // attached before the clock moves.
            Activity sensor = Robolectric.buildActivity(TripodSensor.class, markup).setup().get();
            // The fragment loads the picture a second after onResume; the looper's clock is moved on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A finishing activity after that second is read as the picture having failed to load,
            // and the run ends there.
            if (sensor.isFinishing()) {
                System.out.println("TripodSensor closed: picture " + image + " not found");
                return;
            }
            // The image view is expected to hold a BitmapDrawable once the picture is loaded; its
            // bitmap gives the printed size.
            Bitmap picture = ((BitmapDrawable) ((ImageView) sensor.findViewById(
                    com.sylenia.tripod.R.id.attribute_captured_image)).getDrawable()).getBitmap();
            System.out.println("TripodSensor shows " + image + ": " + picture.getWidth() + "x" + picture.getHeight() + " picture to mark up");
            return;
        }

        // The library starts and binds SupportService; the host creates it, as Android would.
        ServiceController<SupportService> service = Robolectric.buildService(SupportService.class).create();
        // Registering the service's binder makes the library's bindService call connect to this
        // instance, so its Messenger gets the agent's commands.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SupportService.class),
                service.get().onBind(null));
        TripodLive.startSupport(app, true);
        // startSupport is expected to launch the support activity; its intent is taken from the
        // shadow and the activity is built from it.
        Intent started = shadowOf(app).getNextStartedActivity();
        TripodLiveSupportActivity screen = Robolectric.buildActivity(TripodLiveSupportActivity.class, started).setup().get();
        // Waits until the library has called startService, then delivers the start command itself
        // with flags 0 and start id 1.
        until(() -> shadowOf(app).getNextStartedService(), 10000);
        service.startCommand(0, 1);
        // Polls until TripodConnect has been given a room name; null after 10 s leaves room null.
        String room = until(SupportService::getRoomName, 10000);

        SupportConsole agent = new SupportConsole(room);
        agent.join();
        // Both sides must be in: the console connected and the service reporting the room joined.
        until(() -> agent.awaitConnected(1, 0) && SupportService.isRoomJoined(), 10000);
        print(screen);

        // Defaults to HAND_SHAKE alone. Splitting on ":" at most twice keeps colons in a payload,
        // e.g. "TEST_SENSORS:Accelerometer" gives name TEST_SENSORS and payload Accelerometer.
        for (String command : System.getProperty("agent", "HAND_SHAKE").split(",")) {
            String[] parts = command.trim().split(":", 2);
            // A false return from send is printed as "(not sent)", and the loop still waits for
            // answers.
            System.out.println("Agent sends " + command.trim() + (agent.send(parts[0], parts.length > 1 ? parts[1] : null) ? "" : " (not sent)"));
            // Waits up to 3 s for a non-empty answer list; on timeout until returns null and the
            // loop below reads agent.answers() directly, possibly empty.
            List<TripodAction> answers = until(() -> agent.answers().isEmpty() ? null : agent.answers(), 3000);
            for (TripodAction answer : answers == null ? agent.answers() : answers) {
                agent.awaitAction(answer.getAction(), 0);
                String payload = String.valueOf(answer.getPayload());
                // Payloads longer than 300 characters are cut to the first 300 plus "..."; a null
                // payload prints as "null".
                System.out.println("  agent gets " + answer.getActionName() + " "
                        + (payload.length() > 300 ? payload.substring(0, 300) + "..." : payload));
            }
        }
        print(screen);
        agent.leave();
        service.destroy();
    }

    private static void print(TripodLiveSupportActivity screen) {
        // Prints the action bar title, then the text of the five labels and each button's enabled
        // state, so the before and after printouts can be compared.
        System.out.println("Support screen: " + screen.getSupportActionBar().getTitle());
        int[] labels = {R.id.tl_app_room_name, R.id.tl_app_name, R.id.tl_app_version_name, R.id.tl_app_version_code, R.id.tl_app_package};
        for (int id : labels) {
            System.out.println("  " + ((TextView) screen.findViewById(id)).getText());
        }
        int[] buttons = {R.id.tl_connect_support_btn, R.id.tl_disconnect_support_btn, R.id.tl_speaker_btn, R.id.tl_mute_btn,
                R.id.tl_start_share_btn, R.id.tl_stop_share_btn};
        for (int id : buttons) {
            Button button = screen.findViewById(id);
            System.out.println("  [" + button.getText() + "] " + (button.isEnabled() ? "enabled" : "disabled"));
        }
    }

    /** Runs the main looper until found gives a value (not false), for up to timeoutMs; null if none. */
    private static <T> T until(Supplier<T> found, long timeoutMs) {
        // The timeout is wall-clock time, not the looper's clock. Each round runs posted
        // main-thread work, then sleeps 10 ms so socket and service threads can progress.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with the same null as a timeout.
                return null;
            }
        }
        return null;
    }
}
