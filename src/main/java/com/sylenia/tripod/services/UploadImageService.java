/*
 * Uploads a marked picture as a report. Each start command builds a ReportRequest from the intent
 * extras imagePath, summary and description plus the stored device token, then runs it on a
 * DataApiAsyncTask. The delegate ReportBuilder reads the file, Base64-encodes it into the
 * MediaInfo and posts the JSON to the backend's reports endpoint. The listener turns the start,
 * the result and any failure into one low-importance notification, replaced at each step, and
 * stops the service for that start id when done.
 */
package com.sylenia.tripod.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.google.gson.Gson;
import com.sylenia.gdcmd.async.DataApiAsyncTask;
import com.sylenia.gdcmd.builders.BaseBuilder;
import com.sylenia.gdcmd.builders.OnRequestListener;
import com.sylenia.gdcmd.requests.AbstractDataRequest;
import com.sylenia.gdcmd.result.DataResult;
import com.sylenia.tripod.R;
import com.sylenia.tripod.live.BuildConfig;
import com.sylenia.tripod.live.utils.PrefManager;
import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.model.MediaInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Sends a marked picture with its summary and description to the console backend as a report.
 * How it went is shown in a notification.
 */
public class UploadImageService extends Service {

    private static final String TAG = UploadImageService.class.getSimpleName();
    private static final String CHANNEL_ID = "tripod_picture_transmit";
    /**
     * One fixed id, so each status replaces the previous notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 7001;

    /**
     * The report, with the picture's path; the picture is read and encoded off the main thread.
     */
    private static class ReportRequest extends AbstractDataRequest {
        String imagePath;
        String accessToken;
        MediaInfo requestData;
    }

    private static class ReportBuilder extends BaseBuilder<Object> {
        ReportBuilder(OnRequestListener listener) {
            super(listener, Object.class);
        }

        @Override
        public void execute(AbstractDataRequest request) {
            ReportRequest report = (ReportRequest) request;
            File file = new File(report.imagePath);
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // The length is cast to int, and readFully reads exactly that many bytes or
                // throws.
                byte[] picture = new byte[(int) file.length()];
                in.readFully(picture);
                report.requestData.crashPicture = Base64.encodeToString(picture, Base64.NO_WRAP);
            } catch (final IOException e) {
                // A read failure is reported on the main looper and nothing is posted; the
                // listener then shows the error and stops the service.
                new Handler(Looper.getMainLooper()).post(() -> listener.onRequestFail(e.toString()));
                return;
            }
            report.URL = BuildConfig.CONSOLE_BACKEND_URL + "reports";
            // The MediaInfo, with the encoded picture, is the JSON body.
            report.requestBody = getRequestBody(new Gson().toJson(report.requestData), getMediaType("application/json; charset=utf-8"));
            // The token defaults to an empty string when none is stored, and is sent as it is.
            report.headers.put("access_token", report.accessToken);
            post(report);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        ReportRequest request = new ReportRequest();
        request.imagePath = intent.getStringExtra("imagePath");
        // The token comes from the preference that the key check fills.
        request.accessToken = PrefManager.getString(this, "APP_DEVICE_ACCESS_TOKEN", "");
        request.requestData = new MediaInfo(this);
        request.requestData.summary = intent.getStringExtra("summary");
        request.requestData.details = intent.getStringExtra("description");
        request.requestDelegate = new ReportBuilder(new OnRequestListener() {
            @Override
            public <T> void onRequestStart() {
                showStatus(R.string.tripod_message_submiting);
            }

            @Override
            public <T> void onRequestResult(DataResult<T> result) {
                // A completed request still counts as failed unless result.successful is true.
                finish(result.successful, startId);
            }

            @Override
            public <T> void onRequestFail(DataResult<T> result) {
                finish(false, startId);
            }

            @Override
            public <T> void onRequestFail(String message) {
                BLog.e(TAG, "upload failed :: " + message);
                finish(false, startId);
            }
        });
        new DataApiAsyncTask(true, this, null).execute(request);
        // START_NOT_STICKY: if the process is killed, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    private void finish(boolean sent, int startId) {
        showStatus(sent ? R.string.tripod_message_submit_complete : R.string.tripod_error_submitting_picture);
        // stopSelf with the start id only stops the service if no later start came in, so a second
        // upload still running keeps it alive.
        stopSelf(startId);
    }

    private void showStatus(int messageId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title = getString(R.string.tripod_title_picture_transmit);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so repeating this for every
            // status is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
        }
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_backbone_img_pen)
                .setContentTitle(title)
                .setContentText(getString(messageId))
                .build());
    }
}
