/*
 * Opens the playlist activity with an id and name in its intent and checks what it loads from the
 * local test server: header text, rows, play-from-row, play-all and back, plus the failure text
 * for an id the server does not know.
 */
package com.cytator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytator.ui.PlaylistActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 7: the playlist screen. */
public class PlaylistScreenTest extends HostTest {
    private PlaylistActivity a;

    private void open(long id, String name) {
        // The name extra feeds only the top bar; the big header name comes from the loaded list,
        // which is why the two assertions expect different text.
        Intent it = new Intent(app, PlaylistActivity.class).putExtra("id", id).putExtra("name", name).putExtra("cover", "");
        a = Robolectric.buildActivity(PlaylistActivity.class, it).setup().get();
    }

    private String desc() { return ((TextView) a.findViewById(R.id.pl_big_desc)).getText().toString(); }

    @Test public void showsTheListAndPlaysFromTheTappedSong() {
        open(71384707L, "经典");
        waitFor(() -> "4 首 · 老歌常听常新".equals(desc()));
        assertEquals("经典榜", ((TextView) a.findViewById(R.id.pl_big_name)).getText().toString());
        assertEquals("经典", ((TextView) a.findViewById(R.id.pl_bar_title)).getText().toString());
        RecyclerView songs = a.findViewById(R.id.pl_songs);
        assertEquals(4, songs.getAdapter().getItemCount());
        idle(1);
        // Tapping the third row must queue all four songs and start at that row; play-all then
        // restarts from the first.
        songs.getChildAt(2).performClick();
        assertEquals(4, pm.queue().size());
        assertEquals("平凡之路", pm.current().name);
        a.findViewById(R.id.pl_play_all).performClick();
        assertEquals("稻香", pm.current().name);
        a.findViewById(R.id.pl_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test public void unknownListSaysLoadingFailed() {
        open(42L, "不存在");
        waitFor(() -> "加载失败，请返回重试".equals(desc()));
    }
}
