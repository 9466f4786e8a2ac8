/*
 * Stand-in for the TV player's update server (the "origin"), which can't be had here.
 * Run: java stubs/UpdateServer.java <site folder> <port>
 * Serves the files under <site folder> on 127.0.0.1 at the same paths (query strings ignored) and
 * computes from them what the app asks for:
 *   /player/bundle.json      the files under <site>/player/ with their SHA-256 and size, and the
 *                            bundle version: "w" + 12 hex digits of SHA-256 over "<path> <h>\n" lines
 *   /player/app-version.json the newest <site>/files/app-<versionCode>.apk (404 when there is none)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class UpdateServer {
    private static final Pattern APK = Pattern.compile("app-(\\d+)\\.apk");

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("UpdateServer: serving " + args[0] + " on http://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Starts serving {@code site}; port 0 picks a free one. */
    public static HttpServer start(Path site, int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", ex -> {
            try { handle(site, ex); } catch (Exception e) { send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8)); }
        });
        s.start();
        return s;
    }

    private static void handle(Path site, HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/player/bundle.json")) { send(ex, 200, bundle(site.resolve("player"))); return; }
        if (path.equals("/player/app-version.json")) { byte[] v = appVersion(site.resolve("files")); send(ex, v == null ? 404 : 200, v); return; }
        Path f = site.resolve(path.substring(1)).normalize();
        if (f.startsWith(site.normalize()) && Files.isRegularFile(f)) send(ex, 200, Files.readAllBytes(f));
        else send(ex, 404, null);
    }

    private static byte[] bundle(Path dir) throws Exception {
        TreeMap<String, Path> files = new TreeMap<>();
        try (Stream<Path> all = Files.walk(dir)) {
            for (Path f : all.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = dir.relativize(f).toString().replace('\\', '/');
                if (!rel.equals("bundle.json") && !rel.equals("app-version.json")) files.put(rel, f);
            }
        }
        StringBuilder json = new StringBuilder(), lines = new StringBuilder();
        for (String rel : files.keySet()) {
            String h = sha256(Files.readAllBytes(files.get(rel)));
            lines.append(rel).append(' ').append(h).append('\n');
            json.append(json.length() == 0 ? "" : ",").append(quote(rel))
                .append(":{\"h\":\"").append(h).append("\",\"s\":").append(Files.size(files.get(rel))).append('}');
        }
        String version = "w" + sha256(lines.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 12);
        return ("{\"version\":\"" + version + "\",\"files\":{" + json + "}}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] appVersion(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) return null;
        Path newest = null;
        int code = -1;
        try (Stream<Path> all = Files.list(dir)) {
            for (Path f : all.collect(Collectors.toList())) {
                Matcher m = APK.matcher(f.getFileName().toString());
                if (m.matches() && Integer.parseInt(m.group(1)) > code) { code = Integer.parseInt(m.group(1)); newest = f; }
            }
        }
        if (newest == null) return null;
        byte[] apk = Files.readAllBytes(newest);
        return ("{\"versionCode\":" + code + ",\"sha256\":\"" + sha256(apk) + "\",\"size\":" + apk.length
            + ",\"url\":\"files/" + newest.getFileName() + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        ex.close();
    }
}
