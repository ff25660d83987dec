/*
 * Repeating guard loops, chosen by kind:
 * 1 - BootEnforcer's early-boot loop on its enforcer thread: judges the foreground app twice a
 *     second while loopRunning (through the main service once its reporter is set), and clears
 *     loopRunning once no policy is in effect or 15 minutes have passed.
 * 2 - the protection self-check on AccessibilityHelper's thread: runs runSelfCheck, then again
 *     every 60 s.
 */
package app.security;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.jalrenix.app.utils.AccessibilityHelper;
import com.jalrenix.app.utils.BootEnforcer;
import com.jalrenix.app.utils.GuardState;

public final class BootGuardLoop implements Runnable {
    public static final long BOOT_TICK_MS = 500L;
    public static final long BOOT_LOOP_MAX_MS = 15L * 60L * 1000L;
    public static final long SELF_CHECK_PERIOD_MS = 60000L;

    public final Context context;
    public final int kind;

    public BootGuardLoop(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            try {
                AccessibilityHelper.runSelfCheck(context);
            } catch (Throwable t) {
                Log.w("ProtectionSelfCheck", "self-check failed: " + t.getMessage());
            }
            Handler h = AccessibilityHelper.handler;
            if (h != null) {
                h.removeCallbacks(this);
                h.postDelayed(this, SELF_CHECK_PERIOD_MS);
            }
            return;
        }
        if (!BootEnforcer.loopRunning) return;
        long now = SystemClock.elapsedRealtime();
        BootEnforcer.loadBootSnapshot(context, false);
        if (now - BootEnforcer.loopStartedAt > BOOT_LOOP_MAX_MS || !hasPolicy()) {
            BootEnforcer.loopRunning = false;
            Log.w("BootEnforcer", "boot guard loop ended after " + BootEnforcer.loopTicks + " ticks ("
                    + (hasPolicy() ? "time limit" : "no policy in effect") + ")");
            return;
        }
        try {
            BootEnforcer.checkForegroundApp(context, BootEnforcer.mainReporter, now);
        } catch (Throwable t) {
            Log.w("BootEnforcer", "boot guard tick failed: " + t.getMessage());
        }
        BootEnforcer.loopTicks++;
        BootEnforcer.getEnforcerHandler().postDelayed(this, BOOT_TICK_MS);
    }

    /** The same test enforce uses before it starts the loop: any block, focus, category or limit in effect. */
    private static boolean hasPolicy() {
        GuardState s = BootEnforcer.bootSnapshot;
        java.util.Set<String> explicit = BootEnforcer.blockedPackages;
        long now = System.currentTimeMillis();
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        return (explicit != null && !explicit.isEmpty())
                || (s != null && ((explicit == null && !s.blocked.isEmpty())
                        || s.focusUntil > now
                        || !s.categories.isEmpty()
                        || (day.equals(s.overLimitDay) && !s.overLimit.isEmpty())));
    }
}
