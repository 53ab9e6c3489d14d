/*
 * Report record whose Context constructor fills its own fields with the current time, the stored
 * app key, package info, Build constants, data-partition storage figures, carrier name and active
 * network type. Protected helpers do the time formatting and the API-dependent StatFs arithmetic.
 * The no-argument constructor does no device reads. Report fields such as id, summary, status and
 * the crash fields are not set by either constructor.
 */
package com.sylenia.tripod.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.live.utils.PrefManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class MediaInfo {

    public String environmentKey;
    public String id;
    public String summary;
    public String details;
    /**
     * level is an int here, so an unset report reads 0, while Crash uses a String level.
     */
    public int level;
    public String reportId;
    public String buildId;
    public String reportedBy;
    public String reportedTime;
    public String message;
    public String type;
    public String status;
    public String crashStackTrace;
    public String crashPicture;

    // device details
    public String deviceModel;
    public String carrierName;
    public String networkType;
    public long totalInternalMemory;
    public long availableInternalMemory;

    //application details
    public String appName;
    public String appVersion;
    public String packageName;
    public String locale;

    // device build details
    public String os;
    public String product;
    public String cpu;
    public String brand;
    public String device;
    public String manufacturer;
    public String model;
    public String osVersion;
    public String host;
    public String hardware;
    public String display;
    public String board;
    public String appVersionCode;
    public String logger;

    /**
     * Like getStatFs and the size helpers, this is protected and called from the constructor, so a
     * subclass override runs before that subclass's own field initializers.
     */
    protected String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected long getAvailableInternalMemorySize(StatFs stat) {
        long blockSize;
        long availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        return availableBlocks * blockSize;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected long getTotalInternalMemorySize(StatFs stat) {
        long blockSize;
        long blockCount;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            blockCount = stat.getBlockCount();
        }
        return blockCount * blockSize;
    }

    protected StatFs getStatFs() {
        return new StatFs(Environment.getDataDirectory().getPath());
    }

    /**
     * Each value is read once, when new MediaInfo(context) runs.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaInfo(Context context) {

        this.reportedTime = getCurrentTime();
        // Read from PrefManager under "APP_KEY", with an empty default.
        this.environmentKey = PrefManager.getString(context, "APP_KEY", "");

        this.locale = Locale.getDefault().toString();

        // If the lookup throws, the error is logged under tag "CustomExceptionHandler" and
        // appVersion, appVersionCode, packageName and appName stay null; collection continues.
        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            this.appVersion = packageInfo.versionName;
            this.appVersionCode = "" + packageInfo.versionCode;
            this.packageName = packageInfo.packageName;
            this.appName = context.getApplicationInfo().loadLabel(packageManager).toString();
        } catch (Exception e) {
            BLog.e("CustomExceptionHandler", "Error", e);
        }

        this.deviceModel = Build.MODEL;
        this.os = "ANDROID";
        this.osVersion = Build.VERSION.RELEASE;
        this.board = Build.BOARD;
        this.brand = Build.BRAND;
        this.device = Build.DEVICE;
        this.host = Build.HOST;
        this.model = Build.MODEL;
        this.product = Build.PRODUCT;
        // type holds Build.TYPE and logger holds Build.USER.
        this.type = Build.TYPE;
        this.display = Build.DISPLAY;
        this.hardware = Build.HARDWARE;
        this.manufacturer = Build.MANUFACTURER;
        this.logger = Build.USER;
        // On API 21 and later every supported ABI is listed, e.g. "[arm64-v8a, armeabi-v7a]";
        // older builds give only the primary ABI.
        this.cpu = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Arrays.toString(Build.SUPPORTED_ABIS) : Build.CPU_ABI;


        // One StatFs instance feeds both memory figures, so they come from the same reading.
        StatFs stat = getStatFs();
        totalInternalMemory = getTotalInternalMemorySize(stat);
        availableInternalMemory = getAvailableInternalMemorySize(stat);

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        carrierName = manager.getNetworkOperatorName();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // no active network while offline
        networkType = activeNetwork != null ? activeNetwork.getTypeName() : null;
    }

    /**
     * Leaves every field null or zero with no device reads, e.g. as a target for Gson when
     * deserializing.
     */
    public MediaInfo() {

    }

}
