/*
 * Stand-in for the site server (WSConfig.SITE_URL): the stats service (/admin/web/ws/...) and the
 * WordPress REST API (/wp-json/wp/v2/posts, /media/<id>) with the post pages and their images,
 * for runs and tests on this machine. JDK only; stats are kept in memory, posts come from a
 * tab-separated data file (stubs/site/posts.tsv). Point the app at it with
 * -Dmusicology.site_url=<getUrl()>.
 *
 * Run on its own:  java stubs/site/SiteServer.java <port> [posts data file]
 * From tests:      SiteServer s = SiteServer.start(0); ... s.getUrl() ... s.stop();
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class SiteServer {

    static final Set<String> STATS_TYPES = Set.of("read_standard", "solfege_standard", "solfege_rhytm",
            "dictation_rhytm", "eartraining_scales", "eartraining_intervals", "eartraining_chords", "eartraining_sevenths");

    record Post(int id, String date, String status, String slug, int media, int color, String title, String excerpt, String content) {}
    record Session(String type, String auid, String email, LocalDate date, int skips, int hits, int errors) {}

    /** A bad or missing parameter, or an unknown resource: answered with that HTTP code. */
    static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    private final HttpServer server;
    private final List<Post> posts;
    private final List<Session> sessions = new ArrayList<>();

    private SiteServer(int port, List<Post> posts) throws IOException {
        this.posts = posts;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the default posts file. */
    public static SiteServer start(int port) throws IOException { return start(port, defaultPostsFile()); }

    public static SiteServer start(int port, Path postsFile) throws IOException {
        return new SiteServer(port, readPosts(postsFile));
    }

    public int getPort() { return server.getAddress().getPort(); }

    /** Base URL without a trailing slash, e.g. http://127.0.0.1:8080: the value for musicology.site_url. */
    public String getUrl() { return "http://127.0.0.1:" + getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/site/SiteServer.java <port> [posts data file]");
            System.exit(2);
        }
        SiteServer s = args.length > 1 ? start(Integer.parseInt(args[0]), Paths.get(args[1])) : start(Integer.parseInt(args[0]));
        System.out.println("Site server on " + s.getUrl() + " (" + s.posts.size() + " posts)");
    }

    static Path defaultPostsFile() {
        Path p = Paths.get("stubs", "site", "posts.tsv");
        return Files.exists(p) ? p : Paths.get("posts.tsv");
    }

    /** One post a line, TAB-separated: id, date, status, slug, media id, RRGGBB, title, excerpt, content; '#' starts a comment. */
    static List<Post> readPosts(Path file) throws IOException {
        List<Post> list = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f.length != 9) throw new IOException("bad line in " + file + ": " + line);
            LocalDateTime.parse(f[1]);
            list.add(new Post(Integer.parseInt(f[0]), f[1], f[2], f[3], Integer.parseInt(f[4]),
                    Integer.parseInt(f[5], 16), f[6], f[7], f[8]));
        }
        list.sort(Comparator.comparing(Post::date).reversed());
        return list;
    }

    // ------------------------------------------------------------------ requests

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Only GET is answered here; WordPress also takes POST and other methods on its REST
            // routes for authenticated clients, which this stub answers with 405.
            if (!"GET".equals(ex.getRequestMethod())) throw new HttpError(405, "method not allowed");
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String base = "http://127.0.0.1:" + getPort();
            if (path.equals("/admin/web/ws/updatestatsforplayer")) send(ex, 200, "application/json", updateStats(q));
            else if (path.equals("/admin/web/ws/getstatsforplayer")) send(ex, 200, "application/json", getStats(q));
            else if (path.equals("/wp-json/wp/v2/posts")) send(ex, 200, "application/json", posts(q, base));
            else if (path.startsWith("/wp-json/wp/v2/media/")) {
                Post p = postWithMedia(path.substring("/wp-json/wp/v2/media/".length()));
                String url = base + "/wp-content/uploads/" + p.media() + ".png";
                // The media object carries only id, media_type, mime_type, guid and source_url,
                // while a WordPress media object also has title, dates, author, media_details with
                // sizes and more.
                send(ex, 200, "application/json", "{\"id\":" + p.media() + ",\"media_type\":\"image\",\"mime_type\":\"image/png\","
                        + "\"guid\":{\"rendered\":" + js(url) + "},\"source_url\":" + js(url) + "}");
            } else if (path.matches("/wp-content/uploads/\\d+\\.png")) {
                Post p = postWithMedia(path.substring("/wp-content/uploads/".length(), path.length() - 4));
                sendBytes(ex, 200, "image/png", png(320, 180, p.color()));
            } else if (path.startsWith("/blog/")) {
                String slug = path.substring("/blog/".length()).replaceAll("/$", "");
                Post p = posts.stream().filter(x -> x.slug().equals(slug)).findFirst()
                        .orElseThrow(() -> new HttpError(404, "no such post"));
                send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                        + p.title() + "</title></head><body><article><h1>" + p.title() + "</h1><p><small>" + p.date().substring(0, 10)
                        + "</small></p><img src=\"/wp-content/uploads/" + p.media() + ".png\" alt=\"\">" + p.content()
                        + "</article></body></html>");
            } else throw new HttpError(404, "no route for " + path);
        } catch (HttpError e) {
            // Errors come back as {"status":"error","error":message} on every route, unlike
            // WordPress, whose REST errors carry code, message and data.status fields.
            send(ex, e.code, "application/json", "{\"status\":\"error\",\"error\":" + js(e.getMessage()) + "}");
        } catch (RuntimeException e) {
            send(ex, 500, "application/json", "{\"status\":\"error\",\"error\":" + js(String.valueOf(e)) + "}");
        }
    }

    private String updateStats(Map<String, String> q) {
        Session s = new Session(type(q), auid(q), q.getOrDefault("email", ""), LocalDate.now(),
                count(q, "skips"), count(q, "hits"), count(q, "errors"));
        synchronized (sessions) { sessions.add(s); }
        return "{\"status\":\"success\",\"error\":null}";
    }

    private String getStats(Map<String, String> q) {
        String type = type(q), auid = auid(q);
        LocalDate from = LocalDate.MIN;
        if (q.containsKey("date")) {
            try { from = LocalDate.parse(q.get("date")); }
            catch (RuntimeException e) { throw new HttpError(400, "bad date, expected yyyy-MM-dd"); }
        }
        Map<LocalDate, int[]> days = new TreeMap<>();
        synchronized (sessions) {
            for (Session s : sessions) {
                if (!s.type().equals(type) || !s.auid().equals(auid) || s.date().isBefore(from)) continue;
                int[] d = days.computeIfAbsent(s.date(), k -> new int[4]);
                d[0]++; d[1] += s.skips(); d[2] += s.hits(); d[3] += s.errors();
            }
        }
        StringBuilder sb = new StringBuilder("{\"status\":\"success\",\"data\":{\"stats\":[");
        days.forEach((date, d) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",")
                .append("{\"date\":\"").append(date).append("\",\"sessions\":").append(d[0]).append(",\"skips\":").append(d[1])
                .append(",\"hits\":").append(d[2]).append(",\"errors\":").append(d[3]).append('}'));
        return sb.append("]}}").toString();
    }

    /**
     * Only per_page and status are read: page, _embed, search and the other WordPress list
     * parameters are ignored. No X-WP-Total or X-WP-TotalPages headers are sent, though WordPress
     * sends them with every posts list.
     */
    private String posts(Map<String, String> q, String base) {
        int perPage = 10;
        if (q.containsKey("per_page")) {
            try { perPage = Integer.parseInt(q.get("per_page")); } catch (NumberFormatException e) { perPage = -1; }
            if (perPage < 1 || perPage > 100) throw new HttpError(400, "per_page must be 1..100");
        }
        // Any status is listed here without authentication, whereas WordPress lets clients that
        // are not signed in list only published posts.
        String status = q.getOrDefault("status", "publish");
        StringBuilder sb = new StringBuilder("[");
        for (Post p : posts) {
            if (!p.status().equals(status) || perPage-- <= 0) continue;
            if (sb.length() > 1) sb.append(',');
            // Each post has fewer fields than a WordPress post: no author, modified, categories,
            // tags or guid, for example. The self link points at /wp-json/wp/v2/posts/<id>, which
            // this stub answers with 404, though WordPress serves the single post there.
            sb.append("{\"id\":").append(p.id()).append(",\"date\":").append(js(p.date()))
              .append(",\"slug\":").append(js(p.slug())).append(",\"status\":").append(js(p.status()))
              .append(",\"link\":").append(js(base + "/blog/" + p.slug()))
              .append(",\"title\":{\"rendered\":").append(js(p.title())).append('}')
              .append(",\"content\":{\"rendered\":").append(js(p.content())).append(",\"protected\":false}")
              .append(",\"excerpt\":{\"rendered\":").append(js(p.excerpt())).append(",\"protected\":false}")
              .append(",\"featured_media\":").append(p.media())
              .append(",\"_links\":{\"self\":[{\"href\":").append(js(base + "/wp-json/wp/v2/posts/" + p.id())).append("}]")
              .append(",\"wp:featuredmedia\":[{\"embeddable\":true,\"href\":")
              .append(js(base + "/wp-json/wp/v2/media/" + p.media())).append("}]}}");
        }
        return sb.append(']').toString();
    }

    private Post postWithMedia(String id) {
        return posts.stream().filter(p -> String.valueOf(p.media()).equals(id)).findFirst()
                .orElseThrow(() -> new HttpError(404, "no such media"));
    }

    // ------------------------------------------------------------------ parameters

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static String param(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) throw new HttpError(400, "missing parameter " + name);
        return v;
    }

    static String type(Map<String, String> q) {
        String t = param(q, "type");
        if (!STATS_TYPES.contains(t)) throw new HttpError(400, "unknown stats type " + t);
        return t;
    }

    static String auid(Map<String, String> q) {
        String a = param(q, "auid");
        if (!a.matches("-?\\d+")) throw new HttpError(400, "bad auid");
        return a;
    }

    static int count(Map<String, String> q, String name) {
        String v = param(q, name);
        if (!v.matches("\\d{1,9}")) throw new HttpError(400, "bad " + name);
        return Integer.parseInt(v);
    }

    // ------------------------------------------------------------------ output

    /** A JSON string literal; everything outside printable ASCII is \\u-escaped, so any reader charset works. */
    static String js(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '/') sb.append("\\/");
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        sendBytes(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void sendBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** A solid-colour RGB PNG, width x height. */
    static byte[] png(int width, int height, int rgb) {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < width; x++) { raw[i++] = (byte) (rgb >> 16); raw[i++] = (byte) (rgb >> 8); raw[i++] = (byte) rgb; }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
