package com.cytator.net;

import com.cytator.model.Playlist;
import com.cytator.model.Song;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/** 音乐数据：搜索 / 榜单 / 歌单 / 播放地址。 */
public final class MusicApi {
    private static final String REFERER = "https://music.163.com/";

    /** 搜索歌曲（网易直连，优先 cloudsearch）。失败抛异常。 */
    public static List<Song> search(String keyword, int limit) throws Exception {
        // Tries cloudsearch, then the older web endpoint; an empty result falls through like an
        // error. Throws the last exception only if neither returned songs and at least one threw;
        // both empty without error gives an empty list.
        Exception last = null;
        // ① cloudsearch POST
        try {
            List<Song> a = searchCloud(keyword, limit);
            if (!a.isEmpty()) return a;
        } catch (Exception e) { last = e; }
        // ② 旧 GET 接口兜底
        try {
            List<Song> b = searchWeb(keyword, limit);
            if (!b.isEmpty()) return b;
        } catch (Exception e) { last = e; }
        if (last != null) throw last;
        return new ArrayList<>();
    }

    /**
     * First page only (offset 0). A non-object root throws from getAsJsonObject and reaches
     * search().
     */
    private static List<Song> searchCloud(String keyword, int limit) throws Exception {
        FormBody body = new FormBody.Builder()
                .add("s", keyword).add("type", "1").add("limit", String.valueOf(limit)).add("offset", "0")
                .build();
        String json = Http.post("https://music.163.com/api/cloudsearch/pc", body, REFERER);
        List<Song> list = new ArrayList<>();
        if (json == null || json.isEmpty()) return list;
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject result = obj(root, "result");
        if (result == null) return list;
        JsonArray songs = arr(result, "songs");
        if (songs == null) return list;
        for (int i = 0; i < songs.size(); i++) {
            JsonElement e = songs.get(i);
            if (e != null && e.isJsonObject()) list.add(Song.fromSearch(e.getAsJsonObject()));
        }
        return list;
    }

    /**
     * The keyword is URL-encoded by hand because it goes into the query string; items go through
     * fromTrack, which reads artists/album before ar/al.
     */
    private static List<Song> searchWeb(String keyword, int limit) throws Exception {
        String u = "https://music.163.com/api/search/get/web?csrf_token=&s="
                + URLEncoder.encode(keyword, "UTF-8") + "&type=1&offset=0&total=true&limit=" + limit;
        String json = Http.get(u, REFERER);
        List<Song> list = new ArrayList<>();
        if (json == null || json.isEmpty()) return list;
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject result = obj(root, "result");
        if (result == null) return list;
        JsonArray songs = arr(result, "songs");
        if (songs == null) return list;
        for (int i = 0; i < songs.size(); i++) {
            JsonElement e = songs.get(i);
            if (e != null && e.isJsonObject()) list.add(Song.fromTrack(e.getAsJsonObject()));
        }
        return list;
    }

