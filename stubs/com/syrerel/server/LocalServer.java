package com.syrerel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the project's own HTTP servers and the speech SDK's log server, listening on this
 * machine:
 * - server.example: /syrerel/v1/data/commit/ (usage counters, totals per uid),
 *   /v1/data/behaviour/ (behaviour rows), /v1/media/check_update/ (welcome-picture package);
 * - datacollection.example: /storage (multipart file upload from FileUploader);
 * - upload.example: /upload (JSON logs from AIUploadEngine).
 * start() points those host names at it: it sets the system properties named after each host to
 * its own host:port, which the URL constants read when their classes load, so call it first.
 */
public class LocalServer {
    private static final String[] HOSTS = { "server.example", "datacollection.example", "upload.example" };
    private static LocalServer running;

    private final HttpServer server;
    /** Totals of every counter received, per uid. */
    public final Map<String, Map<String, Integer>> usage = new ConcurrentHashMap<>();
    /** Behaviour rows, each with the uid, app_id and verson it came with. */
    public final List<JSONObject> behaviours = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Logs posted by AIUploadEngine. */
    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Uploaded files, under the serversidePath they were sent with. */
    public final File storageDir;
    private volatile byte[] welcomeZip;

    private LocalServer() throws IOException {
        storageDir = Files.createTempDirectory("localserver").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/syrerel/v1/data/commit/", handler(this::commit));
        server.createContext("/v1/data/behaviour/", handler(this::behaviour));
        server.createContext("/v1/media/check_update/", handler(this::checkUpdate));
        server.createContext("/storage", handler(this::storage));
        server.createContext("/upload", handler(this::upload));
        server.start();
    }

    public static synchronized LocalServer start() throws IOException {
        if (running == null) {
            running = new LocalServer();
            String address = InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + running.server.getAddress().getPort();
            for (String host : HOSTS) {
                System.setProperty(host, address);
            }
        }
        return running;
    }

    /** The welcome-picture package (a zip of *.welcome files) that check_update hands out. */
    public void setWelcomeZip(byte[] zip) {
        welcomeZip = zip;
    }

    private interface Endpoint {
        void handle(HttpExchange exchange, byte[] body) throws Exception;
    }

    private static HttpHandler handler(final Endpoint endpoint) {
        return exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                endpoint.handle(exchange, in.readAllBytes());
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        };
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private void commit(HttpExchange exchange, byte[] body) throws Exception {
        Map<String, String> form = form(body);
        String uid = form.get("uid");
        if (uid == null || uid.isEmpty()) {
            uid = UUID.randomUUID().toString();
        }
        Map<String, Integer> totals = usage.computeIfAbsent(uid, k -> new ConcurrentHashMap<>());
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getKey().endsWith("_cnt") || e.getKey().startsWith("wake_")) {
                totals.merge(e.getKey(), Integer.parseInt(e.getValue()), Integer::sum);
            }
        }
        JSONObject res = new JSONObject();
        res.put("uid", uid);
        res.put("record_cnt", totals.getOrDefault("record_cnt", 0));
        res.put("call_cnt", totals.getOrDefault("call_cnt", 0));
        answer(exchange, res.toString());
    }

    private void behaviour(HttpExchange exchange, byte[] body) throws Exception {
        Map<String, String> form = form(body);
        JSONArray rows = new JSONArray(form.get("behaviour"));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            row.put("uid", form.get("uid"));
            row.put("app_id", form.get("app_id"));
            row.put("verson", form.get("verson"));
            behaviours.add(row);
        }
        answer(exchange, new JSONObject().put("stored", rows.length()).toString());
    }

    /** Hands out the package unless the client already shows a picture from it. */
    private void checkUpdate(HttpExchange exchange, byte[] body) throws Exception {
        byte[] zip = welcomeZip;
        String current = new JSONArray(form(body).get("files")).getJSONObject(0).optString("welcome");
        if (zip == null || entryNames(zip).contains(current)) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(zip)) {
            md5.append(String.format("%02x", b));
        }
        exchange.getResponseHeaders().set("md5", md5.toString());
        exchange.sendResponseHeaders(200, zip.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(zip);
        }
    }

    private static List<String> entryNames(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    /** multipart/form-data: the field serversidePath, then files stored under that path. */
    private void storage(HttpExchange exchange, byte[] body) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps one char per byte, so file contents come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String serverDir = "";
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"");
        for (String part : text.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4, part.lastIndexOf("\r\n"));
            Matcher file = fileName.matcher(head);
            if (file.find()) {
                String fname = new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                File out = new File(storageDir, serverDir + fname);
                out.getParentFile().mkdirs();
                Files.write(out.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                Matcher field = name.matcher(head);
                if (field.find() && field.group(1).equals("serversidePath")) {
                    serverDir = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
            }
        }
        answer(exchange, "");
    }

    private void upload(HttpExchange exchange, byte[] body) throws Exception {
        logs.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
        answer(exchange, "");
    }
}
