/*
 * Stand-in for the vendor's security cloud and licence server, which can't be had here. Plain JDK,
 * runnable alone from the project folder:
 *
 *   java stubs/cloud/CloudServer.java [port] [bad-hosts file] [threats file]
 *
 * (defaults 8484, stubs/cloud/bad-hosts.txt, stubs/cloud/threats.txt), and startable in-process by
 * tests. It answers JSON POSTs the way the app's BdCloudComm sends them:
 *   url/status        {"url"}            verdict for the URL's host from the bad-hosts list
 *   file/status       {"sha256", ...}    verdict for the file's hash from the threats list
 *   license/activate  {"license_key"}    always refused (HTTP 403)
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer {

    /** A listed host: its verdict words (may be empty), categories and grey flag. */
    private static class HostEntry {
        String verdicts;
        String[] categories;
        boolean grey;
    }

    private final Map<String, HostEntry> badHosts = new HashMap<>();
    private final Map<String, String> threats = new HashMap<>();
    private final HttpServer server;

    /**
     * @param badHosts lines of "host verdict,words|- category,list|- grey(true|false)"
     * @param threats  lines of "sha256 threat-name"
     */
    public CloudServer(int port, Path badHosts, Path threats) throws IOException {
        for (String[] f : rows(badHosts)) {
            HostEntry entry = new HostEntry();
            entry.verdicts = f.length > 1 && !f[1].equals("-") ? f[1].replace(',', ' ') : "";
            entry.categories = f.length > 2 && !f[2].equals("-") ? f[2].split(",") : new String[0];
            entry.grey = f.length > 3 && Boolean.parseBoolean(f[3]);
            this.badHosts.put(f[0].toLowerCase(Locale.ROOT), entry);
        }
        for (String[] f : rows(threats)) {
            this.threats.put(f[0].toLowerCase(Locale.ROOT), f.length > 1 ? f[1] : "threat");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public CloudServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private static Iterable<String[]> rows(Path file) throws IOException {
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\\s+"));
            }
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
            answer = "{\"error\":\"POST only\"}";
        } else if (path.equals("/url/status")) {
            answer = urlStatus(field(body, "url"));
        } else if (path.equals("/file/status")) {
            String threat = threats.get(String.valueOf(field(body, "sha256")).toLowerCase(Locale.ROOT));
            answer = threat == null ? "{\"status_code\":0}"
                    : "{\"status_code\":1,\"threat_name\":\"" + escape(threat) + "\"}";
        } else if (path.equals("/license/activate")) {
            code = 403;
            answer = "{\"valid\":false,\"error\":\"license refused\"}";
        } else {
            code = 404;
            answer = "{\"error\":\"unknown method\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The verdict for the URL's host, or for the nearest listed domain above it. */
    private String urlStatus(String url) {
        HostEntry entry = null;
        String host = url == null ? null : URI.create(url.contains("://") ? url : "http://" + url).getHost();
        for (host = host == null ? "" : host.toLowerCase(Locale.ROOT); entry == null && !host.isEmpty(); ) {
            entry = badHosts.get(host);
            int dot = host.indexOf('.');
            host = dot < 0 ? "" : host.substring(dot + 1);
        }
        if (entry == null) {
            return "{\"status_code\":0,\"status_message\":\"clean\",\"categories\":[],\"domain_grey\":false}";
        }
        StringBuilder categories = new StringBuilder();
        for (String category : entry.categories) {
            categories.append(categories.length() == 0 ? "\"" : ",\"").append(escape(category)).append('"');
        }
        return "{\"status_code\":" + (entry.verdicts.isEmpty() ? 0 : 1)
                + ",\"status_message\":\"" + (entry.verdicts.isEmpty() ? "clean" : escape(entry.verdicts))
                + "\",\"categories\":[" + categories + "],\"domain_grey\":" + entry.grey + "}";
    }

    /** A string member of a flat JSON object, unescaped; null when absent. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8484;
        Path badHosts = Paths.get(args.length > 1 ? args[1] : "stubs/cloud/bad-hosts.txt");
        Path threats = Paths.get(args.length > 2 ? args[2] : "stubs/cloud/threats.txt");
        CloudServer server = new CloudServer(port, badHosts, threats).start();
        System.out.println("Cloud stand-in listening on http://localhost:" + server.getPort());
    }
}
