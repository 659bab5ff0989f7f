/*
 * Loads cover images into ImageViews through three tiers: an in-memory LruCache keyed by the
 * adjusted URL, files in a covers folder under the app cache directory, then an HTTP download.
 * load and prefetch compute that key with fit and run obtain on a four-thread pool. obtain reads
 * the disk file or downloads and writes it back, then decodes a downsampled bitmap, and load posts
 * the result to the main thread. init must run first for disk caching to work, since the disk
 * helpers skip their work while dir is null. The memory cache, pool, handler and directory are
 * static state shared by all callers.
 */
package com.cytator.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.cytator.R;
import com.cytator.net.Http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 封面图片加载器 + 磁盘缓存。
 *
 * 「内存 LruCache -> 磁盘文件 -> 网络」三级兜底，断网还能显示已缓存的封面。
 */
public final class Img {

    // 内存缓存：按图片字节大小计费，16MB
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(16 * 1024) {
                @Override protected int sizeOf(String k, Bitmap v) {
                    // Sizes are counted in kilobytes with a floor of 1, so the limit of 16 * 1024
                    // means 16 MB; a 280 by 280 RGB_565 bitmap is 156800 bytes and counts as 153.
                    return Math.max(1, v.getByteCount() / 1024);
                }
            };

    // 图片加载用的 4 线程池
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    /**
     * Background results reach views only through this handler, because an ImageView must be
     * changed on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Null until init assigns it; while null, obtain neither reads nor writes disk files and
     * downloads every time.
     */
    private static File dir;

    /** 建好封面缓存目录，只生效一次 */
    public static void init(Context ctx) {
        // Once a directory is set, later calls with other contexts change nothing.
        if (dir != null) return;
        try {
            dir = new File(ctx.getApplicationContext().getCacheDir(), "covers");
            if (!dir.exists()) dir.mkdirs();
        } catch (Exception ignored) { }
    }

    /**
     * Empties memory and deletes every file in the covers directory, including any leftover .tmp
     * files; views already showing a bitmap keep it.
     */
    public static void clear() {
        CACHE.evictAll();
        try {
            File[] fs = dir == null ? null : dir.listFiles();
            if (fs != null) for (File f : fs) f.delete();
        } catch (Exception ignored) { }
    }

    /** 加载封面到 view，加载中和失败时显示占位 */
    public static void load(final ImageView view, String url) {
        load(view, url, R.drawable.ic_music);
    }

    public static void load(final ImageView view, String url, int placeHolder) {
        if (view == null) return;
        if (url == null || url.isEmpty()) {
            // With no URL, a zero placeholder falls back to the default music icon instead of
            // clearing the view.
            view.setImageResource(placeHolder == 0 ? R.drawable.ic_music : placeHolder);
            return;
        }
        final String key = fit(url);
        // The tag is set before the cache check, so a pending background load for an older URL
        // sees a mismatch and cannot overwrite this one.
        view.setTag(R.id.img_tag, key);
        Bitmap cur = CACHE.get(key);
        if (cur != null) {
            view.setImageBitmap(cur);
            return;
        }
        if (placeHolder != 0) view.setImageResource(placeHolder);
        else view.setImageDrawable(null);

        // Width is read here on the main thread; before layout it is 0, which makes obtain decode
        // toward the 280 default.
        final int w = view.getWidth();
        POOL.execute(() -> {
            final Bitmap bmp = obtain(key, w);
            // Cached even if the view has since moved on, so a later load of the same key is
            // served from memory.
            if (bmp != null) CACHE.put(key, bmp);
            MAIN.post(() -> {
                // view 可能已被复用到别的图，只在 tag 仍匹配时设置
                if (bmp != null && key.equals(view.getTag(R.id.img_tag))) {
                    view.setImageBitmap(bmp);
                }
            });
        });
    }

