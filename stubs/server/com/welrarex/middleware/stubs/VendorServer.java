/*
 * Stand-in for the vendor's server (https://api.vendor.example), which can't be had here: a plain
 * HTTP server on loopback answering what the middleware sends. It hands out tokens with their
 * expiry, keeps the store info, keeps uploaded pictures, records, logs and rank archives as files
 * under its folder, and offers a newer model for download. It also stands in for the licence
 * server, and that part always refuses: activation, expiry queries and unbind get no expiry.
 */
package com.welrarex.middleware.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes every request by its path in handle: the model file, tokens and rank uploads are answered
 * before the token check, and every other route needs a token in the query that was handed out and
 * not cleared by expireTokens. Multipart uploads go through parts, which writes files into a
 * subfolder of dir and returns the text fields; for example, set stores the text fields in
 * storeInfo.
 */
public class VendorServer {
    private static final String REFUSED = "{\"ok\":false,\"msg\":\"设备未激活\"}";
    private static final String OK = "{\"ok\":true,\"msg\":\"\"}";

    private final HttpServer server;
    private final File dir;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> storeInfo = new ConcurrentHashMap<>();
    private volatile int modelVersion = 2;
    private volatile boolean modelFileMissing;

    /**
     * @param port the loopback port to serve on, 0 for any free one
     * @param dir  where the uploads are kept
     */
    public VendorServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The base address that replaces https://api.vendor.example.
     */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public File dir() {
        return dir;
    }

    public Map<String, String> storeInfo() {
        return storeInfo;
    }

    /**
     * The version of the model offered for download.
     */
    public void setModelVersion(int modelVersion) {
        this.modelVersion = modelVersion;
    }

    /**
     * Keeps offering the model but answers 404 for its file.
     */
    public void loseModelFile() {
        modelFileMissing = true;
    }

    /**
     * Makes the server forget its tokens, as when they expire there.
     */
    public void expireTokens() {
        tokens.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private byte[] model() {
        return ("name=osnn-colour\nversion=" + modelVersion + "\nbins=4\nalways_learn=false\n").getBytes(StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = read(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String reply;
        if (path.equals("/files/osnn.model")) {
            if (modelFileMissing) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                send(exchange, model());
            }
            return;
        } else if (path.endsWith("/sb_app/token")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply = "{\"ok\":true,\"token\":\"" + token + "\",\"expires_time\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        } else if (path.contains("/core/tp/rankup/")) {
            keep(body, contentType, new File(dir, "ranks"));
            reply = OK;
        } else if (!tokens.contains(String.valueOf(query.get("token")))) {
            reply = "{\"ok\":false,\"msg\":\"token过期\"}";
        } else if (path.contains("/sb_app/info/") || path.endsWith("/sb_app/activate") || path.endsWith("/sb_app/jb")) {
            reply = REFUSED;
        } else if (path.contains("/sb_app/set/")) {
            storeInfo.putAll(parts(body, contentType, null));
            reply = OK;
        } else if (path.endsWith("/sb_app/record")) {
            Map<String, String> record = form(new String(body, StandardCharsets.UTF_8));
            File records = new File(dir, "records");
            records.mkdirs();
            Files.write(new File(records, record.get("record_id") + ".txt").toPath(), record.toString().getBytes(StandardCharsets.UTF_8));
            reply = OK;
        } else if (path.contains("/sb_app/pic/")) {
            keep(body, contentType, new File(dir, "pictures"));
            reply = OK;
        } else if (path.contains("/api/lgtk/up/")) {
            keep(body, contentType, new File(dir, "logs"));
            reply = OK;
        } else if (path.endsWith("/sb_app/model")) {
            reply = "{\"ok\":true,\"version\":" + modelVersion + ",\"url\":\"" + base() + "/files/osnn.model\",\"size\":" + model().length + "}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, reply.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] data) throws IOException {
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void keep(byte[] body, String contentType, File folder) {
        folder.mkdirs();
        parts(body, contentType, folder);
    }

    /**
     * Reads a multipart form: the text fields are returned, the files written into folder.
     */
    private static Map<String, String> parts(byte[] body, String contentType, File folder) {
        Map<String, String> fields = new HashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char and back, so file contents survive the split on
        // the boundary unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            // Cuts the CRLF that precedes the next boundary; Math.max keeps an empty content when
            // the part is shorter than that.
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            try {
                if (fileName != null && folder != null) {
                    // A file name is prefixed with the value of a text field called name only when
                    // that field came earlier in the form, e.g. name=abc then filename a.jpg gives
                    // abc_a.jpg.
                    String prefix = fields.containsKey("name") ? fields.get("name") + "_" : "";
                    Files.write(new File(folder, prefix + new File(fileName).getName()).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                } else if (name != null) {
                    fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fields;
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(key + "=\"");
        // For name, the match must follow a space or semicolon, so the name=" inside filename=" is
        // not taken for it, e.g. in form-data; name="pic"; filename="a.jpg" only the first one
        // counts.
        if (at < 0 || (key.equals("name") && at > 0 && headers.charAt(at - 1) != ' ' && headers.charAt(at - 1) != ';')) {
            return null;
        }
        int start = at + key.length() + 2;
        return headers.substring(start, headers.indexOf('"', start));
    }
}
