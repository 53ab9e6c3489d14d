/*
 * Stand-in for the console backend, which cannot be had here: validates an app's key and secret
 * (POST {base}environments/validate) and takes screenshot reports (POST {base}reports), on 127.0.0.1.
 */
package com.sylenia.tripod.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sylenia.tripod.live.model.TripodValidity;
import com.sylenia.tripod.model.MediaInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConsoleBackend {
    static final Gson GSON = new Gson();

    /** A report as it arrived, with its picture written to a file. */
    public static class Report {
        public final MediaInfo info;
        public final File picture;

        Report(MediaInfo info, File picture) {
            this.info = info;
            this.picture = picture;
        }
    }

    /** Environment key to "secret:package". */
    private final Properties environments;
    /** Each token issued, to the environment key it was issued for. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final List<TripodValidity> validations = new CopyOnWriteArrayList<>();
    public final List<Report> reports = new CopyOnWriteArrayList<>();
    private final File pictures;
    private final HttpServer server;
    public final String url;

    public ConsoleBackend(Properties environments) throws IOException {
        this.environments = environments;
        pictures = Files.createTempDirectory("console-reports").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/console-backend/rest/environments/validate", this::validate);
        server.createContext("/console-backend/rest/reports", this::report);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/console-backend/rest/";
    }

    private void validate(HttpExchange ex) throws IOException {
        TripodValidity v = GSON.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), TripodValidity.class);
        validations.add(v);
        String env = v.environmentId == null ? null : environments.getProperty(v.environmentId);
        if (env == null || !env.equals(v.secretKey + ":" + v.identifier)) {
            answer(ex, 401, message("Invalid key, secret or package"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, v.environmentId);
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        answer(ex, 200, body);
    }

    private void report(HttpExchange ex) throws IOException {
        String token = ex.getRequestHeaders().getFirst("access_token");
        if (token == null || !tokens.containsKey(token)) {
            answer(ex, 401, message("Unknown access token"));
            return;
        }
        MediaInfo info = GSON.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), MediaInfo.class);
        String id = String.valueOf(reports.size() + 1);
        File picture = null;
        if (info.crashPicture != null) {
            picture = new File(pictures, "report-" + id + ".jpg");
            Files.write(picture.toPath(), Base64.getMimeDecoder().decode(info.crashPicture));
        }
        reports.add(new Report(info, picture));
        System.out.println("Report " + id + " from " + info.packageName + ": summary \"" + info.summary
                + "\", description \"" + info.details + "\", picture " + picture);
        JsonObject body = new JsonObject();
        body.addProperty("reportId", id);
        answer(ex, 200, body);
    }

    static JsonObject message(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("message", text);
        return body;
    }

    static void answer(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
