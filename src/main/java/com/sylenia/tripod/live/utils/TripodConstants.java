/*
 * Shared keys and codes: signaling message fields and types, gesture codes, preference names,
 * camera frame size and flags. PrefManager uses PREFS_FILE_NAME as its file and B_KEY as the
 * preference that holds its encryption key material.
 */
package com.sylenia.tripod.live.utils;

public class TripodConstants {

  public static final String JOIN = "join";
  public static final String LEAVE = "leave";
  public static final String CANDIDATE = "candidate";
  public static final String RENEGOTIATE = "renegotiate";
  public static final String SDPMLINEINDEX = "sdpMLineIndex";
  public static final String SDPMID = "sdpMid";
  public static final String ISCSA = "isCsa";
  public static final String REJOIN = "rejoin";
  public static final String REPLY = "reply";
  public static final String OFFER = "offer";
  public static final String LEFT = "left";
  public static final String SET_ENABLED = "setEnabled";
  /**
   * KEY_EVENT_TYPE and SIGNAL_TYPE share the value "type", so both name the same field.
   */
  public static final String KEY_EVENT_TYPE = "type";
  public static final String DEVICE_RESOLUTION = "device";
  public static final String LOW_RESOLUTION = "low";
  public static final String MEDIUM_RESOLUTION = "medium";
  public static final String HIGH_RESOLUTION = "high";
  public static final String ANSWER = "answer";
  public static final String SIGNAL_TYPE = "type";
  public static final String ICE = "ice";
  /**
   * Gesture codes run consecutively from 100 to 105.
   */
  public static final int KEY_SINGLE_TAP = 100;
  public static final int KEY_DOUBLE_TAP = 101;
  public static final int KEY_SWIPE_UP = 102;
  public static final int KEY_SWIPE_DOWN = 103;
  public static final int KEY_SWIPE_RIGHT = 104;
  public static final int KEY_SWIPE_LEFT = 105;
  public static final String APP_SECRET = "APP_SECRET";
  public static final String APP_KEY = "APP_KEY";
  public static final String B_KEY = "B_KEY";
  public static final String APP_DEVICE_ACCESS_TOKEN = "APP_DEVICE_ACCESS_TOKEN";
  public static final String APP_ACTION_CHANNEL = "APP_ACTION_CHANNEL";
  public static final String APP_LOGCAT_CHANNEL = "APP_LOGCAT_CHANNEL";
  public static final String SCREEN_STREAM_CHANNEL = "SCREEN_STREAM_CHANNEL";
  public static final String PREF_USER_UUID = "user";
  /**
   * getReducedResolution in MediaUtils uses the same 1280 and 720 as literals and does not read
   * these fields.
   */
  public static final int CAMERA_FRAME_HEIGHT = 1280;
  public static final int CAMERA_FRAME_WIDTH = 720;
  public static final int CLOSE_STATUS = 1000;
  public static final String AUTO_CONNECT = "com.gettripod.live.AUTO_CONNECT";
  public static final String PREFS_FILE_NAME = "TRIPOD_PRIVATE_PREF_FILE";
  public static final String IS_TRIPOD_SETUP_SUCCESS = "IS_TRIPOD_SETUP_SUCCESS";
  public static final String IS_TRIPOD_KEY_VALID = "IS_TRIPOD_LIVE_KEY_VALID";

  /**
   * As a compile-time constant, its value is inlined into each class that reads it, so changing it
   * requires recompiling those classes.
   */
  public static final boolean DEBUG_MODE = true;
}
