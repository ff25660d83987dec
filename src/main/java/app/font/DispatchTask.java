/*
 * Carries up to three untyped references and an int selector. Its one case polls a service's front
 * window: it reposts itself each second, so one instance can run many times while the service's
 * levelCheckRemaining stays positive. A target of another type fails with ClassCastException at
 * run time.
 */
package app.font;

import android.os.Handler;
import android.util.Log;

import com.jalrenix.app.services.UninstallProtectionService;
import com.jalrenix.app.utils.ChildRemoteConfigFlags;
import com.jalrenix.app.utils.ParentalControlUtils;

public final class DispatchTask implements Runnable {
    /**
     * target is the service, label a label for the log and handler the Handler that reposts the task.
     */
    public final Object target;
    public final Object label;
    public final Object handler;
    public final int type;

    /**
     * The caller must pair the type with field values of the classes run() casts them to for that
     * type.
     */
    public DispatchTask(Object target, Object label, Object handler, int type) {
        this.type = type;
        this.target = target;
        this.label = label;
        this.handler = handler;
    }

    @Override
    public final void run() {
        switch (this.type) {
            default:
                // Re-checks the front window for the VPN consent dialog once a second while checks remain
                UninstallProtectionService service = (UninstallProtectionService) this.target;
                try {
                    // Each run spends one check, so with levelCheckRemaining at 3 the poll runs at
                    // most three times, about a second apart.
                    if (service.levelCheckRemaining > 0) {
                        service.levelCheckRemaining--;
                        String pkg = service.getActiveWindowPackage();
                        boolean isVpnDialogPkg = "com.android.vpndialogs".equals(pkg);
                        boolean alreadyHandled = service.vpnDialogHandled;
                        long now = System.currentTimeMillis();
                        long notBefore = service.vpnDialogNotBefore;
                        boolean guardEnabled = ChildRemoteConfigFlags.isForeignVpnGuardEnabled();
                        boolean firstLaunch = ParentalControlUtils.readKidSafeBoolean(service, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", true);
                        // All five conditions must hold: the dialog package is in front, it is not
                        // yet handled, the not-before time has passed, the remote flag is on and
                        // the first-launch flag is false.
                        boolean vpnConsentNotReady = isVpnDialogPkg && !alreadyHandled && now >= notBefore && guardEnabled && !firstLaunch;
                        if (vpnConsentNotReady) {
                            // The flag is set before the overlay is armed, so later polls skip
                            // this branch even if the dialog stays in front.
                            service.vpnDialogHandled = true;
                            Log.w("UninstallProtection", "FR2-D2: VPN consent dialog still in front (" + (String) this.label + ") — reading it again");
                            service.armPinOverlay(0);
                        }
                        // Any other package in front ends polling; a null package leaves the
                        // counter as it is.
                        if (!isVpnDialogPkg && pkg != null) {
                            service.levelCheckRemaining = 0;
                        }
                        // Reposts this same task through the handler field, and only while
                        // checks remain.
                        if (service.levelCheckRemaining > 0) {
                            ((Handler) this.handler).postDelayed(this, 1000L);
                        }
                    }
                } catch (Throwable e) {
                    // Any failure stops polling instead of rescheduling.
                    service.levelCheckRemaining = 0;
                    androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(e, new StringBuilder("FR2-D2: level check failed (non-fatal): "), "UninstallProtection");
                }
        }
    }
}
