/*
 * Static helpers over the app's default SharedPreferences, plus two formatting shortcuts. The
 * login flag, session-alive flag and username are each kept under their own key, and the flag
 * readers return false when nothing was written. Date text comes from the platform DateFormat, and
 * JSON from a new Gson built on each call.
 */
package com.sylenia.tripod.live.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.text.DateFormat;

public class Utils {

    /**
     * These keys are public and non-final, so reassigning one moves where
     * isSessionAlive/saveIsAlive or saveUsername read and write.
     */
    public static String IS_ALIVE = "isAlive";
    public static String USERNAME = "username";

    /**
     * Returns null when nothing was stored under key.
     */
    public static String getDefaults(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static String getFileProvider(String appName) {
        return appName + ".fileprovider";
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static Boolean isUserLoggedIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isUserLoggedIn", false);
    }

    /**
     * A null loggedIn fails when unboxed for putBoolean; apply writes in the background, whereas
     * saveIsAlive and saveUsername use commit, which finishes the write before returning.
     */
    public static void setUserLoggedIn(Context context, Boolean loggedIn) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isUserLoggedIn", loggedIn);
        editor.apply();
    }

    public static Boolean isSessionAlive(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_ALIVE, false);
    }

    public static void saveIsAlive(Context context, boolean isAlive) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_ALIVE, isAlive);
        editor.commit();
    }

    /**
     * time is epoch milliseconds; DateFormat.format accepts a Number and renders it in the default
     * locale's date-time style.
     */
    public static String getTime(long time) {
        return DateFormat.getDateTimeInstance().format(time);
    }

    public static String getJson(Object object) {
        return new Gson().toJson(object);
    }

    public static void saveUsername(Context context, String username) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USERNAME, username);
        editor.commit();
    }
}
