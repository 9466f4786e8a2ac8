/*
 * Runs the player once under Robolectric against UpdateServer serving the stubs/site folder, and
 * prints the server address, the loaded URL, whether index.html came from the APK's assets/web or
 * the live bundle with the running version, and the bridge's state() JSON.
 */
package com.welrevik.tvplayer;

import static com.welrevik.tvplayer.Harness.asset;
import static com.welrevik.tvplayer.Harness.serve;
import static com.welrevik.tvplayer.PlayerTest.bridge;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The program's start (README): the update server's stand-in on stubs/site, and the player under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        // stubs/site is resolved against the working directory the tests run in.
        try (Harness h = new Harness(Paths.get("stubs/site"))) {
            System.out.println("update server (stubs/UpdateServer.java): " + h.base);
            MainActivity a = h.start();
            System.out.println("loaded: " + shadowOf(a.web).getLastLoadedUrl());
            String page = serve(a, h.base + "/player/index.html");
            JSONObject state = new JSONObject(bridge(a).state());
            // A served page equal to the asset text counts as coming from the APK.
            System.out.println("index.html served from: " + (asset("index.html").equals(page)
                ? "the APK's assets/web, " : "the live bundle, ") + state.getJSONObject("bundle").getString("running"));
            System.out.println("TVPlayer.state(): " + state.toString(2));
        }
    }
}
