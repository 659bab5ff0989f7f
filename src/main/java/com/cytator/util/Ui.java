/*
 * UI helpers used by song rows: mm:ss formatting, walking a Context down to its Activity,
 * null-tolerant short toasts, and a three-item song dialog that downloads the song, inserts it
 * right after the current queue position, or shows a details dialog built with time.
 */
package com.cytator.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.cytator.download.Downloader;
import com.cytator.model.Song;
import com.cytator.player.PlayerManager;

/** UI 通用工具：Toast、时间格式化、歌曲菜单 */
public final class Ui {

    /** ms -> "mm:ss" */
    public static String time(long ms) {
        // Negative input clamps to zero and minutes are not capped at 59: 75500 ms gives "01:15",
        // 3600000 ms gives "60:00".
        if (ms < 0) ms = 0;
        long s = ms / 1000;
        return String.format("%02d:%02d", s / 60, s % 60);
    }

    /** 从 Context 层层剥出 Activity */
    public static Activity activityOf(Context c) {
        Context x = c;
        // Stops with null at null input or at the first context that is not a ContextWrapper.
        while (x instanceof ContextWrapper) {
            if (x instanceof Activity) return (Activity) x;
            x = ((ContextWrapper) x).getBaseContext();
        }
        return null;
    }

    public static void toast(Context c, String msg) {
        if (c == null) return;
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    /** 对一首歌的操作菜单：下载 / 下一首播放 / 查看信息 */
    public static void songMenu(final Activity a, final Song s) {
        // A null activity or song shows no dialog.
        if (a == null || s == null) return;
        final String[] items = {"下载到本地", "下一首播放", "查看歌曲信息"};
        new AlertDialog.Builder(a)
                .setTitle(s.name)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // which is the tapped position in items, so reordering the array changes
                        // the action; any value other than 0 or 1 shows the info dialog.
                        if (which == 0) {
                            Downloader.download(a, s);
                        } else if (which == 1) {
                            PlayerManager pm = PlayerManager.get();
                            if (pm != null) {
                                // Clamps the insertion point to 0..size: current index 2 in a
                                // queue of 5 inserts at 3, and an index of -1 inserts at 0.
                                int at = Math.max(0, Math.min(pm.index() + 1, pm.queue().size()));
                                pm.queue().add(at, s);
                                Ui.toast(a, "已加入下一首播放");
                            }
                        } else {
                            new AlertDialog.Builder(a)
                                    .setTitle("歌曲信息")
                                    .setMessage("歌名：" + s.name + "\n歌手：" + s.artist
                                            + "\n专辑：" + s.album + "\n时长：" + time(s.duration)
                                            + "\n来源：网易云音乐 #" + s.id)
                                    .setPositiveButton("知道了", null)
                                    .show();
                        }
                    }
                })
                .show();
    }
}
