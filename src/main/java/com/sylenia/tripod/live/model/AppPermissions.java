/*
 * Holds four permission flags for a package and builds them from PackageManager data.
 * getAppPermissions scans the package's requested permissions and sets audio, storage and gps when
 * the matching permission is both requested and granted; visualHelp is left for callers to set.
 */
package com.sylenia.tripod.live.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppPermissions {
     public boolean audio,gps,storage,visualHelp;

    public static AppPermissions getAppPermissions(Context context, String packagename, PackageManager pm) {
        AppPermissions endUserAppPermissions=new AppPermissions();
        // Any exception, such as an unknown package name, ends the scan silently and the flags set
        // so far are returned, the others staying false.
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packagename, PackageManager.GET_PERMISSIONS);

            // requestedPermissions and requestedPermissionsFlags are parallel arrays, so index i
            // pairs a permission name with its grant bit; a permission that is requested but not
            // granted leaves its flag false.
            for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                if (packageInfo.requestedPermissions[i].equals("android.permission.RECORD_AUDIO")
                        && (packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    endUserAppPermissions .setAudio(true);
                }
                if (packageInfo.requestedPermissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")
                        && (packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    endUserAppPermissions.setStorage(true);
                }
                if (packageInfo.requestedPermissions[i].equals("android.permission.ACCESS_FINE_LOCATION")
                        && (packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    endUserAppPermissions.setGps(true);
                }
            }
        } catch (Exception e){
        }
        return endUserAppPermissions;
    }
    public boolean isAudio() {
        return audio;
    }

    public boolean isGps() {
        return gps;
    }

    public boolean isStorage() {
        return storage;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public void setGps(boolean gps) {
        this.gps = gps;
    }

    public void setStorage(boolean storage) {
        this.storage = storage;
    }

    public void setVisualHelp(boolean visualHelp) {
        this.visualHelp = visualHelp;
    }

    public boolean isVisualHelp() {
        return visualHelp;
    }

}
