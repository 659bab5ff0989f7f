package com.cytator.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;

/** 歌曲。 */
public class Song implements Serializable {
    public long id;
    public String name = "";
    public String artist = "";
    public String album = "";
    public String cover = "";       // 封面 URL
    public long duration = 0;
    public String source = "netease";

    /** 取字符串，安全兜底（容忍 null/缺失/非原始类型）。 */
    public static String str(JsonObject o, String k) {
        // Returns "" for a null object, a missing or JSON-null key, or a value getAsString
        // rejects.
        if (o == null) return "";
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return "";
        try { return e.getAsString(); } catch (Exception ex) { return ""; }
    }

    /** 取长整型，安全兜底。 */
    public static long num(JsonObject o, String k) {
        // Returns 0 in the same cases and for text that does not parse as a long.
        if (o == null) return 0L;
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return 0L;
        try { return e.getAsLong(); } catch (Exception ex) { return 0L; }
    }

    /** 从网易搜索接口解析一首歌。 */
    public static Song fromSearch(JsonObject o) {
        Song s = new Song();
        s.id = num(o, "id");
        s.name = str(o, "name");
        s.duration = num(o, "dt");
        // 专辑：可能是对象 al，也可能字段缺失
        JsonObject al = (o.has("al") && o.get("al").isJsonObject()) ? o.getAsJsonObject("al") : null;
        if (al != null) {
            s.album = str(al, "name");
            s.cover = https(str(al, "picUrl"));
        }
        // 歌手：优先 ar，退到 artists
        s.artist = joinArtists(o, "ar");
        if (s.artist.isEmpty()) s.artist = joinArtists(o, "artists");
        return s;
    }

    /** 从 track 对象解析（榜单详情、旧搜索接口）。 */
    public static Song fromTrack(JsonObject o) {
        // Prefers the track field names (duration, album, artists) and falls back to the search
        // ones (dt, al, ar).
        Song s = new Song();
        s.id = num(o, "id");
        s.name = str(o, "name");
        s.duration = num(o, "duration");
        if (s.duration == 0) s.duration = num(o, "dt");
        JsonObject al = (o.has("album") && o.get("album").isJsonObject()) ? o.getAsJsonObject("album")
                : (o.has("al") && o.get("al").isJsonObject()) ? o.getAsJsonObject("al") : null;
        if (al != null) {
            s.album = str(al, "name");
            String pic = str(al, "picUrl");
            if (pic.isEmpty()) pic = str(al, "blurPicUrl");
            s.cover = https(pic);
        }
        s.artist = joinArtists(o, "artists");
        if (s.artist.isEmpty()) s.artist = joinArtists(o, "ar");
        return s;
    }

    /**
     * Joins non-empty names with "/", skipping non-object items, e.g.
     * [{name:A},{name:""},{name:B}] gives "A/B"; "" when the key is absent or not an array.
     */
    private static String joinArtists(JsonObject o, String key) {
        if (o == null || !o.has(key)) return "";
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) return "";
        JsonArray a = e.getAsJsonArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.size(); i++) {
            JsonElement x = a.get(i);
            if (x == null || !x.isJsonObject()) continue;
            String nm = str(x.getAsJsonObject(), "name");
            if (nm.isEmpty()) continue;
            if (sb.length() > 0) sb.append("/");
            sb.append(nm);
        }
        return sb.toString();
    }

    public static String https(String url) {
        if (url == null) return "";
        return url.startsWith("http://") ? ("https://" + url.substring(7)) : url;
    }

    public String subtitle() {
        String a = artist == null ? "" : artist, b = album == null ? "" : album;
        if (b.isEmpty()) return a;
        if (a.isEmpty()) return b;
        return a + " · " + b;
    }

    /** 文件名（去掉非法字符）。 */
    public String fileName() {
        // Replaces \ / : * ? " < > | with "_", e.g. name "A/B", artist "C" gives "A_B - C", then
        // cuts to 80 chars.
        String n = (name + " - " + artist).replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (n.length() > 80) n = n.substring(0, 80);
        return n.isEmpty() ? "cytator_" + id : n;
    }
}
