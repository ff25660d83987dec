/*
 * Runs on ActivationGuard's boot thread and puts up, or updates, the full-screen boot cover: an
 * opaque overlay window (HomeKeyBlockerLayout) with one line of text. Level 1 covers an app that a
 * policy blocks until the block screen takes over; level 2 covers the phone while the parent's
 * screen lock holds. It records the cover, its level, the time it went up and its reason in
 * ActivationGuard, and (re)posts the failsafe remover: 15 s for level 1, 60 s for level 2, whose
 * guard re-shows it every second while the lock holds.
 */
package com.jalrenix.app.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class BootCoverTask implements Runnable {
    public final Context context;
    public final int level;
    public final String status;
    public final boolean networkLocked;

    public BootCoverTask(Context context, int level, String status, boolean networkLocked) {
        this.context = context;
        this.level = level;
        this.status = status;
        this.networkLocked = networkLocked;
    }

    @Override
    public void run() {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return;
            HomeKeyBlockerLayout cover = ActivationGuard.sBootCover;
            if (cover == null) {
                cover = new HomeKeyBlockerLayout(context);
                cover.setBackgroundColor(0xFF0F172A);
                TextView text = new TextView(context);
                text.setTextColor(0xFFFFFFFF);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                text.setGravity(Gravity.CENTER);
                int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
                text.setPadding(pad, pad, pad, pad);
                cover.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                int type = Build.VERSION.SDK_INT >= 26
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE;
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, type,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        PixelFormat.OPAQUE);
                lp.gravity = Gravity.TOP | Gravity.START;
                wm.addView(cover, lp);
                ActivationGuard.sBootCover = cover;
                ActivationGuard.sBootCoverShownAtMs = SystemClock.elapsedRealtime();
                Log.w("BootCover", "cover up (level " + level + ", " + status + ")");
            }
            String message = level == 2
                    ? "This phone is locked by your parent."
                    : "This app is blocked.";
            if (networkLocked) {
                message = message + "\nProtection is starting\u2026";
            }
            ((TextView) cover.getChildAt(0)).setText(message);
            ActivationGuard.sBootCoverState = level;
            ActivationGuard.sCoverReason = status != null ? status : "";
            Handler h = ActivationGuard.bootHandler();
            h.removeCallbacks(ActivationGuard.sCoverRemover);
            h.postDelayed(ActivationGuard.sCoverRemover, level == 2 ? 60000L : 15000L);
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("cover not shown: "), "BootCover");
        }
    }
}
