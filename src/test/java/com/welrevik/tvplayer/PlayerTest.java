/*
 * Exercises MainActivity and WebBundle against a Harness server: the page the WebView loads, what
 * the request intercept serves, how a published bundle is tried and then kept or rolled back,
 * which manifests a check refuses, tzOffset and setServer. bridge() fetches the object registered
 * as "TVPlayer" on the shadow WebView, so the tests call the same methods the page would.
 */
package com.welrevik.tvplayer;

import static com.welrevik.tvplayer.Harness.asset;
import static com.welrevik.tvplayer.Harness.drain;
import static com.welrevik.tvplayer.Harness.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("TVPlayer");
    }

    static JSONObject bundleState(MainActivity a) throws Exception {
        return new JSONObject(bridge(a).state()).getJSONObject("bundle");
    }

    @Test public void startServesTheApkPageThroughTheIntercept() throws Exception {
        try (Harness h = new Harness()) {
            MainActivity a = h.start();
            String page = h.base + "/player/index.html";
            assertEquals(page, shadowOf(a.web).getLastLoadedUrl());
            assertEquals(asset("index.html"), serve(a, page));
            assertEquals(asset("index.html"), serve(a, h.base + "/player/?tv=1"));
            // raw=1 goes to the network, as does a file neither the bundle nor the assets hold.
            assertNull(serve(a, page + "?raw=1&h=0123456789ab"));
            assertNull(serve(a, h.base + "/player/missing.js"));
            JSONObject b = bundleState(a);
            assertEquals("apk", b.getString("source"));
            // With an empty site folder, the running version is the one in the APK's
            // assets/web/bundle.json.
            assertEquals(new JSONObject(asset("bundle.json")).getString("version"), b.getString("running"));
        }
    }

    @Test public void publishedBundleIsTriedThenGoodAndTheApkVersionReturnsToTheApkFiles() throws Exception {
        try (Harness h = new Harness()) {
            h.put("player/index.html", "<p>v2</p>");
            MainActivity a = h.start();
            // The published index.html differs from the APK's, so start-up stages it as the trial
            // and already serves it.
            String v = a.bundle.trial();
            assertEquals(v, bundleState(a).getString("running"));
            assertEquals("live", bundleState(a).getString("source"));
            assertEquals("<p>v2</p>", serve(a, h.base + "/player/index.html"));

            bridge(a).ready(a.bundle.builtinVersion());   // a report from the page that ran before
            assertNull(a.bundle.good());
            // Only the trial's own version promotes it to good and ends the trial.
            bridge(a).ready(v);
            assertEquals(v, a.bundle.good());
            assertNull(a.bundle.trial());
            // Past HEALTH_MS the health task finds no trial to roll back, so the bundle keeps
            // running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WebBundle.HEALTH_MS));
            assertEquals(v, a.bundle.runningVersion());

            h.put("player/index.html", asset("index.html"));
            // Publishing the APK's own index.html again makes a manual check go back to serving
            // from the APK's assets.
            bridge(a).check();
            drain(a);
            assertEquals("apk", bundleState(a).getString("source"));
            assertEquals(asset("index.html"), serve(a, h.base + "/player/index.html"));
        }
    }

    @Test public void trialWithoutReadyIsRolledBackAndOnlyAManualCheckStagesItAgain() throws Exception {
        try (Harness h = new Harness()) {
            h.put("player/index.html", "<p>v2</p>");
            MainActivity a = h.start();
            String v = a.bundle.trial();
            // No ready within HEALTH_MS: the version is marked bad and the APK's page returns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WebBundle.HEALTH_MS));
            assertTrue(a.bundle.bad().contains(v));
            assertEquals(asset("index.html"), serve(a, h.base + "/player/index.html"));

            // A second start on the same preferences does not stage the bad version again and
            // reports the rollback.
            MainActivity again = h.start();
            assertNull(again.bundle.pending());
            assertEquals("apk", bundleState(again).getString("source"));
            assertTrue(again.bundle.lastError.contains("rolled back"));

            // A manual check stages it anyway and clears it from the bad set.
            bridge(again).check();
            drain(again);
            assertEquals(v, again.bundle.trial());
            assertFalse(again.bundle.bad().contains(v));
            assertEquals("<p>v2</p>", serve(again, h.base + "/player/index.html"));
        }
    }

    @Test public void checkRejectsBundlesItCannotTrust() throws Exception {
        String content = "content";
        String h = sha256(content);
        // Each manifest breaks one rule: a hash not matching the served content, a path climbing
        // out with "..", a size of 400 000 000, and a minApp above the versionCode 1 given below.
        String[][] cases = {
            { "{\"version\":\"wbad001\",\"files\":{\"a.js\":{\"h\":\"" + sha256("other") + "\",\"s\":7}}}", "hash mismatch" },
            { "{\"version\":\"wbad002\",\"files\":{\"../a.js\":{\"h\":\"" + h + "\",\"s\":7}}}", "bad path" },
            { "{\"version\":\"wbad003\",\"files\":{\"a.js\":{\"h\":\"" + h + "\",\"s\":400000000}}}", "too large" },
            { "{\"version\":\"wbad004\",\"minApp\":2,\"files\":{\"a.js\":{\"h\":\"" + h + "\",\"s\":7}}}", "needs a newer app" },
        };
        // A one-slot array so the handler lambda sees the manifest each case sets.
        String[] manifest = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/player/", ex -> {
            // bundle.json gets the current manifest and any other path gets "content", 7 bytes,
            // matching s = 7.
            byte[] b = (ex.getRequestURI().getPath().endsWith("/bundle.json") ? manifest[0] : content)
                .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            SharedPreferences prefs = ctx.getSharedPreferences("tv_player", Context.MODE_PRIVATE);
            WebBundle bundle = new WebBundle(ctx, prefs, 1);
            for (String[] c : cases) {
                manifest[0] = c[0];
                // Manual checks; false with nothing pending means the manifest was refused.
                assertFalse(c[1], bundle.check("http://127.0.0.1:" + server.getAddress().getPort(), true));
                assertTrue(bundle.lastError, bundle.lastError.contains(c[1]));
                assertNull(bundle.pending());
            }
            // No file from the refused downloads is left in the wb folder.
            assertEquals(0, new File(ctx.getFilesDir(), "wb").list().length);
        } finally {
            server.stop(0);
        }
    }

    private static String sha256(String text) throws Exception {
        return WebBundle.hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test public void tzOffsetResolvesKnownZonesOnlyOnBothPaths() throws Exception {
        try (Harness h = new Harness()) {
            MainActivity.Bridge b = bridge(h.start());
            assertEquals("7200", b.tzOffset("Europe/Oslo", 1720000000L));   // July: summer time
            assertNull(b.tzOffset("Mars/Olympus", 1720000000L));
        }
        // TzUtil called directly with SDK level 21, beside the bridge's Build.VERSION.SDK_INT;
        // outside summer time Oslo is 3600 s ahead.
        assertEquals(Integer.valueOf(3600), TzUtil.offset("Europe/Oslo", 1704067200L, 21));
        assertNull(TzUtil.offset("Mars/Olympus", 1704067200L, 21));
    }

    @Test public void setServerReloadsFromTheNewAddressAndEmptyBringsBackTheDefault() throws Exception {
        try (Harness h = new Harness()) {
            MainActivity a = h.start();
            bridge(a).setServer(h.base + "/other");
            // drain waits for the posted check and then runs the posted load.
            drain(a);
            assertEquals(h.base + "/other", a.prefs.getString("server", null));
            assertEquals(h.base + "/other/player/index.html", shadowOf(a.web).getLastLoadedUrl());
            assertEquals(h.base + "/other", new JSONObject(bridge(a).state()).getString("server"));

            bridge(a).setServer("");
            // An idle runs the posted load; the queued check need not finish for these asserts.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(a.prefs.contains("server"));
            assertEquals(a.getString(R.string.default_server) + "/player/index.html", shadowOf(a.web).getLastLoadedUrl());
        }
    }
}
