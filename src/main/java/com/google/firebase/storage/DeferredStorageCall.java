/*
 * Runnable that holds one of three calls until run: a kind of 0 calls StorageKt$taskState$1.c and
 * a kind of 1 calls StorageKt$taskState$1.b, both with target as an ActivationGuard and argument as
 * a StorageTask.SnapshotBase; any other kind calls TaskListenerImpl.a with target as the
 * TaskListenerImpl and argument as it is.
 */
package com.google.firebase.storage;

import guard.ActivationGuard;

public final class DeferredStorageCall implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DeferredStorageCall(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                StorageKt$taskState$1.c((ActivationGuard) this.target, (StorageTask.SnapshotBase) this.argument);
                return;
            case 1:
                StorageKt$taskState$1.b((ActivationGuard) this.target, (StorageTask.SnapshotBase) this.argument);
                return;
            default:
                TaskListenerImpl.a((TaskListenerImpl) this.target, this.argument);
                return;
        }
    }
}
