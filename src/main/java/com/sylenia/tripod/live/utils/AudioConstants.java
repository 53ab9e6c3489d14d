/*
 * Holds text names for audio focus states, each equal to its own field name, so they can be logged
 * or compared as strings.
 */
package com.sylenia.tripod.live.utils;

/**
 * Contains only constants; nothing here maps the platform's integer focus codes.
 */
public class AudioConstants {

    public static final String AUDIOFOCUS_GAIN = "AUDIOFOCUS_GAIN";
    public static final String AUDIOFOCUS_LOSS = "AUDIOFOCUS_LOSS";
    public static final String AUDIOFOCUS_LOSS_TRANSIENT = "AUDIOFOCUS_LOSS_TRANSIENT";
    public static final String AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
    public static final String AUDIOFOCUS_GAIN_TRANSIENT = "AUDIOFOCUS_GAIN_TRANSIENT";
    public static final String AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
    public static final String AUDIOFOCUS_NOT_DEFINED = "AUDIOFOCUS_NOT_DEFINED";
    public static final String AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE =
            "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
    public static final String AUDIOFOCUS_INVALID = "AUDIOFOCUS_INVALID";

}
