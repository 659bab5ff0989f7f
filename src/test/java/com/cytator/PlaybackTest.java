/*
 * Drives PlayerManager and reads its listener events and the StubServer's hits. The tests check
 * which source gave the link, which engine played it, how far a run of songs without links is
 * skipped, and how pause, seek, next and prev behave on each engine. Media links that are down on
 * the server make ExoPlayer fail, so the system MediaPlayer takes over, with ShadowMediaPlayer
 * told each file's length. Store's history is checked for its order, for repeats and for its cap.
 */
package com.cytator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cytator.data.Store;
import com.cytator.model.Song;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Job 8: PlayerManager playing lists through the URL chain and its two engines. */
public class PlaybackTest extends HostTest {
    /**
     * No source has a link for 186013, so resolving it gives null.
     */
    private static final Song NOBODY_HAS = song(186013, "南山南");

    @Test public void playsTheListFromTheIndexWithExoPlayerAndKeepsHistory() {
        pm.play(Arrays.asList(song(186001, "晴天"), song(186002, "稻香"), song(186003, "七里香")), 1);
        // The first event is the change to the song at index 1, before anything plays.
        assertEquals("song 稻香", events.get(0));
        waitFor(() -> events.contains("playing"));
        assertEquals("ExoPlayer", pm.engineName());
        // The query names the source that gave the link.
        assertTrue(server.hits.contains("GET /audio/186002.wav?src=gd"));
        assertEquals(186002, Store.history(app).get(0).id);
    }

    @Test public void customSourceIsAskedFirst() {
        Store.setSourceApi(app, server.base() + "/lx");
        pm.playSingle(song(186001, "晴天"));
        waitFor(() -> events.contains("playing"));
        assertEquals("POST /lx/netease", server.hits.get(0));
        assertEquals("GET /audio/186001.wav?src=custom", server.hits.get(1));
    }

    @Test public void aSongNoSourceHasIsSkippedAtMostTwiceInARow() {
        pm.play(Arrays.asList(NOBODY_HAS, NOBODY_HAS, NOBODY_HAS, song(186001, "晴天")), 0);
        // Three misses in a row: the first two skip on, and the third stops at index 2 instead of
        // reaching 晴天.
        waitFor(() -> events.stream().filter(e -> e.startsWith("message")).count() == 3);
        // Twenty more steps show that no fourth skip comes later.
        idle(20);
        assertEquals(3, events.stream().filter(e -> e.startsWith("message")).count());
        assertEquals(2, pm.index());
        assertFalse(events.contains("playing"));

        events.clear();
        pm.play(Arrays.asList(NOBODY_HAS, song(186001, "晴天")), 0);
        waitFor(() -> events.contains("playing"));
        // After a single miss the manager reports it and moves on: the song change, then this
        // message, then index 1 plays.
        assertEquals("message 没找到这首《南山南》的播放地址", events.get(1));
        assertEquals(1, pm.index());
    }

    @Test public void aSongThatPlayedOnMediaPlayerEndsTheFailureStreak() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server.down.add("/audio/186003.wav");
        // 七里香 plays on MediaPlayer, and the two misses after it must count from zero; otherwise
        // the miss at index 0 would make three and stop before 晴天.
        pm.play(Arrays.asList(NOBODY_HAS, song(186003, "七里香"), NOBODY_HAS, NOBODY_HAS, song(186001, "晴天")), 0);
        waitFor(pm::isPlaying);
        assertEquals("系统播放器", pm.engineName());
        pm.next(false);
        waitFor(() -> pm.index() == 4 && pm.isPlaying());
    }

    @Test public void aPausedSongStaysPausedAfterTheStartTimeout() {
        // 5 minutes: the host's audio output plays a short song to its end before it can be paused.
        server.data.getAsJsonArray("songs").get(9).getAsJsonObject().addProperty("ms", 300000);
        pm.playSingle(song(186010, "平凡之路"));
        waitFor(pm::isPlaying);
        pm.pause();
        // The main looper jumps 13 seconds ahead at once, so any timer set at the start fires
        // while the song is paused; it must neither resume the song nor switch engines.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        idle(2);
        assertFalse(pm.isPlaying());
        assertEquals("ExoPlayer", pm.engineName());
    }

    @Test public void skippingToASongWithNoLinkStopsTheOneThatWasPlaying() {
        // 5 minutes, so that it is still playing when it is skipped.
        server.data.getAsJsonArray("songs").get(9).getAsJsonObject().addProperty("ms", 300000);
        pm.play(Arrays.asList(song(186010, "平凡之路"), NOBODY_HAS), 0);
        waitFor(pm::isPlaying);
        pm.next(false);
        waitFor(() -> events.contains("message 没找到这首《南山南》的播放地址"));
        // The song that was playing must be stopped even though the next song has no link.
        assertFalse(pm.isPlaying());
    }

    @Test public void withoutExoPlayerMediaPlayerPlaysAndPauses() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Field failed = pm.getClass().getDeclaredField("playerFailed");
        failed.setAccessible(true);
        failed.set(pm, true); // as when ExoPlayer cannot be created on the device
        pm.playSingle(song(186001, "晴天"));
        waitFor(pm::isPlaying);
        assertEquals("系统播放器", pm.engineName());
        pm.toggle();
        assertFalse(pm.isPlaying());
    }

    @Test public void exoPlayerErrorFallsBackToMediaPlayerWhichPausesSeeksAndResumes() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server.down.add("/audio/186003.wav");
        pm.playSingle(song(186003, "七里香"));
        waitFor(pm::isPlaying);
        assertEquals("系统播放器", pm.engineName());
        // The duration comes from the MediaInfo given above, 60000 ms.
        assertEquals(60000, pm.duration());
        pm.toggle();
        assertFalse(pm.isPlaying());
        pm.seekTo(20000);
        idle(1);
        // After one step the position already shows the seek, even while paused.
        assertEquals(20000, pm.position());
        pm.toggle();
        assertTrue(pm.isPlaying());
        pm.pause();
        assertFalse(pm.isPlaying());
    }

    @Test public void nextAndPrevWrapAroundTheQueue() {
        pm.play(Arrays.asList(song(186001, "晴天"), song(186002, "稻香"), song(186003, "七里香")), 2);
        pm.next(false);
        // From the last index next wraps to 0, and prev wraps back to 2.
        assertEquals(0, pm.index());
        pm.prev();
        assertEquals(2, pm.index());
    }

    @Test public void toggleWithNothingCurrentPlaysTheHistory() {
        Store.addHistory(app, song(186002, "稻香"));
        Store.addHistory(app, song(186001, "晴天"));
        // With no current song, toggle queues the history, newest first.
        pm.toggle();
        assertEquals(2, pm.queue().size());
        assertEquals("晴天", pm.current().name);
    }

    @Test public void historyKeepsTheNewestFiftyWithoutRepeats() {
        for (int i = 1; i <= 55; i++) Store.addHistory(app, song(i, "歌" + i));
        // Re-adding song 10 moves it to the front instead of adding a copy; after 55 adds the list
        // held only songs 6 to 55, so the size stays 50 and 55 comes second.
        Store.addHistory(app, song(10, "歌10"));
        List<Song> h = Store.history(app);
        assertEquals(50, h.size());
        assertEquals(10, h.get(0).id);
        assertEquals(55, h.get(1).id);
        assertEquals(1, h.stream().filter(s -> s.id == 10).count());
    }
}
