/*
 * Lists six build variants as lower-case enum constants.
 */
package com.sylenia.tripod.live.utils;

public enum BuildType {

    debug, develop, quality, stage, production, release
}
