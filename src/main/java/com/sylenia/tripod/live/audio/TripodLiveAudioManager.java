/*
 * Singleton that puts device audio into call mode for a session and puts it back afterwards.
 * create builds and starts the single instance; start saves the current mode, speakerphone and
 * mute state, requests transient voice-call focus, switches to MODE_IN_COMMUNICATION, picks an
 * output route and registers a headset-plug receiver. stop restores the saved state, unregisters
 * the receiver, abandons focus and clears the singleton so the next create builds a fresh one.
 * updateAudioDeviceState derives the available devices from the wired-headset flag and the
 * telephony feature, routes to a wired headset when present or else to defaultAudioDevice, and
 * asks TripodConnect to refresh its speaker when the route changes.
 */
package com.sylenia.tripod.live.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.sylenia.tripod.live.live.TripodConnect;
import com.sylenia.tripod.live.log.BLog;
import com.sylenia.tripod.live.reciever.WiredHeadsetListener;
import com.sylenia.tripod.live.utils.AudioConstants;

import java.util.HashSet;
import java.util.Set;

public class TripodLiveAudioManager {
    /**
     * Static context from the construction; used for the audio service, the feature check and
     * receiver registration, so register and unregister go through the same context.
     */
    private static Context amContext;
    private static final String TAG = TripodLiveAudioManager.class.getSimpleName();
    private static TripodLiveAudioManager tlAudioManager = null;
    public AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    private AudioManagerState amState;
    /**
     * Filled by start from the live AudioManager and written back by stop; MODE_INVALID only until
     * start runs.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;
    private WiredHeadsetListener wiredHeadsetListener;
    public AudioDevice defaultAudioDevice;
    public AudioDevice selectedAudioDevice;
    public AudioDevice userSelectedAudioDevice;
    public boolean hasWiredHeadset = false;
    /**
     * Device set from the previous updateAudioDeviceState, compared with the new one to detect a
     * change.
     */
    private Set<AudioDevice> audioDevices = new HashSet<>();
    private TripodConnect tripodConnect;

    /**
     * Only the first call after construction or after stop uses its context; while an instance
     * exists, later calls return it unchanged and ignore the argument.
     */
    public static TripodLiveAudioManager create(Context context){
        if (tlAudioManager == null) {
            tlAudioManager = new TripodLiveAudioManager(context);
            tlAudioManager.start();
        }
        return tlAudioManager;
    }

    /**
     * Returns null before create or after stop; the caller must check, since this only logs.
     */
    public static TripodLiveAudioManager getInstance(){
        if (tlAudioManager == null) {
            BLog.i(TAG, "Please create an instance of TripodLiveAudioManager");
        }
        return tlAudioManager;
    }

    private TripodLiveAudioManager(Context context){
        BLog.i(TAG, "............TripodLiveAudioManager is Initialising........");
        amContext = context;
        audioManager = (AudioManager)amContext.getSystemService(Context.AUDIO_SERVICE);
        amState = AudioManagerState.UNINITIALIZED;
        wiredHeadsetListener = new WiredHeadsetListener();
        defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    }

    /**
     * A device with telephony is taken to have an earpiece.
     */
    private boolean hasEarpiece() {
        return amContext.getPackageManager().hasSystemFeature("android.hardware.telephony");
    }

    @Deprecated
    private boolean hasWiredHeadset() {
        // Below API 23 asks isWiredHeadsetOn; from API 23 it scans all input and output devices
        // and also counts a USB audio device as a headset, so a USB headset dongle gives true.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        } else {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for(AudioDeviceInfo device : devices) {
                int type = device.getType();
                if(type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    BLog.d(TAG, "hasWiredHeadset: found wired headset");
                    return true;
                }

                if(type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    BLog.d(TAG, "hasWiredHeadset: found USB audio device");
                    return true;
                }
            }

