/*
 * Covers the windows that share the screen with one of the app's protection screens (split screen,
 * floating windows), so a blocked app cannot be used beside the block screen. It needs the
 * accessibility service as its context (window list and accessibility overlays). start begins a
 * check on the main thread (GuardTask 1) that repeats every 0.4 to 2 s: enforce finds the app's
 * own application window and, when it does not fill the display, places one opaque cover over
 * every other application window; covers are refreshed each run and a failsafe sweep on the
 * worker thread (GuardTask 2) removes any not refreshed within 2.5 s. Each cover has an emergency
 * call button (GuardTask 3 through ActionClickListener). stop (GuardTask 0) removes all covers.
 */
package com.jalrenix.app.utils;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrenix.app.activities.ActionClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MultiWindowGuard {
    private static final String TAG = "MultiWindowGuard";

    /** The accessibility service the guard draws from. */
    public final Context service;
    /** Placed covers by key ("package@bounds"). */
    public final HashMap<String, CoverInfo> covers = new HashMap<>();
    /** Accessibility window id of a cover -> uptime when it was removed (0 while placed). */
    public final Map<Integer, Long> coverRemovedAt = new ConcurrentHashMap<>();
    /** Set once an unreadable cover window id has been reported (CoverAttachListener). */
    public boolean windowIdWarned;
    public volatile boolean running;
    /** uptimeMillis at the start of the last check. */
    public long lastRunMillis;
    /** Text of the last check failure, so each distinct failure is logged once. */
    public String lastCheckError;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public HandlerThread workerThread;
    public Handler workerHandler;
    public final GuardTask checkRunnable = new GuardTask(this, 1);
    public final GuardTask delayedCheckRunnable = new GuardTask(this, 2);
    /** Last status published, so only changes are logged. */
    private String lastStatus;

    public MultiWindowGuard(Context service) {
        this.service = service;
    }

    public synchronized void start() {
        if (running) return;
        workerThread = new HandlerThread("MultiWindowGuard");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        running = true;
        mainHandler.post(checkRunnable);
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;
        mainHandler.removeCallbacks(checkRunnable);
        workerHandler.post(new GuardTask(this, 0));
    }

    /** One check on the main thread; true when covers are in place. */
    public boolean enforce() {
        if (!(service instanceof AccessibilityService)) return false;
        List<AccessibilityWindowInfo> windows = ((AccessibilityService) service).getWindows();
        String own = service.getPackageName();
        Rect ownBounds = null;
        ArrayList<WindowInfo> others = new ArrayList<>();
        for (AccessibilityWindowInfo w : windows) {
            if (w.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
            AccessibilityNodeInfo root = w.getRoot();
            String pkg = root != null && root.getPackageName() != null ? root.getPackageName().toString() : null;
            Rect r = new Rect();
            w.getBoundsInScreen(r);
            if (own.equals(pkg)) {
                ownBounds = r;
                continue;
            }
            if (pkg == null || r.isEmpty()) continue;
            WindowInfo info = new WindowInfo();
            info.window = w;
            info.bounds = new int[]{r.left, r.top, r.right, r.bottom};
            info.layer = w.getLayer();
            info.type = w.getType();
            info.active = w.isActive();
            info.focused = w.isFocused();
            info.packageName = pkg;
            others.add(info);
        }
        DisplayMetrics dm = service.getResources().getDisplayMetrics();
        boolean fullScreen = ownBounds == null
                || (ownBounds.width() >= dm.widthPixels * 9 / 10 && ownBounds.height() >= dm.heightPixels * 8 / 10);
        if (fullScreen || others.isEmpty()) {
            if (!covers.isEmpty()) {
                WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
                for (Map.Entry<String, CoverInfo> e : covers.entrySet()) {
                    removeCover(wm, e.getKey(), e.getValue(), "protection screen full screen again");
                }
                covers.clear();
            }
            publishStatus(ownBounds == null ? "no protection screen" : "full screen", new ArrayList<WindowInfo>());
            return false;
        }
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        long now = SystemClock.uptimeMillis();
        HashSet<String> seen = new HashSet<>();
        for (WindowInfo info : others) {
            String key = info.packageName + "@" + info.bounds[0] + "," + info.bounds[1] + "," + info.bounds[2] + "," + info.bounds[3];
            seen.add(key);
            CoverInfo cover = covers.get(key);
            if (cover == null) {
                cover = placeCover(wm, info, key);
                if (cover == null) continue;
                covers.put(key, cover);
            }
            cover.timestamp = now;
        }
        for (java.util.Iterator<Map.Entry<String, CoverInfo>> it = covers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, CoverInfo> e = it.next();
            if (!seen.contains(e.getKey())) {
                removeCover(wm, e.getKey(), e.getValue(), "window gone");
                it.remove();
            }
        }
        publishStatus("covering", others);
        workerHandler.removeCallbacks(delayedCheckRunnable);
        workerHandler.postDelayed(delayedCheckRunnable, 1000L);
        return !covers.isEmpty();
    }

    private CoverInfo placeCover(WindowManager wm, WindowInfo info, String key) {
        try {
            LinearLayout view = new LinearLayout(service);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(0xFF0F172A);
            TextView text = new TextView(service);
            text.setText("Not available while the protection screen is open.");
            text.setTextColor(0xFFFFFFFF);
            text.setGravity(Gravity.CENTER);
            view.addView(text);
            Button emergency = new Button(service);
            emergency.setText("Emergency call");
            emergency.setOnClickListener(new ActionClickListener(7, this, new GuardTask(this, 3)));
            view.addView(emergency);
            int type = Build.VERSION.SDK_INT >= 22
                    ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    info.bounds[2] - info.bounds[0], info.bounds[3] - info.bounds[1], type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.OPAQUE);
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.x = info.bounds[0];
            lp.y = info.bounds[1];
            CoverInfo cover = new CoverInfo();
            cover.packageName = info.packageName;
            cover.view = view;
            cover.key = key;
            cover.bounds = info.bounds;
            view.addOnAttachStateChangeListener(new CoverAttachListener(this, cover));
            wm.addView(view, lp);
            Log.w(TAG, "R7d: cover placed over " + info.packageName + " beside the protection screen");
            return cover;
        } catch (Throwable t) {
            Log.w(TAG, "R7d: cover not placed over " + info.packageName + ": " + t.getMessage());
            return null;
        }
    }

    /** Takes one cover down; the caller removes it from covers. */
    public void removeCover(WindowManager wm, String key, CoverInfo cover, String reason) {
        if (cover == null || cover.view == null) return;
        try {
            wm.removeView(cover.view);
        } catch (Throwable t) {
            Log.w(TAG, "R7d: cover remove failed for " + key + ": " + t.getMessage());
        }
        if (cover.windowId >= 0) coverRemovedAt.put(cover.windowId, SystemClock.uptimeMillis());
        Log.w(TAG, "R7d: cover removed from " + cover.packageName + " (" + reason + ")");
    }

    /** Logs the guard's state when it changes, e.g. "covering: com.a, com.b". */
    public void publishStatus(String state, List windows) {
        StringBuilder sb = new StringBuilder(state);
        if (!windows.isEmpty()) {
            sb.append(':');
            for (Object o : windows) {
                if (o instanceof WindowInfo) sb.append(' ').append(((WindowInfo) o).packageName);
            }
        }
        String status = sb.toString();
        if (!status.equals(lastStatus)) {
            lastStatus = status;
            Log.w(TAG, "R7c: " + status);
        }
    }
}
