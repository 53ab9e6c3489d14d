/*
 * Stand-in for the support console, where the agent sits, which cannot be had here: joins a room as
 * CSA over the signalling WebSocket (the system property tripod.serverUrl), answers the device's
 * offer through the org.webrtc stand-in, sends TripodActions on the action channel, and keeps what
 * the device answers there and what arrives on the logcat and screen-stream channels.
 */
package com.sylenia.tripod.stubs;

import com.google.gson.Gson;
import com.sylenia.tripod.live.api.builder.SdpModelBuilder;
import com.sylenia.tripod.live.enums.Action;
import com.sylenia.tripod.live.model.SdpModel;
import com.sylenia.tripod.live.model.TripodAction;
import com.sylenia.tripod.live.model.WebSocketMessage;
import com.sylenia.tripod.live.utils.TripodConstants;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class SupportConsole {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Gson gson = new Gson();
    private final String roomName;
    private final PeerConnectionFactory factory;
    private final List<TripodAction> answers = new ArrayList<>();
    private final List<String> logLines = new ArrayList<>();
    private final List<byte[]> screen = new ArrayList<>();
    private final List<String> signals = new ArrayList<>();
    private volatile WebSocket webSocket;
    private Peer peer;
    private boolean connected;
    private int connections;

    public SupportConsole(String roomName) {
        this.roomName = roomName;
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(null).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    /** Joins the room as CSA. */
    public void join() {
        Request request = new Request.Builder().url(System.getProperty("tripod.serverUrl")).build();
        webSocket = CLIENT.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // This may run before newWebSocket has returned.
                webSocket = ws;
                signal(TripodConstants.JOIN, null);
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                onSignal(gson.fromJson(text, WebSocketMessage.class));
            }
        });
    }

    private void signal(String type, String payLoad) {
        WebSocketMessage message = new WebSocketMessage();
        message.type = type;
        message.roomName = roomName;
        message.payLoad = payLoad;
        message.platform = "WEB";
        message.userId = "agent";
        message.isCsa = true;
        webSocket.send(gson.toJson(message));
    }

    private synchronized void onSignal(WebSocketMessage message) {
        signals.add(message.type);
        notifyAll();
        switch (message.type) {
            case TripodConstants.JOIN:
                // The device came (back) to the room: ask it for an offer.
                if (!message.isCsa) {
                    signal(TripodConstants.RENEGOTIATE, null);
                }
                break;
            case TripodConstants.OFFER:
                if (peer != null) {
                    peer.pc.close();
                }
                peer = new Peer();
                peer.pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>()), peer);
                peer.pc.setRemoteDescription(peer, gson.fromJson(message.payLoad, SessionDescription.class));
                peer.pc.createAnswer(peer, new MediaConstraints());
                break;
            case TripodConstants.CANDIDATE:
                SdpModel candidate = gson.fromJson(message.payLoad, SdpModel.class);
                if (peer != null) {
                    peer.pc.addIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate));
                }
                break;
            default:
        }
    }

    private class Peer implements PeerConnection.Observer, SdpObserver {
        PeerConnection pc;
        volatile DataChannel action;

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            pc.setLocalDescription(this, sdp);
            signal(TripodConstants.ANSWER, gson.toJson(sdp));
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            System.err.println("Support console: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            System.err.println("Support console: " + error);
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            signal(TripodConstants.CANDIDATE, gson.toJson(SdpModelBuilder.setUpSDP(candidate)));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            synchronized (SupportConsole.this) {
                if (peer == this) {
                    connected = state == PeerConnection.IceConnectionState.CONNECTED;
                    connections += connected ? 1 : 0;
                    SupportConsole.this.notifyAll();
                }
            }
        }

        @Override
        public void onDataChannel(final DataChannel channel) {
            if (TripodConstants.APP_ACTION_CHANNEL.equals(channel.label())) {
                action = channel;
            }
            channel.registerObserver(buffer -> received(channel.label(), buffer));
        }
    }

    private synchronized void received(String label, DataChannel.Buffer buffer) {
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (TripodConstants.APP_ACTION_CHANNEL.equals(label)) {
            answers.add(gson.fromJson(text, TripodAction.class));
        } else if (TripodConstants.APP_LOGCAT_CHANNEL.equals(label)) {
            logLines.add(text);
        } else {
            screen.add(bytes);
        }
        notifyAll();
    }

    /** Sends the agent's command by its action name; false while no device is connected. */
    public synchronized boolean send(String actionName, String payload) {
        TripodAction command = new TripodAction();
        command.setActionName(actionName);
        command.setPayload(payload);
        byte[] json = gson.toJson(command).getBytes(StandardCharsets.UTF_8);
        return peer != null && peer.action != null && peer.action.send(new DataChannel.Buffer(ByteBuffer.wrap(json), false));
    }

    /** Leaves the room and hangs up. */
    public synchronized void leave() {
        signal(TripodConstants.LEAVE, null);
        close();
    }

    public synchronized void close() {
        if (peer != null) {
            peer.pc.close();
        }
        webSocket.close(TripodConstants.CLOSE_STATUS, null);
    }

    /** Waits until the device is connected for the count-th time (counting from 1). */
    public boolean awaitConnected(final int count, long timeoutMs) {
        return await(timeoutMs, () -> connected && connections >= count ? Boolean.TRUE : null) != null;
    }

    /** Takes the device's first answer of this action that came, waiting up to timeoutMs; null if none. */
    public TripodAction awaitAction(final Action action, long timeoutMs) {
        return await(timeoutMs, () -> {
            for (TripodAction answer : answers) {
                if (action.name().equals(answer.getActionName())) {
                    answers.remove(answer);
                    return answer;
                }
            }
            return null;
        });
    }

    /** The first log line from the device that contains part, waiting up to timeoutMs; null if none. */
    public String awaitLog(final String part, long timeoutMs) {
        return await(timeoutMs, () -> {
            for (String line : logLines) {
                if (line.contains(part)) {
                    return line;
                }
            }
            return null;
        });
    }

    /** Takes a signalling message of this type that came from the server, waiting up to timeoutMs. */
    public boolean awaitSignal(final String type, long timeoutMs) {
        return await(timeoutMs, () -> signals.remove(type) ? Boolean.TRUE : null) != null;
    }

    /** The device's answers not yet taken. */
    public synchronized List<TripodAction> answers() {
        return new ArrayList<>(answers);
    }

    /** The packets that came on the screen-stream channel. */
    public synchronized List<byte[]> screen() {
        return new ArrayList<>(screen);
    }

    private synchronized <T> T await(long timeoutMs, Supplier<T> found) {
        long end = System.currentTimeMillis() + timeoutMs;
        T result;
        while ((result = found.get()) == null && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return result;
    }
}
