/*
 * Gson payload of four strings whose JSON names equal the field names; platform starts as
 * "ANDROID".
 */
package com.sylenia.tripod.model;

import com.google.gson.annotations.SerializedName;

public class BBValidity {
    @SerializedName("identifier")
    public String identifier;

    @SerializedName("key")
    public String key;

    @SerializedName("platform")
    public String platform = "ANDROID";

    @SerializedName("secretKey")
    public String secretKey;
}
