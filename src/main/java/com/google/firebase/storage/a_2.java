/*
 * Runnable that holds one of three calls until run: a 0 calls StorageKt$taskState$1.c and a 1
 * calls StorageKt$taskState$1.b, both with b as an ActivationGuard and c as a
 * StorageTask.SnapshotBase; any other a calls TaskListenerImpl.a with b as the TaskListenerImpl
 * and c as it is.
 */
package com.google.firebase.storage;

import guard.ActivationGuard;

public final class a_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    public a_2(int i, Object obj, Object obj2) {
        this.a = i;
        this.b = obj;
        this.c = obj2;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                StorageKt$taskState$1.c((ActivationGuard) this.b, (StorageTask.SnapshotBase) this.c);
                return;
            case 1:
                StorageKt$taskState$1.b((ActivationGuard) this.b, (StorageTask.SnapshotBase) this.c);
                return;
            default:
                TaskListenerImpl.a((TaskListenerImpl) this.b, this.c);
                return;
        }
    }
}
