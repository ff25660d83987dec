/*
 * Hands the REST answer of the child-record check (ChildVerifyTask mode 1) to the settling
 * dispatcher on the handler's thread: unknown (null) runs the SDK fallback, true reports the
 * record as ready (CallbackDispatch action 3) and false as cleared (action 4).
 */
package app.background;

import com.jalrenix.app.utils.CallbackDispatch;
import com.jalrenix.app.utils.ChildRecordCallback;

public final class VerifyResultPoster implements Runnable {
    public final Boolean exists;
    public final Runnable fallback;
    public final String childId;
    public final com.google.firebase.remoteconfig.internal.SettleOnceGate dispatcher;
    public final ChildRecordCallback callback;

    public VerifyResultPoster(Boolean exists, Runnable fallback, String childId,
                              com.google.firebase.remoteconfig.internal.SettleOnceGate dispatcher,
                              ChildRecordCallback callback) {
        this.exists = exists;
        this.fallback = fallback;
        this.childId = childId;
        this.dispatcher = dispatcher;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (exists == null) {
            if (fallback != null) fallback.run();
            return;
        }
        dispatcher.settle(new CallbackDispatch(callback, exists ? 3 : 4));
    }
}
