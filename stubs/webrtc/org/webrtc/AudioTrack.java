/* Stand-in for org.webrtc.AudioTrack of the Android WebRTC library, whose native engine cannot load on the JVM: no audio flows, the enabled flag is kept. */
package org.webrtc;

public class AudioTrack {
    private volatile boolean enabled = true;

    AudioTrack() {
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
