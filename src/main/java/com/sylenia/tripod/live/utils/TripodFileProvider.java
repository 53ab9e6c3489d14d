/*
 * Subclasses the support library FileProvider without adding or overriding anything.
 */
package com.sylenia.tripod.live.utils;

import android.support.v4.content.FileProvider;

public class TripodFileProvider extends FileProvider {

}
