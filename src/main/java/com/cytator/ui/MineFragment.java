/*
 * Builds the "mine" tab. onCreateView inflates the layout and wires each row to a private handler,
 * which either opens a dialog or starts another screen. The source dialog reads and writes the
 * custom source address through Store. History opens PlaylistActivity in its history mode.
 * Diagnostics runs MusicApi.diagnose on a worker thread, then writes the result into a dialog that
 * is already showing. Clearing the image cache happens inline and is confirmed with a toast.
 */
package com.cytator.ui;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cytator.R;
import com.cytator.data.Store;
import com.cytator.net.MusicApi;
import com.cytator.util.Img;
import com.cytator.util.Ui;

import java.util.List;

/**
 * 「我的」页：
 *  · 我的下载（说明 + 跳系统下载管理）
 *  · 音源设置（自定义聚合 API）
 *  · 播放历史（进入历史歌单）
 *  · 清空图片缓存
 *  · 网络诊断（定位加载不出的接口）
 *  · 关于
 */
public class MineFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view to the container itself.
        View root = inflater.inflate(R.layout.fragment_mine, container, false);
        ((TextView) root.findViewById(R.id.mine_version)).setText("大豆音乐 v1.0");

        root.findViewById(R.id.mine_downloads).setOnClickListener(v -> openDownloads());
        root.findViewById(R.id.mine_source).setOnClickListener(v -> showSourceDialog());
        root.findViewById(R.id.mine_history).setOnClickListener(v -> openHistory());
        root.findViewById(R.id.mine_diag).setOnClickListener(v -> runDiag());
        root.findViewById(R.id.mine_about).setOnClickListener(v -> showAbout());
        // The Img cache is cleared synchronously on the click, with no confirmation dialog first,
        // and only a toast reports it.
        root.findViewById(R.id.mine_clear).setOnClickListener(v -> {
            Img.clear();
            Ui.toast(getContext(), "图片缓存已清理");
        });
        return root;
    }

    private void openDownloads() {
        new AlertDialog.Builder(requireActivity())
                .setTitle("我的下载")
                .setMessage("歌曲保存在 手机存储/音乐/大豆音乐 文件夹。\n\n下载完成后可以直接用系统音乐播放器打开，也可以在文件管理器中查看。")
                .setPositiveButton("打开下载管理", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // startActivity throws when no installed app handles the view-downloads
                        // action, so the failure is caught and turned into a toast instead of a
                        // crash.
                        try {
                            startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                        } catch (Exception e) {
                            Ui.toast(getContext(), "当前系统没有下载管理器");
                        }
                    }
                })
                .setNegativeButton("知道了", null)
                .show();
    }

    private void showSourceDialog() {
        EditText input = new EditText(requireContext());
        input.setHint("https://example.com/script/lx");
        // Prefilled with the stored address so the user edits the current value instead of
        // retyping it.
        input.setText(Store.sourceApi(requireContext()));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setTextSize(13);
        input.setSingleLine(true);
        LinearLayout box = new LinearLayout(requireContext());
        // The padding is 18dp converted to pixels. At density 2.0 that is 36 px on the sides and
        // 18 px on top, with no bottom padding.
        int pad = (int) (18 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(requireActivity())
                .setTitle("音源设置")
                .setMessage("内置音源默认可用，无需设置。\n如果音源失效，可以在这里填写一个「聚合API」格式的音源地址，App 会优先使用它来取播放地址。")
                .setView(box)
                .setPositiveButton("保存", (d, w) -> {
                    // Trimmed so stray spaces are not stored. An empty result is stored as the
                    // empty string, the same value the neutral button writes, and the toast
                    // reports it as the built-in source.
                    String url = input.getText().toString().trim();
                    Store.setSourceApi(requireContext(), url);
                    Ui.toast(getContext(), url.isEmpty() ? "已恢复内置音源" : "音源已保存");
                })
                .setNeutralButton("恢复内置", (d, w) -> {
                    Store.setSourceApi(requireContext(), "");
                    Ui.toast(getContext(), "已恢复内置音源");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void openHistory() {
        Intent it = new Intent(getContext(), PlaylistActivity.class);
        // PlaylistActivity compares this extra with "history" to show stored play history instead
        // of fetching a playlist, which is why no id extra is passed.
        it.putExtra("mode", "history");
        it.putExtra("name", "播放历史");
        startActivity(it);
    }

    private void runDiag() {
        // The dialog is created and shown first with a waiting message, and its message is
        // replaced once the check finishes.
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle("网络自检")
                .setMessage("正在检测各接口，请稍候…\n\n检测结果可以直接截图发给开发者。")
                .setNegativeButton("关闭", null)
                .create();
        dialog.show();

        // MusicApi.diagnose runs on a plain background thread so the main thread is not blocked
        // while the endpoints are probed.
        new Thread(() -> {
            List<String> lines = MusicApi.diagnose();
            // If the fragment was detached while the check ran, requireActivity would throw, so
            // the result is dropped.
            if (!isAdded()) return;
            requireActivity().runOnUiThread(() -> {
                // Each diagnostic line goes on its own line, followed by a note explaining what
                // the OK marker means.
                StringBuilder sb = new StringBuilder();
                for (String s : lines) {
                    sb.append(s).append("\n");
                }
                sb.append("\nOK 表示这个接口在当前网络可用。");
                dialog.setMessage(sb.toString());
            });
        }).start();
    }

    private void showAbout() {
        new AlertDialog.Builder(requireActivity())
                .setTitle("关于大豆音乐")
                .setMessage("大豆音乐 v1.0\n\n"
                        + "一个安静听歌的小播放器：搜索、播放、下载，都在这一个页面里完成。\n\n"
                        + "· 数据来源：公开音乐接口\n"
                        + "· 下载目录：音乐/大豆音乐\n"
                        + "· 仅供个人学习与试听使用，请支持正版音乐")
                .setPositiveButton("好的", null)
                .show();
    }
}
