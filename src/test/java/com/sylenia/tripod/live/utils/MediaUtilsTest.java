/*
 * Checks MediaUtils under Robolectric. It covers the size a frame is reduced to and the output
 * height that keeps a frame's ratio. It also covers where photo, screenshot and image files are
 * placed and how they are named, and that a bitmap becomes a JPEG of the reduced size. The
 * image-file tests set the external storage state through ShadowEnvironment first, because the
 * folder chosen depends on it.
 */
package com.sylenia.tripod.live.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;


import com.sylenia.tripod.live.model.HeightWidth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void assertSize(int width, int height, HeightWidth hw) {
        assertEquals("width", width, hw.width);
        assertEquals("height", height, hw.height);
    }

    @Test
    public void reducedResolutionFitsPortraitLandscapeAndSquare() {
        // Portrait frames are expected to fit 720x1280, landscape 1280x720 and square 720x720,
        // scaled up as well as down. For example, 1080x1920 scales by 2/3 to 720x1280, and
        // 500x2000 scales by 1280/2000 = 0.64 to 320x1280.
        assertSize(720, 1280, MediaUtils.getReducedResolution(1080, 1920));
        assertSize(720, 1280, MediaUtils.getReducedResolution(540, 960));   // enlarged
        assertSize(1280, 720, MediaUtils.getReducedResolution(1920, 1080));
        assertSize(1280, 720, MediaUtils.getReducedResolution(640, 360));
        assertSize(720, 720, MediaUtils.getReducedResolution(1000, 1000));
        // the tighter bound wins: 1280 high limits a tall narrow frame
        assertSize(320, 1280, MediaUtils.getReducedResolution(500, 2000));
    }

    @Test
    public void outputVideoHeightKeepsTheRatio() {
        // 1920 * 720 / 1080 = 1280, and below, 1920 * 360 / 1080 = 640.
        assertEquals(1280, MediaUtils.getOutputVideoHeight(1920, 1080, 720));
        // as SupportService calls it (height, width, desired width): 1080x1920 at 360 wide
        assertEquals(640, MediaUtils.getOutputVideoHeight(1920, 1080, 360));
        // A zero source height gives 0, as 0 * 720 / 1080 does.
        assertEquals(0, MediaUtils.getOutputVideoHeight(0, 1080, 720));
    }

    @Test
    public void photoAndScreenshotFilesAreNamedAndPlacedUnderPictures() {
        // Photos and screenshots share this folder under the app's external Pictures directory,
        // and the isDirectory check expects the calls to create it.
        File dir = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "TripodSupport/Tripod/Images");
        File photo = MediaUtils.getPhotoFileUri(ctx);
        File shot = MediaUtils.getScreenshotFileUri(ctx);

        assertEquals(dir.getAbsolutePath(), photo.getParent());
        assertEquals(dir.getAbsolutePath(), shot.getParent());
        assertTrue(dir.isDirectory());
        // Names are eight digits, an underscore and six digits, with a screenshot_ prefix for
        // screenshots.
        assertTrue(photo.getName(), photo.getName().matches("\\d{8}_\\d{6}\\.jpg"));
        assertTrue(shot.getName(), shot.getName().matches("screenshot_\\d{8}_\\d{6}\\.jpg"));
    }

    @Test
    public void imageFileIsCreatedInTheAppFolderWhenMediaIsMounted() {
        // With mounted media, the file is expected under the app's external files root rather than
        // its Pictures folder, and the file itself must already exist. Any text may sit between
        // the timestamp and .jpg.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File image = MediaUtils.createImageFile(ctx);

        assertEquals(new File(ctx.getExternalFilesDir(null), "TripodSupport/Tripod/Images").getAbsolutePath(),
                image.getParent());
        assertTrue(image.isFile());
        assertTrue(image.getName(), image.getName().matches("\\d{8}_\\d{6}.*\\.jpg"));
    }

    @Test
    public void imageFileFallsBackToTheSharedRootWhenNotMounted() {
        // With media removed, the folder moves to the shared external storage root, and the file
        // is still created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        File image = MediaUtils.createImageFile(ctx);

        assertEquals(new File(Environment.getExternalStorageDirectory(), "TripodSupport/Tripod/Images")
                .getAbsolutePath(), image.getParent());
        assertTrue(image.isFile());
    }

    @Test
    public void bytesFromBitmapAreAJpegOfTheReducedSize() {
        // A 1080x1920 source must come back as a 720x1280 JPEG, the size getReducedResolution
        // gives for it. FF D8 is the JPEG start-of-image marker, and inJustDecodeBounds reads only
        // the dimensions.
        Bitmap source = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        byte[] jpeg = MediaUtils.getBytesFromBitmap(source, 1080, 1920);

        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals(720, bounds.outWidth);
        assertEquals(1280, bounds.outHeight);
        // The call is expected to recycle the source bitmap, so a caller must not draw or read it
        // afterwards.
        assertTrue(source.isRecycled());
    }
}