    /** 首页榜单。 */
    public static List<Playlist> toplists() throws Exception {
        // Summaries only: songs stay empty, desc falls back to updateFrequency, count is
        // trackCount cast to int.
        String json = Http.get("https://music.163.com/api/toplist", REFERER);
        List<Playlist> list = new ArrayList<>();
        if (json == null || json.isEmpty()) return list;
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray lists = arr(root, "list");
        if (lists == null) return list;
        for (int i = 0; i < lists.size(); i++) {
            JsonElement e = lists.get(i);
            if (e == null || !e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            Playlist p = new Playlist();
            p.id = Song.num(o, "id");
            p.name = Song.str(o, "name");
            p.cover = Song.https(Song.str(o, "coverImgUrl"));
            String desc = Song.str(o, "description");
            if (desc.isEmpty()) desc = Song.str(o, "updateFrequency");
            p.desc = desc;
            p.count = (int) Song.num(o, "trackCount");
            list.add(p);
        }
        return list;
    }

    /** 榜单详情（含歌曲列表）。 */
    public static Playlist playlist(long id) throws Exception {
        // Always returns a Playlist carrying the requested id, even for an empty or result-less
        // response.
        String json = Http.get("https://music.163.com/api/playlist/detail?id=" + id, REFERER);
        Playlist p = new Playlist();
        p.id = id;
        if (json == null || json.isEmpty()) return p;
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject result = obj(root, "result");
        if (result == null) return p;
        p.name = Song.str(result, "name");
        p.cover = Song.https(Song.str(result, "coverImgUrl"));
        p.desc = Song.str(result, "description");
        p.count = (int) Song.num(result, "trackCount");
        JsonArray tracks = arr(result, "tracks");
        if (tracks != null) {
            for (int i = 0; i < tracks.size(); i++) {
                JsonElement e = tracks.get(i);
                if (e == null || !e.isJsonObject()) continue;
                Song s = Song.fromTrack(e.getAsJsonObject());
                // Tracks without their own cover inherit the playlist cover; tracks with id 0 or
                // less are dropped.
                if (s.cover == null || s.cover.isEmpty()) s.cover = p.cover;
                if (s.id > 0) p.songs.add(s);
            }
        }
        // Uses the parsed track count when trackCount is missing or not positive.
        if (p.count <= 0) p.count = p.songs.size();
        return p;
    }

    // ===== 取歌曲播放地址：聚合音源为主 + 公开兜底 =====
    private static final String GD = "https://music-api.gdstudio.xyz/api.php";

    /** 解析歌曲音频直链；全部失败时返回 null。 */
    public static String resolveUrl(Song s, String customApiBase) {
        // ① 用户自定义接口，填了就优先用，失败落到公开源
        if (customApiBase != null && !customApiBase.trim().isEmpty()) {
            // Every helper catches its own exceptions and returns null, so this chain never
            // throws; a blank base skips this step.
            String c = fromCustom(s, customApiBase.trim());
            if (c != null) return c;
        }
        // ② 聚合音源（gdstudio）—— 主路
        String gd = fromGd(s);
        if (gd != null) return gd;
        // ③ injahow meting 公开兜底
        String mt = fromMeting(s);
        if (mt != null) return mt;
        // ④ 网易官方外链兜底
        return fromOuter(s);
    }

    /** 聚合音源（gdstudio），返回解析后的音频直链。 */
    private static String fromGd(Song s) {
        try {
            String u = GD + "?types=url&source=netease&id=" + s.id + "&br=320";
            String json = Http.get(u);
            if (json == null || json.trim().isEmpty()) return null;
            JsonObject root = JsonParser.parseString(json.trim()).getAsJsonObject();
            String url = Song.str(root, "url");
            // Only a "url" starting with "http" counts as success; anything else moves on to the
            // next source.
            return (!url.isEmpty() && url.startsWith("http")) ? url : null;
        } catch (Exception e) { return null; }
    }

    private static String fromMeting(Song s) {
        try {
            String u = "https://api.injahow.cn/meting/?type=url&id=" + s.id;
            return Http.headAudio(u);
        } catch (Exception e) { return null; }
    }

    private static String fromOuter(Song s) {
        try {
            String u = "https://music.163.com/song/media/outer/url?id=" + s.id + ".mp3";
            return Http.headAudio(u);
        } catch (Exception e) { return null; }
    }

    /** 自定义接口：POST {apiBase}/netease，body 为 {action,source,type,info}；
     *  要求 code 为 200，data 为直链或含 url 的对象。失败/无效返回 null。 */
    private static String fromCustom(Song s, String apiBase) {
        try {
            String base = apiBase.endsWith("/") ? apiBase : apiBase + "/";
            JsonObject info = new JsonObject();
            // The id goes out as a number and again as a string under songmid and hash.
            info.addProperty("id", s.id);
            info.addProperty("songmid", String.valueOf(s.id));
            info.addProperty("hash", String.valueOf(s.id));
            info.addProperty("name", s.name);
            info.addProperty("singer", s.artist);
            info.addProperty("source", "netease");
            JsonObject body = new JsonObject();
            body.addProperty("action", "musicUrl");
            body.addProperty("source", "netease");
            body.addProperty("type", "320k");
            body.add("info", info);
            RequestBody rb = RequestBody.create(
                    body.toString(), MediaType.parse("application/json; charset=utf-8"));
            // No Referer is sent to the custom endpoint.
            String out = Http.post(base + "netease", rb, null);
            if (out == null || out.trim().isEmpty()) return null;
            JsonObject root = JsonParser.parseString(out.trim()).getAsJsonObject();
            // A missing or non-numeric code reads as 0 and fails this check.
            if ((int) Song.num(root, "code") != 200) return null;
            JsonElement data = root.get("data");
            if (data == null || data.isJsonNull()) return null;
            if (data.isJsonObject()) {
                String url = Song.str(data.getAsJsonObject(), "url");
                return (!url.isEmpty() && url.startsWith("http")) ? url : null;
            } else if (data.isJsonPrimitive()) {
                // A primitive data must itself be the link.
                String v = data.getAsString();
                return v.startsWith("http") ? v : null;
            }
            return null;
        } catch (Exception e) { return null; }
    }

    /**
     * Null when the key is missing or not an object, so callers need a single null check.
     */
    private static JsonObject obj(JsonObject o, String k) {
        if (o == null || !o.has(k)) return null;
        JsonElement e = o.get(k);
        return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : null;
    }

    /**
     * Same contract for arrays.
     */
    private static JsonArray arr(JsonObject o, String k) {
        if (o == null || !o.has(k)) return null;
        JsonElement e = o.get(k);
        return (e != null && e.isJsonArray()) ? e.getAsJsonArray() : null;
    }

    /** 自诊断：分别测试各数据源和取链出口，每项一行结果。 */
    public static List<String> diagnose() {
        // Each step is timed separately and adds one line; failures are caught per step, so later
        // checks still run.
        List<String> out = new ArrayList<>();
        long t;
        Song s = null;
        // ① 网易搜索（云搜）
        t = System.currentTimeMillis();
        try {
            List<Song> r = searchCloud("周杰伦", 3);
            // The first search hit feeds the three link tests below.
            if (!r.isEmpty()) { s = r.get(0); out.add("OK 网易搜索 · " + (System.currentTimeMillis() - t) + "ms"); }
            else throw new Exception("无结果");
        } catch (Exception e) { out.add("FAIL 网易搜索 · " + shortErr(e)); }
        // ② 网易榜单
        t = System.currentTimeMillis();
        try {
            List<Playlist> r = toplists();
            if (!r.isEmpty()) out.add("OK 网易榜单 · " + (System.currentTimeMillis() - t) + "ms");
            else throw new Exception("无结果");
        } catch (Exception e) { out.add("FAIL 网易榜单 · " + shortErr(e)); }
        // 用一首歌测三个音频出口（搜索没出结果时用固定 ID）
        if (s == null) { s = new Song(); s.id = 210049; s.name = "测试"; }
        // ③ 聚合取链（gdstudio）
        t = System.currentTimeMillis();
        String gd = fromGd(s);
        out.add(gd != null ? ("OK 聚合取链(主) · " + (System.currentTimeMillis() - t) + "ms")
                : "FAIL 聚合取链(主) · 无地址");
        // ④ injahow meting 兜底
        t = System.currentTimeMillis();
        String mt = fromMeting(s);
        out.add(mt != null ? ("OK 备用取链 · " + (System.currentTimeMillis() - t) + "ms")
                : "FAIL 备用取链 · 无地址");
        // ⑤ 网易官方直链
        t = System.currentTimeMillis();
        String ot = fromOuter(s);
        out.add(ot != null ? ("OK 官方直链 · " + (System.currentTimeMillis() - t) + "ms")
                : "FAIL 官方直链 · 无地址");
        return out;
    }

    /**
     * Cuts the message to 40 chars; the class name stands in when there is none.
     */
    private static String shortErr(Exception e) {
        String m = e.getMessage();
        if (m == null) return e.getClass().getSimpleName();
        return m.length() > 40 ? m.substring(0, 40) : m;
    }
}
