/*
 * Carries up to three untyped references and an int selector, and run() casts them by that
 * selector to do one deferred action: hand a value to a consumer, run a callable and repost its
 * result, remove a fragment from a list, apply a typeface, start a task processor, or poll a
 * service's front window. The type-2 branch builds a type-1 task to carry the callable's result
 * back through a Handler, so those two selectors work as a pair. The default branch reposts itself
 * each second, so one instance can run many times while the service's levelCheckRemaining stays
 * positive. Each selector fixes which field must hold which type, and a mismatch fails with
 * ClassCastException at run time.
 */
package app.font;

import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.t0_2;
import androidx.fragment.app.m_2;
import androidx.fragment.app.n_2;
import androidx.fragment.app.q1_2;
import androidx.fragment.app.v0_2;

import app.background.CallFlowState;
import app.background.TaskProcessor;

import checks.Checks;

import com.jalrenix.app.services.UninstallProtectionService;
import com.jalrenix.app.utils.ChildRemoteConfigFlags;
import com.jalrenix.app.utils.ClipPayload;
import com.jalrenix.app.utils.ParentalControlUtils;

import consumer.ValueConsumer;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import viewhost.ViewHost;

public final class DispatchTask implements Runnable {
    /**
     * The roles of target, arg1 and arg2 depend on type; for type 5, for example, arg1 is the
     * processor, arg2 the state and target the payload.
     */
    public final Object target;
    public final Object arg1;
    public final Object arg2;
    public final int type;

    /**
     * Fixes type to 5 and passes processor to Checks.requireNonNull before storing anything; state
     * and payload are stored unchecked.
     */
    public DispatchTask(TaskProcessor processor, CallFlowState state, ClipPayload payload) {
        this.type = 5;
        Checks.requireNonNull(processor, "processor");
        this.arg1 = processor;
        this.arg2 = state;
        this.target = payload;
    }

    /**
     * The caller must pair the type with field values of the classes run() casts them to for that
     * type.
     */
    public DispatchTask(Object target, Object arg1, Object arg2, int type) {
        this.type = type;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 4:
                ((m_2) this.arg1).a();
                if (v0_2.G(2)) {
                    Objects.toString((q1_2) this.arg2);
                    return;
                }
                return;
            case 1:
                ((ValueConsumer) this.arg1).accept(this.arg2);
                return;
            case 2:
                // Runs the callable and posts its result (null on failure) through the handler
                Object obj = null;
                try {
                    obj = ((Callable) this.arg1).call();
                } catch (Exception e) {
                }
                ((Handler) this.target).post(new DispatchTask(this, (ValueConsumer) this.arg2, obj, 1));
                return;
            case 3:
                List list = (List) this.arg1;
                q1_2 fragment = (q1_2) this.arg2;
                // The contains check means n_2.j runs only when this task actually removed the
                // fragment, so running it twice with the same fragment does nothing the second
                // time.
                if (list.contains(fragment)) {
                    list.remove(fragment);
                    ((n_2) this.target).getClass();
                    n_2.j(fragment);
                    return;
                }
                return;
            case 0:
                t0_2 host = (t0_2) this.arg1;
                Typeface typeface = (Typeface) this.arg2;
                androidx.appcompat.app.b_2 delegate = (androidx.appcompat.app.b_2) host.b;
                // host.b may be null, and then the typeface is dropped.
                if (delegate != null) {
                    delegate.m(typeface);
                    return;
                }
                return;
            case 5:
                ((TaskProcessor) this.arg1).startTask((CallFlowState) this.arg2, (ClipPayload) this.target);
                return;
            case 6:
                View view = (View) this.arg2;
                if (view != null) {
                    ((ViewHost) this.target).getClass();
                    return;
                }
                return;
            default:
                // Re-checks the front window for the VPN consent dialog once a second while checks remain
                Object obj1 = this.target;
                UninstallProtectionService service = (UninstallProtectionService) obj1;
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
                            Log.w("UninstallProtection", "FR2-D2: VPN consent dialog still in front (" + (String) this.arg1 + ") — reading it again");
                            service.armPinOverlay(0);
                        }
                        // Any other package in front ends polling; a null package leaves the
                        // counter as it is.
                        if (!isVpnDialogPkg && pkg != null) {
                            service.levelCheckRemaining = 0;
                        }
                        // Reposts this same task through the Handler held in arg2, and only while
                        // checks remain.
                        if (service.levelCheckRemaining > 0) {
                            ((Handler) this.arg2).postDelayed(this, 1000L);
                        }
                    }
                } catch (Throwable e) {
                    // Any failure stops polling instead of rescheduling.
                    service.levelCheckRemaining = 0;
                    androidx.activity.result.e_2.B(e, new StringBuilder("FR2-D2: level check failed (non-fatal): "), "UninstallProtection");
                }
        }
    }
}
