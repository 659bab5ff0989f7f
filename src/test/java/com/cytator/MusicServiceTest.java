/*
 * Runs MusicService by hand from the intent that PlayerManager starts, then checks the foreground
 * notification. It then sends the saved intents of the notification's own actions back to the
 * service. Actions 0, 1 and 2 act as previous, pause and next, and ACTION_STOP must stop both
 * playback and the service.
 */
package com.cytator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cytator.service.MusicService;
import com.cytator.ui.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

/** Job 13: the playback notification. */
public class MusicServiceTest extends HostTest {

    private Notification shown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test public void notificationShowsTheSongAndItsActionsDriveThePlayer() {
        // 晴天 plays through MediaPlayer (its link down for ExoPlayer) so it cannot end mid-test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        server.down.add("/audio/186001.wav");
        pm.play(Arrays.asList(song(186001, "晴天", "周杰伦"), song(186002, "稻香")), 0);
        // Starting playback is what starts the service; Robolectric records the intent without
        // running it, so the test builds the service itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), start.getComponent().getClassName());
        // startId rises by one with each command, from 1 to 4.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        Notification n = shown();
        assertEquals("晴天", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("周杰伦", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.actions.length);
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        waitFor(pm::isPlaying);
        // The middle action is titled 暂停 while the song plays.
        assertEquals("暂停", shown().actions[1].title.toString());

        // Sending the next action's own intent moves to index 1, and the notification title
        // follows.
        service.withIntent(shadowOf(shown().actions[2].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals(1, pm.index());
        assertEquals("稻香", shown().extras.getString(Notification.EXTRA_TITLE));
        service.withIntent(shadowOf(shown().actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        assertEquals(0, pm.index());
        waitFor(pm::isPlaying);
        service.withIntent(new Intent(app, MusicService.class).setAction(MusicService.ACTION_STOP)).startCommand(0, 4);
        assertFalse(pm.isPlaying());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
