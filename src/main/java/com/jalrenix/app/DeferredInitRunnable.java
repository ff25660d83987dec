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
                int receiverFlag = UserUnlockedReceiver.RECEIVER_FLAG;
                int defaultFlag = NotificationChannelCreator.DEFAULT_FLAG;
                NotificationChannelCreator.initRemoteConfigFlags();
                return;
            case 1:
                NotificationChannelCreator creator2 = (NotificationChannelCreator) this.target;
                int defaultFlag2 = NotificationChannelCreator.DEFAULT_FLAG;
                creator2.initFirebase();
                return;
            case 2:
                NotificationChannelCreator creator3 = (NotificationChannelCreator) this.target;
                int defaultFlag3 = NotificationChannelCreator.DEFAULT_FLAG;
                NotificationChannelCreator.initRemoteConfigFlags();
                return;
            default:
                UserUnlockedReceiver receiver = (UserUnlockedReceiver) this.target;
                int visibilityFlag = UserUnlockedReceiver.RECEIVER_FLAG;
                int defFlag = NotificationChannelCreator.DEFAULT_FLAG;
                receiver.creator.initFirebase();
                return;
        }
    }
}
