package com.cytator.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cytator.data.Store;
import com.cytator.model.Song;
import com.cytator.net.MusicApi;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 下载：聚合解析地址 → 系统 DownloadManager 后台下载到 Music/大豆音乐。 */
public final class Downloader {
    /**
     * Two workers, so at most two URL resolutions run at once; further requests wait in the queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Ids of songs whose URL is still being resolved; always accessed while holding its own lock.
     */
    private static final Set<Long> RUNNING = new HashSet<>();

    /** 开始下载歌曲（异步解析地址，主线程提示）。重复点击会去重并提示。 */
    public static void download(Context ctx, Song song) {
        // Expects a Looper thread such as the UI thread, since it shows a Toast before going
        // async. Only the application context is captured by the task.
        final Context app = ctx.getApplicationContext();
        synchronized (RUNNING) {
            if (RUNNING.contains(song.id)) {
                Toast.makeText(app, "正在下载中…", Toast.LENGTH_SHORT).show();
                return;
            }
            RUNNING.add(song.id);
        }
        Toast.makeText(app, "正在获取下载地址…", Toast.LENGTH_SHORT).show();
        POOL.execute(() -> {
            final String source = Store.sourceApi(app);
            final String url = MusicApi.resolveUrl(song, source);
            MAIN.post(() -> {
                synchronized (RUNNING) {
                    // The id is released once resolution ends, before enqueue, so de-duplication
                    // covers only the resolve step.
                    RUNNING.remove(song.id);
                }
                if (url == null || url.isEmpty()) {
                    Toast.makeText(app, "下载失败：没找到歌曲地址", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (dm == null) {
                        Toast.makeText(app, "系统下载器不可用", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 同名文件已存在则加后缀
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "大豆音乐");
                    String baseName = song.fileName() + ".mp3";
                    String targetName = baseName;
                    if (new File(dir, baseName).exists()) {
                        // The suffix is the clock's last four digits, e.g. 1700000012345 % 10000 =
                        // 2345 gives "name_2345.mp3".
                        targetName = song.fileName() + "_" + (System.currentTimeMillis() % 10000) + ".mp3";
                    }
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    req.setTitle(song.name);
                    req.setDescription("大豆音乐 · " + song.artist);
                    req.setMimeType("audio/mpeg");
                    // 带上 UA/Referer 请求头
                    req.addRequestHeader("User-Agent",
                            "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
                    req.addRequestHeader("Referer", "https://music.163.com/");
                    // The notification shows while downloading and stays after completion.
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, "大豆音乐/" + targetName);
                    dm.enqueue(req);
                    Toast.makeText(app, "已开始下载：" + song.name, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(app, "下载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