            return false;
        }
    }

    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        amContext.registerReceiver(receiver,filter);
    }

    private void setSpeakerphoneOn(boolean on) {
        boolean wasOn = this.audioManager.isSpeakerphoneOn();
        if(wasOn == on) {
            return;
        }

        this.audioManager.setSpeakerphoneOn(on);
    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        amContext.unregisterReceiver(receiver);
    }

    /**
     * Speakerphone is on only for SPEAKER_PHONE; only SPEAKER_PHONE and EARPIECE change
     * defaultAudioDevice, so that choice is the fallback once a headset goes away. NONE or
     * BLUETOOTH leave the default as it was, and NONE only logs an error.
     */
    public void setAudioDeviceInternal(AudioDevice audioDevice) {
        BLog.d(TAG,"setAudioDeviceInternal(device="+audioDevice+")");
        switch (audioDevice) {
            case WIRED_HEADSET:
                setSpeakerphoneOn(false);
                break;
            case BLUETOOTH:
                setSpeakerphoneOn(false);
                break;
            case SPEAKER_PHONE:
                setSpeakerphoneOn(true);
                defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
                break;
            case EARPIECE:
                setSpeakerphoneOn(false);
                defaultAudioDevice = AudioDevice.EARPIECE;
                break;
            default:
                BLog.e(TAG, "Invalid audio device selection");
        }
        selectedAudioDevice = audioDevice;
    }

    public void setMicrophoneMute(boolean on) {
        boolean wasMuted = this.audioManager.isMicrophoneMute();
        if(wasMuted == on) {
            return;
        }
        this.audioManager.setMicrophoneMute(on);
    }

    public void start() {
        // Returning early keeps a second start from saving the call mode that start itself set as
        // the state to restore.
        if(this.amState == AudioManagerState.RUNNING) {
            return;
        }
        BLog.d(TAG, "AudioManager starts...");
        this.amState = AudioManagerState.RUNNING;
        this.savedAudioMode = this.audioManager.getMode();
        this.savedIsSpeakerPhoneOn = this.audioManager.isSpeakerphoneOn();
        this.savedIsMicrophoneMute = this.audioManager.isMicrophoneMute();
        this.hasWiredHeadset = this.hasWiredHeadset();
        // Only logs the focus change by name; codes not listed map to AUDIOFOCUS_INVALID and
        // routing is untouched.
        this.audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                String typeOfChange;
                switch(focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        typeOfChange = AudioConstants.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        typeOfChange = AudioConstants.AUDIOFOCUS_LOSS_TRANSIENT;
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        typeOfChange = AudioConstants.AUDIOFOCUS_LOSS;
                        break;
                    case AudioManager.AUDIOFOCUS_NONE:
                    default:
                        typeOfChange = AudioConstants.AUDIOFOCUS_INVALID;
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        typeOfChange = AudioConstants.AUDIOFOCUS_GAIN;
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        typeOfChange = AudioConstants.AUDIOFOCUS_GAIN_TRANSIENT;
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        typeOfChange = AudioConstants.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                        typeOfChange = AudioConstants.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
                }

                BLog.d(TAG,"onAudioFocusChange: " + typeOfChange);
            }
        };
        // A denied request is logged, and call mode is still set up.
        int result = this.audioManager.requestAudioFocus(this.audioFocusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            BLog.d(TAG, "Audio focus request granted for VOICE_CALL streams");
        } else {
            BLog.e(TAG, "Audio focus request failed");
        }

        this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        this.audioManager.setMicrophoneMute(false);
        // Clearing the set makes the next update see a change: the empty set differs from the new
        // non-empty one, so setAudioDeviceInternal always runs once here.
        this.userSelectedAudioDevice = AudioDevice.NONE;
        this.selectedAudioDevice = AudioDevice.NONE;
        this.audioDevices.clear();
        this.updateAudioDeviceState();
        registerReceiver(wiredHeadsetListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public void stop() {
        BLog.d(TAG, "TripodLiveAudioManager stop");

        // Stopping a non-running manager returns early, so the receiver is not unregistered twice,
        // which would throw IllegalArgumentException.
        if(this.amState != AudioManagerState.RUNNING) {
            BLog.e(TAG, "Trying to stop AudioManager in incorrect state: " + this.amState);
            return;
        }

        this.amState = AudioManagerState.UNINITIALIZED;
        unregisterReceiver(wiredHeadsetListener);
        this.setSpeakerphoneOn(this.savedIsSpeakerPhoneOn);
        this.setMicrophoneMute(this.savedIsMicrophoneMute);
        this.audioManager.setMode(this.savedAudioMode);
        this.audioManager.abandonAudioFocus(this.audioFocusChangeListener);
        this.audioFocusChangeListener = null;
        BLog.d(TAG, "Abandoned audio focus for VOICE_CALL streams");
        // Lets the next create build and start a new instance.
        tlAudioManager = null;
        BLog.d(TAG, "AudioManager stopped");
    }

    /**
     * Routes by the hasWiredHeadset field rather than querying devices again, so that field must
     * be current before this call.
     */
    public void updateAudioDeviceState() {
        Set<AudioDevice> newAudioDevices = new HashSet<>();
        if(this.hasWiredHeadset) {
            newAudioDevices.add(AudioDevice.WIRED_HEADSET);
        } else {
            newAudioDevices.add(AudioDevice.SPEAKER_PHONE);
            if(this.hasEarpiece()) {
                newAudioDevices.add(AudioDevice.EARPIECE);
            }
        }

        boolean audioDeviceSetUpdated = !this.audioDevices.equals(newAudioDevices);
        this.audioDevices = newAudioDevices;

        if(this.hasWiredHeadset && this.userSelectedAudioDevice == AudioDevice.SPEAKER_PHONE) {
            this.userSelectedAudioDevice = AudioDevice.WIRED_HEADSET;
        }

        if(!this.hasWiredHeadset && this.userSelectedAudioDevice == AudioDevice.WIRED_HEADSET) {
            this.userSelectedAudioDevice = AudioDevice.SPEAKER_PHONE;
        }
        // With no headset and defaultAudioDevice EARPIECE from an earlier selection, the route
        // stays on the earpiece rather than the speaker.
        TripodLiveAudioManager.AudioDevice optimalOutputDevice = this.hasWiredHeadset?
                AudioDevice.WIRED_HEADSET:this.defaultAudioDevice;


        // Example: unplugging a headset turns {WIRED_HEADSET} into {SPEAKER_PHONE, EARPIECE} with
        // default SPEAKER_PHONE, so the route moves to the speaker; an unchanged set and route
        // skips this block.
        if(optimalOutputDevice != this.selectedAudioDevice || audioDeviceSetUpdated) {
            this.setAudioDeviceInternal(optimalOutputDevice);
            this.tripodConnect = TripodConnect.getInstance();
            if(tripodConnect != null) {
                this.tripodConnect.updateSpeaker();
            }

            BLog.d(TAG, "New device status: available=" + this.audioDevices + ", " + "selected=" + optimalOutputDevice);
        }

        BLog.d(TAG, "--- updateAudioDeviceState done");
    }

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        NONE
    }

    public enum AudioManagerState {
        UNINITIALIZED,
        RUNNING
    }
}
