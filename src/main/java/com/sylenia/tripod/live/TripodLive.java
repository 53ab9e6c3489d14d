/*
 * Holds one process-wide instance created by setup with an environment id and secret, checks those
 * credentials once against the console backend, and lets startSupport open
 * TripodLiveSupportActivity only after that check has succeeded. setup builds the instance and,
 * unless the preference "IS_TRIPOD_LIVE_KEY_VALID" is already true, sends a validation request
 * whose listener stores the flag, the credentials and the returned token. startSupport requires
 * setup to have run and the flag to be stored, and then also requires a network connection. Static
 * fields keep a session-alive flag and a username behind static accessors.
 */
package com.sylenia.tripod.live;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.sylenia.gdcmd.async.DataApiAsyncTask;
import com.sylenia.gdcmd.builders.OnRequestListener;
import com.sylenia.gdcmd.result.DataResult;
import com.sylenia.gdcmd.utils.NetworkConnection;
import com.sylenia.tripod.live.api.builder.TripodBuilder;
import com.sylenia.tripod.live.api.request.ValidateTripodRequest;
import com.sylenia.tripod.live.api.result.ValidateTripodResult;
import com.sylenia.tripod.live.log.BLog;
import com.sylenia.tripod.live.model.TripodValidity;
import com.sylenia.tripod.live.utils.PrefManager;
import com.sylenia.tripod.live.utils.Utils;

public class TripodLive {
    private static final String TAG = TripodLive.class.getSimpleName();
    private String environmentId;
    private String secretKey;
    private Application app;
    /**
     * Null until setup runs; each setup call replaces it with a new instance.
     */
    private static TripodLive tripod;
    private static final String PLATFORM = "ANDROID";
    private static boolean isAlive;
    private static String username;
    /**
     * Application context from the latest startSupport call; null before the first one.
     */
    private static Context mContext;
    private TripodLive(Application application, String environmentId, String secretKey) {
        this.app = application;
        this.environmentId = environmentId;
        this.secretKey = secretKey;
    }


    public static boolean getIsAlive() {
        return isAlive;
    }

    /**
     * The name given to setUsername, else the stored name.
     */
    public static String getUsername(Context context) {
        if (username == null)
            username = Utils.getDefaults("username", context);
        return username;
    }

    /**
     * Builds the validation body from the setup credentials, the fixed platform and the app's
     * package name; if the package lookup throws NameNotFoundException, the error is logged,
     * identifier stays unassigned and the body is still returned.
     */
    private TripodValidity getValidateTripodRequestData() {
        TripodValidity validate = new TripodValidity();
        validate.environmentId = this.environmentId;
        validate.secretKey = this.secretKey;
        validate.platform = PLATFORM;
        PackageManager packageManager = app.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(app.getPackageName(), 0);
            validate.identifier = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            BLog.e(TAG, "getValidateTripodRequestData()::  " + e.getLocalizedMessage());
        }

        return validate;
    }

    /**
     * The validity flag is written only by the validation listener, so until a successful response
     * has been stored this returns null and shows a toast, even right after setup.
     */
    private static TripodLive getinstance(Context context) {
        if(tripod == null){
            Log.e(TAG, "Intilise Tripod before getting Instance.., TripodLive.setup(this, KEY, SECRET) in your Application Class");
            showErrorDialog(R.string.error_init_tripod);
            return null;
        }
        else if(!isTripodValidated(context)) {
            Log.e(TAG, "Please setup Tripod with a valid application key .., TripodLive.setup(this, KEY, SECRET) in your Application Class");
            showErrorDialog(R.string.error_init_setup);
            return null;
        }
        return tripod;
    }

    /**
     * Because the flag persists in preferences, once one validation has succeeded, later setup
     * calls send no request, whatever credentials they pass.
     */
    private void init(){
        boolean isValidate = PrefManager.getBool(app, "IS_TRIPOD_LIVE_KEY_VALID", false);
        if(!isValidate){
            validateTripodKey();
        }
    }
    private static void init(Application application, String environmentId, String secretKey){
        tripod = new TripodLive(application,environmentId,secretKey);
        tripod.init();
    }

    private static boolean isTripodValidated(Context context) {
        return PrefManager.getBool(context, "IS_TRIPOD_LIVE_KEY_VALID", false);
    }

    public static void setSessionALive(boolean isAlive) {
        TripodLive.isAlive = isAlive;
    }

    public static void setUsername(String username) {
        TripodLive.username = username;
    }

    /**
     * key becomes the environment id and secret the secret key; this must run before startSupport.
     */
    public static void setup(Application app, String key, String secret) {
        init(app, key, secret);
    }

    /**
     * Uses the application context saved by the most recent startSupport call.
     */
    private static void showErrorDialog(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens support without auto-connect.
     */
    public static void startSupport(Context context) {
        startSupport(context, false);
    }

    public static void startSupport(Context context, boolean autoConnect) {
        // Saved before the instance check so showErrorDialog has a context on the failure paths.
        mContext = context.getApplicationContext();
        TripodLive tripodLive = TripodLive.getinstance(context);
        if(tripodLive != null) {
            if(NetworkConnection.isConnectedToNetwork(context)){
                Intent supportActivity = new Intent(context, TripodLiveSupportActivity.class);
                // Needed because context may be the application context, and starting an activity
                // from a non-activity context requires a new task.
                supportActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                supportActivity.putExtra("com.gettripod.live.AUTO_CONNECT",autoConnect);
                context.startActivity(supportActivity);
            }else{
                Toast.makeText(context, R.string.no_internet_connection,Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void validateTripodKey() {
        ValidateTripodRequest request = new ValidateTripodRequest();
        request.requestType = TripodBuilder.TripodRequestType.VALIDATE_TRIPOD_LIVE;
        // The request type routes TripodBuilder.execute to validateTripodLive, and the listener
        // later casts result.entity to the ValidateTripodResult class passed here.
        request.requestDelegate = new TripodBuilder(validateTripodListener,ValidateTripodResult.class);
        request.requestData = getValidateTripodRequestData();
        new DataApiAsyncTask(true, app.getApplicationContext(), null).execute(request);
    }

    /**
     * On success persists the valid flag, both credentials and the returned token; every failure
     * path only logs, so the flag stays false and the next setup sends the request again.
     */
    private OnRequestListener validateTripodListener = new OnRequestListener() {
        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            if(result.successful) {
                Log.i(TAG, "Tripod Setup successful");

                PrefManager.saveBool(app, "IS_TRIPOD_LIVE_KEY_VALID", true);
                PrefManager.saveString(app, "APP_KEY", environmentId);
                PrefManager.saveString(app, "APP_SECRET", secretKey);
                PrefManager.saveString(app, "APP_DEVICE_ACCESS_TOKEN", ((ValidateTripodResult) result.entity).token);
                PrefManager.saveBool(app, "IS_TRIPOD_SETUP_SUCCESS", true);
            }else {
                Log.e(TAG, "Tripod Setup failed with "+((ValidateTripodResult) result.entity).message);
            }
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            Log.i(TAG, "Error Tripod Setup");
        }

        @Override
        public <T> void onRequestFail(String message) {
            Log.e(TAG, "Error Tripod Setup "+message);
        }

        @Override
        public <T> void onRequestStart() {
            Log.i(TAG, "Validating Tripod setup");
        }
    };
}
