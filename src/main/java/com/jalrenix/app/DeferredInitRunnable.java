/*
 * Runnable that NotificationChannelCreator and UserUnlockedReceiver hand to
 * FirebaseInitializer.initialize; kind picks the step and fixes the type target must have. Kinds 1
 * and 3 run initFirebase, on a NotificationChannelCreator target or on a UserUnlockedReceiver
 * target's creator, and kinds 0 and 2 run the static initRemoteConfigFlags.
 */
package com.jalrenix.app;

public final class DeferredInitRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredInitRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Each case casts target first, so a target of the wrong type throws ClassCastException
        // before any init runs, even in kinds 0 and 2, whose static call ignores it.
        switch (this.kind) {
            case 0:
                NotificationChannelCreator creator = (NotificationChannelCreator) this.target;
                NotificationChannelCreator.initRemoteConfigFlags();
                return;
            case 1:
                NotificationChannelCreator creator2 = (NotificationChannelCreator) this.target;
                creator2.initFirebase();
                return;
            case 2:
                NotificationChannelCreator creator3 = (NotificationChannelCreator) this.target;
                NotificationChannelCreator.initRemoteConfigFlags();
                return;
            default:
                UserUnlockedReceiver receiver = (UserUnlockedReceiver) this.target;
                receiver.creator.initFirebase();
                return;
        }
    }
}
