package com.welrevik.tvplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServer;

/** The update server's stand-in on a site folder, and MainActivity pointed at it. */
final class Harness implements AutoCloseable {
    final Path site;
    final HttpServer server;
    final String base;

    Harness(Path site) throws Exception {
        this.site = site;
        server = UpdateServer.start(site, 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    Harness() throws Exception { this(Files.createTempDirectory("site")); }

    void put(String path, String text) throws Exception {
        Path f = site.resolve(path);
        Files.createDirectories(f.getParent());
        Files.write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the player with the "server" setting on the stand-in and lets its start-up checks finish. */
    MainActivity start() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("tv_player", Context.MODE_PRIVATE)
            .edit().putString("server", base).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain(a);
        return a;
    }

    /** Waits for the checks queued so far, then runs what they handed to the UI thread. */
    static void drain(MainActivity a) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        a.bg.post(done::countDown);
        if (!done.await(60, TimeUnit.SECONDS)) throw new AssertionError("checks did not finish");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the WebView gets for a GET of url: the intercepted body, or null for the network. */
    static String serve(MainActivity a, String url) throws Exception {
        WebResourceRequest req = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceResponse r = shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, req);
        return r == null ? null : new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String asset(String path) throws Exception {
        return new String(Files.readAllBytes(Path.of("src/main/assets/web", path)), StandardCharsets.UTF_8);
    }

    @Override public void close() { server.stop(0); }
}
