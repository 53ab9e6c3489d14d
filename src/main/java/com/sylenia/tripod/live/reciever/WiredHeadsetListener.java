/*
 * Handles a wired headset broadcast. It reads the state, microphone and name extras, logs them
 * with the action and whether this is the sticky broadcast delivered at registration, then records
 * on the shared TripodLiveAudioManager whether a headset is plugged in and asks it to update its
 * audio device state.
 */
package com.sylenia.tripod.live.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sylenia.tripod.live.audio.TripodLiveAudioManager;
import com.sylenia.tripod.live.log.BLog;

public class WiredHeadsetListener extends BroadcastReceiver {

  private static final String TAG = WiredHeadsetListener.class.getSimpleName();
  private static final int STATE_UNPLUGGED = 0;
  private static final int STATE_PLUGGED = 1;
  private static final int HAS_NO_MIC = 0;
  private static final int HAS_MIC = 1;
  private static final String UNPLUGGED = "unplugged";
  private static final String PLUGGED = "plugged";
  private static final String NO_MIC = "no mic";
  private static final String MIC = "mic";
  private static final String MICROPHONE = "microphone";
  private static final String NAME = "name";
  private static final String STATE = "state";

  @Override public void onReceive(Context context, Intent intent) {

    // Missing extras fall back to unplugged and no microphone, and name may be null, so a bare
    // intent counts as an unplug.
    int state = intent.getIntExtra(STATE, STATE_UNPLUGGED);
    int microphone = intent.getIntExtra(MICROPHONE, HAS_NO_MIC);
    String name = intent.getStringExtra(NAME);

    BLog.d(TAG, "WiredHeadsetReceiver.onReceive: a="
        + intent.getAction()
        + ", s="
        + (state == STATE_UNPLUGGED ? UNPLUGGED : PLUGGED)
        + ", m="
        + (microphone == HAS_MIC ? MIC : NO_MIC)
        + ", n="
        + name
        + ", sb="
        + isInitialStickyBroadcast());

    TripodLiveAudioManager audioManager = TripodLiveAudioManager.getInstance();
    // Only state 1 sets the flag. The log above prints "plugged" for any nonzero state, so an
    // unexpected value logs as plugged but still clears the flag. The flag is assigned before
    // updateAudioDeviceState is called.
    audioManager.hasWiredHeadset = state == STATE_PLUGGED;
    audioManager.updateAudioDeviceState();
  }
}
