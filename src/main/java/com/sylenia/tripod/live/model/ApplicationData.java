/*
 * Describes an app and the device it runs on; the Build-derived fields are filled when the object
 * is created, while the rest are set by callers.
 */
package com.sylenia.tripod.live.model;

import android.graphics.drawable.Drawable;
import android.os.Build;

public class ApplicationData {


    /**
     * transient keeps the Drawable out of serialization; the icon travels as applicationIcon bytes
     * instead.
     */
    public transient Drawable appIcon;
    public byte[] applicationIcon;
    public String applicationName;
    public String packageName;
    public int deviceWidth;
    public int deviceHeight;
    public float densityDPI;
    public String networkType;
    public String carrierName;
    public String deviceModel=Build.MODEL;
    public String os="ANDROID";
    public String osVersion=Build.VERSION.RELEASE;
    public int versionCode;
    public String versionName;

    public String brand = Build.BRAND;
    public String board=Build.BOARD;
    public String device=Build.DEVICE ;
    public String host= Build.HOST ;
    public String manufacturer=Build.MANUFACTURER;

    public AppPermissions permissions;

}
