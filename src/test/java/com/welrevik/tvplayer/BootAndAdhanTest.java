/*
 * Checks that a boot broadcast starts AdhanService, and MainActivity too unless the page turned
 * autostart off, and that AdhanService plays at each scheduled time still ahead while skipping one
 * already past, releasing each player once its audio ends.
 */
package com.welrevik.tvplayer;

import static com.welrevik.tvplayer.PlayerTest.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BootAndAdhanTest {
    final Application app = RuntimeEnvironment.getApplication();

    String bootStarts() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the next service and activity the shadow application recorded; the activity is
        // null when none was started.
        Intent service = shadowOf(app).getNextStartedService(), activity = shadowOf(app).getNextStartedActivity();
        return service.getComponent().getClassName() + " " + (activity == null ? null : activity.getComponent().getClassName());
    }

    @Test public void bootStartsAdhanAndThePlayerUnlessAutostartIsOff() throws Exception {
        assertEquals(AdhanService.class.getName() + " " + MainActivity.class.getName(), bootStarts());
        try (Harness h = new Harness()) {
            // The preference written here is still set for the second bootStarts.
            bridge(h.start()).setAutostart(false);
        }
        assertEquals(AdhanService.class.getName() + " null", bootStarts());
    }

    @Test public void adhanPlaysAtEachHandedOverTimeStillToCome() throws Exception {
        String url = "http://localhost/adhan.mp3";
        // A 30 s clip, so the shadow player can prepare, play and complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30_000, 0));
        long now = System.currentTimeMillis() / 1000;
        try (Harness h = new Harness()) {
            // One time 100 s past, two ahead at +60 s and +120 s.
            bridge(h.start()).adhan("{\"url\":\"" + url + "\",\"times\":[" + (now - 100) + "," + (now + 60) + "," + (now + 120) + "]}");
        }
        Intent start = shadowOf(app).getNextStartedService();
        // The service is built from the intent AdhanService.start sent, and startCommand plans
        // from the clock.
        AdhanService service = Robolectric.buildService(AdhanService.class, start).create().startCommand(0, 1).get();
        // 55 s in, the +60 s time has not come.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        assertNull(service.player);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ShadowMediaPlayer first = shadowOf(service.player);
        assertEquals(ShadowMediaPlayer.State.STARTED, first.getState());
        assertEquals(DataSource.toDataSource(url), first.getDataSource());

        // By 125 s the first clip ended after its 30 s and was released, and the +120 s time
        // started a new player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(ShadowMediaPlayer.State.END, first.getState());   // released when done
        assertNotSame(first, shadowOf(service.player));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
    }
}
