/*
 * Runs song searches from typed text: each edit restarts a 320 ms delayed search, while the search
 * button, the keyboard search action and the hot-search chips search at once. doSearch serves a
 * repeated query from a 20-entry LRU cache. Otherwise it calls MusicApi.search on a new thread and
 * posts the reply to the UI thread, where the token check drops replies that a newer search or an
 * emptied box has replaced. Results go to a SongAdapter whose tap handler plays the whole result
 * list as a queue, and the first ten covers are prefetched.
 */
package com.cytator.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytator.R;
import com.cytator.model.Song;
import com.cytator.net.MusicApi;
import com.cytator.player.PlayerManager;
import com.cytator.util.Img;
import com.cytator.util.Ui;

import java.util.ArrayList;
import java.util.List;

/** 搜索：输入防抖 + 结果缓存 + 结果封面预取。 */
public class SearchFragment extends Fragment {
    private EditText input;
    private RecyclerView list;
    private SongAdapter adapter;
    private TextView status;
    private LinearLayout hotBox;
    private View clear;
    /**
     * Main-looper handler that only ever holds the debounce runnable, so clearing all its
     * callbacks cancels exactly the pending search.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;
    /**
     * LruCache counts entries here, since sizeOf is not overridden, so at most 20 trimmed queries
     * keep their result lists.
     */
    private final LruCache<String, List<Song>> cache = new LruCache<>(20);
    /**
     * Each search, cached or not, and each emptying of the box take a new value. Network results
     * are applied only while their captured value still equals this, so a slower earlier search
     * cannot overwrite a newer one.
     */
    private int token = 0;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle b) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        input = v.findViewById(R.id.search_input);
        list = v.findViewById(R.id.search_results);
        status = v.findViewById(R.id.search_status);
        hotBox = v.findViewById(R.id.search_hot_box);
        clear = v.findViewById(R.id.search_clear);

        adapter = new SongAdapter((pos, song) -> {
            // 用搜索结果作为播放队列，切歌可顺着结果走
            PlayerManager pm = PlayerManager.get();
            if (pm == null) return;
            // Copies the list because submit clears and refills the adapter's list in place, which
            // would otherwise change the queue being played.
            pm.play(new ArrayList<>(adapter.items()), pos);
        });
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        list.setHasFixedSize(true);

        v.findViewById(R.id.search_go).setOnClickListener(x -> doSearch(input.getText().toString()));
        input.setOnEditorActionListener((tv, actionId, ev) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Drops the pending debounced search for the same text so the query is not sent a
                // second time 320 ms later.
                handler.removeCallbacksAndMessages(null);   // 取消防抖待执行项，避免双发
                doSearch(input.getText().toString());
                return true;
            }
            return false;
        });
        // 输入防抖 320ms
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Uses the raw length, so whitespace-only text still shows the clear button even
                // though afterTextChanged treats it as empty.
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
            @Override public void afterTextChanged(Editable s) {
                // Each edit cancels the previous delayed search, so typing "a" then "ab" within
                // 320 ms searches only "ab".
                if (pending != null) handler.removeCallbacks(pending);
                String q = s.toString().trim();
                if (q.isEmpty()) {
                    // Bumping the token makes any in-flight network reply stale, so results cannot
                    // reappear after the box is emptied.
                    token++;
                    adapter.submit(new ArrayList<>());
                    hotBox.setVisibility(View.VISIBLE);
                    status.setVisibility(View.GONE);
                    return;
                }
                pending = () -> doSearch(q);
                handler.postDelayed(pending, 320);
            }
        });
        clear.setOnClickListener(x -> {
            // setText("") fires afterTextChanged, which already bumps the token and restores the
            // hot box; the following lines repeat that state.
            input.setText("");
            adapter.submit(new ArrayList<>());
            hotBox.setVisibility(View.VISIBLE);
            status.setVisibility(View.GONE);
        });

        bindChips(v);
        return v;
    }

    private void bindChips(View root) {
        // 热搜已是静态 chip，点击直接搜索。root 取 hotBox，遍历 TextView。
        ViewGroup box = root.findViewById(R.id.search_hot_box);
        // hotBox 内 chip 可能间接在 row 里，递归遍历
        walkChips(box);
    }

    private void walkChips(View v) {
        // The search box is itself a TextView, so it is excluded. Every other TextView is treated
        // as a chip and not descended into, and only ViewGroups are walked recursively.
        if (v instanceof TextView && v.getId() != R.id.search_input) {
            TextView tv = (TextView) v;
            String t = tv.getText().toString();
            if ("大家都在搜".equals(t) || t.isEmpty()) {
                // 跳过标题
            } else {
                tv.setOnClickListener(x -> {
                    input.setText(t);
                    input.setSelection(t.length());
                    doSearch(t);
                });
            }
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walkChips(g.getChildAt(i));
        }
    }

    private void doSearch(String q) {
        q = q == null ? "" : q.trim();
        if (q.isEmpty()) { Ui.toast(getContext(), "先输入歌名或歌手"); return; }
        hotBox.setVisibility(View.GONE);
        // The token is taken before the cache lookup, so even a cache hit makes an older in-flight
        // network reply stale.
        final int my = ++token; final String key = q;
        // 走缓存
        List<Song> hit = cache.get(q);
        if (hit != null && !hit.isEmpty()) {
            adapter.submit(hit);
            status.setVisibility(View.VISIBLE);
            status.setText("找到 " + hit.size() + " 首相关歌曲");
            prefetch(hit);
            return;
        }
        status.setVisibility(View.VISIBLE);
        status.setText("正在搜索「" + q + "」…");
        new Thread(() -> {
            List<Song> res = new ArrayList<>();
            String err = null;
            try {
                res = MusicApi.search(key, 40);
            } catch (Exception e) {
                err = e.getMessage();
            }
            final List<Song> fin = res;
            final String fErr = err;
            // Checked on the worker thread to skip posting when detached or superseded, since
            // requireActivity throws if the fragment is not added. Checked again on the UI thread
            // because a newer search can start between post and run.
            if (!isAdded() || my != token) return;
            requireActivity().runOnUiThread(() -> {
                if (my != token) return;
                // On failure only the status text changes; the previous results stay listed and
                // nothing is cached.
                if (fErr != null) {
                    status.setText("搜索失败：" + fErr + "，请检查网络后重试");
                    return;
                }
                // Only non-empty results are cached, so a query that found nothing is sent to the
                // network again next time.
                if (!fin.isEmpty()) cache.put(key, fin);
                adapter.submit(fin);
                if (fin.isEmpty()) status.setText("没有找到「" + key + "」，换个关键词试试");
                else status.setText("找到 " + fin.size() + " 首相关歌曲");
                prefetch(fin);
            });
        }).start();
    }

    private void prefetch(List<Song> ss) {
        // 预取前 10 张封面
        int n = Math.min(10, ss.size());
        for (int i = 0; i < n; i++) {
            Img.prefetch(ss.get(i).cover);
        }
    }

    @Override public void onDestroyView() {
        // Removes any pending debounced search so it cannot run against views that are being torn
        // down.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
