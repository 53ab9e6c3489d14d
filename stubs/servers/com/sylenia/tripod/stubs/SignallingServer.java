/*
 * Stand-in for the live backend's signalling WebSocket ({base}vantage), which cannot be had here:
 * keeps the members of each room made by LiveBackend and passes WebSocketMessage JSON between them.
 */
package com.sylenia.tripod.stubs;

import com.sylenia.tripod.live.model.WebSocketMessage;
import com.sylenia.tripod.live.utils.TripodConstants;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SignallingServer extends WebSocketServer {
    private final LiveBackend live;
    /** Each member's socket, to its join message (room, userId, isCsa). */
    private final Map<WebSocket, WebSocketMessage> members = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    public String url;

    public SignallingServer(LiveBackend live) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.live = live;
        setReuseAddr(true);
        setDaemon(true);
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("signalling server did not start");
        }
        url = "ws://127.0.0.1:" + getPort() + "/live-backend/vantage";
    }

    /** The join messages of the members now in the room. */
    public synchronized List<WebSocketMessage> members(String room) {
        List<WebSocketMessage> in = new ArrayList<>();
        for (WebSocketMessage m : members.values()) {
            if (m.roomName.equals(room)) {
                in.add(m);
            }
        }
        return in;
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        WebSocketMessage m = ConsoleBackend.GSON.fromJson(text, WebSocketMessage.class);
        switch (m.type) {
            case TripodConstants.REJOIN:
                // The member is back on a new socket: the old one no longer counts.
                members.values().removeIf(old -> old.roomName.equals(m.roomName)
                        && Objects.equals(old.userId, m.userId) && old.isCsa == m.isCsa);
                // fall through: the others are told as for a join
            case TripodConstants.JOIN:
                if (m.roomName == null || !live.rooms.containsKey(m.roomName)) {
                    conn.close(CloseFrame.POLICY_VALIDATION, "Unknown room");
                    return;
                }
                m.type = TripodConstants.JOIN;
                members.put(conn, m);
                tellOthers(conn, m.roomName, ConsoleBackend.GSON.toJson(m));
                break;
            case TripodConstants.LEAVE:
                leave(conn);
                break;
            case TripodConstants.OFFER:
            case TripodConstants.ANSWER:
            case TripodConstants.CANDIDATE:
            case TripodConstants.RENEGOTIATE:
                WebSocketMessage sender = members.get(conn);
                if (sender != null) {
                    tellOthers(conn, sender.roomName, text);
                }
                break;
        }
    }

    private void leave(WebSocket conn) {
        WebSocketMessage m = members.remove(conn);
        if (m != null) {
            m.type = TripodConstants.LEFT;
            tellOthers(conn, m.roomName, ConsoleBackend.GSON.toJson(m));
        }
    }

    private void tellOthers(WebSocket conn, String room, String text) {
        for (Map.Entry<WebSocket, WebSocketMessage> e : members.entrySet()) {
            if (e.getKey() != conn && e.getValue().roomName.equals(room) && e.getKey().isOpen()) {
                e.getKey().send(text);
            }
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        leave(conn);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("Signalling: " + ex);
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
