/*
 * Checks the dialog the main activity shows at start from the update check, by editing the
 * server's update data before the activity is built. The server sets needUpdate when the app's
 * version code is below latest and isForce when it is below lowest; start() builds the activity
 * and waits for a dialog.
 */
package com.cytator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.cytator.ui.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 3: the update check at start. */
public class UpdateCheckTest extends HostTest {
    /**
     * Path the tests look for in the hit log and take down to make the check fail.
     */
    private static final String CHECK = "/projects/YOUR_PROJECT_ID/functions/v1/app_sanjin";
    private MainActivity a;

    /**
     * The server reads this object on every check, so edits change the next answer.
     */
    private JsonObject update() { return server.data.getAsJsonObject("update"); }

    private AlertDialog start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> dialog() != null);
        return (AlertDialog) dialog();
    }

    /**
     * The positive button must open the download link in a view intent and leave the activity
     * running.
     */
    @Test public void newerVersionOffersItsDownloadLink() {
        update().addProperty("latest", 4);
        AlertDialog d = start();
        assertEquals("发现新版本", text(d, androidx.appcompat.R.id.alertTitle));
        assertEquals("1. 首页推荐更准了\n2. 修复下载偶尔失败", text(d, android.R.id.message));
        assertTrue(shadowOf(d).isCancelable());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(server.base() + "/download/cytator-4.apk", open.getDataString());
        assertFalse(a.isFinishing());
    }

    /**
     * Lowest raised to 4 forces the update: not cancelable, no negative button, and the positive
     * button opens the link and finishes the activity.
     */
    @Test public void forcedUpdateCannotBeDismissedAndClosesTheApp() {
        update().addProperty("latest", 5);
        update().addProperty("lowest", 4);
        AlertDialog d = start();
        assertEquals("【强制更新】请立即升级", text(d, androidx.appcompat.R.id.alertTitle));
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals(server.base() + "/download/cytator-5.apk", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
    }

    @Test public void noUpdateShowsTheNotice() {
        update().getAsJsonObject("notice").addProperty("enabled", true);
        AlertDialog d = start();
        assertEquals("公告", text(d, androidx.appcompat.R.id.alertTitle));
        assertEquals("服务器维护时间：每周二凌晨", text(d, android.R.id.message));
    }

    /**
     * idle(10) gives any dialog time to appear before asserting none. Hits read "POST path", hence
     * endsWith; after the second start a check answering 500 must show nothing even though latest
     * was raised.
     */
    @Test public void failureOrNothingNewShowsNothing() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> server.hits.contains("POST " + CHECK));
        idle(10);
        assertNull(dialog());
        server.down.add(CHECK);
        update().addProperty("latest", 4);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> server.hits.stream().filter(h -> h.endsWith(CHECK)).count() == 2);
        idle(10);
        assertNull(dialog());
    }
}
