/*
 * Exercises the Search tab of the main activity against the local test server: typing with a
 * pause, the search button, the keyboard action, hot-word chips and clear. Status text, hot-box
 * visibility, result count and the server's hit log are what the tests read; the hit log shows
 * whether a request went out at all.
 */
package com.cytator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytator.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the Search tab. */
public class SearchTest extends HostTest {
    private MainActivity a;
    private EditText input;
    private RecyclerView results;

    @Before public void openSearch() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 1 selects the Search tab; its views are looked up only after an idle step.
        a.select(1);
        idle(1);
        input = a.findViewById(R.id.search_input);
        results = a.findViewById(R.id.search_results);
    }

    private String status() { return ((TextView) a.findViewById(R.id.search_status)).getText().toString(); }

    private int hotBox() { return a.findViewById(R.id.search_hot_box).getVisibility(); }

    private void go(String q) {
        input.setText(q);
        a.findViewById(R.id.search_go).performClick();
    }

    /**
     * After four idle steps no search request may have reached the server, so typing alone
     * searches only after a pause. Tapping result 1 must queue all three results and start at the
     * second.
     */
    @Test public void typingSearchesAfterAPauseAndATapPlaysTheResultsFromThere() {
        input.setText("周杰伦");
        idle(4);
        assertFalse(server.hits.contains("POST /api/cloudsearch/pc"));
        waitFor(() -> "找到 3 首相关歌曲".equals(status()));
        assertEquals(View.GONE, hotBox());
        assertEquals(3, results.getAdapter().getItemCount());
        waitFor(() -> server.hits.contains("GET /cover/qlx.png"));
        results.getChildAt(1).performClick();
        assertEquals(3, pm.queue().size());
        assertEquals("稻香", pm.current().name);
    }

    /**
     * A query of only spaces counts as empty: a toast asks for input and the hot box stays
     * visible.
     */
    @Test public void emptyQueryAsksForInput() {
        go("  ");
        assertEquals("先输入歌名或歌手", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, hotBox());
    }

    @Test public void keyboardSearchWithNoResultsSaysSo() {
        keyboardSearch("不存在的歌");
        waitFor(() -> "没有找到「不存在的歌」，换个关键词试试".equals(status()));
        assertEquals(0, results.getAdapter().getItemCount());
    }

    /**
     * With both search endpoints answering 500, the status carries that code. The repeated earlier
     * query is asserted without waiting, so its answer must come from memory rather than the
     * network.
     */
    @Test public void failureIsShownAndARepeatedQueryComesFromTheCache() {
        go("晴天");
        waitFor(() -> "找到 1 首相关歌曲".equals(status()));
        server.down.add("/api/cloudsearch/pc");
        server.down.add("/api/search/get/web");
        go("稻香");
        waitFor(() -> status().startsWith("搜索失败："));
        assertEquals("搜索失败：HTTP 500，请检查网络后重试", status());
        go("晴天");
        assertEquals("找到 1 首相关歌曲", status());
        assertEquals(1, results.getAdapter().getItemCount());
    }

    private void keyboardSearch(String q) {
        input.setText(q);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * A network search for a new word is started and then overtaken by a cached query; once its
     * request is seen and 20 idle steps pass, the cached result must still be shown. The second
     * half does the same with clear: the hot box and an empty list must survive the late reply.
     */
    @Test public void aCachedAnswerAndClearDropAnEarlierSearchStillRunning() {
        keyboardSearch("林俊杰");
        waitFor(() -> "找到 1 首相关歌曲".equals(status()));
        server.hits.clear();
        go("天");
        keyboardSearch("林俊杰");
        waitFor(() -> server.hits.contains("POST /api/cloudsearch/pc"));
        idle(20);
        assertEquals("找到 1 首相关歌曲", status());
        assertEquals(1, results.getAdapter().getItemCount());

        server.hits.clear();
        go("之");
        a.findViewById(R.id.search_clear).performClick();
        waitFor(() -> server.hits.contains("POST /api/cloudsearch/pc"));
        idle(20);
        assertEquals(View.VISIBLE, hotBox());
        assertEquals(0, results.getAdapter().getItemCount());
    }

    @Test public void hotChipSearchesItsWordAndClearRestoresTheBox() {
        // Child 1 of the hot box is a row, and its child 1 is the chip whose word is asserted.
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.search_hot_box)).getChildAt(1);
        TextView chip = (TextView) row.getChildAt(1);
        assertEquals("陈奕迅", chip.getText().toString());
        chip.performClick();
        assertEquals("陈奕迅", input.getText().toString());
        waitFor(() -> "找到 2 首相关歌曲".equals(status()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_clear).getVisibility());
        a.findViewById(R.id.search_clear).performClick();
        assertEquals(View.VISIBLE, hotBox());
        assertEquals(0, results.getAdapter().getItemCount());
        assertTrue(input.getText().toString().isEmpty());
    }
}
