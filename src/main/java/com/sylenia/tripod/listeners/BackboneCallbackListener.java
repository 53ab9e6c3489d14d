package com.sylenia.tripod.listeners;

/**
 * Implemented by the activity that hosts ScreenCaptureFragment.
 */
public interface BackboneCallbackListener {
    void onShowAllActions();
}
