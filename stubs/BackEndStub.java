/*
 * Stand-in for the library's analytics and banner back end (RequestBuilder.BASE_HOST), which can't
 * be had here. A small working server on the JDK's com.sun.net.httpserver, written from the
 * library's own requests:
 *   POST /pi   registers a device (app key "id", device "fz_uniq") and issues it a 40-character
 *              sign token, answered as {"signc": token}; a device that registers again keeps it.
 *   GET  /tr   one signed event; POST /trs a JSON batch ("events" array, header X-Track-Signc or
 *              X-Track-Signd). An event is recorded when its device registered and its signature
 *              ends with what follows the 32nd character of that device's token, else 403.
 *   GET  /rq   the banner of zone "ids" from zones.txt beside this file, as the script text the
 *              library cuts ("response({...})})"), with a new impression uid; unknown zone: 404.
 *   GET  /si/NAME  a PNG of the banner's size in one solid colour; GET /sh/NAME/ a small HTML page.
 *   GET  /wh   records a show of an impression; GET /go records a click and redirects to its link.
 * Each request it takes is printed as one line and kept in lines; events, registrations, shows and
 * clicks are kept in lists. Run alone: java stubs/BackEndStub.java PORT (from the project root).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class BackEndStub {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public final HttpServer server;
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> shows = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> clicks = Collections.synchronizedList(new ArrayList<>());
    /** While set, /pi fails with 500, as a back end with a broken store would. */
    public volatile boolean registrationsFail;

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String[]> zones = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> impressions = new ConcurrentHashMap<>();
    private final AtomicInteger impressionCount = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    private BackEndStub(int port) throws IOException {
        // zone name w h format link [iframe path]
        for (String line : Files.readAllLines(Paths.get("stubs", "zones.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] f = line.trim().split("\\s+");
                zones.put(f[0], f);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackEndStub start(int port) throws IOException {
        return new BackEndStub(port);
    }

    /** The address to give RequestBuilder.BASE_HOST. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackEndStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[back end] listening on " + stub.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/pi")) {
                register(ex, q);
            } else if (path.equals("/tr")) {
                track(ex, q, List.of(q), q.containsKey("signd") ? q.get("signd") : q.get("signc"));
            } else if (path.equals("/trs")) {
                batch(ex, q);
            } else if (path.equals("/rq")) {
                zone(ex, q);
            } else if (path.startsWith("/si/") || path.startsWith("/sh/")) {
                content(ex, q, path);
            } else if (path.equals("/wh")) {
                show(ex, q);
            } else if (path.equals("/go")) {
                click(ex, q);
            } else {
                reply(ex, 404, "text/plain", "no such path", "unknown path");
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "text/plain", String.valueOf(e.getMessage()), "bad request: " + e);
        }
    }

    private void register(HttpExchange ex, Map<String, String> q) throws IOException {
        String device = q.get("fz_uniq");
        if (registrationsFail) {
            reply(ex, 500, "text/plain", "store unavailable", "id=" + q.get("id") + " fz_uniq=" + device + " failed");
            return;
        }
        if (device == null || device.isEmpty()) {
            reply(ex, 400, "text/plain", "fz_uniq missing", "no device");
            return;
        }
        String token = tokens.computeIfAbsent(device, d -> {
            StringBuilder t = new StringBuilder();
            for (int i = 0; i < 40; i++) {
                t.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            }
            return t.toString();
        });
        registrations.add(q);
        reply(ex, 200, "application/json", "{\"signc\":\"" + token + "\"}",
                "id=" + q.get("id") + " fz_uniq=" + device + " referrer=" + q.get("utm_android_referrer")
                        + " -> registered");
    }

    private void batch(HttpExchange ex, Map<String, String> q) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        @SuppressWarnings("unchecked")
        Map<String, Object> json = (Map<String, Object>) new Json(body).value();
        List<Map<String, String>> batch = new ArrayList<>();
        for (Object e : (List<?>) json.getOrDefault("events", List.of())) {
            Map<String, String> event = new LinkedHashMap<>();
            // what the batch carries at its top level (user data, device) belongs to every event
            json.forEach((k, v) -> { if (v instanceof String) event.put(k, (String) v); });
            ((Map<?, ?>) e).forEach((k, v) -> event.put((String) k, String.valueOf(v)));
            batch.add(event);
        }
        String signd = ex.getRequestHeaders().getFirst("X-Track-Signd");
        track(ex, json.containsKey("fz_uniq") ? Map.of("fz_uniq", (String) json.get("fz_uniq")) : q, batch,
                signd != null ? signd : ex.getRequestHeaders().getFirst("X-Track-Signc"));
    }

    private void track(HttpExchange ex, Map<String, String> q, List<Map<String, String>> batch, String signature)
            throws IOException {
        String device = q.get("fz_uniq");
        String token = device == null ? null : tokens.get(device);
        StringBuilder names = new StringBuilder();
        for (Map<String, String> event : batch) {
            names.append(names.length() > 0 ? ", " : "").append(event.get("event"));
        }
        if (token == null || signature == null || !signature.endsWith(token.substring(32))) {
            reply(ex, 403, "text/plain", "forbidden", "[" + names + "] fz_uniq=" + device + " -> refused");
            return;
        }
        String via = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        for (Map<String, String> event : batch) {
            Map<String, String> record = new LinkedHashMap<>(event);
            record.put("via", via);
            record.put("User-Agent", ex.getRequestHeaders().getFirst("User-Agent"));
            events.add(record);
        }
        reply(ex, 200, "application/json", "{}", "[" + names + "] fz_uniq=" + device + " -> recorded");
    }

    private void zone(HttpExchange ex, Map<String, String> q) throws IOException {
        String[] z = zones.get(q.get("ids"));
        if (z == null) {
            reply(ex, 404, "text/plain", "no such zone", "ids=" + q.get("ids") + " -> unknown zone");
            return;
        }
        String uid = Long.toString(System.currentTimeMillis(), 36) + impressionCount.incrementAndGet();
        Map<String, String> impression = new LinkedHashMap<>();
        impression.put("zone", z[0]);
        impression.put("a", String.valueOf(new ArrayList<>(zones.keySet()).indexOf(z[0]) + 1));
        impression.put("s", String.valueOf(Math.abs((q.get("ref") + "").hashCode()) % 100000));
        impression.put("v", "1");
        impressions.put(uid, impression);
        StringBuilder banner = new StringBuilder("{\"name\":\"" + z[1] + "\",\"w\":" + z[2] + ",\"h\":" + z[3]
                + ",\"format\":" + z[4] + ",\"link\":\"" + z[5] + "\",\"uid\":\"" + uid + "\",\"a\":\""
                + impression.get("a") + "\",\"s\":\"" + impression.get("s") + "\",\"v\":\"1\"");
        if (z.length > 6) {
            banner.append(",\"iframe\":\"").append(host(ex)).append(z[6].substring(1)).append('"');
        }
        banner.append('}');
        reply(ex, 200, "application/javascript", "(function(){fz.response({\"b\":[" + banner + "]})})();",
                "ids=" + z[0] + " ref=" + q.get("ref") + " fz_uniq=" + q.get("fz_uniq") + " -> banner " + z[1]
                        + " uid=" + uid);
    }

    private void content(HttpExchange ex, Map<String, String> q, String path) throws IOException {
        String name = path.substring(4).replace("/", "");
        String[] z = zones.values().stream().filter(f -> f[1].equals(name)).findFirst().orElse(null);
        if (z == null) {
            reply(ex, 404, "text/plain", "no such banner", "banner " + name + " unknown");
        } else if (path.startsWith("/si/")) {
            int w = Integer.parseInt(z[2]);
            int h = Integer.parseInt(z[3]);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            reply(ex, 200, "image/png", png.toByteArray(), "banner " + name + " " + w + "x" + h + " PNG");
        } else {
            String go = host(ex) + "go?v=1&link=" + enc(z[5]) + "&uid=" + enc(q.getOrDefault("uid", ""))
                    + "&id=" + enc(z[0]);
            reply(ex, 200, "text/html", ("<html><body><a href=\"" + go + "\">" + name + "</a></body></html>")
                    .getBytes(StandardCharsets.UTF_8), "banner " + name + " page");
        }
    }

    private void show(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, String> impression = impressions.get(q.getOrDefault("uid", ""));
        if (impression == null || !impression.get("zone").equals(q.get("id"))) {
            reply(ex, 404, "text/plain", "no such impression", "uid=" + q.get("uid") + " -> unknown impression");
            return;
        }
        shows.add(q);
        reply(ex, 200, "text/plain", "ok", "id=" + q.get("id") + " uid=" + q.get("uid") + " -> show recorded");
    }

    private void click(HttpExchange ex, Map<String, String> q) throws IOException {
        String link = q.get("link");
        if (link == null || link.isEmpty()) {
            reply(ex, 400, "text/plain", "link missing", "no link");
            return;
        }
        clicks.add(q);
        ex.getResponseHeaders().set("Location", link);
        reply(ex, 302, "text/plain", "", "id=" + q.get("id") + " uid=" + q.get("uid") + " -> click, to " + link);
    }

    private static String host(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private void reply(HttpExchange ex, int code, String type, String body, String what) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8), what);
    }

    private void reply(HttpExchange ex, int code, String type, byte[] body, String what) throws IOException {
        String line = ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + what + " (" + code + ")";
        lines.add(line);
        System.out.println("[back end] " + line);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads the JSON that the library posts: objects, arrays, strings; other literals as text. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String key = string();
                    skip();
                    i++; // ':'
                    map.put(key, value());
                    if (skip() == ',') i++;
                }
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') i++;
                }
                i++;
                return list;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            return s.substring(start, i);
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            i++;
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }
    }
}
