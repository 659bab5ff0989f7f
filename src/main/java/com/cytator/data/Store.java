package com.cytator.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.cytator.model.Song;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** 简单本地存储：当前聚合接口、首页缓存、播放历史。 */
public final class Store {
    private static final String SP = "cytator_store";
    private static final Gson GSON = new Gson();

    /**
     * Uses the application context so every caller reads and writes the same prefs file.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    public static String sourceApi(Context c) { return sp(c).getString("source_api", ""); }
    public static void setSourceApi(Context c, String v) { sp(c).edit().putString("source_api", v).apply(); }

    public static String homeCache(Context c) { return sp(c).getString("home_cache", ""); }
    public static void setHomeCache(Context c, String json) { sp(c).edit().putString("home_cache", json).apply(); }

    /**
     * Never returns null: a missing key, "null" or unparsable JSON all yield a new empty list.
     */
    public static List<Song> history(Context c) {
        String s = sp(c).getString("history", "[]");
        try {
            Type t = new TypeToken<List<Song>>() {}.getType();
            List<Song> list = GSON.fromJson(s, t);
            return list == null ? new ArrayList<>() : list;
        } catch (Exception e) { return new ArrayList<>(); }
    }

    /**
     * Moves the song to the front, dropping older entries with the same id, and keeps only the
     * newest 50.
     */
    public static void addHistory(Context c, Song song) {
        List<Song> list = history(c);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).id == song.id) list.remove(i);
        }
        list.add(0, song);
        while (list.size() > 50) list.remove(list.size() - 1);
        sp(c).edit().putString("history", GSON.toJson(list)).apply();
    }
}
