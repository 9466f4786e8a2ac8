/*
 * Keeps the app self-updating from a configured server: check() reads the server's
 * app-version.json and, when a newer versionCode is listed, downloads the APK into files/apk under
 * a .part name while hashing it. It then confirms the package name, versionCode and signers before
 * marking the file ready. install() streams the staged file into a PackageInstaller session and
 * commits it with a broadcast PendingIntent. The receiver registered at that point starts the
 * system confirmation screen and maps the final status back onto the shared volatile fields, which
 * json() exposes and changed() announces to the Listener. check() is synchronized, while install()
 * and the receiver write the same fields without that lock.
 */
package com.welrevik.tvplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * APK self-update: downloads the APK published by the configured server,
 * checks its SHA-256, package name, versionCode and signing certificate, and
 * hands it to the system installer, which asks the user for confirmation.
 */
final class AppUpdater {

    interface Listener {
        /** Called when the state reported by {@link #json()} changed. */
        void changed();
    }

    /**
     * Action of the install-status broadcast: install() addresses its status intent to it and
     * registerReceiver() filters on it, so both depend on this one string.
     */
    static final String ACTION = "com.welrevik.tvplayer.INSTALL_STATUS";

    private final Activity act;
    /**
     * versionCode of the running app; remote versions at or below it count as up to date, and
     * staged files at or below it are deleted on construction.
     */
    private final int myCode;
    /**
     * Staging directory files/apk, holding app-<versionCode>.apk files, with a .part suffix while
     * downloading.
     */
    private final File dir;
    private final Listener listener;

    // ---- state ---------------------------------------------------------------
    volatile String state = "none";   // none | checking | downloading | ready | need-permission | installing | error
    /**
     * versionCode from the server manifest, set both when it is newer and when the app is already
     * up to date.
     */
    volatile int versionCode;
    volatile String versionName = "";
    volatile int progress;            // 0..100 while downloading
    volatile String error = "";
    /**
     * Wall-clock millis of the last check() that got past its early returns.
     */
    volatile long lastCheck;

    /**
     * Verified staged APK, set only after verify() passes; install() and the status receiver use
     * it to decide whether a retry is possible.
     */
    private File apk;
    /**
     * Install-status receiver, registered lazily by the first install() and cleared by release().
     */
    private BroadcastReceiver receiver;

