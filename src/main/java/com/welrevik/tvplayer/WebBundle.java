package com.welrevik.tvplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Versioned, verified, self-updating web payload for the TV WebView.
 *
 *  The APK ships a built-in bundle (assets/web). The app checks the origin for
 *  a newer bundle; files the APK already carries are skipped, the rest are
 *  reused from a stored bundle or downloaded. Files are SHA-256 verified and
 *  staged, then the whole set swaps in by one directory rename.
 *
 *  Rollback model (all pointers are versions; "builtin" = the APK files):
 *   - pending: downloaded, verified, not yet shown.
 *   - trial:   shown but not yet proven healthy.
 *   - good:    last bundle reported healthy.
 *   - bad:     versions that were rolled back; skipped by automatic checks. */
final class WebBundle {
    private static final String TAG = "TVPlayer";
    /** Hard cap on one bundle's total size. */
    static final long MAX_BYTES = 300L * 1024 * 1024;
    static final long HEALTH_MS = 60_000;

    private final Context ctx;
    private final SharedPreferences prefs;
    private final File root;
    private final int appCode;
    private Map<String, String> builtin;   // path -> sha256
    private String builtinVersion = "builtin";
    /**
     * The map and its version change together under swap. open() reads both under it so that one
     * request sees a single set.
     */
    private volatile Map<String, String> active; // running live bundle; null = APK
    private volatile String activeVersion;
    private final Object swap = new Object();

    // status for the status overlay
    volatile String checking = "";
    volatile String lastError = "";
    volatile long lastCheck = 0;
    volatile String serverVersion = "";

    WebBundle(Context ctx, SharedPreferences prefs, int appCode) {
        this.ctx = ctx;
        this.prefs = prefs;
        this.appCode = appCode;
        this.root = new File(ctx.getFilesDir(), "wb");
        root.mkdirs();
        loadBuiltin();
        cleanStages();
        // Activate the version to show on this boot (verified before use; anything
        // incomplete falls back to the APK).
        String run = prefs.getString("wb.active", null);
        // A stored version that no longer verifies also clears the trial, so a later rollback
        // cannot blacklist a version that is not running; the app then serves the APK files.
        if (run != null && !activate(run)) prefs.edit().remove("wb.active").remove("wb.trial").apply();
    }

    private void loadBuiltin() {
        builtin = new HashMap<>();
        try {
            JSONObject man = new JSONObject(readAll(ctx.getAssets().open("web/bundle.json")));
            builtinVersion = man.optString("version", "builtin");
            JSONObject files = man.getJSONObject("files");
            Iterator<String> it = files.keys();
            while (it.hasNext()) {
                String path = it.next();
                builtin.put(path, files.getJSONObject(path).getString("h"));
            }
        } catch (Exception e) {
            // Entries read before the error stay in the map. Only the version falls back to
            // "builtin".
            builtinVersion = "builtin";
        }
    }

    /** Activate a stored bundle: its manifest becomes the serving set. Files stay
     *  on disk and are served per request. */
    private boolean activate(String version) {
        Map<String, String> m = readManifest(version);
        if (m == null) return false;
        synchronized (swap) { active = m; activeVersion = version; }
        return true;
    }

    private Map<String, String> readManifest(String version) {
        // Only "w" followed by 6 to 40 lowercase hex digits is accepted, such as "w1a2b3c".
        // "builtin" and ".stage-" names never match, so they never resolve to a bundle directory.
        if (version == null || !version.matches("w[a-f0-9]{6,40}")) return null;
        File dir = new File(root, version);
        File mf = new File(dir, ".manifest.json");
        if (!mf.isFile()) return null;
        try {
            JSONObject files = new JSONObject(readAll(new FileInputStream(mf))).getJSONObject("files");
            Map<String, String> m = new HashMap<>();
            Iterator<String> it = files.keys();
            while (it.hasNext()) {
                String path = it.next();
                String hash = files.getJSONObject(path).getString("h");
                // Files identical to the builtin are never copied; resolve lazily.
                if (hash.equals(builtin.get(path)) || new File(dir, path).isFile()) m.put(path, hash);
                else return null; // incomplete bundle
            }
            return m;
        } catch (Exception e) {
            return null;
        }
    }

    // ── state for the controller / overlay ───────────────────────────────────

