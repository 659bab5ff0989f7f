/*
 * Hosts three tabs plus a mini player bar. buildNav inflates one item per entry of LABELS and
 * ICONS, and select swaps the chosen long-lived fragment into the container and recolours every
 * tab. The mini bar mirrors PlayerManager: the activity registers as a listener in onResume,
 * removes itself in onPause and repaints from the manager's current song on each resume. The bar's
 * buttons forward prev, next and toggle to the manager. onCreate also runs the update check and,
 * on API 33+, asks for the notification permission.
 */
package com.cytator.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cytator.BuildConfig;
import com.cytator.R;
import com.cytator.model.Song;
import com.cytator.player.PlayerManager;
import com.cytator.update.SanjinUpdateManager;
import com.cytator.util.Img;
import com.cytator.util.Ui;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PlayerManager.Listener {

    /**
     * LABELS[i], ICONS[i] and pages[i] describe the same tab, so buildNav and select rely on the
     * three arrays lining up.
     */
    private static final String[] LABELS = {"首页", "搜索", "我的"};
    // 三个标签图标：首页、搜索、我的
    private static final int[] ICONS = {R.drawable.ic_home, R.drawable.ic_search, R.drawable.ic_user};

    private FrameLayout container;
    private View mini;
    private ImageView miniCover, miniPlay;
    private TextView miniTitle, miniSub;

    // 三个页面实例长驻，切换时整块 replace 进容器
    private final Fragment[] pages = {new HomeFragment(), new SearchFragment(), new MineFragment()};
    private final List<ImageView> navIcons = new ArrayList<>();
    private final List<TextView> navLabels = new ArrayList<>();
    private final List<View> navPills = new ArrayList<>();
    /**
     * Stays -1 until the first select; select(0, true) in onCreate commits regardless of this
     * value.
     */
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 启动时检查版本更新
        SanjinUpdateManager.check(this, deviceId(), getPackageName(), BuildConfig.VERSION_CODE);

        setContentView(R.layout.activity_main);

        container = findViewById(R.id.container);
        buildNav(findViewById(R.id.bottom_nav));

        // mini 播放栏
        mini = findViewById(R.id.mini_player);
        miniCover = mini.findViewById(R.id.mini_cover);
        miniPlay = mini.findViewById(R.id.mini_play);
        miniTitle = mini.findViewById(R.id.mini_title);
        miniSub = mini.findViewById(R.id.mini_sub);
        mini.setOnClickListener(v -> startActivity(new Intent(this, PlayerActivity.class)));
        mini.findViewById(R.id.mini_prev).setOnClickListener(v -> {
            PlayerManager pm = PlayerManager.get();
            if (pm != null) pm.prev();
        });
        mini.findViewById(R.id.mini_next).setOnClickListener(v -> {
            PlayerManager pm = PlayerManager.get();
            if (pm != null) pm.next(false);
        });
        miniPlay.setOnClickListener(v -> {
            PlayerManager pm = PlayerManager.get();
            if (pm != null) pm.toggle();
        });

        // force makes the initial selection commit and paint the tab colours, which buildNav
        // leaves unstyled.
        select(0, true);

        // Android 13+ 弹通知权限
        askNotification();
    }

    /** 设备标识（Android ID），拿不到就空串 */
    private String deviceId() {
        try {
            // ANDROID_ID may be null; both null and any exception fall back to an empty string for
            // the update check.
            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        } catch (Exception e) { return ""; }
    }

    /** 代码里铺底部导航的标签 */
    private void buildNav(LinearLayout nav) {
        for (int i = 0; i < LABELS.length; i++) {
            View item = LayoutInflater.from(this).inflate(R.layout.item_nav, nav, false);
            ImageView icon = item.findViewById(R.id.nav_icon);
            TextView label = item.findViewById(R.id.nav_label);
            View pill = item.findViewById(R.id.nav_pill);
            icon.setImageResource(ICONS[i]);
            label.setText(LABELS[i]);
            final int idx = i;
            // Taps use the non-forced path, so tapping the tab already shown does nothing.
            item.setOnClickListener(v -> select(idx, false));
            nav.addView(item);
            navIcons.add(icon);
            navLabels.add(label);
            navPills.add(pill);
        }
    }

    /** 供 Fragment 调用，切换到指定 tab */
    public void select(int index) {
        // Public entry for fragments; the private overload ignores indices that are out of range.
        select(index, false);
    }

    private void select(int index, boolean force) {
        if (index < 0 || index >= pages.length) return;
        if (!force && index == current) return;
        current = index;
        // replace detaches the previous page's view, but the fragment objects are reused, so their
        // fields survive tab switches. commitAllowingStateLoss lets a switch after
        // onSaveInstanceState go through instead of throwing.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, pages[index])
                .commitAllowingStateLoss();
        for (int i = 0; i < navIcons.size(); i++) {
            boolean on = (i == index);
            // The selected tab gets an olive icon, a bold label and a visible pill; all others go
            // back to text2, normal weight and a hidden pill.
            navIcons.get(i).setColorFilter(ContextCompat.getColor(this, on ? R.color.olive : R.color.text2));
            navLabels.get(i).setTextColor(ContextCompat.getColor(this, on ? R.color.olive : R.color.text2));
            navLabels.get(i).setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            navPills.get(i).setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }

    private void askNotification() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions allow
        // notifications without asking.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlayerManager pm = PlayerManager.get();
        if (pm != null) {
            // The listener is off while the activity is paused, so events can be missed; the
            // current state is read back here on each resume.
            pm.addListener(this);
            refreshMini(pm.current(), pm.isPlaying());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlayerManager pm = PlayerManager.get();
        if (pm != null) pm.removeListener(this);
    }

    private void refreshMini(Song s, boolean playing) {
        if (mini == null) return;
        // With no current song, the bar is hidden entirely.
        if (s == null) { mini.setVisibility(View.GONE); return; }
        mini.setVisibility(View.VISIBLE);
        miniTitle.setText(s.name);
        miniSub.setText(s.artist);
        Img.load(miniCover, s.cover, R.drawable.ic_music);
        miniPlay.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    @Override
    public void onSongChanged(Song song) {
        PlayerManager pm = PlayerManager.get();
        // The callback carries only the song, so the playing flag is read back from the manager.
        refreshMini(song, pm != null && pm.isPlaying());
    }

    @Override
    public void onPlayStateChanged(boolean isPlaying, boolean loading) {
        // Only the button icon changes; the loading flag is ignored.
        miniPlay.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    @Override
    public void onMessage(String text) {
        // Manager messages appear as toasts only while this activity is resumed and registered.
        Ui.toast(this, text);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
