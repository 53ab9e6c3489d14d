/*
 * Starts the stand-ins for the servers that cannot be had here (console backend, live backend and
 * its signalling WebSocket) once per JVM on 127.0.0.1, and points BuildConfig's URL settings at
 * them. Call it before BuildConfig is loaded. Environments come from the file named by the system
 * property tripod.environments, by default stubs/servers/environments.properties.
 */
package com.sylenia.tripod.stubs;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Properties;

public final class StandIns {
    private static StandIns running;
    public final Properties environments = new Properties();
    public final ConsoleBackend console;
    public final LiveBackend live;
    public final SignallingServer signalling;

    private StandIns() throws IOException, InterruptedException {
        try (Reader in = new FileReader(System.getProperty("tripod.environments", "stubs/servers/environments.properties"))) {
            environments.load(in);
        }
        console = new ConsoleBackend(environments);
        // Peers on loopback need no STUN or TURN server, and none runs here: rooms get an empty list.
        live = new LiveBackend(console, new ArrayList<>());
        signalling = new SignallingServer(live);
        System.setProperty("tripod.consoleBackendUrl", console.url);
        System.setProperty("tripod.liveBackendUrl", live.url);
        System.setProperty("tripod.serverUrl", signalling.url);
    }

    public static synchronized StandIns start() {
        if (running == null) {
            try {
                running = new StandIns();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("stand-in servers did not start", e);
            }
        }
        return running;
    }
}
