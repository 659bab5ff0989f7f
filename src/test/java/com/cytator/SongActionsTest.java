/*
 * Tests the per-row download icon and the more menu of song rows in the playlist activity:
 * play-next, song info and download. Each test opens a list from the local test server and waits
 * for three rows, since rows arrive asynchronously. Download requests are read back from
 * Robolectric's DownloadManager shadow, and menu choices are item clicks on the dialog that menu()
 * returns.
 */
package com.cytator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Pair;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cytator.ui.PlaylistActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Jobs 11 and 12: a song row's download icon and 更多 menu. */
public class SongActionsTest extends HostTest {
    private PlaylistActivity a;
    private RecyclerView rows;

    /** Opens 飙升榜 (七里香, 江南, 成都) and waits for its rows. */
    private void openList() {
        Intent it = new Intent(app, PlaylistActivity.class).putExtra("id", 19723756L).putExtra("name", "飙升榜");
        a = Robolectric.buildActivity(PlaylistActivity.class, it).setup().get();
        rows = a.findViewById(R.id.pl_songs);
        waitFor(() -> rows.getChildCount() == 3);
    }

    /**
     * Fails unless the items are, in order, download, play next and song info, so item indices 0
     * to 2 in the tests stand for those actions.
     */
    private AlertDialog menu(int row) {
        rows.getChildAt(row).findViewById(R.id.song_more).performClick();
        AlertDialog d = (AlertDialog) dialog();
        assertEquals(Arrays.asList("下载到本地", "下一首播放", "查看歌曲信息"), Arrays.asList(
                d.getListView().getAdapter().getItem(0), d.getListView().getAdapter().getItem(1), d.getListView().getAdapter().getItem(2)));
        return d;
    }

    /**
     * The newest request is the one the latest download click enqueued.
     */
    private ShadowDownloadManager.ShadowRequest lastRequest() {
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        return shadowOf(dm.getRequest(dm.getRequestCount() - 1));
    }

    /**
     * With two songs queued and index 0 playing, play-next on row 2 must insert at index 1 and
     * push the old second song to index 2.
     */
    @Test public void playNextInsertsAfterTheCurrentSong() {
        openList();
        pm.play(Arrays.asList(song(186001, "晴天"), song(186002, "稻香")), 0);
        shadowOf(menu(2).getListView()).performItemClick(1);
        assertEquals("已加入下一首播放", ShadowToast.getTextOfLatestToast());
        assertEquals(3, pm.queue().size());
        assertEquals("成都", pm.queue().get(1).name);
        assertEquals("稻香", pm.queue().get(2).name);
    }

    @Test public void songInfoShowsItsDetails() {
        openList();
        shadowOf(menu(0).getListView()).performItemClick(2);
        assertEquals("歌名：七里香\n歌手：周杰伦\n专辑：七里香\n时长：00:03\n来源：网易云音乐 #186003",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * A second click while the link is resolving gives a busy toast instead of a second request.
     * The link must end in src=gd, the tag the local test server's /api.php source puts on its
     * audio links, and the file goes to a Music subfolder as "song - artist.mp3" with a Referer
     * header.
     */
    @Test public void downloadEnqueuesTheResolvedLinkOnceWhileResolving() {
        openList();
        rows.getChildAt(0).findViewById(R.id.song_download).performClick();
        assertEquals("正在获取下载地址…", ShadowToast.getTextOfLatestToast());
        rows.getChildAt(0).findViewById(R.id.song_download).performClick();
        assertEquals("正在下载中…", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "已开始下载：七里香".equals(ShadowToast.getTextOfLatestToast()));
        ShadowDownloadManager.ShadowRequest r = lastRequest();
        assertEquals(server.base() + "/audio/186003.wav?src=gd", r.getUri().toString());
        assertTrue(r.getDestination().getPath().endsWith("/Music/大豆音乐/七里香 - 周杰伦.mp3"));
        assertEquals("七里香", r.getTitle().toString());
        assertEquals("大豆音乐 · 周杰伦", r.getDescription().toString());
        assertTrue(r.getRequestHeaders().contains(Pair.create("Referer", "https://music.163.com/")));
    }

    /**
     * A file with the target name is created first, so the download must take a name with an
     * underscore and digits before .mp3 rather than reuse it.
     */
    @Test public void downloadOfAnExistingFileGetsASuffix() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "大豆音乐");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        assertTrue(new File(dir, "成都 - 赵雷.mp3").createNewFile());
        openList();
        shadowOf(menu(2).getListView()).performItemClick(0);
        waitFor(() -> "已开始下载：成都".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lastRequest().getDestination().getPath().matches(".*/大豆音乐/成都 - 赵雷_\\d+\\.mp3"));
    }

    /**
     * Row 1 of this list is expected to have no source the server knows, so resolving fails with a
     * toast.
     */
    @Test public void songWithNoLinkFailsToDownload() {
        Intent it = new Intent(app, PlaylistActivity.class).putExtra("id", 2884035L);
        a = Robolectric.buildActivity(PlaylistActivity.class, it).setup().get();
        rows = a.findViewById(R.id.pl_songs);
        waitFor(() -> rows.getChildCount() == 3);
        rows.getChildAt(1).findViewById(R.id.song_download).performClick();
        waitFor(() -> "下载失败：没找到歌曲地址".equals(ShadowToast.getTextOfLatestToast()));
    }
}
