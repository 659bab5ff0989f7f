/*
 * Asks a remote endpoint whether this install should update. check posts the device id, package
 * name and version code as JSON asynchronously and parses the reply on an OkHttp thread. It then
 * switches to the UI thread to show an update dialog or, when no update is needed, an enabled
 * notice. The static sShown flag means that once either dialog appears, later checks in the same
 * process show nothing. Network, HTTP and JSON failures end quietly with no dialog.
 */
package com.cytator.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.cytator.net.Http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 云端更新检测。
 * <p>
 * 向更新接口 POST { device_id, package_name, version_code }，根据 needUpdate/isForce
 * 弹出“立即更新 / 暂不更新 / 强制更新”对话框；强制更新不可取消，跳转浏览器下载后退出 App。
 * 无更新时可弹出云端公告。连接与读取超时 3 秒，整体调用超时 4 秒。
 */
public final class SanjinUpdateManager {

    private static final String API_URL =
            "https://backend.miaoda.online/projects/YOUR_PROJECT_ID/functions/v1/app_sanjin";

    /**
     * Built from the shared client with newBuilder so it keeps that client's settings and pool;
     * connect and read each get 3 s, and the whole call is capped at 4 s.
     */
    private static final OkHttpClient CLIENT = Http.client().newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .build();

    /**
     * Static, so it outlives activity recreation. It is read and set only inside runOnUiThread.
     */
    private static boolean sShown = false;

    private SanjinUpdateManager() {}

    public static void check(final Activity activity,
                             String deviceId,
                             String packageName,
                             int versionCode) {
        if (activity == null || activity.isFinishing()) return;

        JSONObject json = new JSONObject();
        // JSONObject.put declares a checked exception, which is swallowed here; a null device id
        // is sent as an empty string.
        try {
            json.put("device_id", deviceId == null ? "" : deviceId);
            json.put("package_name", packageName);
            json.put("version_code", versionCode);
        } catch (Exception ignored) {}

        MediaType media = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(media, json.toString());

        Request request = new Request.Builder()
                .url(API_URL)
                .post(body)
                .build();

        // enqueue delivers callbacks on an OkHttp thread, so all dialog work is posted back with
        // runOnUiThread.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // 静默失败
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    if (!response.isSuccessful() || response.body() == null) return;
                    String bodyStr = response.body().string();

                    JSONObject json = new JSONObject(bodyStr);
                    // Missing or mistyped fields fall back to false or "", so a partial reply
                    // shows no dialog.
                    final boolean needUpdate = json.optBoolean("needUpdate", false);
                    final boolean isForce = json.optBoolean("isForce", false);
                    final String downloadUrl = json.optString("downloadUrl", "");
                    final String updateLog = json.optString("updateLog", "");

                    // 云端公告
                    final boolean isNoticeEnabled = json.optBoolean("isNoticeEnabled", false);
                    final String noticeTitle = json.optString("noticeTitle", "");
                    final String noticeContent = json.optString("noticeContent", "");

                    activity.runOnUiThread(() -> {
                        // The activity can finish while the request is in flight, so it is checked
                        // again on the UI thread.
                        if (activity.isFinishing() || sShown) return;
                        // An update takes priority over a notice, and a notice needs non-empty
                        // content; an empty title falls back to a default.
                        if (needUpdate) {
                            sShown = true;
                            showUpdateDialog(activity, isForce, downloadUrl, updateLog);
                        } else if (isNoticeEnabled && !android.text.TextUtils.isEmpty(noticeContent)) {
                            sShown = true;
                            showNoticeDialog(activity, noticeTitle, noticeContent);
                        }
                    });
                } catch (Exception ignored) {
                } finally {
                    // Closing in finally releases the response on every path, including the early
                    // return and parse errors.
                    try { response.close(); } catch (Exception ignored) {}
                }
            }
        });
    }

    private static void showUpdateDialog(@NonNull final Activity activity,
                                         boolean isForce,
                                         final String downloadUrl,
                                         String updateLog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(isForce ? "【强制更新】请立即升级" : "发现新版本");
        builder.setMessage(android.text.TextUtils.isEmpty(updateLog) ? "建议更新到最新版本，体验更稳定。" : updateLog);

        // For a forced update the activity is finished after the browser is asked to open the
        // link, even if no browser was found.
        builder.setPositiveButton("立即更新", (dialog, which) -> {
            if (android.text.TextUtils.isEmpty(downloadUrl)) {
                Toast.makeText(activity, "更新地址为空，请稍后再试", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "没有可用的浏览器", Toast.LENGTH_SHORT).show();
            }
            if (isForce) {
                activity.finish();
            }
        });

        if (!isForce) {
            builder.setNegativeButton("暂不更新", null);
        }

        AlertDialog dialog = builder.create();
        // Touching outside never dismisses the dialog; the back key dismisses it only when the
        // update is not forced, which also has no negative button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(!isForce);
        dialog.show();
    }

    private static void showNoticeDialog(@NonNull final Activity activity,
                                         String title,
                                         String content) {
        new AlertDialog.Builder(activity)
                .setTitle(android.text.TextUtils.isEmpty(title) ? "公告" : title)
                .setMessage(content)
                .setPositiveButton("我知道了", null)
                .setCancelable(true)
                .show();
    }
}
