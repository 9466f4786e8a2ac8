/*
 * Shows the player page in a full-screen WebView, answering its requests under <server>/player/
 * from WebBundle or the APK's assets/web, and lets the page drive the app through the "TVPlayer"
 * bridge. Update checks run on a "checks" thread at start, every CHECK_MS and on request, and hand
 * what needs showing back to the UI thread, where load() reloads the page. After a load with a
 * bundle on trial, the health task rolls it back and reloads unless ready() promoted it within
 * HEALTH_MS. The server address comes from the "server" preference or the default_server string,
 * read afresh on each use.
 */
package com.welrevik.tvplayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URLConnection;
import java.util.Collections;

import org.json.JSONObject;

/** The player: a full-screen WebView showing the web payload, with the update checks behind it. */
public class MainActivity extends Activity implements AppUpdater.Listener {
    /**
     * 30 × 60 000 = 1 800 000 ms between periodic checks.
     */
    static final long CHECK_MS = 30 * 60_000L;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private HandlerThread checks;
    Handler bg;
    SharedPreferences prefs;
    WebBundle bundle;
    AppUpdater updater;
    WebView web;

    private final Runnable periodic = new Runnable() {
        // Reposts itself on bg after each run, so the checks thread runs one chain every CHECK_MS;
        // the first run is onCreate's post.
        @Override public void run() { runChecks(false); bg.postDelayed(this, CHECK_MS); }
    };
    private final Runnable health = () -> {
        // rollback() gives null when ready() already promoted the trial.
        if (bundle.rollback("no ready within " + WebBundle.HEALTH_MS / 1000 + " s") != null) load();
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("tv_player", MODE_PRIVATE);
        int versionCode = 0;
        try { versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (PackageManager.NameNotFoundException ignored) {}
        bundle = new WebBundle(this, prefs, versionCode);
        updater = new AppUpdater(this, versionCode, this);
        // A bundle that an earlier run left pending is shown from this start on.
        bundle.apply();
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "TVPlayer");
        web.setWebViewClient(new Client());
        setContentView(web);
        load();
        checks = new HandlerThread("checks");
        checks.start();
        bg = new Handler(checks.getLooper());
        bg.post(periodic);
    }

    @Override protected void onResume() {
        super.onResume();
        // Rereads whether installs may be requested, so coming back from the settings screen that
        // allowInstalls opens moves the updater on (from need-permission to ready in
        // AppUpdateTest).
        updater.refreshPermission();
    }

    @Override protected void onDestroy() {
        updater.release();
        checks.quit();
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    String server() { return prefs.getString("server", getString(R.string.default_server)); }

    /** Loads the page; a bundle on trial gets HEALTH_MS to report ready. */
    private void load() {
        web.loadUrl(server() + "/player/index.html");
        // Cancelling first keeps at most one health timer, counted from the latest load.
        ui.removeCallbacks(health);
        if (bundle.trial() != null) ui.postDelayed(health, WebBundle.HEALTH_MS);
    }

    /** Runs on the checks thread. */
    private void runChecks(boolean manual) {
        String server = server();
        // check() runs here on the checks thread; apply() and the reload are posted to the UI
        // thread, and the page reloads only when apply() returns true.
        if (bundle.check(server, manual)) ui.post(() -> { if (bundle.apply()) load(); });
        updater.check(server);
    }

    @Override public void changed() {
        // The page gets the updater's JSON only if it defines window.onAppUpdate; WebView calls
        // belong on the UI thread, hence the post.
        ui.post(() -> web.evaluateJavascript("window.onAppUpdate && onAppUpdate(" + updater.json() + ")", null));
    }

    /** Serves the page's files from the live bundle, else from the APK's assets/web. */
    final class Client extends WebViewClient {
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            String url = req.getUrl().toString(), base = server() + "/player/";
            // null leaves the request to the network: non-GET methods, URLs outside
            // <server>/player/, and raw=1 requests.
            if (!"GET".equals(req.getMethod()) || !url.startsWith(base)
                    || "1".equals(req.getUrl().getQueryParameter("raw"))) return null;
            String path = url.substring(base.length());
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            // Example: <server>/player/?tv=1 gives "?tv=1", then "" once the query is cut, then
            // index.html.
            if (path.isEmpty()) path = "index.html";
            String mime = URLConnection.guessContentTypeFromName(path);
            WebBundle.Source s = bundle.open(path);
            if (s != null) {
                WebResourceResponse r = new WebResourceResponse(mime, null, s.in);
                r.setResponseHeaders(Collections.singletonMap("Content-Length", String.valueOf(s.size)));
                return r;
            }
            // Falls back to assets/web; an asset that is missing throws IOException and the
            // request goes to the network.
            try { return new WebResourceResponse(mime, null, getAssets().open("web/" + path)); }
            catch (IOException e) { return null; }
        }
    }

    /** The page's interface, "TVPlayer". */
    public final class Bridge {
        @JavascriptInterface public String state() {
            JSONObject o = new JSONObject();
            try {
                o.put("bundle", bundle.state());
                o.put("app", updater.json());
                o.put("server", server());
                o.put("autostart", prefs.getBoolean("autostart", true));
            } catch (Exception ignored) {}
            return o.toString();
        }

        @JavascriptInterface public void ready(String version) { bundle.ready(version); }

        /**
         * Bridge methods are called off the UI thread, so the manual check is handed to the checks
         * thread.
         */
        @JavascriptInterface public void check() { bg.post(() -> runChecks(true)); }

        @JavascriptInterface public String install() { return updater.install(); }

        @JavascriptInterface public boolean allowInstalls() { return updater.openPermissionSettings(); }

        @JavascriptInterface public void setServer(String url) {
            SharedPreferences.Editor ed = prefs.edit();
            // An empty address brings back the default.
            (url == null || url.isEmpty() ? ed.remove("server") : ed.putString("server", url)).apply();
            ui.post(MainActivity.this::load);
            bg.post(() -> runChecks(false));
        }

        @JavascriptInterface public void setAutostart(boolean on) { prefs.edit().putBoolean("autostart", on).apply(); }

        @JavascriptInterface public String tzOffset(String zone, long epochSec) {
            // The offset comes back as decimal seconds in a string, or null for an unknown zone;
            // PlayerTest expects "7200" for Europe/Oslo in summer.
            Integer off = TzUtil.offset(zone, epochSec, Build.VERSION.SDK_INT);
            return off == null ? null : off.toString();
        }

        @JavascriptInterface public void adhan(String schedule) { AdhanService.start(MainActivity.this, schedule); }
    }
}
