/*
 * Appends endpoint paths to BuildConfig base URLs, which must end in a slash; query values go in
 * as given, without URL encoding.
 */
package com.sylenia.tripod.live.api.builder;

import com.sylenia.tripod.live.BuildConfig;

public class UrlBuilder {
    public static String getValidateKeyUrl(){
        return String.format("%senvironments/validate", BuildConfig.CONSOLE_BACKEND_URL);
    }

    public static String getCreateRoomUrl(String token, String appKey, String identifier) {
        return String.format("%screate-room?token=%s&envId=%s&packageName=%s", BuildConfig.LIVE_BACKEND_URL,
                                token, appKey, identifier);
    }
}
