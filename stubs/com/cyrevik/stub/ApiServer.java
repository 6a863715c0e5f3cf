// Stand-in for the SDK's two API servers, which can't be had here: the config server
// (GET /v5/configs/<token>) and the analytics server (POST /v1/capture). It serves the config bytes
// stored for each token and keeps each posted capture. JVM settings point both host names at it.
package com.cyrevik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {
    private static ApiServer instance;

    private final Map<String, byte[]> configs = new ConcurrentHashMap<>();
    private final Map<String, Long> modified = new ConcurrentHashMap<>();
    private final List<String> configRequests = new CopyOnWriteArrayList<>();
    private final List<String> captures = new CopyOnWriteArrayList<>();
    private final AtomicInteger captureAttempts = new AtomicInteger();
    private volatile int captureStatus = 200;
    private volatile int configStatus = 200;

    private ApiServer() {
    }

    /**
     * Starts the stand-in once for this JVM on 127.0.0.1, port api.port (443), with the key of the
     * PKCS12 file api.keystore (password changeit).
     */
    public static synchronized ApiServer start() throws Exception {
        if (instance != null) {
            return instance;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("api.keystore", "target/api.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        int port = Integer.parseInt(System.getProperty("api.port", "443"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ApiServer api = new ApiServer();
        server.createContext("/v5/configs/", api::serveConfig);
        server.createContext("/v1/capture", api::capture);
        server.start();
        instance = api;
        return api;
    }

    /** Serves these bytes for the token from now on, modified now (a second after the last version at least). */
    public void putConfig(String token, byte[] config) {
        Long previous = modified.get(token);
        long now = System.currentTimeMillis() / 1000 * 1000;
        modified.put(token, previous == null ? now : Math.max(now, previous + 1000));
        configs.put(token, config);
    }

    /** The request uris of config downloads so far. */
    public List<String> configRequests() {
        return configRequests;
    }

    /** The captures posted so far, each as its JSON text. */
    public List<String> captures() {
        return captures;
    }

    /** How many captures were posted, whatever the answer. */
    public int captureAttempts() {
        return captureAttempts.get();
    }

    /** The status the capture endpoint answers with (200 keeps the capture). */
    public void setCaptureStatus(int status) {
        captureStatus = status;
    }

    /** The status the config endpoint answers a token's config with, its Last-Modified kept (200 serves it). */
    public void setConfigStatus(int status) {
        configStatus = status;
    }

    private void serveConfig(HttpExchange exchange) throws IOException {
        configRequests.add(exchange.getRequestURI().toString());
        String token = exchange.getRequestURI().getPath().substring("/v5/configs/".length());
        byte[] config = configs.get(token);
        if (config == null) {
            answer(exchange, 404, new byte[0]);
            return;
        }
        long lastModified = modified.get(token);
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= lastModified) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(lastModified), ZoneOffset.UTC)));
        String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (encoding != null && encoding.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(config);
            }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            config = zipped.toByteArray();
        }
        answer(exchange, configStatus, config);
    }

    private void capture(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        String json = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        int status = captureStatus;
        captureAttempts.incrementAndGet();
        if (status == 200) {
            captures.add(json);
            System.out.println("API stand-in received: " + json);
        }
        answer(exchange, status, new byte[0]);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Standalone: serves each token=file given (the file holding a Payload's bytes) until stopped. */
    public static void main(String[] args) throws Exception {
        ApiServer api = start();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            api.putConfig(pair[0], Files.readAllBytes(Paths.get(pair[1])));
        }
        System.out.println("API stand-in listening on 127.0.0.1:" + System.getProperty("api.port", "443"));
    }
}
