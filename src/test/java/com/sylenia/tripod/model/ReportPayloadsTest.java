/*
 * Checks that Crash, MediaInfo, DeviceDetails and FileStructureItem take their values from device
 * facts fixed beforehand through Robolectric's shadows. Those facts are disk block counts, the
 * carrier name, the active network and the environment key saved under APP_KEY. setUp registers
 * them before every test, so expected byte sizes are registered block counts times the shadow's
 * block size.
 */
package com.sylenia.tripod.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sylenia.tripod.live.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;

/** The report payloads, filled from the device and the preferences. */
@RunWith(RobolectricTestRunner.class)
public class ReportPayloadsTest {
    /**
     * Byte size of one shadow block; each expected memory or space figure multiplies a registered
     * block count by it.
     */
    private static final long BLOCK = ShadowStatFs.BLOCK_SIZE;
    private final Application app = RuntimeEnvironment.getApplication();
    private ConnectivityManager connectivity;

    /**
     * registerStats takes total, free and available block counts; the tests expect totals from the
     * first and availability from the third, never the free count.
     */
    @Before
    public void setUp() {
        // Past int range once multiplied by the block size.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 3_000_000, 1_500_000, 1_000_000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2_000_000, 900_000, 800_000);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Loop Mobile");
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Crash reads the environment key back from this preference.
        PrefManager.saveString(app, "APP_KEY", "env-42");
    }

    @Test
    public void crashIsFilledFromTheDeviceAndPreferences() throws Exception {
        Crash crash = new Crash().getCrashObj(app);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals("env-42", crash.environmentKey);
        assertEquals(app.getPackageName(), crash.packageName);
        assertEquals(info.versionName, crash.appVersion);
        // appVersionCode is a string, so the int versionCode is concatenated onto "" before
        // comparing.
        assertEquals("" + info.versionCode, crash.appVersionCode);
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(), crash.appName);
        assertEquals("ANDROID", crash.os);
        assertEquals(Build.VERSION.RELEASE, crash.osVersion);
        assertEquals(Build.MODEL, crash.model);
        assertEquals(Build.MANUFACTURER, crash.manufacturer);
        // cpu holds the supported ABIs as Arrays.toString prints them.
        assertEquals(Arrays.toString(Build.SUPPORTED_ABIS), crash.cpu);
        // The L suffix makes the product long; 3_000_000 times the block size would overflow int.
        assertEquals(3_000_000L * BLOCK, crash.totalInternalMemory);
        assertEquals(1_000_000L * BLOCK, crash.availableInternalMemory);
        assertEquals("Loop Mobile", crash.carrierName);
        assertEquals(connectivity.getActiveNetworkInfo().getTypeName(), crash.networkType);
        // A date, a T, the time with milliseconds, then at least one more character such as a
        // zone.
        assertTrue(crash.crashTime, crash.crashTime.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}.+"));

        // With no active network, networkType is expected to be null rather than the call
        // throwing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(new Crash().getCrashObj(app).networkType);
    }

    @Test
    public void mediaInfoCarriesTheSameDeviceAndAppFieldsAsCrash() {
        // Both payloads are compared as Gson trees, field by field, for every name they share
        // except crashTime. More than 20 fields must match.
        JsonObject crash = new Gson().toJsonTree(new Crash().getCrashObj(app)).getAsJsonObject();
        MediaInfo media = new MediaInfo(app);
        JsonObject report = new Gson().toJsonTree(media).getAsJsonObject();
        int shared = 0;
        for (String field : crash.keySet()) {
            if (report.has(field) && !field.equals("crashTime")) {
                assertEquals(field, crash.get(field), report.get(field));
                shared++;
            }
        }
        assertTrue(shared > 20);
        assertTrue(media.reportedTime.matches("\\d{4}-\\d\\d-\\d\\dT.+"));
        // A context-built MediaInfo leaves summary unset, and the no-argument constructor fills
        // nothing, packageName included.
        assertNull(media.summary);
        assertNull(new MediaInfo().packageName);
    }

    @Test
    public void deviceDetailsMeasureTheDevice() {
        DeviceDetails details = new DeviceDetails();
        assertEquals(Build.MODEL, details.deviceModel);
        assertEquals(Build.MANUFACTURER, details.manufacture);
        // OS is "Android" here, while Crash expects "ANDROID".
        assertEquals("Android", details.OS);
        assertEquals(Build.VERSION.RELEASE, details.osVersion);
        // Memory comes from the data directory's stats and space from external storage's, each as
        // total and available blocks.
        assertEquals(3_000_000L * BLOCK, details.totalMemory);
        assertEquals(1_000_000L * BLOCK, details.availableMemory);
        assertEquals(2_000_000L * BLOCK, details.totalSpace);
        assertEquals(800_000L * BLOCK, details.availableSpace);
    }

    @Test
    public void onlyDirItemsAreDirectories() {
        // Only itemType "DIR" is a directory; a fresh item and ITEM_TYPE_FILE are not.
        FileStructureItem item = new FileStructureItem();
        assertFalse(item.isDirectory());
        item.itemType = "DIR";
        assertTrue(item.isDirectory());
        item.itemType = FileStructureItem.ITEM_TYPE_FILE;
        assertFalse(item.isDirectory());
    }
}
