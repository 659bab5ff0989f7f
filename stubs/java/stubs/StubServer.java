/*
 * Stand-in server (stubs/): the app's outside servers cannot be reached here, so this small HTTP
 * server on 127.0.0.1 does their work on its own catalog (stubs/catalog.json): the music API
 * (search, toplists, playlists), the play-link sources (custom, aggregate, meting, outer link),
 * the audio and cover files those links name, and the update check. The app reaches it through
 * the cytator.server setting of com.cytator.net.Http.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Answers only from its catalog. Audio is a generated tone and each cover is a flat square of one
 * colour. Play and cover links are built from the request's Host header, so they point back at
 * this server. A path placed in down answers 500 before any routing, and any exception while
 * handling answers 500 with the exception's text instead of the real servers' replies.
 */
public final class StubServer implements AutoCloseable {
    /** The catalog it answers from; a test may change it (for example the update data). */
    public final JsonObject data;
    /** Paths that answer 500, as a server that is down would. */
    public final Set<String> down = ConcurrentHashMap.newKeySet();
    /** Every request it answered, as "METHOD path?query", oldest first. */
    public final List<String> hits = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private StubServer(JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start() throws IOException {
        String dir = System.getProperty("basedir", ".");
        return new StubServer(JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(dir, "stubs", "catalog.json")), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            hits.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) q.putAll(params(body));
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (down.contains(path)) send(ex, 500, "text/plain", "down");
            else if (path.equals("/api/cloudsearch/pc")) json(ex, search(q, base, true));
            else if (path.equals("/api/search/get/web")) json(ex, search(q, base, false));
            else if (path.equals("/api/toplist")) json(ex, toplist(base));
            else if (path.equals("/api/playlist/detail")) json(ex, playlist(q.get("id"), base));
            else if (path.equals("/api.php")) {
                JsonObject out = new JsonObject();
                out.addProperty("url", knows(q.get("id"), "gd") ? audio(base, q.get("id"), "gd") : "");
                json(ex, out);
            } else if (path.equals("/meting/")) redirect(ex, base, q.get("id"), "meting");
            else if (path.equals("/song/media/outer/url")) redirect(ex, base, q.getOrDefault("id", "").replace(".mp3", ""), "outer");
            else if (path.endsWith("/netease")) json(ex, custom(body, base));
            else if (path.startsWith("/audio/")) send(ex, 200, "audio/wav", wav(path.substring(7).replace(".wav", "")));
            else if (path.startsWith("/cover/")) send(ex, 200, "image/png", png(path.substring(7)));
            else if (path.endsWith("/functions/v1/app_sanjin")) json(ex, update(body, base));
            else send(ex, 404, "text/plain", "not found");
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- music API ----

    private JsonObject search(Map<String, String> q, String base, boolean cloud) {
        String kw = q.getOrDefault("s", "").trim().toLowerCase(Locale.ROOT);
        int limit = Integer.parseInt(q.getOrDefault("limit", "30"));
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        JsonArray songs = new JsonArray();
        int matched = 0;
        for (JsonElement e : data.getAsJsonArray("songs")) {
            JsonObject s = e.getAsJsonObject();
            String text = (str(s, "name") + "\n" + str(s, "artist") + "\n" + str(s, "album")).toLowerCase(Locale.ROOT);
            // An empty keyword returns no songs here. songCount counts every match, not just the
            // page, so offset 2 with limit 1 returns only the third match while songCount still
            // gives the full total.
            if (kw.isEmpty() || !text.contains(kw)) continue;
            if (matched++ >= offset && songs.size() < limit) songs.add(shaped(s, base, cloud));
        }
        JsonObject result = new JsonObject();
        result.add("songs", songs);
        result.addProperty("songCount", matched);
        JsonObject out = new JsonObject();
        out.addProperty("code", 200);
        out.add("result", result);
        return out;
    }

    private JsonObject toplist(String base) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("playlists")) {
            JsonObject p = e.getAsJsonObject(), o = summary(p, base);
            if (p.has("updateFrequency")) o.addProperty("updateFrequency", str(p, "updateFrequency"));
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", 200);
        out.add("list", list);
        return out;
    }

    private JsonObject playlist(String id, String base) {
        JsonObject out = new JsonObject();
        for (JsonElement e : data.getAsJsonArray("playlists")) {
            JsonObject p = e.getAsJsonObject();
            if (!str(p, "id").equals(id)) continue;
            JsonObject result = summary(p, base);
            JsonArray tracks = new JsonArray();
            for (JsonElement sid : p.getAsJsonArray("songs")) tracks.add(shaped(song(sid.getAsString()), base, false));
            result.add("tracks", tracks);
            out.addProperty("code", 200);
            out.add("result", result);
            return out;
        }
        out.addProperty("code", 404);
        out.addProperty("msg", "歌单不存在");
        return out;
    }

