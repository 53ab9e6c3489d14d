/*
 * Pairs a location with a result code telling whether the lookup succeeded.
 */
package com.sylenia.tripod.live.model;

import android.location.Location;

public class GpsResponse {
    public static final int LOCATION_FAIL=10000,LOCATION_SUCCESSFUL=10001,LOCATION_SERVICES_TURNED_OFF=10002;
    public Location location;
    public int gpsResult;
}
