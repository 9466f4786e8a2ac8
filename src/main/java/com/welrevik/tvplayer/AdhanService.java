/*
 * Keeps a JSON adhan schedule in the "tv_player" preferences and, while started, posts one
 * main-thread callback for the earliest listed time still ahead; that callback plays the audio URL
 * and then plans the next time, counted from the one just played. start stores a new schedule
 * before starting the service, and each onStartCommand drops the pending callback and plans afresh
 * from the clock. At most one MediaPlayer is held: each play releases the previous one, and
 * completion, an error or onDestroy releases the current one.
 */
package com.welrevik.tvplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sounds the adhan at the times the page handed over: {"url": "<audio URL>", "times": [epoch seconds, ...]}. */
public class AdhanService extends Service {
    private static final String TAG = "TVPlayer";

    /**
     * Bound to the main looper, so plan, play and the player's listeners all run on one thread and
     * need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    MediaPlayer player;

    /** A non-null schedule replaces the stored one; null keeps it. */
    static void start(Context ctx, String schedule) {
        if (schedule != null)
            ctx.getSharedPreferences("tv_player", Context.MODE_PRIVATE).edit().putString("adhan", schedule).apply();
        ctx.startService(new Intent(ctx, AdhanService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        long now = System.currentTimeMillis();
        plan(now / 1000, now);
        // If the system kills the service, START_STICKY has it recreated, and plan reads the
        // stored schedule rather than the intent.
        return START_STICKY;
    }

    /** Plans the first time after {@code after} (epoch seconds), dropping any earlier plan. */
    private void plan(long after, long nowMs) {
        handler.removeCallbacksAndMessages(null);
        String schedule = getSharedPreferences("tv_player", MODE_PRIVATE).getString("adhan", null);
        String url;
        long next = Long.MAX_VALUE;
        try {
            JSONObject o = new JSONObject(schedule);
            url = o.getString("url");
            JSONArray times = o.getJSONArray("times");
            for (int i = 0; i < times.length(); i++) {
                long t = times.getLong(i);
                // Strictly after, so the time just played is never picked again: with after 1000
                // and times [900, 1120, 1060], next ends at 1060.
                if (t > after && t < next) next = t;
            }
        } catch (Exception e) {
            Log.w(TAG, "adhan: no usable schedule (" + e.getMessage() + ")");
            return;
        }
        if (next == Long.MAX_VALUE) { Log.i(TAG, "adhan: no time left"); return; }
        long at = next;
        // Once it has sounded, the clock stands at that time, so the next plan counts from it.
        handler.postDelayed(() -> { play(url); plan(at, at * 1000); }, Math.max(0, at * 1000 - nowMs));
    }

    private void play(String url) {
        release();
        MediaPlayer p = player = new MediaPlayer();
        p.setOnPreparedListener(MediaPlayer::start);
        p.setOnCompletionListener(mp -> release());
        // Returning true marks the error handled, so no completion callback follows it.
        p.setOnErrorListener((mp, what, extra) -> { release(); return true; });
        try {
            p.setDataSource(url);
            p.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "adhan: cannot play " + url + " (" + e.getMessage() + ")");
            release();
        }
    }

    private void release() {
        if (player != null) { player.release(); player = null; }
    }

    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        release();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
