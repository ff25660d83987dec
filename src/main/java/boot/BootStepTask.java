/*
 * Posted on ActivationGuard's boot thread to take down the boot cover of one level: it removes the
 * cover only when one is up at exactly that level, so a request for a level-1 cover never removes
 * a level-2 lock cover.
 */
package boot;

import com.jalrenix.app.utils.ActivationGuard;

public final class BootStepTask implements Runnable {
    public final int level;
    public final String reason;

    public BootStepTask(int level, String reason) {
        this.level = level;
        this.reason = reason;
    }

    @Override
    public void run() {
        if (ActivationGuard.sBootCover != null && ActivationGuard.sBootCoverState == level) {
            ActivationGuard.removeBootCover(reason);
        }
    }
}
