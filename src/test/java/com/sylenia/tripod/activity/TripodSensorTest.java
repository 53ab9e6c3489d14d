package com.sylenia.tripod.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sylenia.tripod.R;
import com.sylenia.tripod.fragments.ScreenCaptureFragment;
import com.sylenia.tripod.live.TripodLive;
import com.sylenia.tripod.live.utils.PrefManager;
import com.sylenia.tripod.services.UploadImageService;
import com.sylenia.tripod.stubs.ConsoleBackend;
import com.sylenia.tripod.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The markup screen through TripodSensor, up to the report reaching the console backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TripodSensorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns standIns;
    private File picture;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        picture = new File(app.getFilesDir(), "shot.jpg");
        // The picture matches the screen set by the qualifiers: w360dp-h640dp at xhdpi (density 2)
        // is 720 by 1280 pixels, so the picture fills the screen.
        Bitmap white = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Quality 90 leaves small JPEG artefacts, which near() tolerates when saved pixels are
            // compared.
            white.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper without moving the clock; delayed tasks
        // need idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds; background work (uploads, AsyncTasks) runs meanwhile. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline; once past it the assertion fails the test rather than looping
        // forever.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            // Sleeping between idles gives background threads real time to post their results to
            // the main looper.
            Thread.sleep(10);
        }
    }

    /** Starts TripodSensor on the picture and waits for the fragment's delayed load. */
    private TripodSensor open(String[] watermark) {
        Intent intent = new Intent(app, TripodSensor.class).putExtra("IMAGE_PATH", picture.getPath());
        if (watermark != null) {
            intent.putExtra("IMAGE_WARTER_MARK_DETAILS", watermark);
        }
        // setup() takes the activity through create, start, resume and becoming visible.
        TripodSensor activity = Robolectric.buildActivity(TripodSensor.class, intent).setup().get();
        // Advances the looper clock two seconds so the fragment's delayed load runs; after that
        // the progress view must be gone, proving the picture loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, activity.findViewById(R.id.marker_image_progress).getVisibility());
        return activity;
    }

    /** The drawing overlay, the holder's last child. */
    private static View drawView(Activity activity) {
        ViewGroup holder = activity.findViewById(R.id.backbone_attribute_add_image_holder);
        View overlay = holder.getChildAt(holder.getChildCount() - 1);
        // Fails early if the layout order changed and the last child is no longer the drawing
        // overlay.
        assertTrue(overlay instanceof ScreenCaptureFragment.FreeDrawView);
        return overlay;
    }

    /**
     * Draws a horizontal line at height y from a quarter to three quarters of the view's width,
     * with a move every 20 px. With w = 720 that is a down at 180, moves at 180, 200 … 540 and an
     * up at 540, so the centre x = 360 always lies on the stroke. All events share one timestamp.
     */
    private static void stroke(View view, int y) {
        long t = SystemClock.uptimeMillis();
        int w = view.getWidth();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 4f, y, 0));
        for (int x = w / 4; x <= 3 * w / 4; x += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 3 * w / 4f, y, 0));
        idle();
    }

    /** The save item of the options menu: writes the picture and closes the screen. */
    private Bitmap save(Activity activity) {
        // clickMenuItem returns true only when the item is found and handled; saving must also
        // finish the activity.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.back_bone_save_image));
        assertTrue(activity.isFinishing());
        return BitmapFactory.decodeFile(picture.getPath());
    }

    /**
     * True when each of red, green and blue is within 80 of the target: (200, 40, 40) is near RED
     * because the gaps are 55, 40 and 40. This absorbs JPEG artefacts and anti-aliased stroke
     * edges.
     */
    private static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) < 80 && Math.abs(Color.green(pixel) - Color.green(color)) < 80
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 80;
    }

    @Test
    public void strokesInThePickedColoursAreSaved() {
        TripodSensor activity = open(null);
        View canvas = drawView(activity);
        int h = canvas.getHeight();
        // Drawn before any colour is picked, so it uses the default pen colour, which the asserts
        // below expect to be red.
        stroke(canvas, h / 3);

        activity.findViewById(R.id.current_color).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The dialog's content frame holds the GridLayout that ColorPickerDialog set as its
        // content, so its children are the swatches.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < swatches.getChildCount(); i++) {
            View swatch = swatches.getChildAt(i);
            // Each swatch's fill is read back from its GradientDrawable to find the blue one
            // instead of relying on its grid position.
            if (((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor() == Color.BLUE) {
                swatch.performClick();
            }
        }
        assertFalse(picker.isShowing());
        // The current-colour indicator's text colour must follow the pick.
        assertEquals(Color.BLUE, ((TextView) activity.findViewById(R.id.current_color)).getCurrentTextColor());
        stroke(canvas, 2 * h / 3);

        Bitmap saved = save(activity);
        // Saved width equals the overlay's width, so overlay coordinates index the saved bitmap
        // directly.
        assertEquals(canvas.getWidth(), saved.getWidth());
        int x = canvas.getWidth() / 2;
        assertTrue(near(saved.getPixel(x, h / 3), Color.RED));
        assertTrue(near(saved.getPixel(x, 2 * h / 3), Color.BLUE));
        // The middle row lies between the two strokes and must still show the white background.
        assertTrue(near(saved.getPixel(x, h / 2), Color.WHITE));
    }

    @Test
    public void penSettingsPopupKeepsTheModeAndClears() {
        TripodSensor activity = open(null);
        activity.findViewById(R.id.backbone_pen_settings).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RadioGroup mode = popup.getContentView().findViewById(R.id.backbone_pen_settings_mode);
        // A new popup starts in pen mode.
        assertEquals(R.id.backbone_pen_settings_pen, mode.getCheckedRadioButtonId());
        mode.check(R.id.backbone_pen_settings_highlight);
        popup.getContentView().findViewById(R.id.backbone_pensettings_close_popup).performClick();
        assertFalse(popup.isShowing());

        activity.findViewById(R.id.backbone_pen_settings).performClick();
        popup = shadowOf(app).getLatestPopupWindow();
        mode = popup.getContentView().findViewById(R.id.backbone_pen_settings_mode);
        // The reopened popup must show highlight mode, so the choice outlives closing the popup.
        assertEquals(R.id.backbone_pen_settings_highlight, mode.getCheckedRadioButtonId());
        popup.dismiss();

        View canvas = drawView(activity);
        stroke(canvas, canvas.getHeight() / 2);
        // Clearing replaces the overlay with a new view instead of wiping the old one; the check
        // that follows relies on that identity change.
        activity.findViewById(R.id.backbone_clear_marks).performClick();
        idle();
        View fresh = drawView(activity);
        assertTrue(fresh != canvas);
        Bitmap saved = save(activity);
        // The stroke through the centre was cleared, so the saved centre is white again.
        assertTrue(near(saved.getPixel(fresh.getWidth() / 2, fresh.getHeight() / 2), Color.WHITE));
    }

    @Test
    public void marksOutliveLeavingAndReturning() {
        ActivityController<TripodSensor> controller = Robolectric.buildActivity(TripodSensor.class,
                new Intent(app, TripodSensor.class).putExtra("IMAGE_PATH", picture.getPath())).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View canvas = drawView(controller.get());
        stroke(canvas, canvas.getHeight() / 2);
        // Leaves and returns without destroying the activity; the two-second idle lets any delayed
        // reload run before checking.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The same overlay instance must still be attached, and the holder must have exactly two
        // children, so returning added no second overlay.
        assertEquals(canvas, drawView(controller.get()));
        assertEquals(2, ((ViewGroup) canvas.getParent()).getChildCount());
        Bitmap saved = save(controller.get());
        // The stroke drawn before leaving is still in the saved picture.
        assertTrue(near(saved.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2), Color.RED));
    }

    @Test
    public void theUploadStartsWhenTheUserHasLeftDuringTheSave() throws Exception {
        ActivityController<TripodSensor> controller = Robolectric.buildActivity(TripodSensor.class,
                new Intent(app, TripodSensor.class).putExtra("IMAGE_PATH", picture.getPath())).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.get().findViewById(R.id.backbone_send_image).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.backbone_picture_details_summary)).setText("Left early");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity is destroyed straight after confirming, while the save may still be
        // running; the upload must start anyway.
        controller.pause().stop().destroy();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        // The summary typed before leaving reaches the upload service intent.
        assertEquals("Left early", shadowOf(app).getNextStartedService().getStringExtra("summary"));
    }

    @Test
    public void watermarkIsWrittenOnlyWhenItsDetailsAreGiven() {
        Bitmap plain = save(open(null));
        // The second activity opens the file the first save wrote, so the only expected difference
        // between the two saved pictures is the watermark.
        Bitmap marked = save(open(new String[]{"Site 4", "12", "Floor", "3"}));
        int h = marked.getHeight(), changed = 0, changedAbove = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < marked.getWidth(); x++) {
                if (!near(plain.getPixel(x, y), marked.getPixel(x, y))) {
                    changed++;
                    // With h = 1280 any changed pixel above row 1000 counts as outside the bottom
                    // band and fails the test.
                    if (y < h - 280) {
                        changedAbove++;
                    }
                }
            }
        }
        // Over 500 differing pixels shows text was really drawn, and none above the bottom 280
        // rows keeps it in its band.
        assertTrue("watermark text drawn: " + changed, changed > 500);
        assertEquals("only near the bottom", 0, changedAbove);
    }

    @Test
    public void emptySummaryIsRefused() {
        TripodSensor activity = open(null);
        activity.findViewById(R.id.backbone_send_image).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming with the summary left empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Please Enter Summary", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // A refused confirm keeps the dialog open and the screen running, and starts no upload.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void summarySendsTheReportToTheConsoleBackend() throws Exception {
        String key = standIns.environments.stringPropertyNames().iterator().next();
        TripodLive.setup(app, key, standIns.environments.getProperty(key).split(":")[0]);
        // The upload needs a completed setup, so the test waits for the success flag before
        // opening the screen.
        await(() -> PrefManager.getBool(app, "IS_TRIPOD_SETUP_SUCCESS", false));

        TripodSensor activity = open(null);
        // No options menu exists until the show-all-actions button is pressed, which must add the
        // save item.
        assertNull(shadowOf(activity).getOptionsMenu());
        activity.findViewById(R.id.backbone_show_all_actions).performClick();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.back_bone_save_image));

        stroke(drawView(activity), 100);
        activity.findViewById(R.id.backbone_send_image).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.backbone_picture_details_summary)).setText("Button hidden");
        ((EditText) dialog.findViewById(R.id.backbone_picture_details_description)).setText("Save is under the keyboard");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Closing the dialog comes first; the activity then finishes asynchronously once the save
        // is done.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Button hidden", ((EditText) activity.findViewById(R.id.backbone_screenshot_summary)).getText().toString());

        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(UploadImageService.class.getName(), upload.getComponent().getClassName());
        ConsoleBackend console = standIns.console;
        // Counts existing reports so only the one this upload adds is checked.
        int before = console.reports.size();
        // Robolectric records started services without running them, so the captured intent is run
        // by hand.
        Robolectric.buildService(UploadImageService.class, upload).create().startCommand(0, 1);
        // The in-progress text is showing as soon as startCommand returns, before the upload has
        // completed.
        assertEquals(app.getString(R.string.tripod_message_submiting), notificationText());
        await(() -> console.reports.size() > before
                && app.getString(R.string.tripod_message_submit_complete).equals(notificationText()));

        ConsoleBackend.Report report = console.reports.get(before);
        assertEquals("Button hidden", report.info.summary);
        assertEquals("Save is under the keyboard", report.info.details);
        assertEquals(app.getPackageName(), report.info.packageName);
        assertEquals(key, report.info.environmentKey);
        // The uploaded picture must be byte-for-byte the saved file.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(report.picture.toPath())));
    }

    @Test
    public void aRefusedUploadIsReported() throws Exception {
        PrefManager.saveString(app, "APP_DEVICE_ACCESS_TOKEN", "not-issued");
        int before = standIns.console.reports.size();
        Intent upload = new Intent(app, UploadImageService.class).putExtra("imagePath", picture.getPath())
                .putExtra("summary", "s").putExtra("description", "d");
        Robolectric.buildService(UploadImageService.class, upload).create().startCommand(0, 1);
        await(() -> app.getString(R.string.tripod_error_submitting_picture).equals(notificationText()));
        // A refusal shows the error notification and adds no report.
        assertEquals(before, standIns.console.reports.size());
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Reads the text of the first posted notification, or null when none has been posted.
        Notification n = shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