    String runningVersion() { return activeVersion != null ? activeVersion : builtinVersion; }
    String builtinVersion() { return builtinVersion; }
    String pending() { return prefs.getString("wb.pending", null); }
    String trial() { return prefs.getString("wb.trial", null); }
    String good() { return prefs.getString("wb.good", null); }
    Set<String> bad() {
        Set<String> s = new HashSet<>();
        // An empty preference splits into a single "" entry, which is skipped.
        for (String v : prefs.getString("wb.bad", "").split(","))
            if (v.length() > 0) s.add(v);
        return s;
    }

    JSONObject state() {
        JSONObject o = new JSONObject();
        try {
            o.put("running", runningVersion());
            o.put("builtin", builtinVersion);
            o.put("source", activeVersion != null ? "live" : "apk");
            o.put("pending", pending() == null ? "" : pending());
            o.put("trial", trial() == null ? "" : trial());
            o.put("good", good() == null ? "" : good());
            o.put("bad", new JSONArray(bad()));
            o.put("server", serverVersion);
            o.put("checking", checking);
            o.put("lastCheck", lastCheck);
            o.put("error", lastError);
        } catch (Exception ignored) {}
        return o;
    }

    // ── WebView intercept ────────────────────────────────────────────────────

    static final class Source {
        InputStream in;
        long size;
    }

    /** Stream a served file from the active bundle (null = not in the live set
     *  or identical to the builtin copy). */
    Source open(String path) {
        Map<String, String> act; String ver;
        synchronized (swap) { act = active; ver = activeVersion; }
        if (act == null) return null;
        String live = act.get(path);
        // Returning null makes the caller serve the APK asset. That covers paths whose hash
        // matches the builtin, which were never copied into the bundle directory.
        if (live == null || live.equals(builtin.get(path))) return null; // builtin wins
        File f = new File(new File(root, ver), path);
        if (!f.isFile()) return null;
        try {
            Source s = new Source();
            s.in = new FileInputStream(f);
            s.size = f.length();
            return s;
        } catch (IOException e) { return null; }
    }

    // ── update check + staging ───────────────────────────────────────────────

