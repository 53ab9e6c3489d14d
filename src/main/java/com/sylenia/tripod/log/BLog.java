/*
 * Thin wrappers over android.util.Log that use the given class name as the tag and pass the
 * message through "%s", so a null message is logged as the text "null".
 */
package com.sylenia.tripod.log;

import android.util.Log;

public class BLog {

    public static void d(String classname, String message) {
        Log.d(classname, String.format("%s", message));
    }

    public static void e(String classname, String message) {
        Log.e(classname, String.format("%s", message));
    }

    /**
     * The exception is appended via its toString, giving class name and message but no stack
     * trace; Exception arguments bind to this more specific overload.
     */
    public static void e(String classname, String message, Exception ex) {
        Log.e(classname, String.format("%s %s", message, ex));
    }

    public static void e(String classname, String message, Throwable ex) {
        Log.e(classname, String.format("%s %s", message, ex));
    }

    public static void i(String classname, String message) {
        Log.i(classname, String.format("%s", message));
    }

    public static void v(String classname, String message) {
        Log.v(classname, String.format("%s", message));
    }

    public static void w(String classname, String message) {
        // Unlike the other levels, the message reaches Log.w without formatting.
        Log.w(classname, message);
    }
}
