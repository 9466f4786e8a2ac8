/*
 * Drives AppUpdater through MainActivity against a Harness server, with Robolectric's shadow
 * package manager giving what the system would read from the downloaded APK. The first test
 * follows an update through its states, from need-permission through ready and installing, feeding
 * the installer's results in as broadcasts; the second checks that a download naming the wrong
 * package, version code or signer ends in "error" and leaves no file behind.
 */
package com.welrevik.tvplayer;

import static com.welrevik.tvplayer.PlayerTest.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    static final String PKG = "com.welrevik.tvplayer";
    final Context app = RuntimeEnvironment.getApplication();
    final ShadowPackageManager pm = shadowOf(app.getPackageManager());
    /**
     * Where the updater's download of versionCode 2 lands; the second test asserts it is gone
     * after each rejected case.
     */
    final File apk = new File(app.getFilesDir(), "apk/app-2.apk");

    /** What the package manager reads from the downloaded file; the installed app is signed with "0a0b". */
    void published(String pkg, int versionCode, String signer) {
        pm.getInternalMutablePackageInfo(PKG).signatures = new Signature[] { new Signature("0a0b") };
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.signatures = new Signature[] { new Signature(signer) };
        // The shadow returns this info for the file at apk's path; the cases below show the
        // updater checking package, versionCode and signer against it.
        pm.setPackageArchiveInfo(apk.getPath(), pi);
    }

    void status(MainActivity a, int status, Intent confirm) {
        // setPackage makes the broadcast explicit to this app, and the idle delivers it to the
        // receiver on the main looper.
        a.sendBroadcast(new Intent(AppUpdater.ACTION).setPackage(PKG)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void selfUpdateDownloadsAsksForInstallsAndReportsTheInstallersOutcome() throws Exception {
        try (Harness h = new Harness()) {
            h.put("files/app-2.apk", "the new apk");
            published(PKG, 2, "0a0b");
            // Installs not yet allowed, so the first check stops at need-permission.
            pm.setCanRequestPackageInstalls(false);
            MainActivity a = h.start();
            assertEquals("need-permission", a.updater.state);
            // changed() has already pushed the new state into the page through onAppUpdate.
            assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("need-permission"));

            assertTrue(bridge(a).allowInstalls());
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
            pm.setCanRequestPackageInstalls(true);
            // onResume rereads the permission, which moves the state to ready.
            a.onResume();
            assertEquals("ready", new JSONObject(bridge(a).state()).getJSONObject("app").getString("state"));

            assertEquals("started", bridge(a).install());
            assertEquals("installing", a.updater.state);
            shadowOf(Looper.getMainLooper()).idle();   // the host's installer answers without a status

            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            // A pending user action starts the confirm intent from the broadcast, the very same
            // object, as the next activity.
            status(a, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
            assertSame(confirm, shadowOf(a).getNextStartedActivity());
            // An aborted install returns to ready with "install cancelled"; success then clears
            // the state to none.
            status(a, PackageInstaller.STATUS_FAILURE_ABORTED, null);
            assertEquals("ready", a.updater.state);
            assertEquals("install cancelled", a.updater.error);
            status(a, PackageInstaller.STATUS_SUCCESS, null);
            assertEquals("none", a.updater.state);
        }
    }

    @Test public void checkKeepsOnlyTheWantedApk() throws Exception {
        try (Harness h = new Harness()) {
            MainActivity a = h.start();
            assertEquals("none", a.updater.state);   // nothing published: 404

            h.put("files/app-2.apk", "the new apk");
            // Each case: package, versionCode and signer the file reports, then the start of the
            // expected error; the published file stays app-2.apk.
            String[][] cases = { { "com.other", "2", "0a0b", "wrong package" },
                                 { PKG, "3", "0a0b", "versionCode 3 != 2" },
                                 { PKG, "2", "0c0d", "signing certificate differs" } };
            for (String[] c : cases) {
                published(c[0], Integer.parseInt(c[1]), c[2]);
                a.updater.check(h.base);
                assertEquals("error", a.updater.state);
                assertTrue(a.updater.error, a.updater.error.startsWith(c[3]));
                assertFalse(apk.exists());
            }
        }
    }
}