    /** Check the origin once and stage a newer verified bundle as pending.
     *  Synchronized so concurrent checks cannot delete each other's stage. */
    synchronized boolean check(String serverBase, boolean manual) {
        if (serverBase == null || serverBase.length() == 0) return false;
        lastCheck = System.currentTimeMillis();
        try {
            checking = "manifest";
            JSONObject man = new JSONObject(get(serverBase + "/player/bundle.json"));
            String version = man.getString("version");
            serverVersion = version;
            if (!version.matches("w[a-f0-9]{6,40}")) throw new IOException("bad version");
            if (man.optInt("minApp", 0) > appCode) {
                lastError = "bundle " + version + " needs a newer app";
                return false;
            }
            if (version.equals(runningVersion()) || version.equals(pending())) {
                lastError = "";
                // Returns true only when the version is already pending and waiting for apply().
                // If it is already running, there is nothing to apply.
                return version.equals(pending());
            }
            if (version.equals(builtinVersion)) {
                // The server went back to shipping the APK's own bundle: switch
                // back to the APK files rather than keeping a stale live set.
                if (activeVersion != null) { prefs.edit().putString("wb.pending", "builtin").apply(); return true; }
                return false;
            }
            if (bad().contains(version)) {
                if (!manual) { lastError = "bundle " + version + " was rolled back; waiting for a newer one"; return false; }
                // Only a manual check lifts the blacklist. The version is then staged again and
                // can go through a new trial.
                Set<String> bad = bad(); bad.remove(version);
                prefs.edit().putString("wb.bad", join(bad)).apply();
            }

            JSONObject files = man.getJSONObject("files");
            long total = 0;
            Iterator<String> it = files.keys();
            while (it.hasNext()) total += files.getJSONObject(it.next()).optLong("s", 0);
            if (total > MAX_BYTES) throw new IOException("bundle too large");

            File stage = new File(root, ".stage-" + version);
            // Removes a stage left over from an earlier attempt at the same version, so no stale
            // or half-written files get mixed in.
            deleteTree(stage);
            stage.mkdirs();
            Map<String, String> actMan = active;
            File actDir = activeVersion != null ? new File(root, activeVersion) : null;
            String good = good();
            // The good bundle is read only when it differs from the running one. When they are the
            // same, the active manifest already covers it.
            Map<String, String> goodMan = (good != null && !good.equals(activeVersion)) ? readManifest(good) : null;
            int downloaded = 0;
            int n = 0;
            it = files.keys();
            while (it.hasNext()) {
                String path = it.next();
                JSONObject meta = files.getJSONObject(path);
                String hash = meta.getString("h");
                n++;
                // The path is checked before anything is created, so every write stays under the
                // stage directory. One bad path aborts the whole check.
                if (!path.matches("[A-Za-z0-9._\\-/]+") || path.contains("..") || path.startsWith("/"))
                    throw new IOException("bad path " + path);
                // Files the APK already carries are never copied or downloaded;
                // activation falls back to the APK copy automatically.
                if (hash.equals(builtin.get(path))) continue;
                File to = new File(stage, path);
                to.getParentFile().mkdirs();
                // Reuse the running live bundle whenever the file is byte-identical;
                // fall back to the last good bundle, then the network.
                if (actMan != null && hash.equals(actMan.get(path)) && copyVerified(new File(actDir, path), to, hash)) continue;
                if (goodMan != null && hash.equals(goodMan.get(path)) && copyVerified(new File(new File(root, good), path), to, hash)) continue;
                checking = "download " + n + "/" + files.length() + " " + path;
                // The query carries the first 12 hex digits of the hash, so each file content gets
                // its own URL. A hash shorter than 12 characters throws here and fails the check.
                download(serverBase + "/player/" + encPath(path) + "?raw=1&h=" + hash.substring(0, 12),
                         to, hash, meta.optLong("s", -1));
                downloaded++;
            }
            // The manifest is written only after every file is in place. readManifest requires it,
            // so a stage without it is never treated as a bundle.
            JSONObject keep = new JSONObject();
            keep.put("version", version);
            keep.put("files", files);
            writeString(new File(stage, ".manifest.json"), keep.toString());

            File target = new File(root, version);
            // The rename cannot replace an existing non-empty directory, so any older copy of this
            // version is removed first.
            deleteTree(target);
            if (!stage.renameTo(target)) throw new IOException("cannot swap bundle directory");
            // pending is recorded only after the swap succeeds. A failure anywhere above leaves
            // the previous pending value untouched.
            prefs.edit().putString("wb.pending", version)
                    .putLong("wb.pendingAt", System.currentTimeMillis()).apply();
            lastError = "";
            Log.i(TAG, "web bundle " + version + " ready (" + downloaded + " files downloaded)");
            return true;
        } catch (Exception e) {
            lastError = "update check failed: " + e.getMessage();
            return false;
        } finally {
            checking = "";
            // On success the stage was renamed away, so this only removes the leftovers of a
            // failed attempt.
            cleanStages();
        }
    }

    /** Promote the pending bundle to the serving set and mark it as trial.
     *  Returns false if nothing was pending or the pending bundle is incomplete. */
    synchronized boolean apply() {
        String p = pending();
        if (p == null) return false;
        // The pending entry is dropped on every path below, including failure, so a broken bundle
        // is not retried on every apply.
        SharedPreferences.Editor ed = prefs.edit().remove("wb.pending");
        if ("builtin".equals(p)) {
            synchronized (swap) { active = null; activeVersion = null; }
            ed.remove("wb.active").remove("wb.trial").apply();
            return true;
        }
        if (!activate(p)) {
            ed.apply(); // bundle vanished/invalid: drop it, keep running what we had
            lastError = "pending bundle " + p + " incomplete";
            return false;
        }
        // A trial stays active across restarts until ready() promotes it or rollback() blacklists
        // it.
        ed.putString("wb.active", p).putString("wb.trial", p)
                .putLong("wb.trialAt", System.currentTimeMillis()).apply();
        return true;
    }

    /** The player reported a healthy boot; a running trial becomes the good bundle. */
    synchronized void ready(String version) {
        String t = trial();
        // Only a trial that is actually being served, and that the page reports, can be promoted
        // to good.
        if (t == null || !t.equals(activeVersion) || !t.equals(version)) return;
        prefs.edit().remove("wb.trial").putString("wb.good", t).apply();
        Log.i(TAG, "web bundle " + t + " is healthy");
        prune();
    }

