/*
 * Sends every app request through one shared OkHttp client, which sets a fixed mobile-browser
 * User-Agent and can move all traffic to another server. get and post return the body text and
 * throw on a non-2xx status. headAudio probes a link with HEAD and returns the final address only
 * when that address serves audio. All of them build their requests with builder and run them on
 * CLIENT, so the rerouting interceptor applies to each one.
 */
package com.cytator.net;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** 共享 OkHttp 客户端：GET / POST 取文本，HEAD 探测音频直链。 */
public final class Http {
    private static final String UA = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /**
     * When the system property cytator.server holds a base URL (e.g. http://127.0.0.1:8765), every
     * request is sent to its scheme, host and port, keeping path and query.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(chain -> {
                Request req = chain.request();
                // The property is read on every request, so it can be set or cleared while the
                // client lives; when it is unset the default "" does not parse, parse returns
                // null, and the request goes out unchanged.
                HttpUrl server = HttpUrl.parse(System.getProperty("cytator.server", ""));
                if (server != null) {
                    req = req.newBuilder().url(req.url().newBuilder()
                            .scheme(server.scheme()).host(server.host()).port(server.port()).build()).build();
                }
                return chain.proceed(req);
            })
            .build();

    private Http() {}

    public static OkHttpClient client() { return CLIENT; }

    public static String get(String url) throws IOException { return get(url, null); }

    public static String get(String url, String referer) throws IOException {
        return text(builder(url, referer).get().build());
    }

    public static String post(String url, RequestBody body, String referer) throws IOException {
        return text(builder(url, referer).post(body).build());
    }

    /** HEAD 跟随跳转，最终是音频时返回最终地址，否则 null。 */
    public static String headAudio(String url) throws IOException {
        // OkHttp follows redirects by default, so resp.request() is the last request of the chain
        // and its URL is where the audio was found.
        try (Response resp = CLIENT.newCall(builder(url, null).head().build()).execute()) {
            String type = resp.header("Content-Type", "");
            // A missing Content-Type becomes "" and counts as not audio; a failed status gives
            // null, while network errors still throw.
            if (!resp.isSuccessful() || !type.startsWith("audio/")) return null;
            return resp.request().url().toString();
        }
    }

    private static Request.Builder builder(String url, String referer) {
        Request.Builder b = new Request.Builder().url(url).header("User-Agent", UA);
        if (referer != null) b.header("Referer", referer);
        return b;
    }

    private static String text(Request req) throws IOException {
        try (Response resp = CLIENT.newCall(req).execute()) {
            // A status such as 404 becomes IOException("HTTP 404"); try-with-resources closes the
            // response on every path.
            if (!resp.isSuccessful()) throw new IOException("HTTP " + resp.code());
            ResponseBody body = resp.body();
            return body == null ? "" : body.string();
        }
    }
}
