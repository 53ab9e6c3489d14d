/*
 * Runs the live support screen. From here the user starts and ends a support session, shares the
 * screen, and answers diagnostic commands that arrive from a bound SupportService. Connecting
 * checks the audio and overlay permissions first. connectTripod then binds to a service that is
 * already running, or creates a session through DataApiAsyncTask, and createRoomListener starts
 * and binds the service when that succeeds. The service talks to this screen through the Messenger
 * pair mService and mMessenger. IncomingHandler sends each command to a sensor, GPS, camera, app
 * details or sharing method, and those methods reply through sendSupportMessage or TripodConnect
 * actions. Disconnecting runs CloseOperation, which stops and unbinds the service and
 * re-initialises TripodConnect.
 */
package com.sylenia.tripod.live;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.LocationManager;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.sylenia.gdcmd.async.DataApiAsyncTask;
import com.sylenia.gdcmd.builders.OnRequestListener;
import com.sylenia.gdcmd.result.DataResult;
import com.sylenia.gdcmd.utils.NetworkConnection;
import com.sylenia.tripod.live.api.builder.TripodBuilder;
import com.sylenia.tripod.live.api.request.CreateSessionRequest;
import com.sylenia.tripod.live.enums.Action;
import com.sylenia.tripod.live.live.SupportService;
import com.sylenia.tripod.live.live.TripodConnect;
import com.sylenia.tripod.live.log.BLog;
import com.sylenia.tripod.live.model.AppPermissions;
import com.sylenia.tripod.live.model.ApplicationData;
import com.sylenia.tripod.model.DeviceDetails;
import com.sylenia.tripod.live.model.GpsResponse;
import com.sylenia.tripod.live.model.Session;
import com.sylenia.tripod.live.trail.GpsTrail;
import com.sylenia.tripod.live.trail.SensorTrail;
import com.sylenia.tripod.live.utils.MediaUtils;
import com.sylenia.tripod.live.utils.PrefManager;
import com.sylenia.tripod.live.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Live Support Activity
 * if the support session is having valid details, it shows share options else shows connect option
 */
public class TripodLiveSupportActivity extends AppCompatActivity {
    private static final String TAG = TripodLiveSupportActivity.class.getSimpleName();
    /**
     * Request codes for startActivityForResult and requestPermissions. onActivityResult and
     * onRequestPermissionsResult switch on them, so they must stay distinct from each other and
     * from the literal 17 used for camera capture.
     */
    private final static int REQUEST_WRITE_SETTINGS = 1001;
    private final static int REQUEST_SCREEN_CAPTURE_PERMISSION = 1002;
    private static final int REQUEST_DRAW_ON_SURFACE = 1003;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1004;
    private static final int REQUEST_ACCESS_FINE_LOCATION = 1005;
    private static final int REQUEST_GPS_SETTINGS = 1006;
    private static final int REQUEST_SETTINGS = 1007;
    private static final int REQUEST_RECORD_AUDIO = 1000;
    private static final int REQUEST_ALL_PERMISSIONS = 9999;
    /**
     * Messenger to the bound SupportService. It is null until onServiceConnected runs and again
     * after onServiceDisconnected, and sendSupportMessage silently drops messages while it is
     * null.
     */
    private Messenger mService = null;

