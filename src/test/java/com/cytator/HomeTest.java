/*
 * Drives the Home tab of MainActivity against the StubServer and checks what it shows and what it
 * starts. Each test opens the activity and waits for eight song rows to arrive. It then clicks
 * shortcuts and reads the hero text, the rows, dialogs, toasts, started activities and the
 * player's queue. Some tests close the server or edit its data partway through, to reach the
 * cached, offline, empty and short-list paths.
 */
package com.cytator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cytator.ui.MainActivity;
import com.cytator.ui.PlayerActivity;
import com.cytator.ui.PlaylistActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 4 and 5: the Home tab and its play shortcuts. */
public class HomeTest extends HostTest {
    private MainActivity a;

    private MainActivity open() {
        // Each call builds a fresh activity and replaces a, so the helpers always read the newest
        // screen.
        return a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ViewGroup rows() { return a.findViewById(R.id.home_songs); }

    private String heroSub() { return ((TextView) a.findViewById(R.id.hero_sub)).getText().toString(); }

    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            names.add(((TextView) rows().getChildAt(i).findViewById(R.id.song_name)).getText().toString());
        }
        return names;
    }

    private void loaded() {
        open();
        // Eight rows mark the first load as finished, and tests that need the network data start
        // from here.
        waitFor(() -> rows().getChildCount() == 8);
    }

    @Test public void loadsToplistsAndHeroThenShowsTheCacheOffline() {
        loaded();
        assertEquals("11首，遇见熟悉与新鲜", heroSub());
        RecyclerView lists = a.findViewById(R.id.home_playlists);
        assertEquals(6, lists.getAdapter().getItemCount());
        assertEquals("晴天", rowNames().get(0));
        // With the server closed, the reopened tab must still show the hero text and all eight
        // rows from what the first load stored, and must keep them after the toast reports the
        // failed refresh.
        server.close();
        open();
        assertEquals("11首，遇见熟悉与新鲜", heroSub());
        assertEquals(8, rows().getChildCount());
        waitFor(() -> "网络不太好，点右上角刷新重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(8, rows().getChildCount());
    }

    @Test public void heroCoverComesBackFromTheCacheAfterATabSwitch() {
        loaded();
        // The hero starts on the hero drawable; once the shown drawable differs, the network cover
        // has replaced it.
        waitFor(() -> heroRes() != R.drawable.hero);
        a.select(1);
        idle(1);
        a.select(0);
        idle(1);
        assertNotEquals(R.drawable.hero, heroRes());
    }

    private int heroRes() {
        return shadowOf(((ImageView) a.findViewById(R.id.home_hero_img)).getDrawable()).getCreatedFromResId();
    }

    @Test public void refreshIconReshufflesAManySongHeroAndReloadsAShortOne() {
        loaded();
        List<String> before = rowNames();
        boolean changed = false;
        // A shuffle can land on the same order, so up to ten clicks are tried; every click must
        // still leave eight rows.
        for (int i = 0; i < 10 && !changed; i++) {
            a.findViewById(R.id.home_refresh_icon).performClick();
            assertEquals(8, rows().getChildCount());
            changed = !before.equals(rowNames());
        }
        assertTrue(changed);
        // The hot list is the first of the server's playlists; cutting it to three songs and
        // reopening gives a tab with three rows.
        JsonElement hot = server.data.getAsJsonArray("playlists").get(0);
        JsonArray three = new JsonArray();
        for (int i = 0; i < 3; i++) three.add(hot.getAsJsonObject().getAsJsonArray("songs").get(i));
        hot.getAsJsonObject().add("songs", three);
        open();
        waitFor(() -> rows().getChildCount() == 3);
        // Clearing the hits first means the toplist request can only come from this click: with so
        // few songs the icon reloads the list instead of reshuffling it.
        server.hits.clear();
        a.findViewById(R.id.home_refresh_icon).performClick();
        waitFor(() -> server.hits.contains("GET /api/toplist"));
    }

    @Test public void playlistSquareOpensTheChosenListAndHeroMoreTheHotList() {
        loaded();
        a.findViewById(R.id.home_all_playlist).performClick();
        AlertDialog d = (AlertDialog) dialog();
        assertEquals(6, d.getListView().getAdapter().getCount());
        assertEquals("新歌榜", d.getListView().getAdapter().getItem(1));
        // Item 1 is the list named 新歌榜, and its id travels in the "id" extra.
        shadowOf(d.getListView()).performItemClick(1);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(3779629L, it.getLongExtra("id", 0));
        // getNextStartedActivity consumes each intent, so every call sees the activity started by
        // the click just before it.
        a.findViewById(R.id.hero_more).performClick();
        assertEquals(3778678L, shadowOf(a).getNextStartedActivity().getLongExtra("id", 0));
        a.findViewById(R.id.home_headset).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void playlistSquareWhileEmptySaysSo() {
        // Closing the server before the tab opens leaves no playlists loaded, which is the empty
        // case.
        server.close();
        open();
        a.findViewById(R.id.home_all_playlist).performClick();
        assertEquals("歌单还在加载，稍等一下", ShadowToast.getTextOfLatestToast());
    }

    @Test public void heroPlayAllPlaysTheHotList() {
        loaded();
        a.findViewById(R.id.hero_play).performClick();
        assertEquals(11, pm.queue().size());
        assertEquals("晴天", pm.current().name);
        // Tapping a row replaces the eleven-song queue with the eight shown rows and starts at the
        // tapped one.
        rows().getChildAt(3).performClick();
        assertEquals(8, pm.queue().size());
        assertEquals("十年", pm.current().name);
    }

    @Test public void moodCardSearchesItsWordAndPlaysTheResults() {
        loaded();
        a.findViewById(R.id.mood_1).performClick();
        assertEquals("正在挑选「民谣」…", ShadowToast.getTextOfLatestToast());
        waitFor(() -> pm.queue().size() == 3);
        assertEquals("成都", pm.current().name);
        assertTrue(server.hits.contains("POST /api/cloudsearch/pc"));
    }

    @Test public void shortcutFindingNothingSaysSo() {
        loaded();
        // Both search endpoints go down, so the fallback from cloudsearch to web search also finds
        // nothing and the queue stays empty.
        server.down.add("/api/cloudsearch/pc");
        server.down.add("/api/search/get/web");
        a.findViewById(R.id.home_random).performClick();
        waitFor(() -> "没找到相关歌曲，换个词试试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, pm.queue().size());
    }
}
