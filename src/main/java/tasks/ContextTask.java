/*
 * ForeignVpnGuard's paused backstop step, posted on its thread: kind 8 is the first run after a
 * foreign VPN is seen during internet pause, kind 9 the ten-second repeat; both run
 * runPausedBackstop, which decides whether to go on.
 */
package tasks;

import android.content.Context;

import com.jalrenix.app.utils.ForeignVpnGuard;

public final class ContextTask implements Runnable {
    public final Context context;
    public final int kind;

    public ContextTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        ForeignVpnGuard.runPausedBackstop(context);
    }
}