    private JsonObject summary(JsonObject p, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.get("id").getAsLong());
        o.addProperty("name", str(p, "name"));
        o.addProperty("coverImgUrl", cover(base, str(p, "cover")));
        o.addProperty("description", str(p, "description"));
        o.addProperty("trackCount", p.getAsJsonArray("songs").size());
        return o;
    }

    /** A song in the search shape (dt, al, ar) or the track shape (duration, album, artists). */
    private JsonObject shaped(JsonObject s, String base, boolean search) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.get("id").getAsLong());
        o.addProperty("name", str(s, "name"));
        o.addProperty(search ? "dt" : "duration", s.get("ms").getAsLong());
        o.add(search ? "al" : "album", album(s, base));
        o.add(search ? "ar" : "artists", artists(s));
        return o;
    }

    private JsonObject album(JsonObject s, String base) {
        JsonObject al = new JsonObject();
        al.addProperty("name", str(s, "album"));
        al.addProperty("picUrl", cover(base, str(s, "cover")));
        return al;
    }

    private JsonArray artists(JsonObject s) {
        JsonArray ar = new JsonArray();
        for (String name : str(s, "artist").split("/")) {
            JsonObject a = new JsonObject();
            a.addProperty("name", name);
            ar.add(a);
        }
        return ar;
    }

    // ---- play-link sources ----

    private JsonObject custom(String body, String base) {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        String id = str(req.getAsJsonObject("info"), "id");
        JsonObject out = new JsonObject();
        boolean ok = "musicUrl".equals(str(req, "action")) && knows(id, "custom");
        out.addProperty("code", ok ? 200 : 404);
        if (ok) out.addProperty("data", audio(base, id, "custom"));
        else out.addProperty("msg", "没有这首歌");
        return out;
    }

    private void redirect(HttpExchange ex, String base, String id, String source) throws IOException {
        if (!knows(id, source)) { send(ex, 404, "text/html", "<html>404</html>"); return; }
        ex.getResponseHeaders().set("Location", audio(base, id, source));
        send(ex, 302, "text/plain", "");
    }

    private boolean knows(String id, String source) {
        JsonObject s = song(id);
        return s != null && s.getAsJsonArray("sources").contains(new JsonPrimitive(source));
    }

    private static String audio(String base, String id, String source) { return base + "/audio/" + id + ".wav?src=" + source; }

    private static String cover(String base, String key) { return key.isEmpty() ? "" : base + "/cover/" + key + ".png"; }

    /** 16-bit mono PCM WAV as long as the song, a tone of its own. */
    private byte[] wav(String id) {
        JsonObject s = song(id);
        if (s == null) throw new IllegalArgumentException("no song " + id);
        // Unlike real song audio, this is a bare sine wave at 8000 samples a second. A 3000 ms
        // song gives 24000 samples and 48044 bytes, and id 25 gives 220 + 1 × 40 = 260 Hz.
        int rate = 8000, n = (int) (s.get("ms").getAsLong() * rate / 1000);
        double hz = 220 + (s.get("id").getAsLong() % 12) * 40;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        return b.array();
    }

    /** A small cover of one colour, taken from its name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.7f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- update check ----

    private JsonObject update(String body, String base) {
        int code = JsonParser.parseString(body).getAsJsonObject().get("version_code").getAsInt();
        JsonObject u = data.getAsJsonObject("update"), notice = u.getAsJsonObject("notice");
        int latest = u.get("latest").getAsInt();
        JsonObject out = new JsonObject();
        out.addProperty("needUpdate", code < latest);
        out.addProperty("isForce", code < u.get("lowest").getAsInt());
        // No route serves /download/, so fetching this link falls through to the 404 answer.
        out.addProperty("downloadUrl", base + "/download/cytator-" + latest + ".apk");
        out.addProperty("updateLog", str(u, "log"));
        out.addProperty("isNoticeEnabled", notice.get("enabled").getAsBoolean());
        out.addProperty("noticeTitle", str(notice, "title"));
        out.addProperty("noticeContent", str(notice, "content"));
        return out;
    }

    // ---- helpers ----

    private JsonObject song(String id) {
        for (JsonElement e : data.getAsJsonArray("songs")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String str(JsonObject o, String k) {
        return o != null && o.has(k) ? o.get(k).getAsString() : "";
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString());
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head) ex.getResponseBody().write(bytes);
    }
}
