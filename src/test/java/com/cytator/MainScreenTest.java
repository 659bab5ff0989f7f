/*
 * Checks MainActivity's frame: the start state, the three-tab bottom bar and the mini player. The
 * first test denies the notification permission before the activity is built, so the activity's
 * permission request can be read back, and then waits for the POST that the start sends. The tab
 * test clicks tabs and checks which fragment fills the container and how each tab is marked. The
 * mini-player test drives PlayerManager through its buttons and reads back the index, the icons
 * and the title.
 */
package com.cytator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cytator.player.PlayerManager;
import com.cytator.ui.HomeFragment;
import com.cytator.ui.MainActivity;
import com.cytator.ui.MineFragment;
import com.cytator.ui.PlayerActivity;
import com.cytator.ui.SearchFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Jobs 1, 2 and 9: the start, the tabs and the mini player. */
public class MainScreenTest extends HostTest {
    private MainActivity a;

    private View navItem(int i) { return ((ViewGroup) a.findViewById(R.id.bottom_nav)).getChildAt(i); }

    private int labelColor(int i) { return ((TextView) navItem(i).findViewById(R.id.nav_label)).getCurrentTextColor(); }

    private static int resOf(ImageView v) { return shadowOf(v.getDrawable()).getCreatedFromResId(); }

    @Test public void startsOnHomeWithThreeTabsHiddenMiniPlayerAndTheUpdateCheck() {
        assertTrue(app instanceof CytatorApp);
        assertNotNull(PlayerManager.get());
        // The permission is denied before setup because the activity makes its request while it
        // starts.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.bottom_nav)).getChildCount());
        assertEquals("首页", ((TextView) navItem(0).findViewById(R.id.nav_label)).getText().toString());
        assertEquals("我的", ((TextView) navItem(2).findViewById(R.id.nav_label)).getText().toString());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertEquals(View.GONE, a.findViewById(R.id.mini_player).getVisibility());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The request may arrive after setup returns, so the test polls for it.
        waitFor(() -> server.hits.contains("POST /projects/YOUR_PROJECT_ID/functions/v1/app_sanjin"));
    }

    @Test public void tappingATabShowsItsPageAndMarksIt() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        int olive = ContextCompat.getColor(a, R.color.olive), grey = ContextCompat.getColor(a, R.color.text2);
        // One idle step lets the fragment transaction run before the container is read.
        navItem(1).performClick();
        idle(1);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchFragment);
        // The selected tab gets the olive label and a visible pill; the others go back to the
        // text2 grey with no pill.
        assertEquals(olive, labelColor(1));
        assertEquals(grey, labelColor(0));
        assertEquals(View.VISIBLE, navItem(1).findViewById(R.id.nav_pill).getVisibility());
        assertEquals(View.GONE, navItem(0).findViewById(R.id.nav_pill).getVisibility());
        navItem(2).performClick();
        idle(1);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MineFragment);
        assertEquals(olive, labelColor(2));
        assertEquals(grey, labelColor(1));
    }

    @Test public void miniPlayerShowsTheSongAndDrivesThePlayer() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        pm.play(Arrays.asList(song(186001, "晴天", "周杰伦"), song(186002, "稻香"), song(186003, "七里香")), 0);
        View mini = a.findViewById(R.id.mini_player);
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertEquals("晴天", ((TextView) a.findViewById(R.id.mini_title)).getText().toString());
        assertEquals("周杰伦", ((TextView) a.findViewById(R.id.mini_sub)).getText().toString());
        ImageView play = a.findViewById(R.id.mini_play);
        // The pause icon is expected only once the engine really plays, so the test waits for that
        // first.
        waitFor(pm::isPlaying);
        assertEquals(R.drawable.ic_pause, resOf(play));
        play.performClick();
        assertFalse(pm.isPlaying());
        assertEquals(R.drawable.ic_play, resOf(play));
        int at = pm.index();
        a.findViewById(R.id.mini_next).performClick();
        // next wraps modulo the queue size: from index 2 it goes to 0.
        assertEquals((at + 1) % 3, pm.index());
        assertEquals(pm.current().name, ((TextView) a.findViewById(R.id.mini_title)).getText().toString());
        a.findViewById(R.id.mini_prev).performClick();
        a.findViewById(R.id.mini_prev).performClick();
        // Two steps back from at + 1 is at - 1, which is at + 2 modulo 3: from 0, next gives 1,
        // then prev gives 0 and then 2.
        assertEquals((at + 2) % 3, pm.index());
        mini.performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
