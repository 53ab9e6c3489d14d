/*
 * Four notification action kinds: speaker, mute, share and disconnect.
 */
package com.sylenia.tripod.live.enums;

public enum NotificationAction {
    SPEAKER, MUTE, SHARE, DISCONNECT
}
