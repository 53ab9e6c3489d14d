/* Stand-in for org.webrtc.AudioSource of the Android WebRTC library, whose native engine cannot load on the JVM: no microphone is read. */
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
