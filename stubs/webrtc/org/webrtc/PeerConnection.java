/*
 * Stand-in for org.webrtc.PeerConnection of the Android WebRTC library, whose native engine cannot
 * load on the JVM. Peers in this process pair with each other: a description's text names the peer
 * that made it, a candidate names the peer that announced it, and two peers that hold each other's
 * descriptions and have each been given the other's candidate connect and open their data channels.
 * No media flows. Observers are called on one worker thread, as the engine calls them off the
 * caller's thread.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    /**
     * Only three of the library's states exist here; NEW, CHECKING, COMPLETED and FAILED are never
     * reported.
     */
    public enum IceConnectionState { CONNECTED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onDataChannel(DataChannel dataChannel);
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        private IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    static final Object LOCK = new Object();
    static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<Long, PeerConnection> PEERS = new ConcurrentHashMap<>();
    private static final Pattern ORIGIN = Pattern.compile("o=- (\\d+) ");
    private static final Pattern FOUNDATION = Pattern.compile("candidate:(\\d+) ");

    private final long id = NEXT_ID.getAndIncrement();
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<DataChannel> created = new ArrayList<>();
    private final List<DataChannel> channels = new ArrayList<>();
    private final Set<Long> candidatesFrom = new HashSet<>();
    private PeerConnection remote;
    private boolean connected;
    private boolean closed;

    /**
     * The configuration is ignored, so no STUN or TURN server is ever contacted.
     */
    PeerConnection(RTCConfiguration config, Observer observer) {
        this.observer = observer;
        PEERS.put(id, this);
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        synchronized (LOCK) {
            created.add(channel);
            channels.add(channel);
        }
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        describe(sdpObserver, SessionDescription.Type.OFFER);
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remote == null) {
            WORKER.execute(() -> sdpObserver.onCreateFailure("CreateAnswer called without a remote offer"));
        } else {
            describe(sdpObserver, SessionDescription.Type.ANSWER);
        }
    }

    private void describe(final SdpObserver sdpObserver, SessionDescription.Type type) {
        // Not a real SDP: it carries only this peer's id in the origin line, with no media
        // sections, and only this stub's setRemoteDescription can read it.
        final SessionDescription sdp = new SessionDescription(type,
                "v=0\r\no=- " + id + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        WORKER.execute(() -> sdpObserver.onCreateSuccess(sdp));
    }

    /** Once set, this peer announces its one candidate. */
    public void setLocalDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        WORKER.execute(() -> {
            sdpObserver.onSetSuccess();
            // Exactly one host candidate is announced, with this peer's id as its foundation; the
            // library gathers candidates through ICE and may announce several.
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:" + id + " 1 udp 2122260223 127.0.0.1 9 typ host"));
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        Matcher origin = ORIGIN.matcher(sdp.description);
        // The remote peer is looked up by that id instead of being negotiated, so a description
        // made outside this process fails.
        PeerConnection peer = origin.find() ? PEERS.get(Long.parseLong(origin.group(1))) : null;
        if (peer == null) {
            WORKER.execute(() -> sdpObserver.onSetFailure("No peer made this description"));
            return;
        }
        synchronized (LOCK) {
            remote = peer;
            connectIfPaired();
        }
        WORKER.execute(sdpObserver::onSetSuccess);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        Matcher foundation = FOUNDATION.matcher(candidate.sdp);
        synchronized (LOCK) {
            if (remote == null || !foundation.find()) {
                return false;
            }
            candidatesFrom.add(Long.parseLong(foundation.group(1)));
            connectIfPaired();
            return true;
        }
    }

    private void connectIfPaired() {
        final PeerConnection peer = remote;
        if (connected || closed || peer == null || peer.closed || peer.remote != this
                || !candidatesFrom.contains(peer.id) || !peer.candidatesFrom.contains(id)) {
            return;
        }
        connected = peer.connected = true;
        openChannels(this, peer);
        openChannels(peer, this);
        WORKER.execute(() -> {
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            peer.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        });
    }

    private static void openChannels(PeerConnection from, final PeerConnection to) {
        for (DataChannel channel : from.created) {
            final DataChannel partner = new DataChannel(channel.label());
            to.channels.add(partner);
            channel.pair(partner);
            WORKER.execute(() -> to.observer.onDataChannel(partner));
        }
    }

    /** Closes this peer and its channels; a connected remote peer is told it is disconnected. */
    public void close() {
        final PeerConnection peer;
        synchronized (LOCK) {
            if (closed) {
                return;
            }
            closed = true;
            PEERS.remove(id);
            peer = connected ? remote : null;
            connected = false;
            if (peer != null) {
                peer.connected = false;
            }
            for (DataChannel channel : channels) {
                channel.close();
            }
        }
        // The remote peer hears DISCONNECTED at once, whereas over a network it notices only when
        // its connectivity checks go unanswered.
        WORKER.execute(() -> {
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            if (peer != null) {
                peer.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
            }
        });
    }
}
