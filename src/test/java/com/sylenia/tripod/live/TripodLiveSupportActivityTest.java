/*
 * Opens TripodLiveSupportActivity with no session and checks what it shows and asks for. The host
 * app's label, icon and version details are shown, and only Connect is enabled. On opening it
 * requests audio and storage permissions, leaving out any already granted. Package manager data
 * and granted permissions are set up before opening, since the activity reads them as it starts.
 */
package com.sylenia.tripod.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.widget.TextView;

import com.sylenia.tripod.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The support screen with no session. */
@RunWith(RobolectricTestRunner.class)
public class TripodLiveSupportActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() {
        StandIns.start(); // before anything loads BuildConfig's URLs
    }

    private TripodLiveSupportActivity open() {
        return Robolectric.buildActivity(TripodLiveSupportActivity.class,
                new Intent(app, TripodLiveSupportActivity.class)).setup().get();
    }

    private static String text(TripodLiveSupportActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAppAndOnlyConnectIsEnabledWithoutSession() {
        // the host app's label, icon and versions
        PackageManager pm = app.getPackageManager();
        // Changes the package info before the activity is built, since the activity reads it when
        // it starts.
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.nonLocalizedLabel = "Host App";
        info.versionName = "2.5.1";
        info.versionCode = 251;
        Drawable icon = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        shadowOf(pm).setApplicationIcon(app.getPackageName(), icon);
        TripodLiveSupportActivity a = open();

        assertEquals("Host App", text(a, R.id.tl_app_name));
        // The app name's left compound drawable must be the very icon set above.
        assertSame(icon, ((TextView) a.findViewById(R.id.tl_app_name)).getCompoundDrawables()[0]);
        assertEquals(a.getString(R.string.tl_version_name) + " : 2.5.1", text(a, R.id.tl_app_version_name));
        assertEquals(a.getString(R.string.tl_version_code) + " : 251", text(a, R.id.tl_app_version_code));
        // Each detail is shown as its label, " : ", then the value; the package is the test
        // application's own.
        assertEquals(a.getString(R.string.tl_package) + " : com.sylenia.tripod.live", text(a, R.id.tl_app_package));

        assertTrue(a.findViewById(R.id.tl_connect_support_btn).isEnabled());
        // Every session control stays disabled until a session exists; the message names the
        // failing view.
        for (int id : new int[]{R.id.tl_disconnect_support_btn, R.id.tl_speaker_btn, R.id.tl_mute_btn,
                R.id.tl_start_share_btn, R.id.tl_stop_share_btn, R.id.tl_enable_visial_help}) {
            assertFalse(a.getResources().getResourceEntryName(id), a.findViewById(id).isEnabled());
        }
    }

    @Test
    public void asksForAudioAndStorage() {
        ShadowActivity.PermissionsRequest request = shadowOf(open()).getLastRequestedPermission();
        // Both permissions are asked for in one request, audio first.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
    }

    @Test
    public void asksOnlyForWhatIsNotGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TripodLiveSupportActivity a = open();
        // With audio already granted only storage is requested.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Storage denied: audio stays granted, so Connect goes on to the overlay permission.
        a.onRequestPermissionsResult(9999, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // With overlay drawing not allowed here, Connect goes to the system overlay settings, and
        // no alert dialog appears on the way.
        a.findViewById(R.id.tl_connect_support_btn).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once both permissions are granted a newly opened screen asks for nothing.
        assertNull(shadowOf(open()).getLastRequestedPermission());
    }
}