    /** 预取封面到缓存 */
    public static void prefetch(String url) {
        if (url == null || url.isEmpty()) return;
        // Uses the same fitted key as load, so a later load finds the prefetched bitmap; width 0
        // decodes at the default target.
        final String key = fit(url);
        if (CACHE.get(key) != null) return;
        POOL.execute(() -> {
            Bitmap b = obtain(key, 0);
            if (b != null) CACHE.put(key, b);
        });
    }

    private static String fit(String url) {
        if (url == null) return url;
        // 网易云 CDN：给个小尺寸，省流量省内存
        if (url.contains("music.126.net") && !url.contains("?")) {
            return url + "?param=280y280";
        }
        return url;
    }

    /** 取图：磁盘 -> 网络（成功后写回盘缓存） */
    private static Bitmap obtain(String url, int viewWidth) {
        File f = fileOf(url);
        byte[] data = null;
        // A disk file that cannot be read yields null and falls through to a fresh download, which
        // then overwrites it.
        if (f != null && f.exists()) data = readAll(f);
        if (data == null) {
            data = download(url);
            if (data != null) writeFile(f, data);
        }
        if (data == null) return null;
        // 缩小解码尺寸：避免大图直接 decode OOM
        int target = viewWidth > 0 ? Math.max(viewWidth, 120) : 280;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // This first pass fills only outWidth and outHeight; no pixels are allocated.
            BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            int sample = 1;
            int max = Math.max(opt.outWidth, opt.outHeight);
            while (max / sample > target * 2) sample *= 2;
            opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            opt.inPreferredConfig = Bitmap.Config.RGB_565; // 封面不要透明度，RGB_565 省一半内存
            return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        } catch (Throwable t) {
            // Decode failures, OutOfMemoryError included, become null so load keeps the
            // placeholder.
            return null;
        }
    }

    private static byte[] download(String url) {
        try {
            // Each request carries a browser-style User-Agent and a fixed Referer header.
            Request req = new Request.Builder().url(url)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 13; Pixel 7) "
                            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                    .header("Referer", "https://music.163.com/")
                    .build();
            // The response is closed on every path; a non-2xx status, a null body or any exception
            // all give null.
            try (Response resp = Http.client().newCall(req).execute()) {
                if (!resp.isSuccessful()) return null;
                ResponseBody b = resp.body();
                if (b == null) return null;
                return b.bytes();
            }
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- 磁盘缓存 ----
    private static File fileOf(String url) {
        // The file name is the MD5 hex of the fitted URL plus .img.
        return dir == null ? null : new File(dir, md5(url) + ".img");
    }

    private static byte[] readAll(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Throwable t) {
            return null;
        }
    }

    private static void writeFile(File f, byte[] data) {
        if (f == null) return;
        // 先写临时文件，写完整才改成正式名，写坏的不会留在缓存里
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        } catch (Throwable ignored) { tmp.delete(); }
        tmp.renameTo(f);
        // Every written download triggers a full directory scan in trim.
        trim();
    }

    /** 盘缓存达到 400 张且总大小达到 40MB 时，删最老的一半 */
    private static void trim() {
        try {
            File[] fs = dir == null ? null : dir.listFiles();
            // Both limits must be reached: 400 files under 40 MB, or 40 MB in fewer than 400
            // files, deletes nothing.
            if (fs == null || fs.length < 400) return;
            long total = 0;
            for (File f : fs) total += f.length();
            if (total < 40 * 1024 * 1024) return;
            Arrays.sort(fs, new Comparator<File>() {
                @Override public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            // Sorted oldest first by modification time, so the first half go; with 401 files, 200
            // are deleted.
            for (int i = 0; i < fs.length / 2; i++) fs[i].delete();
        } catch (Throwable ignored) { }
    }

    private static String md5(String s) {
        try {
            byte[] a = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : a) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Throwable t) {
            // If hashing fails, the decimal hash code becomes the name, which different URLs can
            // share.
            return String.valueOf(s.hashCode());
        }
    }
}
