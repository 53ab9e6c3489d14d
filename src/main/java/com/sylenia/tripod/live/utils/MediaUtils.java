/*
 * Creates image files under a TripodSupport/Tripod/Images folder and shrinks bitmaps to JPEG
 * bytes. createImageFile creates a real file in a folder chosen by getStorageDirForPath and
 * getHomeFolderPath. getPhotoFileUri and getScreenshotFileUri only build a path under the app's
 * pictures directory. getReducedResolution fits a size to 1280 by 720 in the frame's own
 * orientation, and getBytesFromBitmap applies it before compressing.
 */
package com.sylenia.tripod.live.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.sylenia.tripod.live.log.BLog;
import com.sylenia.tripod.live.model.HeightWidth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaUtils {

    public static final String IMAGE_DIR = "Images";
    /**
     * One-second resolution, so two paths built in the same second by the path-only helpers are
     * identical.
     */
    public static final String FILE_NAME_FORMAT_DATE_PREFIX = "yyyyMMdd_HHmmss";
    public static final String PUBLIC_DIR = "Tripod";


    /**
     * createTempFile inserts characters between the prefix and ".jpg", so the name stays unique
     * and the file exists on return. If creation fails it logs and returns null.
     */
    public static File createImageFile(Context context) {
        // Create an image file name
        String timeStamp = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX,
            Locale.getDefault()).format(new Date());
        File storageDir = getStorageDirForPath(context, IMAGE_DIR);
        File image = null;
        try {
            image = File.createTempFile(timeStamp /* prefix */, ".jpg" /* suffix */, storageDir
                 /* directory */);
        } catch (IOException ioException) {
            BLog.e("createImageFile", "createImageFile() " + ioException.getMessage());
        }
        return image;
    }

    /**
     * Scales to getReducedResolution of the given video size, not the bitmap's own size, then
     * writes JPEG at quality 40. It recycles both bitmaps, so sourBitmap is unusable afterwards.
     * Example: 640 by 480 gives a 960 by 720 image.
     */
    public static byte[] getBytesFromBitmap(Bitmap sourBitmap, int videoWidth, int videoHeight) {
        HeightWidth sizes = getReducedResolution(videoWidth, videoHeight);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourBitmap, sizes.width, sizes.height, false);
        // 1000 is only the starting capacity; the buffer grows as the JPEG is written.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1000);
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 40, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        sourBitmap.recycle();
        scaledBitmap.recycle();
        return byteArray;
    }

    /**
     * Uses the app-specific external files directory when external storage is mounted, otherwise
     * the shared external storage root.
     */
    private static String getHomeFolderPath(Context appContext) {
        File standardFolder;
        if (isExternalStorageWritable()) {
            standardFolder = appContext.getExternalFilesDir(null /* type */);
        } else {
            standardFolder = Environment.getExternalStorageDirectory();
        }
        return standardFolder.getAbsolutePath();
    }

    /**
     * Dividing by height/width equals multiplying desiredWidth by width/height before rounding.
     * Example: 1920 by 1080 with desiredWidth 720 gives ratio 0.5625 and returns 1280.
     */
    public static int getOutputVideoHeight(int videoWidth, int videoHeight, int desiredWidth) {
        float ratio = (float) videoHeight / (float) videoWidth;
        return Math.round(desiredWidth / ratio);
    }

    /**
     * Returns a path only and creates no file. The name is the timestamp plus ".jpg".
     */
    public static File getPhotoFileUri(Context context) {
        // Get safe storage directory for photos
        // Use `getExternalFilesDir` on Context to access package-specific directories.
        // This way, we don't need to request external read/write runtime permissions.
        String timeStamp = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX,
            Locale.getDefault()).format(new Date());
        File mediaStorageDir =
            new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), String.format(
                "TripodSupport" + "/%s/%s", PUBLIC_DIR, IMAGE_DIR));

        // A failed mkdirs is only logged, so the returned path may point into a directory that
        // does not exist.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            BLog.d(IMAGE_DIR, "Oops! Failed create " + PUBLIC_DIR + " directory");
        }

        // Return the file target for the photo based on filename
        return new File(
            mediaStorageDir.getAbsolutePath() + File.separator + timeStamp + ".jpg");
    }

    /**
     * Portrait (height greater than width) fits inside 720 wide by 1280 high; landscape or square
     * fits inside 1280 by 720. The smaller axis ratio is used so neither bound is exceeded, small
     * inputs are scaled up, and results are truncated to int. Example: 640 by 480 gives min(2,
     * 1.5) = 1.5, so 960 by 720. For portrait, 360 by 800 gives min(2, 1.6) = 1.6, so 576 by 1280.
     */
    public static HeightWidth getReducedResolution(int videoWidth, int videoHeight) {
        HeightWidth scaledSizing = new HeightWidth();
        float resizeRatio;
        float verticalResolution = 1280;
        float horizontalResolution = 720;
        if (videoHeight > videoWidth) {
            resizeRatio =
                Math.min(horizontalResolution / videoWidth, verticalResolution
                    / videoHeight);
        } else{
            resizeRatio =
                    Math.min(verticalResolution / videoWidth, horizontalResolution
                            / videoHeight);
        }
        scaledSizing.height = (int) (videoHeight * resizeRatio);
        scaledSizing.width = (int) (videoWidth * resizeRatio);
        return scaledSizing;
    }

    /**
     * Same directory and rules as getPhotoFileUri; only the "screenshot_" prefix on the file name
     * differs.
     */
    public static File getScreenshotFileUri(Context context) {
        // Get safe storage directory for photos
        // Use `getExternalFilesDir` on Context to access package-specific directories.
        // This way, we don't need to request external read/write runtime permissions.
        String timeStamp = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX,
            Locale.getDefault()).format(new Date());
        File mediaStorageDir =
            new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), String.format(
                "TripodSupport" + "/%s/%s", PUBLIC_DIR, IMAGE_DIR));

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            BLog.d(IMAGE_DIR, "Oops! Failed create " + PUBLIC_DIR + " directory");
        }

        // Return the file target for the photo based on filename
        return new File(mediaStorageDir.getAbsolutePath() + File.separator + "screenshot_" +
            timeStamp + ".jpg");
    }

    /**
     * Builds home/TripodSupport/Tripod/dirName. The mkdirs result is ignored; if the directory
     * cannot be made, createTempFile throws and createImageFile returns null.
     */
    private static File getStorageDirForPath(Context appContext, String dirName) {
        String homeFolder = getHomeFolderPath(appContext);
        String folderPath = String.format(Locale.US, "TripodSupport" + "/%s/%s", PUBLIC_DIR,
            dirName);
        File outputDirectory = new File(homeFolder, folderPath);
        if (!outputDirectory.exists()) outputDirectory.mkdirs();

        return outputDirectory;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount is treated as not writable.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }


}
