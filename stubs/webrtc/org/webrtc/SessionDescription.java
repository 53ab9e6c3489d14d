/* Stand-in for org.webrtc.SessionDescription of the Android WebRTC library, whose native engine cannot load on the JVM. */
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
