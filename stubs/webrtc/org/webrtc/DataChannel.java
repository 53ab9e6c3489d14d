/*
 * Stand-in for org.webrtc.DataChannel of the Android WebRTC library, whose native engine cannot
 * load on the JVM: once its peer connection is connected, a channel hands what it sends to the
 * paired channel's observer.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onMessage(Buffer buffer);
    }

    private final String label;
    private volatile Observer observer;
    private DataChannel partner;
    private boolean open;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    /** Returns false while the channel is not open. */
    public boolean send(Buffer buffer) {
        final DataChannel to;
        synchronized (PeerConnection.LOCK) {
            if (!open) {
                return false;
            }
            to = partner;
        }
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(bytes);
        final Buffer received = new Buffer(ByteBuffer.wrap(bytes), buffer.binary);
        PeerConnection.WORKER.execute(() -> {
            Observer receiver = to.observer;
            if (receiver != null) {
                receiver.onMessage(received);
            }
        });
        return true;
    }

    void pair(DataChannel other) {
        partner = other;
        other.partner = this;
        open = other.open = true;
    }

    public void close() {
        synchronized (PeerConnection.LOCK) {
            open = false;
            if (partner != null) {
                partner.open = false;
            }
        }
    }
}
