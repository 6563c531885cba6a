/*
 * Stand-in for the station's media service, which can't be had here: a small HTTP server on
 * 127.0.0.1. GET /config serves the station config, stubs/config.json, with this server's own
 * address written into its endpoint URLs and a new play session id. POST /shoutout takes a
 * shoutout upload: it parses the multipart/form-data body, keeps the file in the upload folder and
 * answers "success" only when stationCallsign, playSessionId, senderName and a non-empty file came.
 * The stream and alarm sound addresses in the config are not served.
 *
 * Start: java stubs/com/weltera/stub/MediaService.java PORT [UPLOAD_FOLDER]
 */
package com.weltera.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MediaService {
    private static final Pattern NAME = Pattern.compile("; name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("; filename=\"([^\"]*)\"");
    private static final List<String> REQUIRED = List.of("stationCallsign", "playSessionId", "senderName", "file");

    private final HttpServer server;
    private final Path config;
    private final Path uploads;
    /** The fields of the last shoutout received; a file part stands as the path it was kept at. */
    public volatile Map<String, String> lastShoutout;

    public MediaService(int port, Path config, Path uploads) throws IOException {
        this.config = config;
        this.uploads = uploads;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config", this::serveConfig);
        server.createContext("/shoutout", this::takeShoutout);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Path uploads = Files.createDirectories(Paths.get(args.length > 1 ? args[1] : "target/shoutouts"));
        MediaService service = new MediaService(Integer.parseInt(args[0]), Paths.get("stubs", "config.json"), uploads);
        System.out.println("Media service stub: " + service.baseUrl() + "/config, uploads kept in " + uploads);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serveConfig(HttpExchange exchange) throws IOException {
        String json = new String(Files.readAllBytes(config), UTF_8)
                .replace("${base}", baseUrl())
                .replace("${session}", UUID.randomUUID().toString());
        answer(exchange, 200, json);
    }

    private void takeShoutout(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            // ISO-8859-1 maps each byte to one char, so the file's bytes survive the split.
            String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
            for (String part : body.split(Pattern.quote(boundary))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                if (headersEnd < 0 || !part.endsWith("\r\n")) {
                    continue;
                }
                String headers = part.substring(0, headersEnd);
                String content = part.substring(headersEnd + 4, part.length() - 2);
                Matcher name = NAME.matcher(headers);
                Matcher filename = FILENAME.matcher(headers);
                if (!name.find()) {
                    continue;
                }
                if (!filename.find()) {
                    fields.put(name.group(1), new String(content.getBytes(ISO_8859_1), UTF_8));
                } else if (!content.isEmpty()) {
                    Path kept = Files.createTempFile(uploads, "shoutout-", "-" + Paths.get(filename.group(1)).getFileName());
                    Files.write(kept, content.getBytes(ISO_8859_1));
                    fields.put(name.group(1), kept.toString());
                }
            }
        }
        lastShoutout = fields;
        if (fields.keySet().containsAll(REQUIRED)) {
            answer(exchange, 200, "success: shoutout received from " + fields.get("senderName"));
        } else {
            answer(exchange, 400, "error: stationCallsign, playSessionId, senderName and a non-empty file are required");
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