    // Receives messages from the support service.
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Created on the main thread, so messages from the service are handled there and may touch
     * views. MSG_STOP_SCREEN_STREAM and MSG_REQUEST_STOP_PROJECTION both stop sharing, and
     * MSG_REQUEST_MUTE and MSG_REQUEST_UNMUTE both refresh the mute label from service state.
     */
    private class IncomingHandler extends Handler { // Handler of incoming messages from service.
        @Override
        public void handleMessage(Message msg) {
            // Each message code maps to a UI update or a diagnostic action on this screen. Codes
            // not listed here go to the default Handler behaviour.
            switch (msg.what) {
                //Support Related Actions//
                case SupportService.MSG_ON_SUPPORT_DISCONNECTED:
                    // Resets every control and runs CloseOperation. The user's disconnect button
                    // only asks the service to disconnect, and the teardown happens here when the
                    // service reports back.
                    disconnectSupport();
                    break;
                case SupportService.MSG_START_SCREEN_STREAM:
                    // Starts the same consent flow as the start share button, through
                    // startProjection and REQUEST_SCREEN_CAPTURE_PERMISSION.
                    startShare();
                    break;
                case SupportService.MSG_STOP_SCREEN_STREAM:
                    stopShare();
                    break;
                case SupportService.MSG_ENABLE_SHARE_BTN:
                    enableShare();
                    break;
                case SupportService.MSG_DISABLE_SHARE_BTN:
                    // Marks sharing as active without changing the visual help switch;
                    // INTERNET_RECONNECT below also enables the switch.
                    startShare.setEnabled(false);
                    stopShare.setEnabled(true);
                    break;
                case SupportService.MSG_REQUEST_STOP_PROJECTION:
                    stopShare();
                    break;
                case SupportService.INTERNET_RECONNECT:
                    startShare.setEnabled(false);
                    stopShare.setEnabled(true);
                    visualHelpSch.setEnabled(true);
                    break;
                //Support Commands
                case SupportService.MSG_GET_APP_DETAILS:
                    // The diagnostic commands below gather data on the device and answer through
                    // sendSupportMessage or tripodConnect.sendAction.
                    getAppDetails();
                    break;
                case SupportService.MSG_TEST_CAMERA:
                    testCamera();
                    break;
                case SupportService.MSG_TEST_GPS:
                    testGPS();
                    break;
                case SupportService.MSG_GET_ALL_SENSORS:
                    getAllSensors();
                    break;
                case SupportService.MSG_TEST_SENSORS:
                    // The obj may be null, and testSensors logs and ignores that case.
                    testSensors((Sensor) msg.obj);
                    break;
                case SupportService.MSG_STOP_SENSOR_TEST:
                    stopSensorTest();
                    break;
                case SupportService.MSG_REQUEST_VISUAL_HELP:
                    // Unboxing requires the service to put a non-null Boolean in obj, or a
                    // NullPointerException is thrown here.
                    boolean isEnableVisualHelp = (Boolean) msg.obj;
                    // If visualhelpListener is attached and the checked state actually changes,
                    // setChecked runs the listener, which records the new state and reports it
                    // again.
                    visualHelpSch.setChecked(isEnableVisualHelp);
                    enableVisialHelp = isEnableVisualHelp;
                    break;
                case SupportService.MSG_REQUEST_MUTE:
                case SupportService.MSG_REQUEST_UNMUTE:
                    // received mute action
                    recivedMuteAction();
                    break;
                case SupportService.MSG_RESPONSE_ON_CLICK_SPEAKER:
                    onResponseSpeaker();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Set to this activity in onCreate. Listeners, dialogs and system service lookups use it.
     */
    private Context mContext;
    /**
     * Set true as soon as bindService is called, before the connection exists. doUnBindService
     * checks it together with mService so that it unbinds only once.
     */
    private boolean mIsBound;
    /**
     * The latest GPS request, kept so that onDestroy can remove its location updates.
     */
    private GpsTrail gpsTrail;
    private MediaProjectionManager mProjectionManager;
    /**
     * Reference to the TripodConnect singleton. onCreate, connectTripod and CloseOperation fetch
     * it again, because CloseOperation re-initialises the singleton.
     */
    private TripodConnect tripodConnect;
    private Button connectSupport;
    private Button disconnectSupport;
    private Button speakerButton;
    private Button mute;
    private Button startShare;
    private Button stopShare;
    private Switch visualHelpSch;
    private TextView appName;
    private TextView appVersionName;
    private TextView appVersionCode;
    private TextView appPackage;
    private TextView roomName;
    /**
     * Shared by the connecting spinner of session creation and the disconnect spinner of
     * CloseOperation. closeProgress keeps the reference after cancelling, and
     * CloseOperation.onPostExecute clears it.
     */
    private ProgressDialog mProgressView;
    /**
     * Built by getVersionCodeDetails during setupui. It stays null if the package lookup throws
     * before it is assigned.
     */
    private ApplicationData appData;
    /**
     * True from onResume and false after onDestroy. CloseOperation shows its spinner only while
     * this is true.
     */
    private boolean isActivityActive;
    /**
     * Whether RECORD_AUDIO is granted. On Android M and later, the connect button does nothing
     * else until this is true.
     */
    private boolean audio;
    /**
     * The visual help choice. It is pushed to the service on bind and by updateVisualHelpStatus,
     * and it is folded into the app details by getAppDetails.
     */
    private boolean enableVisialHelp = true;
    /**
     * Local mute toggle flipped by mute(). setupui seeds it from SupportService.isMute().
     */
    private boolean muteEnable = false;
    private boolean speaker = true;
    /**
     * Lets the first RECORD_AUDIO denial from the startup request pass without sending the user to
     * the settings dialog.
     */
    private boolean isFirst = true;
    /**
     * Read from the launching intent. The screen connects by itself only when audio is already
     * granted and no session service is running.
     */
    private boolean autoConnect;
    /**
     * Room name of the current session. The no-internet dialog treats null or empty as having no
     * session, and disconnectSupport sets it to empty.
     */
    private String sessionId = null;

    /**
     * Each branch records the choice, resends app details so the permissions carry the new flag,
     * and then tells the remote side if tripodConnect exists. Turning visual help off never needs
     * a permission.
     */
    private final CompoundButton.OnCheckedChangeListener visualhelpListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                /*
                 * check whether isChecked value is false then
                 * it updates the visual help status and returns
                 * its not need to check write settings and draw on screen permission
                 */
                if (!isChecked) {
                    updateVisualHelpStatus(isChecked);
                    getAppDetails();
                    // A missing tripodConnect skips only the remote notification. The local state
                    // and the service message have already been updated.
                    if (tripodConnect == null)
                        return;
                    tripodConnect.sendAction(Action.VISUAL_HELP_DISABLED);
                } else if (!Settings.canDrawOverlays(mContext)) {
                    // Leaves enableVisialHelp unchanged. The REQUEST_DRAW_ON_SURFACE result in
                    // onActivityResult either applies true or resets the switch.
                    gatherSystemOverLayPermission();
                } else {
                    updateVisualHelpStatus(isChecked);
                    getAppDetails();
                    if (tripodConnect == null)
                        return;
                    tripodConnect.sendAction(Action.VISUAL_HELP_ENABLED);
                }
            } else {
                // Before Android M there is no runtime overlay permission, so the choice is
                // applied directly in both directions.
                updateVisualHelpStatus(isChecked);
                getAppDetails();
                if (tripodConnect == null)
                    return;
                if (isChecked)
                    tripodConnect.sendAction(Action.VISUAL_HELP_ENABLED);
                else
                    tripodConnect.sendAction(Action.VISUAL_HELP_DISABLED);
            }
        }
    };

    /**
     * Updates visual help status
     */
    private void updateVisualHelpStatus(boolean enable) {
        this.enableVisialHelp = enable;
        Message msg = Message.obtain(null, SupportService.MGS_VISUAL_HELP_ENABLED);
        // The flag travels as 1 or 0 in arg1. While the screen is unbound the message is dropped,
        // which is why onServiceConnected sends the current flag again.
        msg.arg1 = this.enableVisialHelp ? 1 : 0;
        sendSupportMessage(msg);
    }

