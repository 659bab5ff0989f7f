/*
 * Exercises the rows of the Mine tab, which is opened before each test by selecting tab 2 of a
 * fresh MainActivity. row clicks a row and returns the dialog it showed. editIn finds the first
 * text field in that dialog's view tree so a test can type into it. The tests cover the version
 * label, the about and downloads dialogs, saving and resetting the custom source through Store,
 * opening the play history as a playlist screen, and the network self-check's report for each
 * source.
 */
package com.cytator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cytator.data.Store;
import com.cytator.ui.MainActivity;
import com.cytator.ui.PlaylistActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the Mine tab's rows. */
public class MineTest extends HostTest {
    private MainActivity a;

    @Before public void openMine() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.select(2);
        idle(1);
    }

    private AlertDialog row(int id) {
        a.findViewById(id).performClick();
        return (AlertDialog) dialog();
    }

    private static EditText editIn(View v) {
        // The search is depth-first: a view is checked before its children and the first EditText
        // found wins; null means the subtree has none.
        if (v instanceof EditText) return (EditText) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editIn(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test public void versionAboutAndDownloads() {
        assertEquals("大豆音乐 v1.0", ((TextView) a.findViewById(R.id.mine_version)).getText().toString());
        assertEquals("关于大豆音乐", text(row(R.id.mine_about), androidx.appcompat.R.id.alertTitle));
        AlertDialog d = row(R.id.mine_downloads);
        assertEquals("我的下载", text(d, androidx.appcompat.R.id.alertTitle));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        // While an activity can resolve the intent, the button opens the system downloads screen.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(a).getNextStartedActivity().getAction());
        // From here Robolectric throws when no activity resolves an intent, so the same click must
        // end in a toast instead of a crash.
        shadowOf(app).checkActivities(true);
        row(R.id.mine_downloads).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals("当前系统没有下载管理器", ShadowToast.getTextOfLatestToast());
    }

    @Test public void sourceSettingSavesACustomSourceAndRestoresTheBuiltIn() {
        AlertDialog d = row(R.id.mine_source);
        editIn(d.getWindow().getDecorView()).setText(server.base() + "/lx");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals("音源已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(server.base() + "/lx", Store.sourceApi(app));
        d = row(R.id.mine_source);
        // Reopening the dialog fills in the saved value.
        assertEquals(server.base() + "/lx", editIn(d.getWindow().getDecorView()).getText().toString());
        // The neutral button sets the source back to the empty string, which means the built-in
        // one.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(1);
        assertEquals("已恢复内置音源", ShadowToast.getTextOfLatestToast());
        assertEquals("", Store.sourceApi(app));
    }

    @Test public void historyOpensAsAPlaylistScreenThatPlays() {
        Store.addHistory(app, song(186002, "稻香"));
        // History lists the newest first, so 晴天 is row 0 and 稻香 is row 1.
        Store.addHistory(app, song(186001, "晴天"));
        a.findViewById(R.id.mine_history).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        // The intent sent by the history row is fed to a new PlaylistActivity so the screen it
        // opens can be checked.
        PlaylistActivity p = Robolectric.buildActivity(PlaylistActivity.class, it).setup().get();
        assertEquals("2 首 · 最近播放", ((TextView) p.findViewById(R.id.pl_big_desc)).getText().toString());
        assertEquals("播放历史", ((TextView) p.findViewById(R.id.pl_bar_title)).getText().toString());
        RecyclerView rows = p.findViewById(R.id.pl_songs);
        // The main looper runs one step so that the RecyclerView has child rows to click.
        idle(1);
        rows.getChildAt(1).performClick();
        assertEquals("稻香", pm.current().name);
    }

    @Test public void networkSelfCheckGivesALinePerSource() {
        AlertDialog d = row(R.id.mine_diag);
        waitFor(() -> text(d, android.R.id.message).startsWith("OK 网易搜索"));
        String[] lines = text(d, android.R.id.message).split("\n");
        String[] names = {"OK 网易搜索 · ", "OK 网易榜单 · ", "OK 聚合取链(主) · ", "OK 备用取链 · ", "OK 官方直链 · "};
        // Each of the five lines starts with OK and its source's name and ends with the time taken
        // in ms.
        for (int i = 0; i < names.length; i++) assertTrue(lines[i], lines[i].startsWith(names[i]) && lines[i].endsWith("ms"));

        server.close();
        AlertDialog down = row(R.id.mine_diag);
        waitFor(() -> text(down, android.R.id.message).startsWith("FAIL"));
        lines = text(down, android.R.id.message).split("\n");
        assertTrue(lines[0], lines[0].startsWith("FAIL 网易搜索 · "));
        // With no server, the fifth check has no address to try, so its line ends with 无地址 instead
        // of a time.
        assertEquals("FAIL 官方直链 · 无地址", lines[4]);
    }
}
