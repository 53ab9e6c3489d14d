/*
 * Gson maps these fields to fixed JSON keys, so environmentId appears as "key"; platform defaults
 * to ANDROID.
 */
package com.sylenia.tripod.live.model;

import com.google.gson.annotations.SerializedName;

public class TripodValidity {
    @SerializedName("identifier")
    public String identifier;
    @SerializedName("key")
    public String environmentId;
    @SerializedName("secretKey")
    public String secretKey;
    @SerializedName("platform")
    public String platform= "ANDROID";
}
