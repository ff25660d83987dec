/*
 * A one-off protection self-check posted by AccessibilityHelper.postRecheck (kind 12) on the
 * self-check thread; unlike the periodic loop it does not repost itself.
 */
package tasks;

import android.content.Context;
import android.util.Log;

import com.jalrenix.app.utils.AccessibilityHelper;

public final class ForeignVpnRunnable implements Runnable {
    public final Context context;
    public final int kind;

    public ForeignVpnRunnable(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            AccessibilityHelper.runSelfCheck(context);
        } catch (Throwable t) {
            Log.w("ProtectionSelfCheck", "on-demand self-check failed: " + t.getMessage());
        }
    }
}
