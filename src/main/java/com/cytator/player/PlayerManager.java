/*
 * Drives one app-wide playback queue: load() looks up a song's stream address on a background
 * thread, then, back on the main thread, starts ExoPlayer with fixed request headers. If ExoPlayer
 * errors, cannot be built or stalls for 12 seconds, the same address is replayed through the
 * platform MediaPlayer. When both engines fail or no address is found, onAllFailed reports a
 * message and may skip ahead. Every load bumps the shared token, so each later asynchronous result
 * or timer checks it and drops itself once a newer load has begun, while mpMode picks which engine
 * the query and control methods talk to.
 */
package com.cytator.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.cytator.data.Store;
import com.cytator.model.Song;
import com.cytator.net.MusicApi;
import com.cytator.service.MusicService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局唯一的播放核心。
 *
 * 采用"双引擎 + 降级链"：
 *   1) 优先 ExoPlayer（指定 Referer/UA）
 *   2) Exo 报错或超时 → 系统 MediaPlayer 直连同一 URL 兜底
 *   3) 还不行 → 当前曲跳过，继续播下一首
 */
public final class PlayerManager {

    private static final String TAG = "PlayerManager";

    /**
     * Callbacks receive song, state and message events; an exception thrown by one listener is
     * swallowed, so the others still get the event.
     */
    public interface Listener {
        void onSongChanged(Song song);
        void onPlayStateChanged(boolean playing, boolean loading);
        void onMessage(String message);
    }

    private static PlayerManager sInstance;

    /**
     * Only the first call creates the instance and keeps the application context, so later calls
     * are ignored; get() returns null until init has run.
     */
    public static void init(Context ctx) {
        if (sInstance == null) sInstance = new PlayerManager(ctx.getApplicationContext());
    }

    public static PlayerManager get() {
        return sInstance;
    }

    private final Context app;
    private ExoPlayer player;
    private MediaPlayer mp;
    /**
     * True once the current song has moved to MediaPlayer; load() resets it, and switchToFallback
     * uses it to tell a second failure from the first.
     */
    private boolean mpMode = false;

    private final List<Song> queue = new ArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single worker thread, so address lookups run one at a time in the order load() submits
     * them, and each hands its result back through main.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Position in queue; -1 means nothing is chosen, which makes current() return null.
     */
    private int index = -1;
    private boolean loading = false;
    /**
     * Address of the song being loaded, kept so the fallback engine can reuse it; it stays null
     * until a lookup succeeds, and switchToFallback treats null as an invalid address.
     */
    private String currentUrl;
    private int token = 0; // 每次发起新加载自增，用于丢弃过期结果
    private int errorStreak = 0; // 连续失败计数，避免死循环

    // Exo 创建失败后置为 true，之后不再尝试 Exo，只走 MediaPlayer
    private boolean playerFailed = false;

    private PlayerManager(Context ctx) {
        this.app = ctx;
        // 真正的播放引擎延迟到第一次播放时再创建（ensurePlayer）
    }

    /**
     * 惰性创建 ExoPlayer。
     * 创建失败会置 playerFailed，之后只走 MediaPlayer。
     */
    private synchronized void ensurePlayer() {
        // Returns at once if an engine exists or a build already failed, so a failed build is
        // never retried.
        if (player != null || playerFailed) return;
        try {
            // A fixed Referer and browser user agent go with every request; playMp sends the same
            // pair, so both engines fetch the address the same way.
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", "https://music.163.com/");
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent("Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 "
                            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(15000)
                    .setReadTimeoutMs(25000)
                    .setDefaultRequestProperties(headers);

            player = new ExoPlayer.Builder(app)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
                    .build();

            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build();
            // The true argument lets ExoPlayer manage audio focus itself.
            player.setAudioAttributes(attr, true);

            player.addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // Reaching real playback clears the consecutive-failure count, so later
                    // failures count from zero.
                    if (isPlaying) errorStreak = 0;
                    dispatchState();
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY) {
                        loading = false;
                        dispatchState();
                    } else if (state == Player.STATE_ENDED) {
                        // The end of a track advances the queue; next wraps to index 0 after the
                        // last song, so the queue repeats.
                        next(true);
                    } else if (state == Player.STATE_BUFFERING) {
                        loading = true;
                        dispatchState();
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    Log.w(TAG, "exo error " + error.errorCode, error);
                    // Once the song is on MediaPlayer, ExoPlayer errors are ignored so they cannot
                    // trigger a second switch that would report the song as failed.
                    if (mpMode) return; // 已经走兜底了，别再折腾
                    loading = false;
                    dispatchState();
                    switchToFallback();
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "exo init failed, use MediaPlayer", t);
            // Clearing player makes every later player == null check route to MediaPlayer.
            player = null;
            playerFailed = true; // 真的失败了才标记，后续只走 MediaPlayer
        }
    }

    // ------------------------------------------------------------------
    // 监听
    // ------------------------------------------------------------------