    /** Blacklist the trial bundle and step back to the last good bundle (or the
     *  APK files). Returns the version that was rolled back, or null if there
     *  is no trial. */
    synchronized String rollback(String why) {
        String t = trial();
        if (t == null) return null;
        Set<String> bad = bad(); bad.add(t);
        String good = good();
        SharedPreferences.Editor ed = prefs.edit().remove("wb.trial").putString("wb.bad", join(bad));
        // A good version equal to the trial would bring the blacklisted bundle back. In that case,
        // or when good no longer verifies, the APK files are served instead.
        if (good != null && !good.equals(t) && activate(good)) {
            ed.putString("wb.active", good);
        } else {
            synchronized (swap) { active = null; activeVersion = null; }
            ed.remove("wb.active");
        }
        ed.apply();
        lastError = "rolled back " + t + " (" + why + ") to " + runningVersion();
        Log.w(TAG, lastError);
        prune();
        return t;
    }

    /** Drop stored bundles that are neither active, good nor pending. */
    private void prune() {
        Set<String> keep = new HashSet<>();
        if (activeVersion != null) keep.add(activeVersion);
        if (good() != null) keep.add(good());
        if (pending() != null) keep.add(pending());
        File[] dirs = root.listFiles();
        // Blacklisted versions are not kept, so their files are deleted here. Staging directories
        // are left to cleanStages.
        if (dirs != null) for (File d : dirs) if (!keep.contains(d.getName()) && !d.getName().startsWith(".stage-")) deleteTree(d);
    }

    private void cleanStages() {
        File[] dirs = root.listFiles();
        if (dirs != null) for (File d : dirs) if (d.getName().startsWith(".stage-")) deleteTree(d);
    }

    private static String join(Set<String> s) {
        StringBuilder sb = new StringBuilder();
        for (String v : s) { if (sb.length() > 0) sb.append(','); sb.append(v); }
        return sb.toString();
    }

    // ── HTTP + files ─────────────────────────────────────────────────────────

    static String encPath(String path) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/")) {
            if (sb.length() > 0) sb.append('/');
            // URLEncoder uses form encoding, where a space becomes "+". Path segments need "%20"
            // instead.
            sb.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
        }
        return sb.toString();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "TVPlayer/1.2 (Android TV; Fire TV)");
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            return readAll(c.getInputStream());
        } finally { c.disconnect(); }
    }

    /** Download to dest via .part, verifying size and SHA-256 before the rename. */
    private static void download(String url, File dest, String hash, long size) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        File part = new File(dest.getPath() + ".part");
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "TVPlayer/1.2 (Android TV; Fire TV)");
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " for " + dest.getName());
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long written = 0;
            InputStream in = c.getInputStream();
            FileOutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) { md.update(buf, 0, n); out.write(buf, 0, n); written += n; }
            } finally { out.close(); in.close(); }
            // A size of -1 means the manifest gave none, so only the hash is checked.
            if (size >= 0 && written != size) throw new IOException("size mismatch for " + dest.getName());
            if (!hex(md.digest()).equals(hash)) throw new IOException("hash mismatch for " + dest.getName());
            if (!part.renameTo(dest)) throw new IOException("cannot write " + dest.getName());
        } finally {
            c.disconnect();
            // After a successful rename the .part file is gone. Any earlier failure deletes the
            // partial download.
            if (part.exists()) part.delete();
        }
    }

    private static boolean copyVerified(File src, File dest, String hash) {
        if (!src.isFile()) return false;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream in = new FileInputStream(src);
            FileOutputStream out = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) { md.update(buf, 0, n); out.write(buf, 0, n); }
            } finally { out.close(); in.close(); }
            if (hex(md.digest()).equals(hash)) return true;
        } catch (Exception ignored) {}
        // A partial or mismatched copy is removed so the next source writes the file fresh.
        dest.delete();
        return false;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // A negative byte is formatted unsigned, so (byte) -1 gives "ff". The result is always 64
        // lowercase digits for SHA-256, compared as-is against the manifest hashes.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toString("UTF-8");
        } finally { in.close(); }
    }

    private static void writeString(File f, String s) throws IOException {
        FileOutputStream o = new FileOutputStream(f);
        try { o.write(s.getBytes("UTF-8")); } finally { o.close(); }
    }

    static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
