/*
 * Drives the full-screen player from the shared PlayerManager instance, which may be absent, so
 * every action first checks PlayerManager.get() for null. While the activity is started, it is
 * registered as a listener for song and play-state changes, and a main-thread ticker refreshes the
 * position every 500 ms; onStop undoes both. The seek bar works in per-mille of the track
 * duration. A dragging flag keeps the ticker from fighting the user's thumb.
 */
package com.cytator.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cytator.R;
import com.cytator.download.Downloader;
import com.cytator.model.Song;
import com.cytator.player.PlayerManager;
import com.cytator.util.Img;
import com.cytator.util.Ui;

import java.util.List;

/** 全屏完整播放页。 */
public class PlayerActivity extends AppCompatActivity implements PlayerManager.Listener {

    private ImageView cover, placeholder, play;
    private TextView  title, artist, timeNow, timeTotal;
    private SeekBar   seek;

    /**
     * True between touch start and touch stop on the seek bar. While it is set, updateProgress
     * leaves the bar and the elapsed-time label alone.
     */
    private boolean dragging = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 500 ms on the main looper, so it keeps running until its callbacks are
     * removed in onStop.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            updateProgress();
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_player);

        cover       = findViewById(R.id.p_cover);
        placeholder = findViewById(R.id.p_placeholder);
        play        = findViewById(R.id.p_play);
        title       = findViewById(R.id.p_title);
        artist      = findViewById(R.id.p_artist);
        timeNow     = findViewById(R.id.p_time_now);
        timeTotal   = findViewById(R.id.p_time_total);
        seek        = findViewById(R.id.p_seek);

        // 封面边长取 286dp 与屏宽 74% 中较小者
        View wrap = findViewById(R.id.p_cover_wrap);
        // Example: a 1080 px wide screen at density 3 gives 858 px for 286dp and a cap of 799, so
        // the cover box becomes 799 by 799 px.
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int px = (int) (286 * getResources().getDisplayMetrics().density);
        int cap = (int) (screenW * 0.74);
        int sz  = Math.min(px, cap);
        ViewGroup.LayoutParams lp = wrap.getLayoutParams();
        lp.width = sz; lp.height = sz;
        wrap.setLayoutParams(lp);

        findViewById(R.id.p_back).setOnClickListener(v -> finish());
        findViewById(R.id.p_play_btn).setOnClickListener(v -> {
            PlayerManager pm = PlayerManager.get();
            if (pm != null) pm.toggle();
        });
        findViewById(R.id.p_prev).setOnClickListener(v -> {
            PlayerManager pm = PlayerManager.get();
            if (pm != null) pm.prev();
        });
        findViewById(R.id.p_next).setOnClickListener(v -> {
            PlayerManager pm = PlayerManager.get();
            if (pm != null) pm.next(false);
        });
        findViewById(R.id.p_download).setOnClickListener(v -> {
            // Both the download and the more buttons do nothing when no manager exists or no song
            // is current.
            Song song = PlayerManager.get() == null ? null : PlayerManager.get().current();
            if (song != null) Downloader.download(this, song);
        });
        findViewById(R.id.p_queue).setOnClickListener(v -> showQueue());
        findViewById(R.id.p_more).setOnClickListener(v -> {
            Song song = PlayerManager.get() == null ? null : PlayerManager.get().current();
            if (song != null) Ui.songMenu(this, song);
        });

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                PlayerManager pm = PlayerManager.get();
                // Only user drags update the label, mapping progress back to time. With duration
                // 200000 and progress 250 it shows the time for 50000, before any seek has
                // happened.
                if (fromUser && pm != null) timeNow.setText(Ui.time(pm.duration() * p / 1000));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                PlayerManager pm = PlayerManager.get();
                if (pm == null) return;
                // The seek is issued only when the finger lifts, so moving the thumb does not seek
                // on every change.
                pm.seekTo(pm.duration() * sb.getProgress() / 1000);
                dragging = false;
            }
        });
    }

    /** 弹出「播放队列」列表，点哪一首就跳到哪。 */
    private void showQueue() {
        PlayerManager pm = PlayerManager.get();
        if (pm == null) return;
        List<Song> q = pm.queue();
        if (q.isEmpty()) { Ui.toast(this, "播放队列是空的"); return; }
        String[] labels = new String[q.size()];
        for (int i = 0; i < q.size(); i++) {
            Song x = q.get(i);
            // The entry at the manager's current index gets a play marker. Label positions match
            // queue positions, so the tapped index w goes straight to playAt.
            labels[i] = (i == pm.index() ? "▶ " : "") + x.name + " - " + x.artist;
        }
        new AlertDialog.Builder(this)
                .setTitle("播放队列（" + q.size() + "）")
                .setItems(labels, (d, w) -> pm.playAt(w))
                .setNegativeButton("关闭", null)
                .show();
    }

    @Override protected void onStart() {
        super.onStart();
        PlayerManager pm = PlayerManager.get();
        if (pm != null) {
            // Registering and then pushing the current song and play state right away makes the
            // screen correct without waiting for the next callback.
            pm.addListener(this);
            onSongChanged(pm.current());
            onPlayStateChanged(pm.isPlaying(), pm.isLoading());
        }
        // Starts the ticker. onStop removes it and the listener, so no updates reach the activity
        // while it is stopped.
        handler.post(ticker);
    }

    @Override protected void onStop() {
        super.onStop();
        handler.removeCallbacks(ticker);
        PlayerManager pm = PlayerManager.get();
        if (pm != null) pm.removeListener(this);
    }

    private void updateProgress() {
        PlayerManager pm = PlayerManager.get();
        if (pm == null) return;
        long p = pm.position(), d = pm.duration();
        if (!dragging) {
            // The d > 0 check avoids dividing by zero before a duration is known. Position 50000
            // of 200000 gives progress 250.
            if (d > 0) seek.setProgress((int) (p * 1000 / d));
            timeNow.setText(Ui.time(p));
        }
        // The total time is refreshed even while dragging; only the moving values are held back.
        timeTotal.setText(Ui.time(d));
    }

    @Override public void onSongChanged(Song song) {
        // With no song, the title and artist show idle text, and the cover, seek bar and elapsed
        // time keep their previous values.
        if (song == null) {
            title.setText("未在播放");
            artist.setText("大豆音乐");
            return;
        }
        title.setText(song.name);
        artist.setText(song.artist);
        // Without a cover address the placeholder view is shown, and with one it is hidden.
        // Img.load always gets the ic_music fallback.
        boolean hasCover = song.cover != null && !song.cover.isEmpty();
        Img.load(cover, song.cover, R.drawable.ic_music);
        if (placeholder != null) placeholder.setVisibility(hasCover ? View.GONE : View.VISIBLE);
        // Progress and elapsed time are reset so the previous track's values do not linger until
        // the next tick.
        seek.setProgress(0);
        timeNow.setText("00:00");
    }

    @Override public void onPlayStateChanged(boolean playing, boolean loading) {
        play.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        // The play icon is dimmed to half opacity while loading.
        play.setAlpha(loading ? 0.5f : 1f);
    }

    @Override public void onMessage(String msg) { Ui.toast(this, msg); }
}