    public void addListener(Listener l) {
        // Skips null and duplicates, so a listener is called once per event; the copy-on-write
        // list lets dispatch iterate while listeners remove themselves.
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    private void dispatchState() {
        // Both flags are read once before the loop, so every listener sees the same pair.
        boolean p = isPlaying();
        boolean ld = loading;
        for (Listener l : listeners) {
            try { l.onPlayStateChanged(p, ld); } catch (Exception ignored) {}
        }
    }

    private void dispatchSong() {
        Song s = current();
        for (Listener l : listeners) {
            try { l.onSongChanged(s); } catch (Exception ignored) {}
        }
    }

    private void dispatchMessage(String msg) {
        for (Listener l : listeners) {
            try { l.onMessage(msg); } catch (Exception ignored) {}
        }
    }

    // ------------------------------------------------------------------
    // 查询
    // ------------------------------------------------------------------

    public List<Song> queue() {
        // Returns the live list, not a copy, so changes made through it alter what next, prev and
        // playAt step over.
        return queue;
    }

    public int index() {
        return index;
    }

    public Song current() {
        if (index >= 0 && index < queue.size()) return queue.get(index);
        return null;
    }

    public boolean isPlaying() {
        try {
            // Asks whichever engine mpMode selects; an exception from an engine in a bad state
            // reads as not playing.
            if (mpMode && mp != null) return mp.isPlaying();
            return player != null && player.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isLoading() {
        return loading;
    }

    // ------------------------------------------------------------------
    // 播放控制
    // ------------------------------------------------------------------

    public void play(List<Song> songs, int startIndex) {
        if (songs == null || songs.isEmpty()) return;
        queue.clear();
        queue.addAll(songs);
        // Clamps the start index into the list: with 5 songs, 7 becomes 4 and -3 becomes 0.
        index = Math.max(0, Math.min(startIndex, queue.size() - 1));
        errorStreak = 0;
        load();
    }

    public void playSingle(Song song) {
        List<Song> one = new ArrayList<>();
        one.add(song);
        play(one, 0);
    }

    public void playAt(int i) {
        if (i >= 0 && i < queue.size()) {
            index = i;
            load();
        }
    }

    private void load() {
        final Song song = current();
        if (song == null) return;

        // Both engines are stopped and the old address is dropped before the lookup, so the
        // previous song goes silent and a failure cannot fall back to its address.
        loading = true;
        currentUrl = null;
        mpMode = false;
        stopMp();
        if (player != null) player.stop();
        dispatchSong();
        dispatchState();
        MusicService.start(app);

        Store.addHistory(app, song);
        // The lookup result below and the timers in playExo and playMp compare against this value,
        // so work belonging to an earlier load is dropped once the user has moved on.
        final int mine = ++token;

        pool.execute(() -> {
            String url = null;
            try {
                // Runs off the main thread; any exception is logged and treated like a missing
                // address.
                url = MusicApi.resolveUrl(song, Store.sourceApi(app));
            } catch (Exception e) {
                Log.w(TAG, "resolve failed", e);
            }
            final String finalUrl = url;
            // Posts back to the main thread, where all player state is read and changed.
            main.post(() -> {
                if (mine != token) return; // 已过期
                if (finalUrl == null || finalUrl.isEmpty()) {
                    loading = false;
                    dispatchState();
                    onAllFailed("没找到这首《" + song.name + "》的播放地址");
                    return;
                }
                currentUrl = finalUrl;
                // The engine is built only here, after an address exists, so a failed build goes
                // straight to MediaPlayer.
                ensurePlayer();
                if (player != null) playExo(finalUrl);
                else switchToFallback();
            });
        });
    }

    private void playExo(String url) {
        try {
            player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
            player.prepare();
            player.play();
            // 12 秒内没起来就走兜底（用户已暂停的不算）
            final int mine = token;
            // The timer does nothing if a newer load started, MediaPlayer already took over, or
            // the user paused, since a paused player is expected not to be playing.
            main.postDelayed(() -> {
                if (mine != token || mpMode || !player.getPlayWhenReady()) return;
                // Still buffering, or not playing, after 12 seconds counts as a stall.
                if (loading || !isPlaying()) {
                    Log.w(TAG, "exo timeout, fallback");
                    switchToFallback();
                }
            }, 12000);
        } catch (Throwable t) {
            Log.w(TAG, "exo start failed", t);
            switchToFallback();
        }
    }

    private void switchToFallback() {
        if (currentUrl == null) {
            onAllFailed("播放地址无效");
            return;
        }
        // Each load gets at most one switch: the first call sets mpMode and replays currentUrl on
        // MediaPlayer, and a second call reports failure instead.
        if (mpMode) {
            onAllFailed("这首歌暂时播不了，换一首试试");
            return;
        }
        mpMode = true;
        try {
            if (player != null) player.stop();
        } catch (Exception ignored) {}
        playMp(currentUrl);
    }

    private void playMp(String url) {
        // Any earlier MediaPlayer is released first, so only one instance exists at a time.
        stopMp();
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
            headers.put("Referer", "https://music.163.com/");
            mp.setDataSource(app, Uri.parse(url), headers);
            mp.setOnPreparedListener(m -> {
                // Callbacks from a MediaPlayer that has since been replaced no longer equal mp and
                // are ignored.
                if (m != mp) return;
                loading = false;
                errorStreak = 0;
                m.start();
                dispatchState();
            });
            mp.setOnCompletionListener(m -> {
                if (m == mp) next(true);
            });
            mp.setOnErrorListener((m, what, extra) -> {
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and skip ahead through next.
                if (m != mp) return true;
                loading = false;
                dispatchState();
                Log.w(TAG, "mp error " + what + "/" + extra);
                onAllFailed("这首歌暂时播不了，换一首试试");
                return true;
            });
            mp.prepareAsync();
            // 20 秒没 prepared 视为失败
            final int mine = token;
            // This 20-second deadline is tied to this load's token and fires only while still in
            // MediaPlayer mode with loading still true, which means onPrepared never ran.
            main.postDelayed(() -> {
                if (mine != token || !mpMode) return;
                if (loading) {
                    loading = false;
                    dispatchState();
                    onAllFailed("网络太慢，这首歌加载超时");
                }
            }, 20000);
        } catch (Throwable t) {
            Log.w(TAG, "mp start failed", t);
            loading = false;
            dispatchState();
            onAllFailed("播放失败：" + t.getClass().getSimpleName());
        }
    }

    private void stopMp() {
        if (mp != null) {
            // Each call is guarded on its own, so a failing reset still lets release run before mp
            // is cleared.
            try { mp.reset(); } catch (Exception ignored) {}
            try { mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
    }

    /** 报告失败；连续失败未超过 2 次且队列多于一首时自动跳到下一首 */
    private void onAllFailed(String msg) {
        dispatchMessage(msg);
        // With 3 songs and errorStreak 0, the first two failures each post next after 400 ms and
        // raise the count to 1, then 2; a third failure stops skipping and resets it to 0, so
        // playback halts on that song until the user acts.
        if (errorStreak < 2 && queue.size() > 1) {
            errorStreak++;
            main.postDelayed(() -> next(true), 400);
        } else {
            errorStreak = 0;
        }
    }

    public void toggle() {
        // With nothing selected, toggle restarts from the stored history list at its first entry.
        if (current() == null) {
            List<Song> h = Store.history(app);
            if (!h.isEmpty()) play(h, 0);
            return;
        }
        if (mpMode && mp != null) {
            try {
                if (mp.isPlaying()) mp.pause(); else mp.start();
            } catch (Exception ignored) {}
            dispatchState();
            return;
        }
        // ExoPlayer 不可用时直接重新加载当前曲目
        ensurePlayer();
        if (player == null) {
            load();
            return;
        }
        // 处于 IDLE 状态（如出错后）时直接重新加载
        if (player.isPlaying()) {
            player.pause();
        } else if (player.getPlaybackState() == Player.STATE_IDLE) {
            load();
        } else {
            player.play();
        }
        dispatchState();
    }

    public void pause() {
        try {
            if (mpMode && mp != null) mp.pause();
            else if (player != null) player.pause();
        } catch (Exception ignored) {}
        dispatchState();
    }

    public void next(boolean auto) {
        if (queue.isEmpty()) return;
        // Wraps around: with 4 songs, index 3 goes to 0, and -1 also goes to 0.
        index = (index + 1) % queue.size();
        load();
    }

    public void prev() {
        if (queue.isEmpty()) return;
        // Adding the size before the modulo keeps the result non-negative: with 4 songs, index 0
        // goes to 3.
        index = (index - 1 + queue.size()) % queue.size();
        load();
    }

    public void seekTo(long pos) {
        try {
            // MediaPlayer takes an int position in milliseconds, so pos is narrowed by the cast.
            if (mpMode && mp != null) mp.seekTo((int) pos);
            else if (player != null) player.seekTo(pos);
        } catch (Exception ignored) {}
    }

    public long position() {
        try {
            if (mpMode && mp != null) return mp.getCurrentPosition();
            return player == null ? 0 : player.getCurrentPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    public long duration() {
        long d = 0;
        try {
            if (mpMode && mp != null) d = mp.getDuration();
            else d = player == null ? 0 : player.getDuration();
        } catch (Exception ignored) {}
        // Engines report zero or a negative value while the length is unknown, so the song's
        // stored duration is used instead, or 0 if that is missing too.
        if (d <= 0) {
            Song s = current();
            d = s != null && s.duration > 0 ? s.duration : 0;
        }
        return d;
    }

    /** 当前使用的播放引擎名 */
    public String engineName() {
        // Reports the not-ready label until ExoPlayer has been built, and keeps reporting it after
        // a failed build, because player then stays null.
        return mpMode ? "系统播放器" : (player == null ? "未就绪" : "ExoPlayer");
    }
}
