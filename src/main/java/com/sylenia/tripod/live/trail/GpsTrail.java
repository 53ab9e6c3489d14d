/*
 * Obtains one device location and hands it to a caller-supplied listener, wrapped in a
 * GpsResponse. The constructor starts GPS updates when both location permissions are granted.
 * getLocation either answers at once from the network provider's last known fix or with null, or
 * starts GPS updates again. Every answer goes through sendLocation, which stops updates before
 * notifying, so each request ends after one report. The location field is shared between the
 * listener callback and getLocation, and on the network-disabled path it decides whether GPS is
 * asked again.
 */
package com.sylenia.tripod.live.trail;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.sylenia.tripod.live.live.TripodConnect;
import com.sylenia.tripod.live.log.BLog;
import com.sylenia.tripod.live.model.GpsResponse;

public class GpsTrail {
    private static final String TAG = GpsTrail.class.getSimpleName();
    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // 0 meters
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 5; // 5 secs
    private Context mContext;
    // Declaring a Location Manager
    private LocationManager locationManager;
    /**
     * Holds the last GPS fix or network last-known location. The network path also overwrites it
     * with null when no cached fix exists, which lets a later network-disabled call start GPS
     * again.
     */
    private Location location = null;
    /**
     * Stored without a null check, so a null listener fails with NullPointerException at the first
     * report.
     */
    private OnGPSLocationAvailableListener onLocationUpdatedListener;
    private LocationListener locationListener;
    private TripodConnect tripodConnect;

    /**
     * Starts listening right away, but only when both fine and coarse permissions are granted;
     * otherwise nothing is requested until getLocation runs.
     */
    public GpsTrail(Context context, OnGPSLocationAvailableListener locationAvailableListener) {
        this.mContext = context;
        this.onLocationUpdatedListener = locationAvailableListener;
        Criteria gpsLocationCriteria = new Criteria();
        gpsLocationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        BLog.i(TAG, "GpsTrail Initialised");
        // Must run before the request below, because requestLocationUpdates registers the listener
        // object this creates.
        setupLocationListener();
        tripodConnect = TripodConnect.getInstance();
        int hasFineLocationPermission = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasCoarseLocationPermission = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED &&
                hasCoarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
            // Asks for GPS fixes no more often than every 5000 ms, with a zero minimum distance,
            // so staying still does not suppress them. The first non-null fix ends the updates
            // through onLocationChanged.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
        }
    }

    /**
     * Unregisters the one listener shared by every request, so it cancels updates started by the
     * constructor and by getLocation alike.
     */
    public void removeLocationUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    /**
     * A null location means no fix was available. Every call in this class passes
     * LOCATION_SUCCESSFUL, whether or not a fix was found.
     */
    private void sendLocation(Location location, int locationStatus) {
        // Removing updates here makes each report final; no further fix arrives until something
        // requests updates again.
        locationManager.removeUpdates(locationListener);
        GpsResponse gpsTrailResponse = new GpsResponse();
        gpsTrailResponse.location = location;
        gpsTrailResponse.gpsResult = locationStatus;
        onLocationUpdatedListener.onLocationAvailable(gpsTrailResponse);
    }

    private void setupLocationListener() {
        locationListener = new LocationListener() {

            // Null updates are skipped. The first real fix is stored, updates stop, and it is
            // reported.
            @Override
            public void onLocationChanged(Location locationUpdated) {
                if (locationUpdated != null) {
                    location = locationUpdated;
                    BLog.i(TAG, "onLocationChanged : Longitute " + location.getLongitude() + "\n"
                            + " Lattitude " + location.getLatitude());
                    removeLocationUpdates();
                    sendLocation(location, GpsResponse.LOCATION_SUCCESSFUL);
                }
            }

            // Only logged. No report is sent from here, so a GPS request in progress gets no
            // answer from this callback.
            @Override
            public void onProviderDisabled(String provider) {
                BLog.d(TAG, "onProviderDisabled  " + provider);
            }

            @Override
            public void onProviderEnabled(String provider) {
                // NOT USED
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
    }


    /**
     * Picks a path from provider state. If the network provider is off, it may start GPS updates,
     * which answer later through the listener. If the network provider is on, it answers
     * synchronously with the network last-known location, or with null. Example: network on, both
     * permissions granted, no cached network fix, so location becomes null and null is reported.
     */
    public void getLocation() {
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isNetworkEnabled) {

            // Reports null when GPS is off or not permitted and when a location is already stored;
            // the stored location itself is not sent again.
            if (location == null && isGPSEnabled && ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                BLog.i(TAG, "Fetching GPS Location");
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES,
                        locationListener);
            } else {
                sendLocation(null, GpsResponse.LOCATION_SUCCESSFUL);
                BLog.log(TAG, "gps not connected");
            }

        } else {
            // First get location from Network Provider
            if (locationManager != null) {
                int hasFineLocationPermission = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
                int hasCoarseLocationPermission = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED &&
                        hasCoarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                    BLog.i(TAG, "Permissions are granted");
                    // Replaces any stored GPS fix, even with null.
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        BLog.i(TAG, "Gathering Location : Longitute " + location.getLongitude() + "\n"
                                + " Lattitude " + location.getLatitude());
                        removeLocationUpdates();
                        sendLocation(location, GpsResponse.LOCATION_SUCCESSFUL);
                    } else {
                        BLog.i(TAG, "Network Location Null");
                        sendLocation(null, GpsResponse.LOCATION_SUCCESSFUL);
                    }
                } else {
                    BLog.i(TAG,
                            "please make sure permissions are granted before you request for location");
                    sendLocation(null, GpsResponse.LOCATION_SUCCESSFUL);
                }
            }
        }
    }


    /**
     * Called synchronously from getLocation when it answers at once, or from the location callback
     * when a GPS fix arrives.
     */
    public interface OnGPSLocationAvailableListener {
        void onLocationAvailable(GpsResponse gpsResponse);
    }
}
