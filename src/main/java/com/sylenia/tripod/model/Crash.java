/*
 * Collects a device and app snapshot into a Crash: getCrashObj creates a new instance and fills it
 * from the clock, a stored app key, package info, Build constants, data-partition StatFs figures
 * and the telephony and connectivity services. The storage helpers share one StatFs and pick long
 * or int getters by API level. A failed package lookup is only logged, so the rest is still
 * collected.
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

public class Crash {

    /**
     * getCrashObj leaves crashStackTrace, crashPicture, level, message and buildId unset and fills
     * the rest.
     */
    public String crashStackTrace;
    public String crashPicture;
    public String level;
    public String type;
    public String message;
    public String logger;
    public String environmentKey;
    public String buildId;
    public String crashTime;

    // device details
    public String deviceModel;
    public String carrierName;
    public String networkType;
    /**
     * Byte counts for the data partition, from getTotalInternalMemorySize and
     * getAvailableInternalMemorySize.
     */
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


    /**
     * Free bytes are available blocks times block size, e.g. 250,000 blocks of 4096 bytes give
     * 1,024,000,000. Below API 18 the int getters are used, but the values land in long locals
     * before multiplying, so the product is computed in long.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getAvailableInternalMemorySize(StatFs stat) {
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

    /**
     * Total bytes are block count times block size, e.g. 2,000,000 blocks of 4096 bytes give
     * 8,192,000,000, beyond int range, which is why the result is long.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getTotalInternalMemorySize(StatFs stat) {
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

    /**
     * Local timestamp with milliseconds and a zone-offset suffix, formatted with the default
     * locale.
     */
    private String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
    }

    /**
     * StatFs over the data directory, the partition holding app-private storage.
     */
    private StatFs getStatFs() {
        return new StatFs(Environment.getDataDirectory().getPath());
    }

    /**
     * Returns a new Crash and does not touch the receiver's fields, so any instance can call it;
     * each value is read once, at call time.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Crash getCrashObj(Context context) {

        Crash crash = new Crash();

        crash.crashTime = getCurrentTime();

        // Read from PrefManager under "APP_KEY", with an empty default.
        crash.environmentKey = PrefManager.getString(context, "APP_KEY", "");

        crash.locale = Locale.getDefault().toString();

        // If the lookup throws, the error is logged and appVersion, appVersionCode, packageName
        // and appName stay null.
        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            crash.appVersion = packageInfo.versionName;
            // versionCode is an int, turned into its decimal text by the concatenation.
            crash.appVersionCode = "" + packageInfo.versionCode;
            crash.packageName = packageInfo.packageName;
            crash.appName = context.getApplicationInfo().loadLabel(packageManager).toString();
        } catch (Exception e) {
            BLog.e("CustomExceptionHandler", "Error", e);
        }

        crash.deviceModel = Build.MODEL;
        crash.os = "ANDROID";
        crash.osVersion = Build.VERSION.RELEASE;
        crash.board = Build.BOARD;
        crash.brand = Build.BRAND;
        crash.device = Build.DEVICE;
        crash.host = Build.HOST;
        crash.model = Build.MODEL;
        crash.product = Build.PRODUCT;
        crash.type = Build.TYPE;
        crash.display = Build.DISPLAY;
        crash.hardware = Build.HARDWARE;
        crash.manufacturer = Build.MANUFACTURER;
        // logger and type hold Build.USER and Build.TYPE.
        crash.logger = Build.USER;
        // On API 21 and later every supported ABI is listed as Arrays.toString text such as
        // "[arm64-v8a, armeabi-v7a]"; older builds give only the primary ABI.
        crash.cpu = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Arrays.toString(Build.SUPPORTED_ABIS) : Build.CPU_ABI;


        // One StatFs instance feeds both totals, so they come from the same reading.
        StatFs stat = getStatFs();
        crash.totalInternalMemory = getTotalInternalMemorySize(stat);
        crash.availableInternalMemory = getAvailableInternalMemorySize(stat);

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        crash.carrierName = manager.getNetworkOperatorName();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // no active network while offline
        crash.networkType = activeNetwork != null ? activeNetwork.getTypeName() : null;


        return crash;
    }
}
