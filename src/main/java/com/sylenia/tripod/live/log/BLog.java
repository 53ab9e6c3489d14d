/*
 * Wraps android.util.Log with one switch, LOG_ENABLED, that gates every method except log.
 */
package com.sylenia.tripod.live.log;

import android.util.Log;

public class BLog {

    private static final String PRODUCTION="production";
    private static final String  RELEASE="release";
    /**
     * RELEASE always equals itself, so this evaluates to false and d, e, i, v and w write nothing;
     * only log reaches Logcat.
     */
    private static final boolean LOG_ENABLED =!RELEASE.contentEquals(PRODUCTION)&&!RELEASE.contentEquals(RELEASE);

    public static void d(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.d(tag, String.format("%s", msg));
        }
    }
    public static void e(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.e(tag, String.format("%s", msg));
        }
    }
    public static void e(String tag, String msg, Throwable t) {
        if (LOG_ENABLED) {
            // The throwable is appended through its toString, so only its message text is logged,
            // not its stack trace.
            Log.e(tag, String.format("%s %s", msg, t));
        }
    }
    public static void e(String tag, String msg, Exception t) {
        if (LOG_ENABLED) {
            Log.e(tag, String.format("%s %s", msg, t));
        }
    }
    public static void i(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.i(tag, String.format("%s", msg));
        }
    }
    /**
     * Writes at info level regardless of LOG_ENABLED, so messages passed here always appear.
     */
    public static void log(String tag,String msg){
            Log.i(tag,msg);
    }
    public  static  void v(String tag,String msg){
        if (LOG_ENABLED){
            Log.v(tag,String.format("%s",msg));
        }
    }
    public  static  void w(String tag,String msg){
        if(LOG_ENABLED){
            Log.w(tag,msg);
        }
    }

}
