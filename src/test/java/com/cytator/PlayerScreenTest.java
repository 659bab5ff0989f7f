/*
 * Drives the player activity under Robolectric against the local test server and the shared player
 * manager, checking labels, the seek bar, transport buttons, the queue and more dialogs, download
 * and the empty state. Tests that need playback call playAndOpen first, so the player is already
 * playing a two-song queue before the activity is built. The empty-state test builds the activity
 * with nothing queued.
 */
package com.cytator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cytator.model.Song;
import com.cytator.ui.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 10: the player screen. */
public class PlayerScreenTest extends HostTest {
    /**
     * Activity under test; playAndOpen or the test itself must set it before text() or any view
     * lookup runs.
     */
    private PlayerActivity a;

    /**
     * Reads a label of the current activity by view id; with a still null this throws a
     * NullPointerException.
     */
    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Queue song with one fixed artist text and the given cover; an empty cover is what makes the
     * placeholder image show.
     */
    private static Song withArtist(long id, String name, String cover) {
        Song s = song(id, name, "周杰伦");
        s.cover = cover;
        return s;
    }

    /** Plays through MediaPlayer (audio links down for ExoPlayer) so progress stays put. */
    private void playAndOpen() {
        // Robolectric's MediaPlayer shadow needs media info for a data source; each source here
        // reports 200000 ms (shown as 03:20) and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        server.down.add("/audio/186003.wav");
        // The second song's audio is taken down too because followsTheSongAndSeeksByDragging moves
        // on to it with the next button.
        server.down.add("/audio/186002.wav");
        pm.play(Arrays.asList(withArtist(186003, "七里香", server.base() + "/cover/qlx.png"), withArtist(186002, "稻香", "")), 0);
        // Playback must already be running before the activity exists, so the screen has to pick
        // up a song in progress.
        waitFor(pm::isPlaying);
        a = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idle(2);
    }

    /**
     * With a 200 s track, progress 500 reads 01:40 only if the bar spans 1000 steps (500 / 1000 ×
     * 200 s = 100 s). The label must follow the thumb while it is held, and after release and two
     * idle steps the progress must still be 500.
     */
    @Test public void followsTheSongAndSeeksByDragging() {
        playAndOpen();
        assertEquals("七里香", text(R.id.p_title));
        assertEquals("周杰伦", text(R.id.p_artist));
        assertEquals(View.GONE, a.findViewById(R.id.p_placeholder).getVisibility());
        assertEquals("03:20", text(R.id.p_time_total));
        SeekBar seek = a.findViewById(R.id.p_seek);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        // The drag is replayed by hand in the order a touch reports it: start tracking, a user
        // progress change, then stop.
        drag.onStartTrackingTouch(seek);
        seek.setProgress(500);
        drag.onProgressChanged(seek, 500, true);
        assertEquals("01:40", text(R.id.p_time_now));
        drag.onStopTrackingTouch(seek);
        idle(2);
        assertEquals(500, seek.getProgress());
        assertEquals("01:40", text(R.id.p_time_now));
        // The next button must switch the title at once, and the placeholder returns because the
        // second song's cover is empty.
        a.findViewById(R.id.p_next).performClick();
        assertEquals("稻香", text(R.id.p_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.p_placeholder).getVisibility());
    }

    /**
     * A click on the play button while playing pauses and swaps the pause icon for the play icon.
     * Previous from index 0 of two songs lands on index 1, so it wraps to the end. Queue rows read
     * "name - artist" and only the current one gets a leading ▶; tapping row 0 jumps back to it.
     */
    @Test public void controlsDriveThePlayerAndTheQueue() {
        playAndOpen();
        ImageView play = a.findViewById(R.id.p_play);
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.p_play_btn).performClick();
        assertFalse(pm.isPlaying());
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.p_prev).performClick();
        assertEquals(1, pm.index());
        a.findViewById(R.id.p_queue).performClick();
        AlertDialog q = (AlertDialog) dialog();
        assertEquals("七里香 - 周杰伦", q.getListView().getAdapter().getItem(0));
        assertEquals("▶ 稻香 - 周杰伦", q.getListView().getAdapter().getItem(1));
        shadowOf(q.getListView()).performItemClick(0);
        assertEquals(0, pm.index());
        a.findViewById(R.id.p_more).performClick();
        assertEquals("七里香", text(dialog(), androidx.appcompat.R.id.alertTitle));
        // Download must toast a resolving message first and a started message once the link comes
        // back.
        a.findViewById(R.id.p_download).performClick();
        assertEquals("正在获取下载地址…", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "已开始下载：七里香".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.p_back).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * With nothing queued the title shows its idle text, the placeholder is visible and the queue
     * button gives a toast instead of a dialog.
     */
    @Test public void withNothingPlayingShowsThePlaceholderAndAnEmptyQueue() {
        a = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals("未在播放", text(R.id.p_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.p_placeholder).getVisibility());
        a.findViewById(R.id.p_queue).performClick();
        assertEquals("播放队列是空的", ShadowToast.getTextOfLatestToast());
    }
}
