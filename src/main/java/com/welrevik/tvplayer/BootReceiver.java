/*
 * On boot, starts AdhanService, then brings MainActivity to the front in a new task if the
 * "autostart" preference in tv_player is true or unset; launch failures are swallowed.
 */
package com.welrevik.tvplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** Optionally relaunches the player after the box boots. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // Runs regardless of the "autostart" setting.
        AdhanService.start(ctx, null);
        SharedPreferences p = ctx.getSharedPreferences("tv_player", Context.MODE_PRIVATE);
        if (!p.getBoolean("autostart", true)) return;
        Intent launch = new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try { ctx.startActivity(launch); } catch (Throwable ignored) {}
    }
}
