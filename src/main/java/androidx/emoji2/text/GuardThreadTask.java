/*
 * The app's own guard-thread Runnables, merged by the shrinker into one class in this library
 * package. Case 1 is the foreign-VPN check ForeignVpnGuard runs shortly after it starts. Case 3 is
 * PauseHoldManager's hold tick: it runs one tick and posts itself again after the delay the tick
 * returns, for as long as it is still the manager's current task.
 */
package androidx.emoji2.text;

import android.os.Handler;
import android.util.Log;

import com.jalrenix.app.utils.ForeignVpnGuard;
import com.jalrenix.app.utils.PauseHoldManager;

public final class GuardThreadTask implements Runnable {
    public final int kind;

    public GuardThreadTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                ForeignVpnGuard.checkForeignVpns("startup");
                return;
            case 3: {
                // A failed tick is logged and the loop goes on at the slow rate.
                long delay = 2000L;
                try {
                    delay = PauseHoldManager.holdTick();
                } catch (Throwable t) {
                    Log.w("PauseHold", "hold tick failed: " + t.getMessage());
                }
                // stopHold clears holdTask and handler, and start replaces them, so a stale
                // instance stops here instead of running beside the new one.
                synchronized (PauseHoldManager.class) {
                    Handler handler = PauseHoldManager.handler;
                    if (PauseHoldManager.holdTask == this && handler != null) {
                        handler.postDelayed(this, delay);
                    }
                }
                return;
            }
            default:
                return;
        }
    }
}
