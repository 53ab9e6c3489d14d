/*
 * Captures device model, manufacturer and storage figures when constructed. Internal memory is
 * read from the data directory and space from the external storage directory, each through a
 * StatFs with API-dependent getters. The setters overwrite the sampled values afterwards.
 * networkType is only ever set through its setter.
 */
package com.sylenia.tripod.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;


public class DeviceDetails {
    public String deviceModel;
    public String manufacture;
    public long totalMemory;
    public long availableMemory;
    public long totalSpace;
    public long availableSpace;
    /**
     * Set to "Android" here, whereas Crash and MediaInfo use "ANDROID".
     */
    public String OS;
    public String osVersion;
    public String networkType;

    /**
     * All values are sampled once, so a long-lived instance keeps the figures from its creation.
     */
    public DeviceDetails() {
        deviceModel = Build.MODEL;
        manufacture = Build.MANUFACTURER;
        totalMemory = getTotalInternalMemory();
        // getAvailableBytes on the data directory gives free bytes directly, without the block
        // arithmetic.
        availableMemory = getStatFs().getAvailableBytes();
        totalSpace = getTotalExternalSpace();
        availableSpace = getAvailableExternalSpace();
        OS = "Android";
        osVersion = Build.VERSION.RELEASE;
    }

    public void setOs(String os) {
        OS = os;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setManufacturer(String manufacturer) {
        manufacture = manufacturer;
    }

    public void setModel(String model) {
        deviceModel = model;
    }

    private StatFs getStatFs() {
        return new StatFs(Environment.getDataDirectory().getPath());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getTotalInternalMemory() {
        StatFs stat = getStatFs();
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

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getAvailableExternalSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long blockSize;
        long blockCount;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            blockCount = stat.getBlockCount();
        }
        return stat.getAvailableBlocks() * blockSize;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getTotalExternalSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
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
}
