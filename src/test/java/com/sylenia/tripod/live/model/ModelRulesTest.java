/*
 * Tests three model rules under Robolectric. Gson fills TripodAction from JSON and getAction turns
 * its name into an Action by exact name. The three GpsResponse outcomes must be distinct.
 * AppPermissions must report a permission only when the host package both requests it and has it
 * granted, as set up through the shadow package manager.
 */
package com.sylenia.tripod.live.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;


import com.google.gson.Gson;
import com.sylenia.tripod.live.enums.Action;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Gson fills TripodAction from the JSON, then getAction maps its actionName. The tests below
     * expect an absent name to give NO_ACTION and any other unmatched name to throw
     * IllegalArgumentException.
     */
    private static Action actionOf(String json) {
        return new Gson().fromJson(json, TripodAction.class).getAction();
    }

    @Test
    public void getActionParsesExactNamesAndNullIsNoAction() {
        assertEquals(Action.MUTE, actionOf("{\"actionName\":\"MUTE\"}"));
        assertEquals(Action.REQUSEST_VISUAL_HELP, actionOf("{\"actionName\":\"REQUSEST_VISUAL_HELP\"}"));
        assertEquals(Action.NO_ACTION, actionOf("{\"payload\":\"x\"}"));
        // Lowercase, unknown and empty names must all be refused, so matching is case-sensitive
        // and an empty name is not treated like a missing one.
        for (String bad : new String[]{"mute", "JUMP", ""}) {
            try {
                actionOf("{\"actionName\":\"" + bad + "\"}");
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void gpsOutcomesAreTold() {
        // Putting the three constants in a set and counting three proves that no two of them are
        // equal.
        assertEquals(3, new java.util.HashSet<>(java.util.Arrays.asList(GpsResponse.LOCATION_FAIL,
                GpsResponse.LOCATION_SUCCESSFUL, GpsResponse.LOCATION_SERVICES_TURNED_OFF)).size());
    }

    @Test
    public void appPermissionsAreSetOnlyWhenRequestedAndGranted() {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageManager pm = ctx.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.host";
        info.requestedPermissions = new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA};
        // The flags line up with requestedPermissions by index: audio, fine location and camera
        // are granted, while storage is requested with flag 0, so it is not granted.
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED, 0,
                PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(pm).installPackage(info);

        AppPermissions p = AppPermissions.getAppPermissions(ctx, "com.example.host", pm);
        assertTrue(p.audio);
        assertFalse(p.storage);
        assertTrue(p.gps);
        assertFalse(p.visualHelp);

        // A package that is not installed is expected to give an object with every flag false,
        // rather than null or an exception.
        AppPermissions none = AppPermissions.getAppPermissions(ctx, "com.example.absent", pm);
        assertFalse(none.audio || none.storage || none.gps || none.visualHelp);
    }
}
