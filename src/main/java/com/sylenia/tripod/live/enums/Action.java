/*
 * Lists the action kinds a TripodAction carries as a name string. TripodAction.getAction turns
 * that name back into a constant with valueOf, so names must match these constants exactly.
 */
package com.sylenia.tripod.live.enums;

public enum Action {

    HAND_SHAKE,
    HANDSHAKE_COMPLETED,
    MUTE,
    UNMUTE,
    START_SHARE,
    STOP_SHARE,
    REQUEST_SCREENSHOT,
    SCREENSHOT_RESULT,
    SCREENSHARE_STARTED,
    SCREENSHARE_STOPPED,
    REQUSEST_VISUAL_HELP,
    VISUAL_HELP,
    VISUAL_HELP_ENABLED,
    VISUAL_HELP_DISABLED,
    TEST_CAMERA,
    CAMERA_PICTURE_RESULT,
    CAMERA_CAPTURE_CANCELLED,
    TEST_GPS,
    GPS_RESULT,
    GET_ALL_SENSORS,
    GET_ALL_SENSORS_RESULT,
    TEST_SENSORS,
    SENSOR_RESULT,
    STOP_SENSOR,
    APPLICATION_DETAILS,
    APPLICATION_DETAILS_RESULT,
    SCREENSHARE_PERMISSION_DENIED,
    GPS_PERMISSION_DENIED,
    LOCATION_PERMISSION_DENIED,
    GET_LOCATION_FAILED,
    REQUEST_DENIED,
    /**
     * TripodAction.getAction returns this when no action name is set.
     */
    NO_ACTION,
    LOW_RESOLUTION,
    MEDIUM_RESOLUTION,
    HIGH_RESOLUTION,
    RESOLUTION_CHANGED
}