    AppUpdater(Activity act, int currentVersionCode, Listener listener) {
        this.act = act;
        this.myCode = currentVersionCode;
        this.listener = listener;
        this.dir = new File(act.getFilesDir(), "apk");
        dir.mkdirs();
        // Drop any APK that is already installed (or older), and any half-written one.
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) {
            int c = codeOf(f.getName());
            // A name the pattern doesn't match gets code 0, so it is deleted whenever the current
            // code is 0 or more; with current 7, app-5.apk and app-7.apk go, app-8.apk stays, and
            // app-8.apk.part goes.
            if (c <= currentVersionCode || f.getName().endsWith(".part")) f.delete();
        }
    }

    /** versionCode encoded in a file name like "app-7.apk" (0 if unknown). */
    private static int codeOf(String name) {
        // The regex reduces a matching name to its digits, so "app-12.apk.part" becomes "12"; a
        // non-matching name stays unchanged, fails parseInt and yields 0.
        try { return Integer.parseInt(name.replaceAll("^app-(\\d+)\\.apk(\\.part)?$", "$1")); }
        catch (Exception e) { return 0; }
    }

    /**
     * Snapshot of the state fields plus a live canInstall() result; a JSONException from put is
     * swallowed, so the object can come back partly filled.
     */
    JSONObject json() {
        JSONObject o = new JSONObject();
        try {
            o.put("state", state);
            o.put("versionCode", versionCode);
            o.put("versionName", versionName);
            o.put("progress", progress);
            o.put("error", error);
            o.put("current", myCode);
            o.put("canInstall", canInstall());
            o.put("lastCheck", lastCheck);
        } catch (Exception ignored) {}
        return o;
    }

    // ---- check + download ------------------------------------------------------

    /** Fetches the server's manifest and, if newer, downloads + verifies the APK. */
    synchronized void check(String serverUrl) {
        if (serverUrl == null || serverUrl.length() == 0) return;
        // An install in progress is left alone; only the status receiver moves the state out of
        // installing.
        if ("installing".equals(state)) return;
        lastCheck = System.currentTimeMillis();
        // The earlier state decides whether an already staged update can be kept without
        // downloading or verifying it again.
        String prev = state;
        try {
            // A ready update keeps showing ready during a recheck instead of switching to
            // checking.
            if (!"ready".equals(prev)) { state = "checking"; changed(); }
            HttpURLConnection c = (HttpURLConnection) new URL(serverUrl + "/player/app-version.json").openConnection();
            JSONObject m;
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setUseCaches(false);
                int code = c.getResponseCode();
                if (code == 404) { // no update published
                    state = "none"; error = ""; changed(); return;
                }
                if (code != 200) throw new IOException("HTTP " + code);
                m = new JSONObject(WebBundle.readAll(c.getInputStream()));
            } finally { c.disconnect(); }

            int remoteCode = m.getInt("versionCode");
            // Lowercased so it compares with the digest strings computed by download() and
            // sha256().
            String sha = m.getString("sha256").toLowerCase();
            String url = m.getString("url");
            // Relative URLs are joined to serverUrl with exactly one slash: "files/a.apk" becomes
            // serverUrl + "/files/a.apk", and "/files/a.apk" is appended unchanged.
            if (!url.startsWith("http")) url = serverUrl + (url.startsWith("/") ? "" : "/") + url;

            if (remoteCode <= myCode) {
                // Up to date.
                state = "none"; versionCode = remoteCode; versionName = m.optString("versionName");
                error = ""; changed();
                return;
            }

            File target = new File(dir, "app-" + remoteCode + ".apk");
            // Applies only when the previous check staged this same versionCode and the file still
            // exists; no changed() is sent because the visible state stays ready.
            if ("ready".equals(prev) && remoteCode == versionCode && target.isFile()) {
                state = "ready"; return; // already staged, nothing to redo
            }

            versionCode = remoteCode;
            versionName = m.optString("versionName");
            // A file already on disk with the expected hash skips the download; a missing or
            // differing file is fetched again.
            if (!target.isFile() || !sha.equals(sha256(target))) {
                state = "downloading"; progress = 0; changed();
                download(url, target, sha, m.optLong("size", -1));
            }
            // Runs on both downloaded and reused files; a mismatching file is deleted by verify(),
            // so the next check downloads it afresh.
            verify(target, remoteCode);
            apk = target; error = "";
            // Without install permission the update waits in need-permission until
            // refreshPermission() finds it granted.
            state = canInstall() ? "ready" : "need-permission";
            changed();
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null" instead of throwing.
            error = String.valueOf(e.getMessage());
            state = "error";
            changed();
        }
    }

    /** Confirms the file really is our package at exactly the wanted version. */
    private void verify(File f, int wantCode) throws IOException {
        PackageManager pm = act.getPackageManager();
        // Reads package name, versionCode and signatures directly from the archive; null means the
        // file could not be parsed as an APK.
        PackageInfo pi = pm.getPackageArchiveInfo(f.getPath(), PackageManager.GET_SIGNATURES);
        if (pi == null) { f.delete(); throw new IOException("not an APK"); }
        if (!act.getPackageName().equals(pi.packageName)) { f.delete(); throw new IOException("wrong package " + pi.packageName); }
        if (pi.versionCode != wantCode) { f.delete(); throw new IOException("versionCode " + pi.versionCode + " != " + wantCode); }
        // Must be signed by the same key as what's installed, or the system
        // refuses the update anyway - fail early and clean instead.
        try {
            PackageInfo mine = pm.getPackageInfo(act.getPackageName(), PackageManager.GET_SIGNATURES);
            if (!sameSigners(mine.signatures, pi.signatures)) { f.delete(); throw new IOException("signing certificate differs"); }
        } catch (PackageManager.NameNotFoundException e) { throw new IOException("cannot read own signature"); }
    }

    private static boolean sameSigners(Signature[] a, Signature[] b) {
        // Null or empty arrays never match, and differing signer counts fail before any
        // comparison.
        if (a == null || b == null || a.length == 0 || a.length != b.length) return false;
        String[] sa = new String[a.length], sb = new String[b.length];
        for (int i = 0; i < a.length; i++) { sa[i] = a[i].toCharsString(); sb[i] = b[i].toCharsString(); }
        // Sorting makes the result independent of signer order: [A,B] and [B,A] both become [A,B].
        Arrays.sort(sa); Arrays.sort(sb);
        return Arrays.equals(sa, sb);
    }

    private void download(String url, File target, String wantSha, long wantSize) throws Exception {
        // Bytes go to a .part file first, so a half-finished download is never named like a staged
        // app-N.apk.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "TVPlayer/1.2 (Android TV; Fire TV)");
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            // A positive Content-Length wins; otherwise the manifest size is used, and its -1
            // default disables both the space check and progress reporting.
            long total = c.getContentLength() > 0 ? c.getContentLength() : wantSize;
            // Keep 100 MB of free space beyond the download itself.
            if (total > 0 && act.getFilesDir().getUsableSpace() < total + (100L << 20))
                throw new IOException("not enough storage");
            // The digest is built while streaming, so the file is not read a second time.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buf = new byte[65536];
            long done = 0; int n; int lastPct = -1;
            try {
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n); out.write(buf, 0, n); done += n;
                    if (total > 0) {
                        // Progress is an integer percent; changed() fires only when the tens digit
                        // changes (0, 10, 20 … 100), not on every 64 KB block.
                        progress = (int) (done * 100 / total);
                        if (progress / 10 != lastPct) { lastPct = progress / 10; changed(); }
                    }
                }
            } finally { out.close(); in.close(); }
            // Checked before the rename, so a mismatching download is removed by the finally block
            // and never reaches the target name.
            if (!WebBundle.hex(md.digest()).equals(wantSha)) throw new IOException("sha256 mismatch");
            if (!part.renameTo(target)) throw new IOException("cannot store the update");
            progress = 100;
        } finally {
            c.disconnect();
            // Removes the .part file after any failure; after a successful rename it no longer
            // exists.
            if (part.exists()) part.delete();
        }
    }

    /**
     * Returns an empty string on any error, such as a missing file, instead of throwing.
     */
    static String sha256(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream in = new FileInputStream(f);
            byte[] buf = new byte[65536]; int n;
            try { while ((n = in.read(buf)) > 0) md.update(buf, 0, n); }
            finally { in.close(); }
            return WebBundle.hex(md.digest());
        } catch (Exception e) { return ""; }
    }

    // ---- permission + install ----------------------------------------------

    /** Re-check after returning from the system permission screen. */
    void refreshPermission() {
        // Only promotes need-permission to ready, and only while the staged file still exists.
        if ("need-permission".equals(state) && apk != null && apk.isFile() && canInstall()) {
            state = "ready"; changed();
        }
    }

    boolean canInstall() {
        // From API 26 the permission is per app; earlier releases use the global unknown-sources
        // setting, and a setting that can't be read counts as allowed.
        if (Build.VERSION.SDK_INT >= 26) return act.getPackageManager().canRequestPackageInstalls();
        try { return Settings.Secure.getInt(act.getContentResolver(), "install_non_market_apps", 0) == 1; }
        catch (Exception e) { return true; }
    }

    /** Opens the right "allow installs" screen. Returns true if it was shown. */
    boolean openPermissionSettings() {
        // On API 26+ the per-app screen is tried first and the general security settings second.
        Intent[] tries = Build.VERSION.SDK_INT >= 26
            ? new Intent[] {
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + act.getPackageName())),
                new Intent(Settings.ACTION_SECURITY_SETTINGS) }
            : new Intent[] { new Intent(Settings.ACTION_SECURITY_SETTINGS) };
        for (Intent i : tries) {
            // The first intent that starts without throwing is used.
            try { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); act.startActivity(i); return true; }
            catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Hands the verified APK to PackageInstaller and commits. The system then
     * presents its own confirmation screen.
     */
    String install() {
        // Needs a file staged by check() in this instance, because apk is set nowhere else.
        if (apk == null || !apk.isFile()) return "not-ready";
        if (!canInstall()) { state = "need-permission"; changed(); return "need-permission"; }
        try {
            PackageInstaller pi = act.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            p.setAppPackageName(act.getPackageName());
            p.setSize(apk.length());
            int id = pi.createSession(p);
            PackageInstaller.Session s = pi.openSession(id);
            try {
                // Writes the whole APK as one session entry; fsync flushes it to storage before
                // the commit.
                try (OutputStream out = s.openWrite("update.apk", 0, apk.length());
                     InputStream in = new FileInputStream(apk)) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    s.fsync(out);
                }
                // Registered before commit so the first status broadcast has a receiver.
                registerReceiver();
                // The status broadcast carries the confirmation activity to launch.
                Intent status = new Intent(ACTION).setPackage(act.getPackageName());
                // FLAG_MUTABLE on API 31+ lets the installer add the status extras the receiver
                // reads.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                // The session id serves as the request code, so each session gets its own
                // PendingIntent.
                s.commit(PendingIntent.getBroadcast(act, id, status, flags).getIntentSender());
            } finally {
                s.close();
            }
            // Set after commit; the receiver later changes it to none, ready or error.
            state = "installing"; error = ""; changed();
            return "started";
        } catch (Exception e) {
            state = "error"; error = "installer: " + e.getMessage(); changed();
            return "error:" + e.getMessage();
        }
    }

    private void registerReceiver() {
        // Registered once per instance and reused by later installs.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                // A missing status reads as -999 and falls into the failure branch.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // With no confirmation intent attached nothing changes, and the state stays
                    // installing.
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try { act.startActivity(confirm); }
                        catch (Exception e) {
                            // If the confirmation screen can't be started, a still-present staged
                            // file lets the user retry.
                            state = apk != null && apk.isFile() ? "ready" : "error"; error = e.getMessage(); changed();
                        }
                    }
                } else if (status == PackageInstaller.STATUS_SUCCESS) {
                    // The staged file is removed on the next start, once the
                    // running versionCode has caught up.
                    state = "none"; changed();
                } else {
                    String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    // Staged + verified file is still good - let the user retry install.
                    state = apk != null && apk.isFile() ? "ready" : "error";
                    // Other codes keep the number and message, so status 1 with message "x" gives
                    // "install failed (1: x)".
                    error = status == PackageInstaller.STATUS_FAILURE_ABORTED
                        ? "install cancelled"
                        : "install failed (" + status + (msg != null ? ": " + msg : "") + ")";
                    changed();
                }
            }
        };
        IntentFilter f = new IntentFilter(ACTION);
        // Older versions export every registered receiver; the signature permission keeps others out.
        if (Build.VERSION.SDK_INT >= 33)
            act.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
        else act.registerReceiver(receiver, f, act.getPackageName() + ".permission.INSTALL_STATUS", null);
    }

    /** Unregisters the install status receiver. */
    void release() {
        // Repeated calls do nothing, and errors while unregistering are ignored.
        if (receiver != null) {
            try { act.unregisterReceiver(receiver); } catch (Exception ignored) {}
            receiver = null;
        }
    }

    /**
     * Single notification point; with a null listener changes are simply not announced.
     */
    private void changed() { if (listener != null) listener.changed(); }
}
