/*
 * Shows a song list in one of two modes, chosen by the launching intent. History mode fills the
 * adapter straight from Store. Otherwise the playlist with the given id is fetched on a worker
 * thread and applied on the main thread. Tapping a row or the play-all button hands a copy of the
 * adapter's current list to PlayerManager along with the start index.
 */
package com.cytator.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytator.R;
import com.cytator.data.Store;
import com.cytator.model.Playlist;
import com.cytator.model.Song;
import com.cytator.net.MusicApi;
import com.cytator.player.PlayerManager;
import com.cytator.util.Img;

import java.util.ArrayList;
import java.util.List;

/** 歌单页：显示歌单里的歌曲，点哪一首就从这一首开始播放整张歌单。 */
public class PlaylistActivity extends AppCompatActivity {

    private long   playlistId;
    private String name;
    /**
     * Set when the mode extra equals "history"; in that case playlistId is never used.
     */
    private boolean historyMode;
    private SongAdapter adapter;
    private TextView title, desc;
    private ImageView cover;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_playlist);

        Intent it = getIntent();
        // Defaults to 0 when no id extra is given, as happens when the history screen is opened.
        playlistId  = it.getLongExtra("id", 0);
        name        = it.getStringExtra("name");
        String pic  = it.getStringExtra("cover");
        historyMode = "history".equals(it.getStringExtra("mode"));

        title = findViewById(R.id.pl_big_name);
        desc  = findViewById(R.id.pl_big_desc);
        cover = findViewById(R.id.pl_big_cover);
        TextView bar = findViewById(R.id.pl_bar_title);
        if (name != null) { bar.setText(name); title.setText(name); }
        Img.load(cover, pic, R.drawable.ic_music);

        findViewById(R.id.pl_back).setOnClickListener(v -> finish());

        // The list is copied so the player's queue is separate from the adapter's list. pos is the
        // tapped row's index in that list.
        adapter = new SongAdapter((pos, song) ->
                PlayerManager.get().play(new ArrayList<>(adapter.items()), pos));
        RecyclerView rv = findViewById(R.id.pl_songs);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        findViewById(R.id.pl_play_all).setOnClickListener(v -> {
            if (!adapter.items().isEmpty()) PlayerManager.get().play(new ArrayList<>(adapter.items()), 0);
        });

        if (historyMode) {
            List<Song> hist = Store.history(this);
            adapter.submit(hist);
            desc.setText(hist.size() + " 首 · 最近播放");
            // When the launcher supplied no cover, the cover of the first history entry is used
            // instead.
            if (!hist.isEmpty() && (pic == null || pic.isEmpty())) {
                Img.load(cover, hist.get(0).cover, R.drawable.ic_music);
            }
        } else {
            load(playlistId);
        }
    }

    private void load(long id) {
        desc.setText("正在加载…");
        new Thread(() -> {
            Playlist p = null;
            // Any exception leaves p null. A null result and one with no songs both show the same
            // failure text.
            try { p = MusicApi.playlist(id); } catch (Exception ignore) { }
            final Playlist fp = p;
            runOnUiThread(() -> {
                if (fp == null || fp.songs.isEmpty()) {
                    desc.setText("加载失败，请返回重试");
                    return;
                }
                title.setText(fp.name);
                // A null description is shown as empty text after the song count.
                desc.setText(fp.count + " 首 · " + (fp.desc == null ? "" : fp.desc));
                Img.load(cover, fp.cover, R.drawable.ic_music);
                adapter.submit(fp.songs);
            });
        }).start();
    }
}
