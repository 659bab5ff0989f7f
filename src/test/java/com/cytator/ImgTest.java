/*
 * Checks the three places Img.load takes a cover from, by counting the StubServer's requests for
 * one cover path. The first load shows the placeholder and then the downloaded image. A second
 * load is served from the in-memory LruCache. Once that cache is emptied by reflection, the image
 * comes from disk without a new request. After the Mine tab's clear button, the image is
 * downloaded again.
 */
package com.cytator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.util.LruCache;
import android.widget.ImageView;

import com.cytator.ui.MainActivity;
import com.cytator.util.Img;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Job 15: covers from memory, disk or network, and 清空图片缓存. */
public class ImgTest extends HostTest {
    private static final String COVER = "/cover/qlx.png";

    /**
     * Hits are "METHOD path" strings, so matching the end counts every request for this cover.
     */
    private long fetched() { return server.hits.stream().filter(h -> h.endsWith(COVER)).count(); }

    private ImageView load() {
        ImageView v = new ImageView(app);
        Img.load(v, server.base() + COVER, R.drawable.ic_music);
        return v;
    }

    private static int res(ImageView v) { return shadowOf(v.getDrawable()).getCreatedFromResId(); }

    @Test public void coverComesFromMemoryThenDiskThenNetworkUntilCleared() throws Exception {
        ImageView v = load();
        // The placeholder is set at once, before the download finishes.
        assertEquals(R.drawable.ic_music, res(v));
        waitFor(() -> res(v) != R.drawable.ic_music);
        assertEquals(1, fetched());
        assertNotEquals(R.drawable.ic_music, res(load()));

        Field memory = Img.class.getDeclaredField("CACHE");
        memory.setAccessible(true);
        ((LruCache<?, ?>) memory.get(null)).evictAll();
        ImageView fromDisk = load();
        waitFor(() -> res(fromDisk) != R.drawable.ic_music);
        // Still one request, so this image was read from the disk cache.
        assertEquals(1, fetched());

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.select(2);
        idle(1);
        a.findViewById(R.id.mine_clear).performClick();
        assertEquals("图片缓存已清理", ShadowToast.getTextOfLatestToast());
        ImageView again = load();
        waitFor(() -> res(again) != R.drawable.ic_music);
        // The clear button also emptied the disk, so a second download happens.
        assertEquals(2, fetched());

        ImageView none = new ImageView(app);
        // An empty URL leaves only the placeholder.
        Img.load(none, "", R.drawable.ic_music);
        assertEquals(R.drawable.ic_music, res(none));
    }
}
