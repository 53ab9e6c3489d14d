/* Stand-in for org.webrtc.MediaConstraints of the Android WebRTC library, whose native engine cannot load on the JVM. */
package org.webrtc;

public class MediaConstraints {
}
