/*
 * Keeps a foreground notification in step with the shared PlayerManager without owning a player
 * itself. onCreate creates the silent channel, registers as a listener and calls startForeground
 * with a placeholder notification. After that, every song or play-state callback and every start
 * command goes through refresh, which rebuilds the notification from the manager's current song
 * and playing flag. The three notification buttons restart this same service with an action
 * string, and onStartCommand turns that string into toggle, next or prev on the manager. The
 * listener added in onCreate is removed in onDestroy.
 */
package com.cytator.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cytator.R;
import com.cytator.model.Song;
import com.cytator.player.PlayerManager;
import com.cytator.ui.PlayerActivity;

/**
 * 前台播放服务。
 *
 * <p>它本身不创建播放器，只观察 {@link PlayerManager} 的状态并维护通知。</p>
 */
public class MusicService extends Service implements PlayerManager.Listener {

    /**
     * Shared by createChannel and the builder; on API 26+ the channel must exist under this id
     * before anything is posted to it.
     */
    public static final String CHANNEL_ID   = "cytator_playback";
    public static final String ACTION_PLAY  = "com.cytator.action.PLAY"; // 播放/暂停
    public static final String ACTION_NEXT  = "com.cytator.action.NEXT";
    public static final String ACTION_PREV  = "com.cytator.action.PREV";
    /**
     * No notification button here carries STOP; onStartCommand handles it by pausing and stopping
     * the service instead of refreshing.
     */
    public static final String ACTION_STOP  = "com.cytator.action.STOP";
    /**
     * One id is used for startForeground and every refresh, so each notify replaces the foreground
     * notification instead of adding a second one.
     */
    private static final int NOTIFY_ID = 20261103;

    /** 启动前台服务，失败时静默忽略 */
    public static void start(Context ctx) {
        // Any exception from starting the service is swallowed, so callers get no signal that the
        // service did not start.
        try {
            Intent i = new Intent(ctx, MusicService.class);
            ContextCompat.startForegroundService(ctx, i);
        } catch (Exception ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        PlayerManager pm = PlayerManager.get();
        if (pm != null) pm.addListener(this);
        // startForeground has to follow startForegroundService promptly; with no song it shows the
        // placeholder title and text until the first refresh.
        startForeground(NOTIFY_ID, build(null, false));
    }

    private void createChannel() {
        // Channels exist only from API 26; below that, the channel id given to the builder has no
        // effect.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = NotificationChannels.create(CHANNEL_ID, "大豆音乐播放", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }

    // ---- 构建通知 ----

    private Notification build(Song song, boolean playing) {
        Intent open = new Intent(this, PlayerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, each rebuild reuses one PendingIntent;
        // FLAG_IMMUTABLE is required when targeting API 31+.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pPrev = action(ACTION_PREV, 1);
        PendingIntent pPlay = action(ACTION_PLAY, 2);
        PendingIntent pNext = action(ACTION_NEXT, 3);

        String title = song == null ? "大豆音乐" : song.name;
        String text = song == null ? "还没有开始播放" : song.artist;

        // setOngoing follows the playing flag, so a paused notification can be swiped away and a
        // playing one cannot.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_music)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(tap)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.ic_prev, "上一首", pPrev)
                .addAction(playing ? R.drawable.ic_pause : R.drawable.ic_play, playing ? "暂停" : "播放", pPlay)
                .addAction(R.drawable.ic_next, "下一首", pNext)
                .build();
    }

    private PendingIntent action(String action, int code) {
        Intent i = new Intent(this, MusicService.class).setAction(action);
        return PendingIntent.getService(this, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void refresh() {
        PlayerManager pm = PlayerManager.get();
        Song s = pm != null ? pm.current() : null;
        boolean playing = pm != null && pm.isPlaying();
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFY_ID, build(s, playing));
        } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent; that case skips the action
        // dispatch and only refreshes.
        String act = intent == null ? null : intent.getAction();
        PlayerManager pm = PlayerManager.get();
        if (pm != null && act != null) {
            // Each action falls through to refresh, except STOP, which returns NOT_STICKY so the
            // system does not recreate the service after stopSelf.
            if (ACTION_PLAY.equals(act)) pm.toggle();
            else if (ACTION_NEXT.equals(act)) pm.next(false);
            else if (ACTION_PREV.equals(act)) pm.prev();
            else if (ACTION_STOP.equals(act)) { pm.pause(); stopSelf(); return START_NOT_STICKY; }
        }
        refresh();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onSongChanged(Song song) { refresh(); }

    @Override
    public void onPlayStateChanged(boolean playing, boolean loading) { refresh(); }

    @Override
    public void onMessage(String text) { }

    @Override
    public void onDestroy() {
        PlayerManager pm = PlayerManager.get();
        if (pm != null) pm.removeListener(this);
        super.onDestroy();
    }
}