    private OnRequestListener createRoomListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
            // Both buttons are disabled while the request is pending, so a second connect or a
            // disconnect cannot start before a result arrives.
            mProgressView =
                    ProgressDialog.show(mContext, "", getString(R.string.tl_support_connecting));
            disconnectSupport.setEnabled(false);
            connectSupport.setEnabled(false);
        }

        @Override
        public <T> void onRequestResult(DataResult<T> dataResult) {
            if (dataResult.successful) {
                if (dataResult.entity != null) {
                    BLog.d(TAG, "Created Session");
                    Intent mainServiceIntent = new Intent(mContext, SupportService.class);
                    // The ICE servers and room name are placed on the shared TripodConnect before
                    // the service is started and bound.
                    tripodConnect.setIceServer(((Session) dataResult.entity).iceServers);
                    tripodConnect.setRoomName(((Session) dataResult.entity).roomName);
                    // Starting the service as well as binding it keeps the service alive after
                    // this activity unbinds. A service created only by BIND_AUTO_CREATE ends when
                    // its last client unbinds.
                    startService(mainServiceIntent);
                    doBindService();
                    BLog.d(TAG, "Data  : " + dataResult);
                    BLog.d(TAG, "Entity  : " + dataResult.entity);
                    BLog.d(TAG, "RoomName : " + ((Session) dataResult.entity).roomName);
                    // Shows the room name. SupportService also keeps it statically, and a later
                    // onCreate restores the label from SupportService.getRoomName().
                    setSessionId(((Session) dataResult.entity).roomName);
                    SupportService.setRoomName(((Session) dataResult.entity).roomName);
                    disconnectSupport.setEnabled(true);
                    connectSupport.setEnabled(false);
                    visualHelpSch.setChecked(enableVisialHelp);
                    visualHelpSch.setOnCheckedChangeListener(visualhelpListener);
                }
            } else {
                // An unsuccessful result restores the connect button so the user can try again.
                showLongSB(R.string.tl_error_creating_session);
                disconnectSupport.setEnabled(false);
                connectSupport.setEnabled(true);
            }
            closeProgress();
        }

        @Override
        public <T> void onRequestFail(String message) {
            // This overload shows the message from the request layer. The DataResult overload
            // below shows the generic session error instead. Both re-enable connect.
            showError("", message);
            disconnectSupport.setEnabled(false);
            connectSupport.setEnabled(true);
            closeProgress();
        }

        @Override
        public <T> void onRequestFail(DataResult<T> dataResult) {
            showError("", getString(R.string.tl_error_creating_session));
            disconnectSupport.setEnabled(false);
            connectSupport.setEnabled(true);
            closeProgress();
        }
    };

    /**
     * Hides the Progress Spinner
     */
    private void closeProgress() {
        if (mProgressView != null) {
            // Uses cancel instead of dismiss, and the field keeps the cancelled dialog afterwards.
            mProgressView.cancel();
        }
    }

    /**
     * Connect to Tripod
     * if service is running it initiates service binding
     */
    private void connectTripod() {
        tripodConnect = TripodConnect.getInstance();
        boolean isServiceRunning = SupportService.isServiceRunning(this);
        if (NetworkConnection.isConnectedToNetwork(mContext)) {
            // A running service with startId 0 only shows the session alert. A nonzero startId
            // binds to the existing session. With no running service, a new session is created.
            // Without a network, none of these happens.
            if (isServiceRunning && SupportService.startId == 0) {
                showAlertMessage(getString(R.string.tl_session));
            } else if (isServiceRunning && SupportService.startId != 0) {
                doBindService();
                disconnectSupport.setEnabled(true);
                connectSupport.setEnabled(false);
            } else {
                createSession();
            }
        } else {
            showNoInternetConnectionMessage();
        }
    }

    /**
     * Creates a new support session with the details
     */
    private void createSession() {
        CreateSessionRequest createSession = new CreateSessionRequest();
        // getDeviceDetails returns null while appData is null, and that null then becomes
        // requestData.
        DeviceDetails details = getDeviceDetails();
        createSession.requestType = TripodBuilder.TripodRequestType.CREATE_SESSION;
        createSession.requestData = details;
        // The access token and the environment key come from preferences and default to empty
        // strings.
        createSession.deviceAccessToken = PrefManager.getString(mContext, "APP_DEVICE_ACCESS_TOKEN", "");
        createSession.envId = PrefManager.getString(this, "APP_KEY", "");
        createSession.packageName = appData.packageName;
        BLog.d(TAG, "createSession initiated");
        createSession.requestDelegate = new TripodBuilder(createRoomListener, Session.class);
        // Marks the session alive before the server answers. CloseOperation.doInBackground clears
        // both flags again.
        TripodLive.setSessionALive(true);
        Utils.saveIsAlive(TripodLiveSupportActivity.this, true);

        String localUniqueID = TripodLive.getUsername(mContext);
        // With default_name as set to "Tripod", a missing username becomes "Tripod". A random UUID
        // is used only if default_name is empty.
        if (localUniqueID == null) {
            if (default_name.length() > 0)
                localUniqueID = default_name;
            else
                localUniqueID = UUID.randomUUID().toString();
        }
        createSession.uniqueId = localUniqueID;
        PrefManager.saveString(TripodLiveSupportActivity.this, "userId", createSession.uniqueId);
        // The request runs in DataApiAsyncTask, and its results reach createRoomListener through
        // the TripodBuilder set as requestDelegate.
        new DataApiAsyncTask(true, TripodLiveSupportActivity.this, null).execute(createSession);
    }


    /**
     * on click of connect support button
     */
    protected void onClickConnectSupport() {
        // On Android M and later the checks run in order: audio permission, then overlay
        // permission, then connectTripod. When a check fails, the method returns and the flow
        // resumes from a dialog or from an activity or permission result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!audio) {
                // When a rationale should be shown, showError explains why and its OK button
                // requests RECORD_AUDIO. Otherwise the settings dialog is shown, for example after
                // "don't ask again".
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    setUpPermission();
                } else {
                    setUpSettings();
                }
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without the overlay permission the flow pauses. The REQUEST_DRAW_ON_SURFACE
                // result calls connectTripod once the permission is granted.
                if (!Settings.canDrawOverlays(mContext)) {
                    gatherSystemOverLayPermission();
                } else {
                    connectTripod();
                }
            }
        } else {
            connectTripod();
        }
    }

    /**
     * disconnect the session
     */
    private void disconnectSupport() {
        BLog.e(TAG, "Disconnected session");
        speakerButton.setEnabled(false);
        speaker = false;
        // An empty id marks the screen as having no session. The label shows an empty room value
        // until the next session.
        setSessionId("");
        startShare.setEnabled(false);
        stopShare.setEnabled(false);
        disconnectSupport.setEnabled(false);
        visualHelpSch.setEnabled(false);
        mute.setEnabled(false);
        muteEnable = false;
        // Runs after setSessionId so that the action bar title goes back to the default instead of
        // the empty room label.
        setupActionBar();
        // CloseOperation stops and unbinds the service. The connect button is enabled again only
        // in its onPostExecute.
        new CloseOperation().execute("");
    }


    /**
     * Sends the disconnect command with replyTo set. CloseOperation.onPreExecute calls this before
     * the service is stopped.
     */
    private void sendMessageToSupportService() {
        try {
            if (mService != null) {
                Message msg = Message.obtain(null, SupportService.MSG_DISCONNECT_TRIPOD);
                msg.replyTo = mMessenger;
                mService.send(msg);
            }
        } catch (RemoteException e) {
            BLog.e(TAG, "disconnectSupport" + e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing while unbound. A RemoteException is only logged, so a caller cannot tell
     * whether its message was delivered.
     */
    private void sendSupportMessage(Message message) {
        if (mService != null) {
            try {
                mService.send(message);
            } catch (RemoteException e) {
                BLog.e(TAG, "sendSupportMessage() :: " + e.getMessage());
            }
        }
    }

    /**
     * Handle mute/unmute action
     */
    public void mute() {
        // The flag, the label and the icon change whether or not the send succeeds.
        // recivedMuteAction redraws them later from SupportService.isMute().
        if (!muteEnable) {
            muteEnable = true;
            try {
                Message i = Message.obtain(null, SupportService.MSG_REQUEST_MUTE);
                mService.send(i);
            } catch (RemoteException e) {
                BLog.e(TAG, "mute() :: " + e.getMessage());
            }
            mute.setText(R.string.tl_unmute);
            setDrawableTop(mute, R.drawable.tl_ic_unmute);

        } else {
            muteEnable = false;
            try {
                Message i = Message.obtain(null, SupportService.MSG_REQUEST_UNMUTE);
                mService.send(i);
            } catch (RemoteException e) {
                BLog.e(TAG, "mute() :: " + e.getMessage());
            }
            mute.setText(R.string.tl_mute);
            setDrawableTop(mute, R.drawable.tl_ic_mute);

        }
    }

    /**
     * Handle response of speaker action
     * speaker action ON or OFF
     */
    public void onResponseSpeaker() {
        // Reads the state from SupportService rather than from the message, so the button always
        // shows the service's current value.
        speaker = SupportService.getSpeaker();
        if (speaker) {
            speakerButton.setText(R.string.tl_speaker_on);
            setDrawableTop(speakerButton, R.drawable.tl_ic_speaker_on);
        } else {
            speakerButton.setText(R.string.tl_speaker_off);
            setDrawableTop(speakerButton, R.drawable.tl_ic_speaker_off);
        }
    }

    public void recivedMuteAction() {
        // Only the label and the icon follow the service state here. muteEnable keeps the value
        // that mute() last set.
        if (SupportService.isMute()) {
            mute.setText(R.string.tl_unmute);
            setDrawableTop(mute, R.drawable.tl_ic_unmute);
        } else {
            mute.setText(R.string.tl_mute);
            setDrawableTop(mute, R.drawable.tl_ic_mute);

        }
    }

    /**
     * Handle speaker button click
     */
    public void onClickSpeakerButton() {
        try {
            if (mService != null) {
                // Sets replyTo so that the service can answer. IncomingHandler sends
                // MSG_RESPONSE_ON_CLICK_SPEAKER to onResponseSpeaker.
                Message msg = Message.obtain(null, SupportService.MSG_REQUEST_ON_CLICK_SPEAKER);
                msg.replyTo = mMessenger;
                mService.send(msg);
            }
        } catch (RemoteException e) {
            BLog.e(TAG, "disconnectSupport" + e.getLocalizedMessage());
        }
    }


    private void getAllSensors() {
        Message msg = Message.obtain(null, SupportService.MSG_ON_GET_ALL_SENSORS);
        // The sensor list from the SensorTrail singleton travels as the message obj.
        msg.obj = SensorTrail.getInstance(this).getAllSensors();
        sendSupportMessage(msg);
    }

    private void testSensors(Sensor sensor) {
        // A null sensor, for example a command sent without obj, is logged and ignored, and no
        // reply is sent.
        if (sensor == null) {
            BLog.d(TAG, "Test sensor info got null:" + sensor);
            return;
        }
        SensorTrail mSensorTrail = SensorTrail.getInstance(this);
        // Stops any running test first, so that only the newly chosen sensor keeps reporting to
        // sensorResultListener.
        mSensorTrail.stopTest();
        BLog.d(TAG, "Test sensor:" + sensor.toString());
        try {
            mSensorTrail.setSensor(sensor, sensorResultListener);
            mSensorTrail.startTest();
        } catch (RuntimeException ex) {
            // A failed setup or start answers with a null result, so the service still gets a
            // reply.
            sendSupportMessage(Message.obtain(null, SupportService.MSG_ON_SENSOR_RESULT, null));
        }

    }

    private void stopSensorTest() {
        SensorTrail.getInstance(this).stopTest();
    }

    private SensorTrail.SensorResultListener sensorResultListener = new SensorTrail.SensorResultListener() {
        @Override
        public void onSensorEvent(SensorEvent event) {
            // Replaces the sensor timestamp, which counts nanoseconds since boot, with wall-clock
            // milliseconds before the event object is sent.
            event.timestamp = System.currentTimeMillis();
            Message msg = Message.obtain(null, SupportService.MSG_ON_SENSOR_RESULT, event);
            sendSupportMessage(msg);
        }
    };

    /**
     * get camera image
     */
    private void testCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file is kept in the image field, because onRequestCameraResult decodes the photo
        // from it after the camera app returns.
        image = MediaUtils.getPhotoFileUri(mContext);
        // wrap File object into a content provider
        if (image != null) {
            String packageName = appData.packageName;
            // The FileProvider authority is derived from the app's package name, and this
            // context's package is used when appData has none.
            String id = packageName == null ? mContext.getPackageName() : packageName;
            Uri fileProvider = FileProvider.getUriForFile(TripodLiveSupportActivity.this, Utils.getFileProvider(id), image);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileProvider);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // The result arrives in onActivityResult under request code 17.
                startActivityForResult(takePictureIntent, 17);
            }
        } else {
            // Without a file to write to, the command is reported as cancelled at once.
            tripodConnect.sendAction(Action.CAMERA_CAPTURE_CANCELLED);
            showLongSB(R.string.tl_camera_not_available);
        }
    }

    @NonNull
    private static Bitmap getBitmapFromDrawable(@NonNull Drawable drawable) {
        // The drawable must report a positive intrinsic width and height, because createBitmap
        // rejects sizes of zero or less. For example, a 48 by 48 icon gives a 48 by 48 ARGB_8888
        // bitmap of 9216 bytes.
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * Sends App details to tripod support service
     */
    private void getAppDetails() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            // The network type is refreshed only when a network is active. Otherwise the value
            // from the last refresh is kept.
            appData.networkType = cm.getActiveNetworkInfo().getTypeName();
        }
        // Permissions are re-read on every call, and the current visual help choice is folded into
        // the data sent with MSG_ON_APP_DETAILS.
        appData.permissions = AppPermissions.getAppPermissions(mContext, getPackageName(), getPackageManager());
        appData.permissions.setVisualHelp(enableVisialHelp);
        sendSupportMessage(Message.obtain(null, SupportService.MSG_ON_APP_DETAILS, appData));

    }

    private DeviceDetails getDeviceDetails() {
        // Copies only the OS, network, manufacturer and model fields for the session request.
        if (appData != null) {
            DeviceDetails d = new DeviceDetails();
            d.setOs(appData.os);
            d.setNetworkType(appData.networkType);
            d.setManufacturer(appData.manufacturer);
            d.setModel(appData.deviceModel);
            return d;
        }
        return null;
    }

    /**
     * Tests GPS
     * if GPS is enabled and gps permission is already given it starts fetching location details
     */
    private void testGPS() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With both the GPS and network providers off, no location is possible, so the user is
        // prompted and the remote side gets a denial.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // notify user
            showLongSB(R.string.tl_enable_location_services);
            tripodConnect.sendAction(Action.GPS_PERMISSION_DENIED);
        } else {
            if (Utils.isMarshmallow()) {
                int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                // Without the runtime grant, acquireGPSPermission asks for it, and the
                // REQUEST_ACCESS_FINE_LOCATION result runs executeGetGps.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    acquireGPSPermission();
                    return;
                }
            } else {
                if (!isGpsPermissionDefined()) {
                    showLongToast(R.string.tl_gps_permission_not_granted);
                    return;
                }
            }
            executeGetGps();
        }
    }

    /**
     * Returns true if Location permission is added in Manifest
     *
     * @return true if fine location permission is granted
     */
    private boolean isGpsPermissionDefined() {
        PackageManager pm = getPackageManager();
        // Before runtime permissions, checkPermission reports GRANTED exactly when the manifest
        // declares the permission.
        return pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /*
     * Initializes the visual help switch from the overlay permission or the service state
     */
    private void setupEnableVisialHelp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canDrawOverlays = Settings.canDrawOverlays(mContext);
            // On Android M and later, only a granted overlay permission turns the switch on here.
            if (canDrawOverlays) {
                visualHelpSch.setChecked(canDrawOverlays);
                enableVisialHelp = canDrawOverlays;
            }
        } else {
            visualHelpSch.setChecked(SupportService.isVisualHelpEnabled);
            enableVisialHelp = SupportService.isVisualHelpEnabled;
        }
        // Attached after the switch has been set up, so that setting the initial state in onCreate
        // does not run the listener.
        visualHelpSch.setOnCheckedChangeListener(visualhelpListener);
    }

    private void setDrawableTop(Button button, int resId) {
        // Relative start and end slots are used, and 0 clears every slot except the top one.
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, resId, 0, 0);
    }

    /**
     * Shows Alert if internet Connection not available
     */
    public void showNoInternetConnectionMessage() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(R.string.tl_no_internet_connection);
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog cannot be dismissed without OK. OK restores the buttons according to
                // whether a session id is held; a disconnect leaves it empty.
                if (sessionId != null && !sessionId.isEmpty()) {
                    disconnectSupport.setEnabled(true);
                    connectSupport.setEnabled(false);
                } else {
                    connectSupport.setEnabled(true);
                }
            }
        });
        adb.setCancelable(false);
        adb.show();
    }


    private void showAlertMessage(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        // OK only closes the dialog, and no connection is attempted.
        builder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startProjection() {
        mProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The system asks the user to consent. On RESULT_OK, onActivityResult passes the result
        // code and the intent to startCapture.
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE_PERMISSION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tripod_live_support);
        mContext = this;
        setupActionBar();
        Intent intent = getIntent();
        // The auto-connect flag defaults to false when the intent does not carry the extra.
        autoConnect = intent.getBooleanExtra("com.gettripod.live.AUTO_CONNECT", false);
        // A running service counts as an active session only when startId is nonzero. A running
        // service with startId 0 is treated like a fresh start.
        boolean isServiceRunning = SupportService.isServiceRunning(this) && SupportService.startId != 0;

        BLog.d(TAG, " Service Running : " + SupportService.isServiceRunning(this) + " Service started :" + SupportService.startId);
        if (isServiceRunning) {
            // An existing TripodConnect is reused so that a live session keeps its state. Without
            // a running session, init is always called again.
            if (!TripodConnect.canGetInstance()) {
                TripodConnect.init(getApplicationContext());
            }
            tripodConnect = TripodConnect.getInstance();
            tripodConnect.doBindService();

        } else {
            TripodConnect.init(getApplicationContext());
            tripodConnect = TripodConnect.getInstance();
        }

        // setupui reads tripodConnect.isSupportConnected(), so tripodConnect must already be
        // assigned.
        setupui(isServiceRunning);
        // Sets audio at once when RECORD_AUDIO is already granted, which the autoConnect check
        // below relies on.
        gatherAllRequiredPermissions();

        if (isServiceRunning && tripodConnect == null && SupportService.getRoomName() == null) {
            BLog.d(TAG, "App crash occurred :" + TripodConnect.getRoomName() + " SupportService sessionId :" + SupportService.getRoomName());
            disconnectSupport();
        }
        if (isServiceRunning) {
            // With the service running and startId nonzero, connectTripod binds this activity to
            // it.
            connectTripod();
        }
        // Auto-connect runs only when audio is already granted. Otherwise the user has to press
        // connect after granting it.
        if (autoConnect && audio && !isServiceRunning) {
            connectTripod();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityActive = true;
    }

    private void setupui(boolean isServiceRunning) {
        connectSupport = (Button) findViewById(R.id.tl_connect_support_btn);
        connectSupport.setOnClickListener(buttonOnClickListener);
        // The starting enable states follow the service. Connect is enabled only with no session.
        // Speaker and mute need a joined room. Start share needs a connected support session that
        // is not sharing. Stop share and visual help need sharing.
        connectSupport.setEnabled(!isServiceRunning);
        disconnectSupport = (Button) findViewById(R.id.tl_disconnect_support_btn);
        disconnectSupport.setOnClickListener(buttonOnClickListener);
        disconnectSupport.setEnabled(isServiceRunning);

        speakerButton = (Button) findViewById(R.id.tl_speaker_btn);
        speakerButton.setOnClickListener(buttonOnClickListener);
        speakerButton.setEnabled(isServiceRunning && SupportService.isRoomJoined());
        speaker = SupportService.getSpeaker();
        String speakerText = getString(speaker ? R.string.tl_speaker_on : R.string.tl_speaker_off);
        if (speaker) {
            setDrawableTop(speakerButton, R.drawable.tl_ic_speaker_on);
        } else {
            setDrawableTop(speakerButton, R.drawable.tl_ic_speaker_off);
        }
        speakerButton.setText(speakerText);

        mute = (Button) findViewById(R.id.tl_mute_btn);
        muteEnable = SupportService.isMute();
        String muteText = getString(muteEnable ? R.string.tl_unmute : R.string.tl_mute);
        if (muteEnable) {
            setDrawableTop(mute, R.drawable.tl_ic_unmute);
        } else {
            setDrawableTop(mute, R.drawable.tl_ic_mute);
        }
        mute.setText(muteText);
        mute.setOnClickListener(buttonOnClickListener);
        mute.setEnabled(isServiceRunning && SupportService.isRoomJoined());

        startShare = (Button) findViewById(R.id.tl_start_share_btn);
        startShare.setOnClickListener(buttonOnClickListener);
        startShare.setEnabled(isServiceRunning && !SupportService.isSharing() && tripodConnect.isSupportConnected());

        stopShare = (Button) findViewById(R.id.tl_stop_share_btn);
        stopShare.setOnClickListener(buttonOnClickListener);
        stopShare.setEnabled(isServiceRunning && SupportService.isSharing());
        visualHelpSch = (Switch) findViewById(R.id.tl_enable_visial_help);
        visualHelpSch.setEnabled(isServiceRunning && SupportService.isSharing() && tripodConnect.isSupportConnected());
        appName = (TextView) findViewById(R.id.tl_app_name);
        appVersionName = (TextView) findViewById(R.id.tl_app_version_name);
        appVersionCode = (TextView) findViewById(R.id.tl_app_version_code);
        appPackage = (TextView) findViewById(R.id.tl_app_package);
        roomName = (TextView) findViewById(R.id.tl_app_room_name);
        // A null room name from the service leaves the label and the title as they are.
        setSessionId(SupportService.getRoomName());
        setupEnableVisialHelp();
        gatherAppDetails();
    }

    private void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        if (sessionId != null) {
            // Keeps the id and reformats digit runs for display: "123456789" becomes "123-456-789"
            // and "1234567" becomes "123-456-7", while fewer than seven consecutive digits are
            // left as they are. A null id leaves the label and the action bar title untouched, but
            // the field is still set to null.
            String formatedSessionID = sessionId.replaceAll("(\\d{3})(\\d{3})(\\d+)", "$1-$2-$3");
            // The label reads as the localized room name text, then " : ", then the formatted id,
            // and it is also used as the action bar title.
            String text = String.format("%s : %s", getString(R.string.tl_room_name), formatedSessionID);
            roomName.setText(text);
            setActionBarTitle(text);
        }
    }

    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Routes each button by view id. Disconnect only asks the service, and the teardown
            // runs when the service reports MSG_ON_SUPPORT_DISCONNECTED.
            int id = v.getId();
            if (id == R.id.tl_disconnect_support_btn) {
                requestDisconnect();

            } else if (id == R.id.tl_connect_support_btn) {
                onClickConnectSupport();

            } else if (id == R.id.tl_speaker_btn) {
                onClickSpeakerButton();

            } else if (id == R.id.tl_mute_btn) {
                mute();

            } else if (id == R.id.tl_start_share_btn) {
                startShare();

            } else if (id == R.id.tl_stop_share_btn) {
                stopShare();

            }
        }
    };

    private void gatherAllRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            // RECORD_AUDIO is added to the list first, so that onRequestPermissionsResult finds it
            // at index 0. If both permissions are missing, the request is RECORD_AUDIO then
            // WRITE_EXTERNAL_STORAGE. If only storage is missing, audio is set true here and the
            // result handler skips the entry.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                audio = true;
            } else {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // No dialog is shown when everything is already granted.
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_ALL_PERMISSIONS);
            }
        }
    }

    private void setupAppDetails() {
        // Reads appData, which gatherAppDetails builds just before calling this. Each line is
        // shaped as a label, then " : ", then the value.
        appName.setCompoundDrawablesWithIntrinsicBounds(appData.appIcon, null, null, null);
        appName.setText(appData.applicationName);
        appVersionCode.setText(String.format("%s : %s", getString(R.string.tl_version_code), appData.versionCode));
        appVersionName.setText(String.format("%s : %s", getString(R.string.tl_version_name), appData.versionName));
        appPackage.setText(String.format("%s : %s", getString(R.string.tl_package), appData.packageName));
    }

    private void getVersionCodeDetails() {
        PackageInfo pinfo;
        try {
            // A NameNotFoundException here leaves appData unassigned, and the exception is only
            // logged.
            pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            PackageManager pm = mContext.getPackageManager();
            appData = new ApplicationData();
            appData.packageName = pinfo.packageName;
            appData.versionCode = pinfo.versionCode;
            appData.versionName = pinfo.versionName;
            appData.applicationName = pm.getApplicationLabel(pinfo.applicationInfo).toString();
            appData.appIcon = mContext.getPackageManager().getApplicationIcon(mContext.getPackageName());
            TelephonyManager tm =
                    (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // The operator name is empty when there is no SIM or network operator, and the
            // localized no-SIM string is shown instead.
            appData.carrierName = tm.getNetworkOperatorName();
            if (appData.carrierName == null || appData.carrierName.isEmpty()) {
                appData.carrierName = getString(R.string.tl_no_sim);
            }
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(CONNECTIVITY_SERVICE);
            if (cm.getActiveNetworkInfo() != null) {
                appData.networkType = cm.getActiveNetworkInfo().getTypeName();
            }
            if (appData.appIcon != null) {
                Bitmap icon = getBitmapFromDrawable(appData.appIcon);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The icon is stored as PNG bytes. PNG is lossless, so the quality value of 100
                // has no effect on the output.
                icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
                appData.applicationIcon = stream.toByteArray();
            } else {
                BLog.e(TAG, "App Icon got null");

            }
        } catch (PackageManager.NameNotFoundException e) {
            BLog.e(TAG, "setupAppIcon() :: " + e.getMessage());
        }
    }

    private void setActionBarTitle(String msg) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(msg);
        }
    }

    private void setupActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The up arrow is handled in onOptionsItemSelected, which finishes the activity.
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.live_support);
        }
    }

    private void gatherAppDetails() {
        // Must run first, because setupAppDetails reads the appData it creates.
        getVersionCodeDetails();
        setupAppDetails();
    }

    private void executeGetGps() {
        // Each call creates a new GpsTrail and stores it in the field, which onDestroy reads to
        // remove updates.
        gpsTrail = new GpsTrail(TripodLiveSupportActivity.this, new GpsTrail.OnGPSLocationAvailableListener() {
            @Override
            public void onLocationAvailable(GpsResponse response) {
                // Only LOCATION_SUCCESSFUL can carry a location. Any other value reports
                // GET_LOCATION_FAILED.
                if (response.gpsResult == GpsResponse.LOCATION_SUCCESSFUL) {

                    if (response.location != null) {
                        Message gpsMessage = Message.obtain(null, SupportService.MSG_ON_GPS_RESULT, response.location);
                        sendSupportMessage(gpsMessage);
                    } else {
                        BLog.i(TAG, "Please wait..Something went wrong,error in fetching location details");
                        tripodConnect.sendAction(Action.GPS_PERMISSION_DENIED);
                    }
                } else if (response.gpsResult != GpsResponse.LOCATION_SUCCESSFUL) {
                    tripodConnect.sendAction(Action.GET_LOCATION_FAILED);
                } else {
                    showLongSB(R.string.tl_enable_location_services);
                    tripodConnect.sendAction(Action.GPS_PERMISSION_DENIED);
                }
            }
        });
        // Starts the request. The answer arrives later through onLocationAvailable.
        gpsTrail.getLocation();
    }

    private void showShortSB(int msg) {
        // Snackbars are anchored to the start share button, so they may only be shown after
        // setupui has found it.
        Snackbar.make(startShare, msg, Snackbar.LENGTH_SHORT).show();
    }

    private void showLongSB(int msg) {
        Snackbar.make(startShare, msg, Snackbar.LENGTH_LONG).show();
    }

    private void showIndefinateSB(int msg) {
        Snackbar.make(startShare, msg, Snackbar.LENGTH_INDEFINITE).show();
    }

    private void showShortToast(int msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void showLongToast(int msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }


    @Override
    protected void onDestroy() {
        BLog.e(TAG, "TripodLiveActivity destroyed");
        super.onDestroy();
        // Unbinding does not stop the session service, because it was also started. Only
        // CloseOperation calls stopService.
        doUnBindService();
        isActivityActive = false;
        // A fix that never came leaves the GPS request registered.
        if (gpsTrail != null) {
            gpsTrail.removeLocationUpdates();
        }
    }

    /**
     * Synchronized because CloseOperation calls this on a background thread while onDestroy calls
     * it on the main thread. Clearing mIsBound keeps unbindService from running twice for the same
     * connection.
     */
    private synchronized void doUnBindService() {
        if (mIsBound && mService != null) {
            try {
                // Unregisters this messenger before unbinding, so that the service stops sending
                // to IncomingHandler.
                Message msg = Message.obtain(null, SupportService.MSG_UNREGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    private void doBindService() {
        // Establish a connection with the service.
        bindService(new Intent(this, SupportService.class), mConnection, Context.BIND_AUTO_CREATE);
        // mIsBound is set right away, but mService arrives only in onServiceConnected. Until then,
        // the sends that check mService are skipped.
        mIsBound = true;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                // Registers mMessenger as replyTo, so that the service can send commands that
                // IncomingHandler handles.
                Message msg = Message.obtain(null, SupportService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
                // Sends the current visual help flag again, because updates made before the
                // connection existed were dropped.
                updateVisualHelpStatus(enableVisialHelp);
            } catch (RemoteException e) {
                BLog.e(TAG, e.getLocalizedMessage());
                // We always have to trap RemoteException (DeadObjectException is thrown if the target Handler no longer exists)
            }
            BLog.d(TAG, "Service Connected");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Android calls this only when the connection is lost unexpectedly. The binding stays
            // active, and mIsBound still allows a later unbind.
            mService = null;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // finish only closes the screen. The started service keeps the session running.
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SETTINGS:
                // Coming back from the app settings screen checks and requests the missing
                // permissions again.
                gatherAllRequiredPermissions();
                break;
            case REQUEST_GPS_SETTINGS:
                // The GPS check is re-run after the location settings screen closes.
                testGPS();
                break;
            case REQUEST_WRITE_SETTINGS:
                return;
            case REQUEST_SCREEN_CAPTURE_PERMISSION:
                switch (resultCode) {
                    case RESULT_OK:
                        // The visual help switch is enabled once screen sharing has been approved,
                        // and the remote side is told before the result goes to the service.
                        visualHelpSch.setEnabled(true);
                        tripodConnect.sendAction(Action.SCREENSHARE_STARTED);
                        startCapture(resultCode, data);
                        break;
                    case RESULT_CANCELED:
                        tripodConnect.sendAction(Action.SCREENSHARE_PERMISSION_DENIED);
                        showLongToast(R.string.tl_screen_share_permission_denied);
                        break;
                    default:
                }
                break;
            case 17:
                switch (resultCode) {
                    case RESULT_OK:
                        // onRequestCameraResult decodes the photo from the image file that
                        // testCamera prepared.
                        onRequestCameraResult(resultCode, data);
                        break;
                    case RESULT_CANCELED:
                        tripodConnect.sendAction(Action.CAMERA_CAPTURE_CANCELLED);
                        break;
                    default:
                }
                break;
            case REQUEST_DRAW_ON_SURFACE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(mContext)) {
                        // Overlay granted: visual help is recorded as on, and the connect flow
                        // resumes.
                        updateVisualHelpStatus(true);
                        connectTripod();
                    } else {
                        updateVisualHelpStatus(false);
                        showLongToast(R.string.tl_draw_permission_denied);
                        // The listener is detached while the switch is reset, so that unchecking
                        // it does not rerun the disable path and send another remote action.
                        // finish then closes the screen.
                        visualHelpSch.setOnCheckedChangeListener(null);
                        visualHelpSch.setChecked(false);
                        visualHelpSch.setOnCheckedChangeListener(visualhelpListener);
                        finish();
                    }
                }
                break;

            default:
                BLog.e(TAG, "Unknown request code: " + requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_ALL_PERMISSIONS) {
            // Only the first result is read, and only when it is the audio result:
            // gatherAllRequiredPermissions adds RECORD_AUDIO first when audio is missing.
            if (grantResults.length > 0 && Manifest.permission.RECORD_AUDIO.equals(permissions[0])) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    audio = true;
                    BLog.d(TAG, "RECORD_AUDIO GRANTED");
                }
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    audio = false;
                    BLog.d(TAG, "RECORD_AUDIO DENIED");
                    // The first denial from the startup request is only recorded. A later denial
                    // without a rationale, which means "don't ask again", opens the settings
                    // dialog.
                    if (isFirst) {
                        isFirst = false;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0])) {
                        setUpSettings();
                    }
                }
            }
        } else if (requestCode == REQUEST_RECORD_AUDIO) {
            // A grant continues the same flow as onClickConnectSupport, checking overlay
            // permission next and then connecting.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                audio = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(mContext)) {
                        gatherSystemOverLayPermission();
                    } else {
                        connectTripod();
                    }
                } else {
                    connectTripod();
                }
                BLog.d(TAG, "RECORD_AUDIO GRANTED");
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                boolean showRationale;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // No rationale after a denial means the user chose "don't ask again", so only
                    // the app settings screen can grant the permission.
                    showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                } else {
                    showRationale = true;
                }
                if (!showRationale) {
                    setUpSettings();
                }
                BLog.d(TAG, "RECORD_AUDIO DENIED");
            }
        } else if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                BLog.d(TAG, "REQUEST_WRITE_SETTINGS GRANTED");
            }
        } else if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                BLog.d(TAG, "REQUEST_WRITE_EXTERNAL_STORAGE GRANTED");
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                BLog.d(TAG, "REQUEST_WRITE_EXTERNAL_STORAGE DENIED");
            }
        } else if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0) {
                // acquireGPSPermission asks for fine and coarse location together, so a result
                // holds two entries and index 1 exists.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    getAppDetails();
                    executeGetGps();
                    BLog.d(TAG, "REQUEST_ACCESS_FINE_LOCATION GRANTED");
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    boolean showRationale;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                    } else {
                        showRationale = true;
                    }
                    if (!showRationale) {
                        showSettings(getString(R.string.tl_storage_permissions), getString(R.string.tl_location_description) + "." + getString(R.string.tl_settings_location_description));
                    } else {
                        // With a rationale still possible, the denial is only reported to the
                        // remote side and no dialog is shown.
                        tripodConnect.sendAction(Action.LOCATION_PERMISSION_DENIED);
                        BLog.d(TAG, "RECORD_AUDIO DENIED");
                    }

                }
            }
        }
    }

    private void setUpPermission() {
        // The dialog's OK button calls acquireAudioPermission through showError.
        if (!audio) {
            showError(getString(R.string.tl_audio_permissions), getString(R.string.tl_audio_description));
        }
    }

    private void requestDisconnect() {
        // Only asks the service to disconnect. The controls change when the service replies with
        // MSG_ON_SUPPORT_DISCONNECTED.
        try {
            if (mService != null) {
                Message msg = Message.obtain(null, SupportService.MSG_REQUEST_DISCONNECT_TRIPOD);
                msg.replyTo = mMessenger;
                mService.send(msg);
            }
        } catch (RemoteException e) {
            BLog.e(TAG, "disconnectSupport" + e.getLocalizedMessage());
        }
    }

    public void showError(String title, String msg) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(msg);
        adb.setTitle(title);
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK always calls acquireAudioPermission, including for session errors, so a
                // missing audio grant is requested there too. When audio is already granted it
                // does nothing.
                acquireAudioPermission();
            }
        });
        adb.setCancelable(false);
        adb.show();
    }

    public void showSettings(String title, String msg) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(msg);
        adb.setTitle(title);
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", getPackageName(), null));
                // Opens this app's settings page. Returning arrives as REQUEST_SETTINGS, which
                // checks and requests the permissions again.
                startActivityForResult(i, REQUEST_SETTINGS);
            }
        });
        adb.setCancelable(false);
        adb.show();
    }

    /**
     * Runs when the service reports MSG_ENABLE_SHARE_BTN: enables audio controls and start
     * sharing, but keeps stop and visual help disabled until sharing begins.
     */
    private void enableShare() {
        mute.setEnabled(true);
        // The speaker state is read from the service, while the mute label follows the local
        // muteEnable.
        speaker = SupportService.getSpeaker();
        String speakerText = getString(speaker ? R.string.tl_speaker_on : R.string.tl_speaker_off);
        if (speaker) {
            setDrawableTop(speakerButton, R.drawable.tl_ic_speaker_on);
        } else {
            setDrawableTop(speakerButton, R.drawable.tl_ic_speaker_off);
        }
        String muteText = getString(muteEnable ? R.string.tl_unmute : R.string.tl_mute);
        if (muteEnable) {
            setDrawableTop(mute, R.drawable.tl_ic_unmute);
        } else {
            setDrawableTop(mute, R.drawable.tl_ic_mute);
        }
        mute.setText(muteText);
        speakerButton.setText(speakerText);
        speakerButton.setEnabled(true);
        startShare.setEnabled(true);
        stopShare.setEnabled(false);
        visualHelpSch.setEnabled(false);

    }

    private void acquireAudioPermission() {
        BLog.d(TAG, "acquireAudioPermission : " + ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO));
        // Requests only when not yet granted, and only on Android M and later. The result is
        // handled in the REQUEST_RECORD_AUDIO branch.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO);
            }
        }
    }

    private void setUpSettings() {
        // Shows nothing once audio is granted.
        if (!audio) {
            showSettings(getString(R.string.tl_audio_permissions), getString(R.string.tl_description) + "." + getString(R.string.tl_settings_description));
        }
    }

    private void stopShare() {
        try {
            Message i = Message.obtain(null, SupportService.MSG_STOP_SCREEN_STREAM);
            // The buttons are switched only after the send succeeds. A RemoteException leaves them
            // as they were.
            mService.send(i);
            startShare.setEnabled(true);
            stopShare.setEnabled(false);
            visualHelpSch.setEnabled(false);

        } catch (RemoteException e) {
            BLog.e(TAG, "stopShare() :: " + e.getMessage());
        }
    }

    private void startShare() {
        // Checks the network before showing the capture consent dialog, because a share cannot go
        // out without a connection.
        if (NetworkConnection.isConnectedToNetwork(mContext)) {
            startProjection();
        } else {
            showNoInternetConnectionMessage();
        }
    }

    private void startCapture(int code, Intent data) {
        try {
            if (mService != null) {
                Message i = Message.obtain(null, SupportService.MSG_START_SCREEN_STREAM);
                // The result code goes in arg1 and the consent intent in obj. These are the two
                // values that MediaProjectionManager.getMediaProjection takes. The buttons flip
                // only while the screen is bound.
                i.arg1 = code;
                i.obj = data;
                mService.send(i);
                startShare.setEnabled(false);
                stopShare.setEnabled(true);
            }
        } catch (RemoteException e) {
            BLog.e(TAG, "startCapture() :: " + e.getMessage());
        }

    }

    /**
     * Requests System OverLay Permission
     * opens the settings screen for the permission to draw on display
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void gatherSystemOverLayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we can draw overlays
            boolean canDrawOverlays = Settings.canDrawOverlays(mContext);
            if (!canDrawOverlays) {
                // Opens the overlay settings page for this package. The outcome arrives as
                // REQUEST_DRAW_ON_SURFACE in onActivityResult.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + mContext.getPackageName()));
                startActivityForResult(intent, REQUEST_DRAW_ON_SURFACE);

            }
        }
    }

    private void acquireWriteExternalStoragePermission() {
        BLog.d(TAG, "acquireWriteExternalStoragePermission : " + ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Requests only on Android M and later when not yet granted. The
        // REQUEST_WRITE_EXTERNAL_STORAGE result is only logged.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    private void acquireGPSPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Fine and coarse location are requested together. If fine location is already
                // granted, the location request starts at once.
                requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_ACCESS_FINE_LOCATION);
            }
        } else {
            executeGetGps();
        }
    }

    private void onRequestCameraResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // inMutable asks for an editable bitmap, decoded at full size from the file that the
            // camera app wrote into image.
            bmOptions.inMutable = true;
            // decodeFile returns null when the file cannot be read or decoded, and that null is
            // then sent as the camera result.
            Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
            Message msg = Message.obtain(null, SupportService.MSG_ON_CAMERA_RESULT);
            msg.obj = bitmap;
            sendSupportMessage(msg);
        } else {
            tripodConnect.sendAction(Action.CAMERA_CAPTURE_CANCELLED);
            showLongToast(R.string.tl_camera_capture_cancelled);
        }
    }

    /**
     * The photo file prepared by testCamera and read back by onRequestCameraResult.
     */
    File image = null;


    /**
     * The username used for a new session when TripodLive has none stored.
     */
    private String default_name = "Tripod";

    /**
     * Android runs the steps in order: onPreExecute on the main thread, doInBackground on a worker
     * thread, then onPostExecute on the main thread. The disconnect is sent before the service is
     * stopped, and connect is enabled again only at the end.
     */
    private class CloseOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            BLog.e(TAG, "Disconnecting session");
            // Clears the alive flags that createSession set, before the service is stopped.
            TripodLive.setSessionALive(false);
            Utils.saveIsAlive(TripodLiveSupportActivity.this, false);
            Intent mainServiceIntent = new Intent(mContext, SupportService.class);
            stopService(mainServiceIntent);

            // Runs on the worker thread, which is why doUnBindService is synchronized.
            doUnBindService();

            return "Executed Background process";
        }

        @Override
        protected void onPostExecute(String result) {
            BLog.d(TAG, "on post execute checking service running status " + SupportService.isServiceRunning(getApplicationContext()));
            // Re-initialises TripodConnect before taking the instance, as onCreate does, so that
            // the next connect starts from a freshly set up TripodConnect.
            TripodConnect.init(getApplicationContext());
            tripodConnect = TripodConnect.getInstance();
            if (mProgressView != null) {
                mProgressView.dismiss();
                mProgressView.cancel();
                // Clearing the field lets the next onPreExecute create a new disconnect spinner.
                mProgressView = null;
            }
            connectSupport.setEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            // Skips the spinner when the activity is not active or a dialog is already held.
            if (mProgressView == null && isActivityActive) {
                //UI Thread
                BLog.d(TAG, "onPreExecute :" + mProgressView);
                mProgressView = new ProgressDialog(mContext);
                mProgressView.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressView.setMessage(getString(R.string.tl_progress_bar_on_disconnect));
                mProgressView.setIndeterminate(true);
                mProgressView.setMax(100);
                mProgressView.setProgress(0);
                mProgressView.show();
            }

            // The service and TripodConnect are told about the disconnect while the service is
            // still bound.
            sendMessageToSupportService();
            // Fetches the singleton again before sending, because the field may hold an instance
            // from before the last re-initialisation.
            tripodConnect = TripodConnect.getInstance();
            tripodConnect.sendDisconnect();
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

    }
}
