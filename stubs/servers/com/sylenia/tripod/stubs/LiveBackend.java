/*
 * Stand-in for the live backend, which cannot be had here: makes support rooms
 * (POST {base}create-room?token=&envId=&packageName=, header access_token) on 127.0.0.1.
 */
package com.sylenia.tripod.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sylenia.tripod.live.model.IceServers;
import com.sylenia.tripod.live.model.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LiveBackend {
    private final ConsoleBackend console;
    private final List<IceServers> iceServers;
    private final SecureRandom random = new SecureRandom();
    /** Rooms made, by name. */
    public final Map<String, Session> rooms = new ConcurrentHashMap<>();
    private final HttpServer server;
    public final String url;

    /** Tokens are those the console backend issued; every room is handed the given ICE servers. */
    public LiveBackend(ConsoleBackend console, List<IceServers> iceServers) throws IOException {
        this.console = console;
        this.iceServers = iceServers;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live-backend/create-room", this::createRoom);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live-backend/";
    }

    private void createRoom(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String token = ex.getRequestHeaders().getFirst("access_token");
        String env = token == null ? null : console.tokens.get(token);
        if (env == null) {
            ConsoleBackend.answer(ex, 401, ConsoleBackend.message("Unknown access token"));
            return;
        }
        if (!env.equals(query.get("envId"))) {
            ConsoleBackend.answer(ex, 403, ConsoleBackend.message("Environment does not belong to this token"));
            return;
        }
        Session session = new Session();
        do {
            session.roomName = String.valueOf(100000000 + random.nextInt(900000000));
        } while (rooms.putIfAbsent(session.roomName, session) != null);
        session.id = UUID.randomUUID().toString();
        session.timeStamp = System.currentTimeMillis();
        session.users = new String[]{query.get("token")};
        session.iceServers = iceServers;
        ConsoleBackend.answer(ex, 200, session);
    }
}
