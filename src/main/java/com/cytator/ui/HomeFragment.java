/*
 * Builds the home tab: a horizontal row of up to six chart playlists, a featured playlist whose
 * first eight songs are listed under a hero image, and buttons that search a mood keyword and play
 * the results. onCreateView first paints the HomeData JSON that Store cached last time. The first
 * onResume then starts a background fetch whose result replaces the screen and is written back to
 * that cache. Network work runs on plain threads and returns through runOnUiThread after an
 * isAdded check. heroSongs and shownLists hold the last applied data for the play-all, shuffle and
 * playlist-square actions.
 */
package com.cytator.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytator.R;
import com.cytator.data.Store;
import com.cytator.model.Playlist;
import com.cytator.model.Song;
import com.cytator.net.MusicApi;
import com.cytator.player.PlayerManager;
import com.cytator.util.Img;
import com.cytator.util.SongRow;
import com.cytator.util.Ui;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class HomeFragment extends Fragment {

    /** 主打推荐用的歌单 ID */
    private static final long HOT_LIST = 3778678L;
    /** 随机换口味用的关键词池 */
    private static final String[] MOOD_WORDS = {"华语流行", "轻音乐", "民谣", "粤语经典", "治愈系", "钢琴曲", "深夜电台", "夏日"};

    /** 首页本地缓存：打开 App 先显示上次的内容，再拉新的 */
    public static class HomeData {
        public List<Playlist> lists = new ArrayList<>(); // 并列推荐歌单
        public Playlist hot;                              // 主打推荐歌单
        public long savedAt;
    }

    private PlaylistAdapter pAdapter;
    private RecyclerView playlistView;
    private LinearLayout songsBox;
    private TextView heroSub;
    private ImageView heroImg;

    /**
     * Holds the full song list of the featured playlist, not just the eight rows shown; play-all
     * and shuffle draw from it.
     */
    private final List<Song> heroSongs = new ArrayList<>();
    private final List<Playlist> shownLists = new ArrayList<>(); // 并列推荐歌单缓存，给「歌单广场」用
    private Playlist heroPlaylist;          // 主打歌单本身，供「查看完整歌单」用
    /**
     * Set when a load starts, not when it succeeds, so a failed fetch is not repeated on later
     * resumes; only the refresh icon fetches again.
     */
    private boolean loaded = false;
    private boolean freshShown = false;     // 这次打开是否已经显示过刚拉到的新内容
    private final Random random = new Random();

    private final Gson gson = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        ((ImageView) root.findViewById(R.id.mood_1_img)).setImageResource(R.drawable.mood1);
        ((ImageView) root.findViewById(R.id.mood_2_img)).setImageResource(R.drawable.mood2);
        heroImg = root.findViewById(R.id.home_hero_img);
        heroImg.setImageResource(R.drawable.hero);

        playlistView = root.findViewById(R.id.home_playlists);
        songsBox = root.findViewById(R.id.home_songs);
        heroSub = root.findViewById(R.id.hero_sub);

        TextView heroDate = root.findViewById(R.id.hero_date);
        heroDate.setText(new SimpleDateFormat("M月d日", Locale.CHINA).format(new Date()) + " · 为你挑选");

        playlistView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        // Tapping a card opens the detail page through openPlaylist, the same path used by the
        // hero link and the playlist dialog.
        pAdapter = new PlaylistAdapter(this::openPlaylist);
        playlistView.setAdapter(pAdapter);

        // 右上角耳机：进播放页
        root.findViewById(R.id.home_headset).setOnClickListener(v ->
                startActivity(new Intent(getContext(), PlayerActivity.class)));
        // 主打推荐：播放全部
        root.findViewById(R.id.hero_play).setOnClickListener(v -> {
            PlayerManager pm = PlayerManager.get();
            // Plays the whole featured list from index 0, not only the eight rows on screen.
            if (pm != null && !heroSongs.isEmpty()) pm.play(heroSongs, 0);
        });
        // 查看完整歌单（主打）：跳进主打歌单详情页
        root.findViewById(R.id.hero_more).setOnClickListener(v -> {
            if (heroPlaylist != null) openPlaylist(heroPlaylist);
        });
        // 歌单广场：弹窗列出所有并列推荐歌单，点哪个进哪个
        root.findViewById(R.id.home_all_playlist).setOnClickListener(v -> showAllPlaylists());

        // 随机换口味：用随机关键词搜一批播放
        root.findViewById(R.id.home_random).setOnClickListener(v -> playKeyword(randomWord()));
        // 心情卡片：按对应关键词搜一批播放
        root.findViewById(R.id.mood_1).setOnClickListener(v -> playKeyword("民谣"));
        root.findViewById(R.id.mood_2).setOnClickListener(v -> playKeyword("轻音乐"));
        // The text refresh button starts random keyword playback; only the icon beside it
        // reshuffles or reloads the featured rows.
        root.findViewById(R.id.home_refresh).setOnClickListener(v -> playKeyword(randomWord()));
        // For example, 30 held songs give a random new eight, while 5 songs trigger load(true) on
        // a background thread.
        root.findViewById(R.id.home_refresh_icon).setOnClickListener(v -> {
            // 手上的歌够多就洗牌换一批，否则重新拉取
            if (heroSongs.size() > 6) shuffleShow();
            else load(true);
        });

        showCache();   // 先显示上次缓存的内容，onResume 里再拉新的替换
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!loaded) load(false);   // 还没拉过就拉一次
    }

    /** 随机挑一个换口味关键词 */
    private String randomWord() {
        return MOOD_WORDS[random.nextInt(MOOD_WORDS.length)];
    }

    /** 主打推荐随机换一批：在现有的歌里洗牌取 8 首 */
    private void shuffleShow() {
        // Shuffles a copy so heroSongs keeps its order for play-all; the sublist is copied again
        // before rendering.
        List<Song> pool = new ArrayList<>(heroSongs);
        Collections.shuffle(pool);
        renderRows(new ArrayList<>(pool.subList(0, Math.min(8, pool.size()))));
    }

    /** 从本地缓存显示上次的内容，没有就什么都不显示（等 load 拉回来） */
    private void showCache() {
        String json = Store.homeCache(requireContext());
        // A missing or empty cache leaves the sections blank, and malformed JSON is swallowed the
        // same way.
        if (json == null || json.isEmpty()) return;
        try {
            HomeData data = gson.fromJson(json, HomeData.class);
            if (data != null) apply(data, true);
        } catch (Exception ignored) {}
    }

    private void load(boolean force) {
        loaded = true;
        new Thread(() -> {
            HomeData data = new HomeData();
            // 并列推荐歌单：官方榜单，跳过主打歌单，最多 6 个
            try {
                // Keeps at most six entries and skips HOT_LIST so the featured playlist is not
                // repeated in the row; a failure midway keeps those already added.
                for (Playlist p : MusicApi.toplists()) {
                    if (p.id == HOT_LIST) continue;
                    data.lists.add(p);
                    if (data.lists.size() >= 6) break;
                }
            } catch (Exception ignored) {}
            // 主打推荐歌单
            try {
                Playlist hot = MusicApi.playlist(HOT_LIST);
                // A featured playlist with no songs counts as missing, so apply leaves whatever
                // hero content was already shown.
                if (hot != null && hot.songs != null && !hot.songs.isEmpty()) data.hot = hot;
            } catch (Exception ignored) {}
            // The fragment may have been detached while the requests ran; requireActivity would
            // throw then, so the result is dropped.
            if (!isAdded()) return;
            requireActivity().runOnUiThread(() -> {
                // 一个也没拿到：别清空页面，提示一下就算了
                if (data.lists.isEmpty() && data.hot == null) {
                    Ui.toast(getContext(), "网络不太好，点右上角刷新重试");
                    return;
                }
                // apply runs before caching, so the screen updates even if serialising the result
                // fails.
                freshShown = true;
                apply(data, false);
                // 把这次结果存到本地缓存，主打歌单最多存 30 首
                try {
                    HomeData save = new HomeData();
                    save.lists = data.lists;
                    if (data.hot != null) {
                        save.hot = data.hot;
                        // Caps the cached copy at 30 songs; for example, a 100-song playlist is
                        // stored as its first 30.
                        if (save.hot.songs != null && save.hot.songs.size() > 30) save.hot.songs = new ArrayList<>(save.hot.songs.subList(0, 30));
                    }
                    Store.setHomeCache(requireContext(), gson.toJson(save));
                } catch (Exception ignored) {}
            });
        }).start();
    }

    /** 把一份首页数据渲染出来：并列歌单 + 主打推荐前 8 首 */
    private void apply(HomeData data, boolean fromCache) {
        // A null or empty part leaves its section untouched, so a partial fetch replaces only what
        // it got.
        if (data.lists != null && !data.lists.isEmpty()) {
            shownLists.clear(); shownLists.addAll(data.lists);
            pAdapter.submit(data.lists);
        }
        if (data.hot != null && data.hot.songs != null && !data.hot.songs.isEmpty()) {
            heroPlaylist = data.hot;
            heroSongs.clear(); heroSongs.addAll(data.hot.songs);
            // count comes from the playlist and can exceed the songs held, since cached playlists
            // are cut to 30 songs.
            heroSub.setText(data.hot.count + "首，遇见熟悉与新鲜");
            // 列表只摆前 8 首，完整的点「查看完整歌单」
            renderRows(new ArrayList<>(heroSongs.subList(0, Math.min(8, heroSongs.size()))));
            // 主打推荐用歌单封面当背景
            Img.load(heroImg, data.hot.cover, R.drawable.hero);
        }
    }

    /** 把一批歌逐行摆进列表（每次清空重摆） */
    private void renderRows(List<Song> songs) {
        if (songsBox == null) return;
        songsBox.removeAllViews();
        for (int i = 0; i < songs.size(); i++) {
            View row = SongRow.build(songsBox, songs.get(i), i, new ArrayList<>(songs));
            songsBox.addView(row);
        }
    }

    /** 歌单广场：弹窗列出所有并列推荐歌单，选一个直接打开 */
    private void showAllPlaylists() {
        // shownLists is filled only by apply, from the cache or a fetch, so the dialog waits for
        // one of them.
        if (shownLists.isEmpty()) { Ui.toast(getContext(), "歌单还在加载，稍等一下"); return; }
        final String[] names = new String[shownLists.size()];
        for (int i = 0; i < shownLists.size(); i++) names[i] = shownLists.get(i).name;
        new AlertDialog.Builder(requireActivity())
                .setTitle("歌单广场")
                .setItems(names, (d, which) -> openPlaylist(shownLists.get(which)))
                .setNegativeButton("关闭", null)
                .show();
    }

    /** 按关键词搜 25 首并从第一首开始播放 */
    private void playKeyword(String keyword) {
        Ui.toast(getContext(), "正在挑选「" + keyword + "」…");
        new Thread(() -> {
            List<Song> songs = new ArrayList<>();
            // A failed search leaves the empty list, which the UI thread reports the same way as
            // no results.
            try { songs = MusicApi.search(keyword, 25); } catch (Exception ignored) {}
            if (!isAdded()) return;
            final List<Song> result = songs;
            requireActivity().runOnUiThread(() -> {
                PlayerManager pm = PlayerManager.get();
                if (result.isEmpty()) Ui.toast(getContext(), "没找到相关歌曲，换个词试试");
                else if (pm != null) pm.play(result, 0);
            });
        }).start();
    }

    private void openPlaylist(Playlist p) {
        Intent it = new Intent(getContext(), PlaylistActivity.class);
        // The detail page receives only the id, name and cover, not any song list.
        it.putExtra("id", p.id);
        it.putExtra("name", p.name);
        it.putExtra("cover", p.cover);
        startActivity(it);
    }
}
