/*
 * Sets up and tears down what every Robolectric test shares. Before each test it starts a fresh
 * StubServer, points the cytator.server property at it so that Http sends every request there, and
 * fetches the process-wide PlayerManager with a listener that logs its callbacks into events.
 * After each test it resets the static state by reflection. idle and waitFor move the main
 * looper's fake clock and also sleep in real time, so the app's background threads and the
 * callbacks they post to the main thread both make progress.
 */
package com.cytator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.cytator.model.Song;
import com.cytator.player.PlayerManager;
import com.cytator.update.SanjinUpdateManager;
import com.cytator.util.Img;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** The host's side of each test: the stand-in server, the app's player, and the fake clock. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected StubServer server;
    protected Application app;
    protected PlayerManager pm;
    /** What the player told its listeners, in order. */
    protected final List<String> events = new CopyOnWriteArrayList<>();

    @Before public void startHost() throws Exception {
        server = StubServer.start();
        // The property is set before any app code runs, so every request made through Http during
        // the test reaches this server.
        System.setProperty("cytator.server", server.base());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        pm = PlayerManager.get();
        pm.addListener(new PlayerManager.Listener() {
            // Events are plain strings that tests can compare directly: "song 晴天", "playing" on
            // each call where playing is true, and "message …".
            @Override public void onSongChanged(Song song) { events.add("song " + (song == null ? null : song.name)); }
            @Override public void onPlayStateChanged(boolean playing, boolean loading) { if (playing) events.add("playing"); }
            @Override public void onMessage(String message) { events.add("message " + message); }
        });
    }

    /** The process-wide state goes, so that the next test's CytatorApp sets it up anew. */
    @After public void stopHost() throws Exception {
        server.close();
        System.clearProperty("cytator.server");
        set(PlayerManager.class, "sInstance", null);
        set(SanjinUpdateManager.class, "sShown", false);
        Img.clear();
        set(Img.class, "dir", null);
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        // getDeclaredField also finds private fields; set(null, …) works only because each of
        // these fields is static.
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper on the fake clock, 50 ms a step, while the app's threads work. */
    protected static void idle(int steps) {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives background threads time to answer; the fake step alone does
            // not.
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected static void waitFor(BooleanSupplier done) {
        // The loop runs at most 160 steps, about eight seconds of real time; the condition is
        // checked once more afterwards, so a success on the last step still passes.
        for (int i = 0; i < 160 && !done.getAsBoolean(); i++) idle(1);
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static Song song(long id, String name) { return song(id, name, ""); }

    protected static Song song(long id, String name, String artist) {
        Song s = new Song();
        s.id = id;
        s.name = name;
        s.artist = artist;
        return s;
    }

    protected static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // Returns null when the dialog has no view with that id.
        return v == null ? null : v.getText().toString();
    }

    protected static Dialog dialog() { return ShadowDialog.getLatestDialog(); }
}
