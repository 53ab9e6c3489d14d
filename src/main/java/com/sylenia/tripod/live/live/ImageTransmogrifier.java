/*
 * Turns frames drawn into its ImageReader surface into JPEG bytes for a listener. The reader is
 * sized to the default display, and its callback runs on the SupportService handler, so
 * processImage is called on that handler's thread. Each frame is copied into a reused Bitmap,
 * compressed, then handed over; close releases the reader.
 */
package com.sylenia.tripod.live.live;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ImageTransmogrifier
        implements
        ImageReader.OnImageAvailableListener
{
    private final int width;
    private final int height;
    private final ImageReader imageReader;
    private Bitmap latestBitmap=null;
    private final SupportService supportService;
    private onImageListener listener;
    public interface onImageListener{
        void processImage(byte[] bytes);
    }
    ImageTransmogrifier(SupportService supportService,onImageListener imageListener)
    {
        this.supportService = supportService;
        this.listener=imageListener;
        final Display display=supportService.getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics=new DisplayMetrics();
        display.getMetrics(metrics);
        width=metrics.widthPixels;
        height=metrics.heightPixels;
        imageReader=ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 10);
        imageReader.setOnImageAvailableListener(this, supportService.getHandler());
    }

    void close() {
        imageReader.close();
    }

    int getHeight() {
        return height;
    }
    Surface getSurface() {
        return imageReader.getSurface();
    }

    int getWidth() {
        return width;
    }
    @Override
    public void onImageAvailable(ImageReader reader) {
        final Image image;

        // Older queued frames are skipped, so only the newest is encoded; null means no frame is
        // ready.
        image=imageReader.acquireLatestImage();

        if (image != null){
            Image.Plane[] planes=image.getPlanes();
            ByteBuffer buffer=planes[0].getBuffer();
            int pixelStride=planes[0].getPixelStride();
            int rowStride=planes[0].getRowStride();
            // Rows may end in padding: with width 1080, pixel stride 4 and row stride 4352,
            // padding is 32 bytes and the bitmap is 1088 pixels wide, so the JPEG keeps 8 extra
            // columns.
            int rowPadding=rowStride - pixelStride * width;
            int bitmapWidth=width + rowPadding / pixelStride;

            // A bitmap of the same size is reused for the next frame; one of another size is
            // replaced.
            if (latestBitmap == null || latestBitmap.getWidth() != bitmapWidth || latestBitmap.getHeight() != height){
                if (latestBitmap != null)
                    latestBitmap.recycle();
                latestBitmap=Bitmap.createBitmap(bitmapWidth, height,
                        Bitmap.Config.ARGB_8888);
            }
            latestBitmap.copyPixelsFromBuffer(buffer);
            // Closing after the copy returns the buffer to the reader, which holds at most 10
            // images.
            image.close();

            ByteArrayOutputStream fos=new ByteArrayOutputStream();
            // The JPEG is built from the bitmap after the image is closed, at quality 100.
            latestBitmap.compress (Bitmap.CompressFormat.JPEG, 100, fos);
            byte[] bytes=fos.toByteArray();
            listener.processImage(bytes);
        }
    }

}
