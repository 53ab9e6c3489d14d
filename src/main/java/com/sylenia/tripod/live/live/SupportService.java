/*
 * Runs a remote support session as a bound and started Android service. It connects through
 * TripodConnect on a background thread, relays remote requests (screen share, camera, GPS,
 * sensors, visual help, mute, speaker, quality) to a bound activity over a Messenger, and sends
 * results back through TripodConnect. Messages arrive in IncomingHandler and are dispatched to
 * private methods. When no activity is registered, the service launches one and sets a static flag
 * that MSG_REGISTER_CLIENT replays once it registers. Screen sharing feeds a MediaProjection
 * virtual display into an H.264 MediaCodec, whose output EncoderWorker frames with a 20-byte
 * header for the data channel. A custom ongoing notification mirrors the state, and its button
 * clicks come back as broadcasts that are handled only while the session is joined.
 */
package com.sylenia.tripod.live.live;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.location.Location;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.sylenia.tripod.live.R;
import com.sylenia.tripod.live.TripodLive;
import com.sylenia.tripod.live.TripodLiveSupportActivity;
import com.sylenia.tripod.live.enums.Action;
import com.sylenia.tripod.live.enums.NotificationAction;
import com.sylenia.tripod.live.log.BLog;
import com.sylenia.tripod.live.model.ApplicationData;
import com.sylenia.tripod.live.model.HeightWidth;
import com.sylenia.tripod.live.reciever.NetworkListener;
import com.sylenia.tripod.live.utils.MediaUtils;
import com.sylenia.tripod.live.utils.TripodConstants;
import com.sylenia.tripod.live.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportService extends Service {

    private static final String TAG = SupportService.class.getSimpleName();
    private static final String NOTIFICATION_NAME = "TRIPOD_NOTIFICATION";
    /**
     * True from onSupportConnected until onSupportDisconnect, disConnect or onDestroy. Receivers
     * are registered only on connect, so every unregisterReceiver call is guarded by this flag.
     */
    public static boolean isJoined;
    /**
     * Also serves, as the string "100000", as the notification channel id, both for the builder
     * and for the channel created in showNotification.
     */
    private static int NOTIFICATION_ID = 100000;
    /**
     * Set by startEncorder and cleared by stopProjection; other classes read it through
     * isSharing().
     */
    private static boolean isSharing;
    private static boolean speaker;
    public static String roomName;
    /**
     * Holds the id from the latest onStartCommand and is reset to 0 in onDestroy; in this class it
     * is only logged by isServiceRunning.
     */
    public static int startId;
    /**
     * Set when a share request arrives with no activity bound, so that registration asks the new
     * activity to start the stream. It is cleared only when MSG_START_SCREEN_STREAM comes back,
     * not at registration.
     */
    public static boolean screenShareInterrupted = false;
    private static boolean muteEnable;
    /**
     * testCamera, sensors, gps and supportDisconnect are pending requests kept while no activity
     * is bound; MSG_REGISTER_CLIENT replays one of them and clears it.
     */
    public static boolean testCamera;
    public static boolean sensors;
    public static boolean gps;
    public static boolean supportDisconnect;
    /**
     * Gates drawHelpOnSurface. It is set from the user's answer in the visual help dialog or from
     * MGS_VISUAL_HELP_ENABLED sent by the activity.
     */
    public static boolean isVisualHelpEnabled;
    /**
     * Its binder is returned from onBind. IncomingHandler uses the no-argument Handler constructor
     * during field initialization, so it runs on the looper of the thread constructing the
     * service, which for a Service is the main thread.
     */
    public final Messenger mMessenger = new Messenger(new IncomingHandler());
    private boolean keepRunning = true;
    private Thread supportThread;
    /**
     * Custom notification layout built by getRemoteViewsInstance when showNotification runs on
     * connect. setMute, onUpdateSpeaker, onClickSpeaker, startEncorder and stopProjection
     * dereference it, so they need a connection to have happened first.
     */
    RemoteViews contentView;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager mNM;
    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private ImageTransmogrifier imageTransformer;
    private RelativeLayout visualHelpView;
    private WindowManager windowManager;
    private LayoutInflater visualHelpInflater;
    /**
     * The replyTo Messenger of the latest MSG_REGISTER_CLIENT. Null means no activity is bound,
     * which makes request methods launch the activity instead of messaging it.
     */
    private Messenger mClient;
    private TripodConnect tripodConnect;
    private NetworkListener networkListener;
    /**
     * Virtual display that feeds the encoder while sharing; the screenshot path uses the separate
     * virtualDisplay below.
     */
    private VirtualDisplay mVirtualDisplay;
    private VirtualDisplay virtualDisplay;
    /**
     * Created and configured in createDisplaySurface, started in startDisplayManager, and stopped
     * and released in stopProjection or onInternetLost.
     */
    private MediaCodec encoder = null;
    /**
     * Non-null marks a share in progress. The SHARE notification action, disConnect,
     * onSupportConnected and the disconnect dialog test it to decide whether to stop or restart
     * capture.
     */
    private Thread encoderThread = null;
    private int densityDpi;
    private int deviceHeight;
    private int deviceWidth;
    private Handler handler;
    /**
     * Background looper; the handler built on it in onCreate receives the screenshot virtual
     * display and projection callbacks.
     */
    private final HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
    /**
     * The codec size and bitrate are filled by loadDefaultResolution or changeBitrate before an
     * encoder is created.
     */
    private int mediaCodecWidth;
    private int mediaCodecHeight;
    private int mediaCodecBitrate;
    /**
     * The projection permission result, stored so that a reconnect or quality change can restart
     * capture without asking the user again.
     */
    private int screenShareResultCode;
    private Intent screenShareRequestIntent;
    /**
     * Null until changeBitrate runs. While null, each capture start reloads the defaults.
     */
    private String currentQuality;
    /**
     * At most one dialog is kept. onDismiss resets it to null, so showDialog builds a new one only
     * after the previous one has gone.
     */
    private AlertDialog alertDialog;
    /**
     * True only during changeBitrate's stop-and-restart. It stops stopProjection from reporting
     * SCREENSHARE_STOPPED and from re-enabling the share button.
     */
    private boolean changebitrate = false;
    /**
     * Message codes exchanged with the activity in both directions; the service handles some and
     * echoes or sends others.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_START_SCREEN_STREAM = 3;
    public static final int MSG_STOP_SCREEN_STREAM = 4;
    public static final int MSG_ENABLE_SHARE_BTN = 5;
    public static final int MSG_DISABLE_SHARE_BTN = 6;
    public static final int MSG_REGISTER_TRIPOD_CONNECT = 8;
    public static final int MSG_UNREGISTER_TRIPOD_CONNECT = 9;
    public static final int MSG_ON_SUPPORT_CONNECTED = 10;
    public static final int MSG_ON_SUPPORT_DISCONNECTED = 11;
    public static final int MSG_REQUEST_START_PROJECTION = 12;
    public static final int MSG_REQUEST_STOP_PROJECTION = 13;
    public static final int MSG_DISCONNECT_TRIPOD = 14;
    public static final int MSG_ON_VISUAL_HELP = 15;
    public static final int MGS_VISUAL_HELP_ENABLED = 16;
    public static final int MSG_TEST_CAMERA = 17;
    public static final int MSG_TEST_GPS = 18;
    public static final int MSG_TEST_SENSORS = 19;
    public static final int MSG_ON_CAMERA_RESULT = 20;
    public static final int MSG_GET_APP_DETAILS = 21;
    public static final int MSG_ON_APP_DETAILS = 22;
    public static final int MSG_GET_ALL_SENSORS = 23;
    public static final int MSG_ON_GET_ALL_SENSORS = 24;
    public static final int MSG_ON_SENSOR_RESULT = 25;
    public static final int MSG_STOP_SENSOR_TEST = 26;
    public static final int MSG_REQUEST_VISUAL_HELP = 27;
    public static final int MSG_REQUEST_MUTE = 28;
    public static final int MSG_REQUEST_UNMUTE = 29;
    public static final int MSG_REQUEST_SHOW_DIALOG = 30;
    public static final int MSG_ON_GPS_RESULT = 31;
    public static final int MSG_REQUEST_DISCONNECT_TRIPOD = 32;
    public static final int LOW_QUALITY = 33;
    public static final int MEDIUM_QUALITY = 34;
    public static final int HIGH_QUALITY = 35;
    public static final int MSG_REQUEST_SCREENSHOT = 36;
    public static final int INTERNET_LOST = 37;
    public static final int INTERNET_RECONNECT = 38;
    public static final int MSG_REQUEST_ON_CLICK_SPEAKER = 39;
    public static final int MSG_RESPONSE_ON_CLICK_SPEAKER = 40;
    public static final int MSG_UPDATE_SPEAKER = 41;
    /**
     * System connectivity broadcast action that networkListener is registered for while joined.
     */
    private static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Filled by onGetAllSensors and keyed by sensor name, so a later sensor with a duplicate name
     * replaces the earlier one. testSensor looks names up here, and an unknown name yields null.
     */
    public Map<String, Sensor> sensorMap = new HashMap<>();

    /**
     * Runs at every onStartCommand, so supportThread is replaced each time by a fresh, unstarted
     * thread. The isAlive check there then passes, and the connect runner runs again for each
     * start.
     */
    private void preInit() {
        supportThread = new Thread(new ContactSupportRunner());
        mNM = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        mProjectionManager =
                (MediaProjectionManager) getSystemService(
                        MEDIA_PROJECTION_SERVICE);
    }

    public Handler getHandler() {
        return handler;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * Dispatches Messenger messages by msg.what. Codes that trigger work in the service call
     * private methods; remote results are forwarded to TripodConnect.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Set only for mute and unmute. After setMute runs, the same code is echoed back to
            // the activity to confirm the change.
            boolean updatedOnce = false;
            switch (msg.what) {
                // Registration replays at most one pending request, checked in this order: camera,
                // screen stream, sensors, GPS, disconnect. A later flag stays set until a later
                // registration.
                case MSG_REGISTER_CLIENT:
                    mClient = msg.replyTo;
                    if (testCamera) {
                        testCamera = false;
                        sendMessageToActivity(MSG_TEST_CAMERA);
                    } else if (screenShareInterrupted) {
                        sendMessageToActivity(MSG_START_SCREEN_STREAM);
                    } else if (sensors) {
                        sensors = false;
                        sendMessageToActivity(MSG_GET_ALL_SENSORS);
                    } else if (gps) {
                        gps = false;
                        sendMessageToActivity(MSG_TEST_GPS);
                    } else if (supportDisconnect) {
                        supportDisconnect = false;
                        sendMessageToActivity(MSG_ON_SUPPORT_DISCONNECTED);
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClient = null;
                    break;
                case MSG_START_SCREEN_STREAM:
                    // arg1 carries the permission result code and obj the permission data Intent
                    // from the activity. Both are kept for restarts after a reconnect or quality
                    // change.
                    screenShareInterrupted = false;
                    screenShareResultCode = msg.arg1;
                    screenShareRequestIntent = (Intent) msg.obj;
                    startCapture(screenShareResultCode, screenShareRequestIntent);
                    break;
                case MSG_STOP_SCREEN_STREAM:
                    stopProjection();
                    break;
                case MSG_ON_SUPPORT_CONNECTED:
                    onSupportConnected();
                    break;
                case MSG_ON_SUPPORT_DISCONNECTED:
                    onSupportDisconnect();
                    break;
                case MSG_REQUEST_START_PROJECTION:
                    requestStartprojection();
                    break;
                case MSG_REQUEST_STOP_PROJECTION:
                    // With no activity to confirm the stop, capture stops directly; otherwise the
                    // activity is asked to handle it.
                    if (mClient == null) {
                        stopProjection();
                    } else {
                        sendMessageToActivity(MSG_REQUEST_STOP_PROJECTION);
                    }
                    break;
                case MSG_DISCONNECT_TRIPOD:
                    disConnect();
                    break;
                case MSG_ON_VISUAL_HELP:
                    String helpString = (String) msg.obj;
                    performVisualHelp(helpString);
                    break;
                case MGS_VISUAL_HELP_ENABLED:
                    // arg1 equal to 1 enables visual help; any other value disables it.
                    isVisualHelpEnabled = msg.arg1 == 1;
                    break;
                case MSG_TEST_CAMERA:
                    testCamera();
                    break;
                case MSG_ON_CAMERA_RESULT:
                    Bitmap bmp = (Bitmap) msg.obj;
                    onImageResult(bmp, Action.CAMERA_PICTURE_RESULT);
                    break;

                case MSG_TEST_GPS:
                    testGPS();
                    break;

                case MSG_GET_APP_DETAILS:
                    gatherAppDetails();
                    break;

                case MSG_ON_APP_DETAILS:
                    ApplicationData data = (ApplicationData) msg.obj;
                    onAppDetails(data);
                    break;

                case MSG_GET_ALL_SENSORS:
                    getAllSensors();
                    break;

                case MSG_ON_GET_ALL_SENSORS:
                    // Unchecked cast: the sender must put a List<Sensor> in obj.
                    List<Sensor> sensorList = (List<Sensor>) msg.obj;
                    onGetAllSensors(sensorList);
                    break;

                case MSG_TEST_SENSORS:
                    String sensorName = (String) msg.obj;
                    testSensor(sensorName);
                    break;

                case MSG_ON_SENSOR_RESULT:
                    SensorEvent event = (SensorEvent) msg.obj;
                    onSensorResult(event);
                    break;

                case MSG_STOP_SENSOR_TEST:
                    stopSensor();
                    break;

                case MSG_REQUEST_VISUAL_HELP:
                    requestEnableVisualHelp();
                    break;

                case MSG_REQUEST_MUTE:
                    setMute(true);
                    updatedOnce = true;
                    break;

                case MSG_REQUEST_UNMUTE:
                    setMute(false);
                    updatedOnce = true;
                    break;

                case MSG_ON_GPS_RESULT:
                    Location location = (Location) msg.obj;
                    gpsResult(location);
                    break;

                case MSG_REQUEST_DISCONNECT_TRIPOD:
                    showDialog(getString(R.string.tl_disconnect_message));
                    break;

                case LOW_QUALITY:
                    changeBitrate("low");
                    break;
                case MEDIUM_QUALITY:
                    changeBitrate("medium");
                    break;
                case HIGH_QUALITY:
                    changeBitrate("high");
                    break;

                case MSG_REQUEST_SCREENSHOT:
                    takeScreenShot();
                    break;
                case INTERNET_LOST:
                    onInternetLost();
                    break;
                case INTERNET_RECONNECT:
                    onInternetReconnect();
                    break;
                case MSG_REQUEST_ON_CLICK_SPEAKER:
                    onClickSpeaker();
                    break;
                case MSG_UPDATE_SPEAKER:
                    onUpdateSpeaker();
                    break;
                default:
                    // Codes not handled above go to the default Handler handling.
                    super.handleMessage(msg);
            }
            // Echoes mute and unmute so the activity can update its button.
            if (updatedOnce) {
                sendMessageToActivity(msg.what);
            }
        }
    }

    /**
     * Drains the encoder's output on its own thread until a buffer carries the end-of-stream flag
     * or an error status appears. Each non-empty frame goes to the remote side through
     * tripodConnect.sendToDatachannel.
     */
    private class EncoderWorker implements Runnable {

        @Override
        public void run() {
            // startEncorder has made and started this share's encoder and display. The worker
            // keeps its own encoder, so a restarted share's new one is not dequeued twice.
            MediaCodec encoder = SupportService.this.encoder;
            // The returned array is indexed by the buffer index that dequeueOutputBuffer returns.
            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
            MediaCodec.BufferInfo encoderOutputBufferInfo = new MediaCodec.BufferInfo();
            boolean endOfStream = false;
            while (!endOfStream) {
                int encoderStatus = -1;
                try {
                    // Waits up to 60000 microseconds (60 ms) per call. MediaCodec throws
                    // IllegalStateException once the codec is stopped or released, and that
                    // exception ends this loop.
                    encoderStatus = encoder.dequeueOutputBuffer(encoderOutputBufferInfo, 60000L);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    break;
                }
                // Try-again and format-changed only loop again. Any other negative status ends the
                // worker.
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // format change needs no handling here
                } else if (encoderStatus < 0) {
                    break;
                } else {
                    ByteBuffer data = encoderOutputBuffers[encoderStatus];
                    if (data == null) {
                        break;
                    } else {
                        // Allocated before the size check, so a zero-size buffer creates an empty
                        // array that is not sent.
                        byte[] outData = new byte[encoderOutputBufferInfo.size];
                        try {
                            if (encoderOutputBufferInfo.size != 0) {
                                // 20-byte header: offset, size, presentation time, flags
                                ByteBuffer headerBuffer = ByteBuffer.allocate(20);
                                // Absolute puts in ByteBuffer's default big-endian order: bytes
                                // 0-3 offset, 4-7 size, 8-15 presentation time in microseconds,
                                // 16-19 flags. For example, a 1500-byte frame becomes a 1520-byte
                                // packet.
                                headerBuffer.putInt(0, encoderOutputBufferInfo.offset);
                                headerBuffer.putInt(4, encoderOutputBufferInfo.size);
                                headerBuffer.putLong(8, encoderOutputBufferInfo.presentationTimeUs);
                                headerBuffer.putInt(16, encoderOutputBufferInfo.flags);
                                byte[] header = headerBuffer.array();
                                ((Buffer) data).limit(encoderOutputBufferInfo.offset + encoderOutputBufferInfo.size);
                                ((Buffer) data).position(encoderOutputBufferInfo.offset);
                                // Limit and position are set first so that get copies exactly
                                // offset to offset+size from the codec buffer.
                                data.get(outData, 0, encoderOutputBufferInfo.size);
                                byte[] packet = new byte[header.length + encoderOutputBufferInfo.size];
                                System.arraycopy(header, 0, packet, 0, header.length);
                                System.arraycopy(outData, 0, packet, header.length, outData.length);
                                tripodConnect.sendToDatachannel(packet);
                            }
                        }catch (BufferUnderflowException e) {
                            e.printStackTrace();
                        }

                            // Checked even for empty buffers, because a codec can signal end of
                            // stream with size 0.
                            endOfStream = (encoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        try {
                            // Returns the buffer to the codec. Without this, the encoder stalls
                            // once all output buffers are held.
                            encoder.releaseOutputBuffer(encoderStatus, false);
                        }catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Tears down the projection, display and encoder but leaves encoderThread set.
     * onSupportConnected then sees that a share was running and restarts it with the stored
     * permission. The notification text changes only once contentView exists.
     */
    public void onInternetLost() {
        if (encoderThread != null) {
            if (mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
            }
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
            }
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
            enableShare();
        }
        if (contentView != null) {
            contentView.setTextViewText(R.id.tl_support_notif_info, getString(R.string.tl_internet_lost));
            mNM.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * Only updates the notification text; restarting the share happens in onSupportConnected.
     */
    public void onInternetReconnect() {
        if (contentView != null) {
            contentView.setTextViewText(R.id.tl_support_notif_info, getString(R.string.tl_internet_reconnect));
            mNM.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    public static boolean isMute() {
        return muteEnable;
    }

    public static boolean isRoomJoined() {
        return isJoined;
    }

    /**
     * Request start projection
     */
    private void requestStartprojection() {
        if (mClient == null) {
            startActivity();
            screenShareInterrupted = true;
        } else {
            sendMessageToActivity(MSG_START_SCREEN_STREAM);
        }
    }

    /**
     * The dialog is shown whether or not an activity is bound, because showDialog uses an overlay
     * window type.
     */
    private void requestEnableVisualHelp() {
        if (mClient == null) {
            startActivity();
        }
        showDialog(getString(R.string.tl_remote_visual_help_request));
    }

    /**
     * Test camera
     */
    private void testCamera() {
        // Same deferral as requestStartprojection: the flag is replayed once the launched activity
        // registers.
        if (mClient == null) {
            startActivity();
            testCamera = true;
        } else {
            sendMessageToActivity(MSG_TEST_CAMERA);
        }
    }

    private void testGPS() {
        // Unlike the camera path, the flag is set before the branch. It is cleared by the
        // registration replay or when a non-null location arrives in gpsResult.
        gps = true;
        if (mClient == null) {
            startActivity();
        } else {
            sendMessageToActivity(MSG_TEST_GPS);
        }
    }

    private void gpsResult(Location location) {
        // A null location is ignored, so gps stays true.
        if (location != null) {
            gps = false;
            sendGPS(location);
        }
    }

    private void sendGPS(Location location) {
        if (tripodConnect != null) {
            // The Location is serialized to JSON by Utils before it is sent as the GPS_RESULT
            // action.
            String gpsString = Utils.getJson(location);
            tripodConnect.sendAction(Action.GPS_RESULT, gpsString);
        }
    }

    /**
     * Gather application details
     */
    private void gatherAppDetails() {
        sendMessageToActivity(MSG_GET_APP_DETAILS);
    }

    private void getAllSensors() {
        // The flag is set only when no activity is bound, to be replayed on registration.
        if (mClient == null) {
            sensors = true;
            startActivity();
        } else {
            sendMessageToActivity(MSG_GET_ALL_SENSORS);
        }
    }

    private void onAppDetails(ApplicationData data) {
        // Adds the display metrics captured in onCreate to the activity's data before it is sent
        // to the remote side.
        data.deviceWidth = deviceWidth;
        data.deviceHeight = deviceHeight;
        data.densityDPI = densityDpi;
        tripodConnect.sendOnAppDetails(data);
    }

    private void onGetAllSensors(List<Sensor> list) {
        // Only the names go to the remote side; the Sensor objects stay in sensorMap for
        // testSensor.
        List<String> sensorNameList = new ArrayList<>();
        for (Sensor sensor : list) {
            sensorNameList.add(sensor.getName());
            sensorMap.put(sensor.getName(), sensor);
        }
        tripodConnect.onGetAllSensors(sensorNameList);
    }

    private void testSensor(String name) {
        sendMessageToActivity(MSG_TEST_SENSORS, sensorMap.get(name));
    }

    private void stopSensor() {
        sendMessageToActivity(MSG_STOP_SENSOR_TEST);
    }

    private void onSensorResult(SensorEvent event) {
        tripodConnect.sendOnSensorResult(event);
    }

    /**
     * Converting bitmap to filebytes
     */
    private void onImageResult(Bitmap bitmap, Action action) {
        // The bytes come from the full-size bitmap, while the reported height and width are the
        // reduced resolution from MediaUtils. The bitmap is recycled afterwards, so callers must
        // not use it again.
        byte[] data = MediaUtils.getBytesFromBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
        HeightWidth heightWidth = MediaUtils.getReducedResolution(bitmap.getWidth(), bitmap.getHeight());
        tripodConnect.sendOnCameraOrScreenShotResult(data, action, heightWidth.height, heightWidth.width);
        bitmap.recycle();
    }

    /**
     * Call when support is connected to remote
     */
    private void onSupportConnected() {
        // Runs on each (re)connection: it registers receivers, then posts the notification, and
        // only then touches contentView. If encoderThread is still set, a share was active before
        // the drop. Leftover capture is torn down, encoderThread is cleared so that
        // startEncorder's guard passes, and capture restarts with the stored permission.
        isJoined = true;
        tripodConnect.catchLogs();
        registerBroadcastReceivers();
        showNotification();
        if (encoderThread != null) {
            if (mMediaProjection != null) {
                onInternetLost();
            }
            encoderThread = null;
            sendMessageToActivity(INTERNET_RECONNECT);
            tripodConnect.sendAction(Action.SCREENSHARE_STARTED);
            startCapture(screenShareResultCode, screenShareRequestIntent);
        } else {
            // First connection: contentView exists because showNotification ran just above.
            contentView.setTextViewText(R.id.tl_support_notif_info, getString(R.string.tl_notification_text));
            mNM.notify(NOTIFICATION_ID, notificationBuilder.build());
            enableShare();
        }
    }

    /**
     * Call when support is disconntected from remote side
     */

    private void onSupportDisconnect() {
        // Unregistering only when joined matches the registration in onSupportConnected.
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        if (isJoined) {
            isJoined = false;
            unregisterReceiver(broadcastReceiver);
            unregisterReceiver(networkListener);
        }
        if (notificationBuilder != null) {
            contentView.setTextViewText(R.id.tl_support_notif_info, getString(R.string.tl_support_disconnect_notif));
            // Auto-cancel lets the user dismiss the final disconnected notification by tapping it.
            notificationBuilder.setAutoCancel(true);
            mNM.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
        // As in other deferred requests, the disconnect is replayed to the activity once it
        // registers.
        if (mClient == null) {
            startActivity();
            supportDisconnect = true;
        } else {
            sendMessageToActivity(MSG_ON_SUPPORT_DISCONNECTED);
        }
        showDialog(getString(R.string.tl_disconnect_support_message));
        Toast.makeText(SupportService.this, R.string.tl_disconnect_support_message, Toast.LENGTH_LONG).show();
    }

    /**
     * Disconnect support
     */
    public void disConnect() {
        // Ends the session from the local side: it drops receivers, stops any share and removes
        // the notification, then hangs up, stops and unbinds TripodConnect.
        if (isJoined) {
            unregisterReceiver(broadcastReceiver);
            unregisterReceiver(networkListener);
            isJoined = false;
        }
        if (encoderThread != null) {
            stopProjection();
            mNM.cancel(NOTIFICATION_ID);
        }
        if (tripodConnect != null) {
            tripodConnect.hangUp();
            tripodConnect.stop(true);
            tripodConnect.doUnBindService();
        }
    }

    public void setMute(boolean mute) {
        // Requires tripodConnect, contentView and notificationBuilder, so it is valid only after a
        // connection. The remote side is told, the notification icon flips, and the local mute
        // follows.
        muteEnable = mute;
        if (muteEnable) {
            tripodConnect.sendAction(Action.MUTE);
            contentView.setImageViewResource(R.id.tl_mute_support, R.drawable.tl_ic_mute);
        } else {
            tripodConnect.sendAction(Action.UNMUTE);
            contentView.setImageViewResource(R.id.tl_mute_support, R.drawable.tl_ic_unmute);
        }
        tripodConnect.setMute(muteEnable);
        mNM.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void enableShare() {
        sendMessageToActivity(MSG_ENABLE_SHARE_BTN);
    }

    private void disableShare() {
        sendMessageToActivity(MSG_DISABLE_SHARE_BTN);
    }

    private void sendMessageToActivity(int eventCode) {
        // Messages are dropped silently when no activity is registered; callers that need delivery
        // set a replay flag instead.
        if (mClient != null) {
            try {
                mClient.send(Message.obtain(null, eventCode));
            } catch (RemoteException r) {
                BLog.e(TAG, "sendMessageToActivity()::  " + r.getMessage());
            }
        }
    }

    private void sendMessageToActivity(int eventCode, Object object) {
        if (mClient != null) {
            try {
                mClient.send(Message.obtain(null, eventCode, object));
            } catch (RemoteException r) {
                BLog.e(TAG, "sendMessageToActivity()::  " + r.getMessage());
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients talk to the service only through this Messenger.
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        // Display metrics are read once here and later used for codec sizes, overlay coordinates,
        // app details and screenshot size. The background handler thread is also started here.
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        visualHelpInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        networkListener = new NetworkListener();
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        deviceWidth = metrics.widthPixels;
        deviceHeight = metrics.heightPixels;
        densityDpi = metrics.densityDpi;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here, so a null restart intent causes no problem in this method.
        preInit();
        Toast.makeText(SupportService.this, R.string.tl_support_connecting, Toast.LENGTH_SHORT).show();
        SupportService.startId = startId;
        if (supportThread != null && !supportThread.isAlive()) {
            supportThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Tears down in order: receivers, static session state, TripodConnect, the connect thread,
        // the notification, then any visual help overlay still attached.
        BLog.d(TAG, "Destroyed Service");
        keepRunning = false;
        if (isJoined) {
            isJoined = false;
            unregisterReceiver(broadcastReceiver);
            unregisterReceiver(networkListener);
        }
        startId = 0;
        roomName = null;
        if (tripodConnect != null) {
            tripodConnect.hangUp();
            tripodConnect.stop(true);
            tripodConnect.doUnBindService();
            tripodConnect.sendDisconnect();
        }
        if (supportThread != null) {
            supportThread.interrupt();
            supportThread = null;
        }
        removeNotification();
        Toast.makeText(SupportService.this, R.string.tl_support_disconnected, Toast.LENGTH_SHORT).show();
        if (visualHelpView != null) {
            windowManager.removeView(visualHelpView);
        }
    }

    /**
     * Runs on supportThread. It obtains the TripodConnect singleton when one is available, then
     * sets up, applies any room name and binds. A start with neither a room name nor an obtainable
     * connection stops the service.
     */
    private class ContactSupportRunner implements Runnable {
        @Override
        public void run() {
            if (tripodConnect == null) {
                if (TripodConnect.canGetInstance()) {
                    tripodConnect = TripodConnect.getInstance();
                }
                if (isServiceRunning(getApplicationContext()) && getRoomName() == null) {
                    if (tripodConnect == null) {
                        stopService();
                    }
                }
            }
            if (tripodConnect != null) {
                // setup and setRoomName run before doBindService, so the connection is configured
                // before binding.
                tripodConnect.setup();
                if (roomName != null) {
                    tripodConnect.setRoomName(roomName);
                }
                tripodConnect.doBindService();
            }

        }
    }

    /**
     * Start tripod activity if it is not running
     */
    private void startActivity() {
        // The launched activity registers through MSG_REGISTER_CLIENT, which replays any pending
        // flag.
        TripodLive.startSupport(SupportService.this);
    }

    /**
     * Call when the speaker button clicks from the activity
     * Change image of the speaker button in the notification pannel
     */
    private void onUpdateSpeaker() {
        // The activity has already changed the static speaker value through setSpeaker; this only
        // reflects it in the notification and acknowledges it.
        if (isJoined) {
            if (speaker) {
                contentView.setImageViewResource(R.id.tl_speaker, R.drawable.tl_ic_speaker_on);
            } else {
                contentView.setImageViewResource(R.id.tl_speaker, R.drawable.tl_ic_speaker_off);
            }
            if (mClient != null) sendMessageToActivity(MSG_RESPONSE_ON_CLICK_SPEAKER);
            mNM.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * Call when the speaker button clicks from the notification pannel
     * Change the image of speaker button in the activity and notification pannel
     */
    private void onClickSpeaker() {
        if (isJoined) {
            // Toggles the static speaker value, updates the icon, acknowledges the activity, tells
            // TripodConnect and reposts the notification, all only while joined.
            if (speaker) {
                setSpeaker(false);
                contentView.setImageViewResource(R.id.tl_speaker, R.drawable.tl_ic_speaker_off);
            } else {
                setSpeaker(true);
                contentView.setImageViewResource(R.id.tl_speaker, R.drawable.tl_ic_speaker_on);
            }
            if (mClient != null) sendMessageToActivity(MSG_RESPONSE_ON_CLICK_SPEAKER);
            tripodConnect.onClickSpeakerButton();
            mNM.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

    }

    /**
     * Set PendingIntent when click on the buttons which is under the notification
     */

    private PendingIntent setActionPendingintents(Context context, String action) {
        // Every button uses request code 0, but the actions differ. Since the action takes part in
        // Intent equality, each button gets its own PendingIntent.
        return PendingIntent.getBroadcast(context, 0, new Intent(action), 0);
    }

    /**
     * Set RemoteViews containing custom notification layout
     */
    private RemoteViews getRemoteViewsInstance() {
        // The PendingIntents are rebuilt on each call but attached only when the layout is first
        // created.
        PendingIntent speakerIntent = setActionPendingintents(this, NotificationAction.SPEAKER.toString());
        PendingIntent muteIntent = setActionPendingintents(this, NotificationAction.MUTE.toString());
        PendingIntent shareIntent = setActionPendingintents(this, NotificationAction.SHARE.toString());
        PendingIntent disconnectIntent = setActionPendingintents(this, NotificationAction.DISCONNECT.toString());
        if (contentView == null) {
            contentView = new RemoteViews(getPackageName(), R.layout.tl_support_notification);
            contentView.setOnClickPendingIntent(R.id.tl_speaker, speakerIntent);
            if (speaker) {
                contentView.setImageViewResource(R.id.tl_speaker, R.drawable.tl_ic_speaker_on);
            } else {
                contentView.setImageViewResource(R.id.tl_speaker, R.drawable.tl_ic_speaker_off);

            }
            contentView.setBoolean(R.id.tl_speaker, "setEnabled", true);
            contentView.setOnClickPendingIntent(R.id.tl_mute_support, muteIntent);
            contentView.setBoolean(R.id.tl_mute_support, "setEnabled", true);
            contentView.setOnClickPendingIntent(R.id.tl_screenshare, shareIntent);
            contentView.setBoolean(R.id.tl_screenshare, "setEnabled", true);
            contentView.setOnClickPendingIntent(R.id.tl_disconnect, disconnectIntent);
            contentView.setBoolean(R.id.tl_disconnect, "setEnabled", true);
        }
        return contentView;
    }

    /**
     * Set notificationBuilder with default values
     */
    private NotificationCompat.Builder getNotificationBuilderInstance() {
        if (notificationBuilder == null) {
            // Built once. The channel id string matches the channel created in showNotification on
            // Android O and later.
            notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(NOTIFICATION_ID))
                    .setSmallIcon(R.drawable.tl_tripod_live_notif)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getText(R.string.tl_conntect_support))
                    .setOngoing(true);
        }
        return notificationBuilder;
    }

    /**
     * Make notification pannel and put it in the status bar
     */
    private void showNotification() {
        // The channel is created before notify on O and later; calling createNotificationChannel
        // again with the same id does not add a second channel. The chronometer shows elapsed time
        // since setWhen.
        CharSequence text = getText(R.string.tl_conntect_support);
        BLog.d(TAG, "NOTIFICATION_ID : " + NOTIFICATION_ID);
        String NOTIFICATION_CHANNEL_ID = String.valueOf(NOTIFICATION_ID);
        // The PendingIntent to launch our activity if the user selects this notification
        Intent intentActivity = new Intent(this, TripodLiveSupportActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intentActivity, 0);
        contentView = getRemoteViewsInstance();
        notificationBuilder = getNotificationBuilderInstance();
        notificationBuilder.setUsesChronometer(true);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setCustomContentView(contentView);
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);// To create notification in the Android 8.0 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_NAME, NotificationManager.IMPORTANCE_HIGH);
            mNM.createNotificationChannel(channel);
        }
        mNM.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Remove notification from notification area
     */
    private void removeNotification() {
        if (notificationBuilder != null) {
            // Clearing ongoing and reposting before cancel makes sure the notification is no
            // longer pinned when it is cancelled.
            notificationBuilder.setOngoing(false);
            mNM.notify(NOTIFICATION_ID, notificationBuilder.build());
            mNM.cancel(NOTIFICATION_ID);
        } else {
            BLog.d(TAG, "notificationBuilder is null");
        }
    }

    /**
     * Removes the notification and stops this service
     */
    private void stopService() {
        // Makes sure a builder and manager exist, even when no notification was shown, so that
        // removeNotification can run before stopSelf.
        BLog.d(TAG, "App crashed............ Session stopped :" + getRoomName());
        notificationBuilder = getNotificationBuilderInstance();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        removeNotification();
        stopSelf();
    }


    /**
     * Handles notification button broadcasts. valueOf needs the action to equal a
     * NotificationAction constant name, and a null action is skipped.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                NotificationAction notificationAction = NotificationAction.valueOf(action);
                switch (notificationAction) {
                    case SPEAKER:
                        onClickSpeaker();
                        break;
                    case MUTE:
                        if (isJoined) {
                            // Mute toggles like a switch, and the activity is sent the matching
                            // request code so its button follows.
                            if (!muteEnable) {
                                setMute(true);
                                if (mClient != null) {
                                    sendMessageToActivity(MSG_REQUEST_MUTE);
                                }
                            } else {
                                setMute(false);
                                if (mClient != null) {
                                    sendMessageToActivity(MSG_REQUEST_UNMUTE);
                                }
                            }
                        }
                        break;
                    case SHARE:
                        if (isJoined) {
                            // Without a running encoder thread this starts a share; with one it
                            // stops the share. Closing system dialogs collapses the notification
                            // shade so that the permission prompt or dialog is visible.
                            if (encoderThread == null) {
                                requestStartprojection();
                            } else {
                                stopProjection();
                            }
                            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        }
                        break;
                    case DISCONNECT:
                        if (isJoined) {
                            if (mClient == null) {
                                startActivity();
                            }
                            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                            // The disconnect confirmation is an overlay dialog; the activity is
                            // launched first when none is bound.
                            showDialog(getString(R.string.tl_disconnect_message));
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    private void registerBroadcastReceivers() {
        // One receiver serves all four button actions; networkListener gets the connectivity
        // action.
        registerReceiver(broadcastReceiver, new IntentFilter(NotificationAction.SPEAKER.toString()));
        registerReceiver(broadcastReceiver, new IntentFilter(NotificationAction.MUTE.toString()));
        registerReceiver(broadcastReceiver, new IntentFilter(NotificationAction.SHARE.toString()));
        registerReceiver(broadcastReceiver, new IntentFilter(NotificationAction.DISCONNECT.toString()));
        registerReceiver(networkListener, new IntentFilter(CONNECTIVITY_CHANGE));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startDisplayManager() {
        if (currentQuality == null) {
            loadDefaultResolution();
        }
        Surface surface = null;
        try {
            surface = createDisplaySurface();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("TripodLive",
                mediaCodecWidth, mediaCodecHeight, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        encoder.start();
    }

    private void startCapture(int resultCode, Intent data) {
        // Below Lollipop nothing happens, so no share starts and no message reports it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
            startEncorder();
        }
    }

    private void startEncorder() {
        // The null guard prevents a second concurrent share. The worker thread starts only after
        // the encoder has started, because EncoderWorker reads the started encoder.
        if (encoderThread == null) {
            isSharing = true;
            startDisplayManager();
            contentView.setImageViewResource(R.id.tl_screenshare, R.drawable.tl_ic_share_shreen);
            contentView.setTextViewText(R.id.tl_support_notif_info, getString(R.string.tl_screen_share_notif));
            mNM.notify(NOTIFICATION_ID, notificationBuilder.build());
            encoderThread = new Thread(new EncoderWorker(), "Encoder Thread");
            encoderThread.start();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopProjection() {
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }

        if (encoderThread != null) {
            if (encoderThread.isAlive()) {
                encoderThread.interrupt();
            }
            encoderThread = null;
        }

        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        isSharing = false;
        if (!changebitrate) {
            tripodConnect.sendAction(Action.SCREENSHARE_STOPPED);
        }
        contentView.setImageViewResource(R.id.tl_screenshare, R.drawable.tl_ic_stop_share_shreen);
        contentView.setTextViewText(R.id.tl_support_notif_info, getString(R.string.tl_stop_share_notif));
        mNM.notify(NOTIFICATION_ID, notificationBuilder.build());
        if (!changebitrate) {
            enableShare();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private Surface createDisplaySurface() throws IOException {
        // setup encoder
        if (currentQuality == null) {
            loadDefaultResolution();
        }
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", mediaCodecWidth, mediaCodecHeight);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mediaCodecBitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel1);
        }
        BLog.d(TAG, "Starting encoder");
        encoder = MediaCodec.createEncoderByType("video/avc");
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return encoder.createInputSurface();
    }

    private void stopScreenCapture() {
        // Releases the screenshot display, but only while the projection still exists.
        if (mMediaProjection == null) {
            return;
        }
        virtualDisplay.release();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void performVisualHelp(String helpString) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(SupportService.this) && !isVisualHelpEnabled) {
            Toast.makeText(SupportService.this, R.string.tl_remote_visual_help_request, Toast.LENGTH_SHORT).show();
        } else if (isVisualHelpEnabled) {
            drawHelpOnSurface(helpString);
        }
    }

    private void drawHelpOnSurface(String helpString) {
        // Expects JSON with x, y, sourceHeight and sourceWidth; a missing or bad type falls back
        // to single tap. Coordinates are scaled from the remote source size to device pixels. For
        // example, deviceWidth 1080, x 360.5 and sourceWidth 720 give (int)389340.0/720 = 540 in
        // integer division.
        BLog.d(TAG, "helpString  " + helpString);
        try {
            JSONObject jsonObject = new JSONObject(helpString);
            int type;
            try {
                type = jsonObject.getInt("type");
            } catch (Exception e) {
                BLog.i(TAG, "excepting visual help " + e.getLocalizedMessage());
                type = TripodConstants.KEY_SINGLE_TAP;
            }
            double x = jsonObject.getDouble("x");
            double y = jsonObject.getDouble("y");
            int height = jsonObject.getInt("sourceHeight");
            int width = jsonObject.getInt("sourceWidth");
            // The view is reused. Text and icon are chosen only when it is inflated, so a new
            // request while one is shown keeps the old look and is only moved by remove and
            // re-add. Double tap sets text but no image.
            if (visualHelpView == null) {
                visualHelpView = (RelativeLayout) visualHelpInflater.inflate(R.layout.tl_visual_help_layout, null);
                ImageView visualHelpimage = visualHelpView.findViewById(R.id.tl_visual_help_image);
                TextView visualHelpTxt = visualHelpView.findViewById(R.id.tl_visual_help_text);
                String text = "";
                if (type == TripodConstants.KEY_SINGLE_TAP) {
                    text = getString(R.string.tl_tap_here);
                    visualHelpimage.setBackgroundResource(R.drawable.tl_ic_single_tap);
                } else if (type == TripodConstants.KEY_DOUBLE_TAP) {
                    text = getString(R.string.tl_double_tap_here);
                } else if (type == TripodConstants.KEY_SWIPE_DOWN) {
                    text = getString(R.string.tl_swipe_down);
                    visualHelpimage.setBackgroundResource(R.drawable.tl_ic_swipe_down);
                } else if (type == TripodConstants.KEY_SWIPE_UP) {
                    text = getString(R.string.tl_swipe_up);
                    visualHelpimage.setBackgroundResource(R.drawable.tl_ic_swipe_up);
                } else if (type == TripodConstants.KEY_SWIPE_LEFT) {
                    text = getString(R.string.tl_swipe_left);
                    visualHelpimage.setBackgroundResource(R.drawable.tl_ic_swipe_left);
                } else if (type == TripodConstants.KEY_SWIPE_RIGHT) {
                    text = getString(R.string.tl_swipe_right);
                    visualHelpimage.setBackgroundResource(R.drawable.tl_ic_swipe_right);
                }
                visualHelpTxt.setText(text);
            } else {
                windowManager.removeView(visualHelpView);
            }
            WindowManager.LayoutParams layoutParams;
            // TYPE_PHONE serves before O; O and later need TYPE_APPLICATION_OVERLAY for overlays
            // from a service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            }


            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.x = ((int) (deviceWidth * x) / width);
            layoutParams.y = (int) (deviceHeight * y) / height;
            windowManager.addView(visualHelpView, layoutParams);
            // Each draw starts its own one-second timer that removes the overlay.
            closeVisualHelpCounter();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void closeVisualHelpCounter() {
        // Ticks every 5 ms do nothing; only onFinish after 1000 ms matters. It runs on the looper
        // of the calling thread.
        new CountDownTimer(1000, 5) {
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (visualHelpView != null) {
                    windowManager.removeView(visualHelpView);
                    visualHelpView = null;
                }
            }
        }.start();
    }

    private void showDialog(String message) {
        // The message text selects the buttons. A dialog is created only when none exists, so a
        // call while one is pending keeps the first dialog and discards this builder. Overlay
        // window types let a service show it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        if (message.equals(getString(R.string.tl_disconnect_message))) {
            builder.setPositiveButton(R.string.tl_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming disconnect acts only when an activity is bound: it stops any
                    // share and then lets the activity handle the disconnect.
                    if (mClient != null) {
                        if (encoderThread != null) {
                            stopProjection();
                        }
                        sendMessageToActivity(MSG_ON_SUPPORT_DISCONNECTED);
                    }
                }
            });
            builder.setNegativeButton(R.string.tl_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        } else if (message.equals(getString(R.string.tl_remote_visual_help_request))) {
            // OK, Cancel and back-press or outside-touch cancel all report the choice to the
            // activity and update isVisualHelpEnabled; declining also tells the remote side.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mClient != null) {
                        sendMessageToActivity(MSG_REQUEST_VISUAL_HELP, true);
                    }
                    updateVisualHelpStatus(true);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mClient != null) {
                        sendMessageToActivity(MSG_REQUEST_VISUAL_HELP, false);
                    }
                    updateVisualHelpStatus(false);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (mClient != null) {
                        sendMessageToActivity(MSG_REQUEST_VISUAL_HELP, false);
                    }
                    updateVisualHelpStatus(false);
                }
            });
        } else if (message.equals(getString(R.string.tl_disconnect_support_message))) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alertDialog = null;
            }
        });

        // Create the alert dialog using alert dialog builder
        if (alertDialog == null) {
            alertDialog = builder.create();
        }
        // Show the alert dialog box
        if (!alertDialog.isShowing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            alertDialog.show();
            alertDialog.setCanceledOnTouchOutside(true);
        }
    }

    private void loadDefaultResolution() {
        // Defaults to 720 wide at 500000 bps; the height comes from MediaUtils based on the
        // device's own dimensions.
        mediaCodecHeight = MediaUtils.getOutputVideoHeight(deviceHeight, deviceWidth, 720);
        mediaCodecWidth = 720;
        mediaCodecBitrate = 500 * 1000;
    }

    private void changeBitrate(String bitRate) {
        // Restarts the share at new settings: medium gives 720 wide at 1024000 bps, low 360 at
        // 512000, high 1080 at 2048000, and device gives full screen size at 2048000. An unmatched
        // string keeps the previous values. It needs the permission stored from an earlier
        // MSG_START_SCREEN_STREAM.
        changebitrate = true;
        stopProjection();
        mMediaProjection = null;
        this.currentQuality = bitRate;
        switch (bitRate) {
            case "medium":
                mediaCodecBitrate = 1 * 1024 * 1000;
                mediaCodecHeight = MediaUtils.getOutputVideoHeight(deviceHeight, deviceWidth, 720);
                mediaCodecWidth = 720;
                break;
            case "low":
                mediaCodecBitrate = 512 * 1000;
                mediaCodecHeight = MediaUtils.getOutputVideoHeight(deviceHeight, deviceWidth, 360);
                mediaCodecWidth = 360;
                break;
            case "high":
                mediaCodecBitrate = 2 * 1024 * 1000;
                mediaCodecHeight = MediaUtils.getOutputVideoHeight(deviceHeight, deviceWidth, 1080);
                mediaCodecWidth = 1080;
                break;
            case "device":
                mediaCodecBitrate = 2 * 1024 * 1000;
                mediaCodecWidth = deviceWidth;
                mediaCodecHeight = deviceHeight;
                break;
        }
        startCapture(screenShareResultCode, screenShareRequestIntent);
        changebitrate = false;
        tripodConnect.sendAction(Action.RESOLUTION_CHANGED);
    }

    public static boolean isSharing() {
        return isSharing;
    }

    public static String getRoomName() {
        return roomName;
    }

    public static void setRoomName(String roomName) {
        // Null is ignored, so the room name is cleared only in onDestroy.
        if (roomName != null) {
            SupportService.roomName = roomName;
        }
    }

    public static boolean getSpeaker() {
        return speaker;
    }

    public static void setSpeaker(boolean speakerEnable) {
        speaker = speakerEnable;
    }

    /**
     * Enables or disables visual help and reports the disabled state to the remote side
     */
    private void updateVisualHelpStatus(boolean enable) {
        isVisualHelpEnabled = enable;
        if(tripodConnect != null && !enable) {
            tripodConnect.sendAction(Action.VISUAL_HELP_DISABLED);
        }
    }

    /**
     * Checks whether this service is running
     *
     * @return status of the service
     */
    public static boolean isServiceRunning(Context context) {
        // Scans running services for this class's name; on newer Android releases
        // getRunningServices returns the caller's own services, which is enough for this check.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(SupportService.class.getCanonicalName())) {
                BLog.d(TAG, " Service Running : " + startId);
                return true;
            }
        }
        return false;
    }

    private void takeScreenShot() {
        // Only a running share holds a projection to take the screenshot from.
        if (mMediaProjection == null) {
            tripodConnect.sendAction(Action.REQUEST_DENIED);
            return;
        }
        imageTransformer = new ImageTransmogrifier(SupportService.this, new ImageTransmogrifier.onImageListener() {
            @Override
            public void processImage(final byte[] data) {
                // File input and output and decoding run on a new thread, off the callback's
                // thread.
                new Thread() {
                    @Override
                    public void run() {
                        File captureFile = MediaUtils.getScreenshotFileUri(SupportService.this);
                        try {
                            FileOutputStream fos = new FileOutputStream(captureFile);
                            try {
                                fos.write(data);
                                fos.flush();
                                // Syncing to disk before decodeFile makes sure the decoder reads
                                // the complete written bytes.
                                fos.getFD().sync();
                            } finally {
                                fos.close();
                            }
                            Bitmap bitmap = BitmapFactory.decodeFile(captureFile.getAbsolutePath());
                            if(bitmap != null) {
                                onImageResult(bitmap, Action.SCREENSHOT_RESULT);
                            } else {
                                tripodConnect.sendAction(Action.REQUEST_DENIED);
                            }
                        } catch (Exception e) {
                            Log.e(getClass().getSimpleName(), "Exception writing out screenshot", e);
                        }
                    }
                }.start();
                // Releases the screenshot display right after the worker thread is started,
                // without waiting for the write.
                stopScreenCapture();
            }
        });
        // If the projection stops before a frame arrives, the screenshot display is still
        // released.
        MediaProjection.Callback cb = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                virtualDisplay.release();
            }
        };
        virtualDisplay =
                mMediaProjection.createVirtualDisplay("Screenshot",
                        deviceWidth, deviceHeight, densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageTransformer.getSurface(), null, handler);
        // The callback is delivered on the background handler, the same one given to the
        // screenshot display.
        mMediaProjection.registerCallback(cb, handler);
    }
}
