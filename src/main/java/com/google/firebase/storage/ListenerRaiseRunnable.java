/*
 * Runnable that captures a TaskListenerImpl, a listener object and a StorageTask.ProvideError, so
 * that TaskListenerImpl.b (kind is 0) or TaskListenerImpl.c (any other kind) can be called with them
 * later; the kind comes last in the constructor.
 */
package com.google.firebase.storage;

public final class ListenerRaiseRunnable implements Runnable {
    public final int kind;
    public final TaskListenerImpl listenerImpl;
    public final Object listener;
    public final StorageTask.ProvideError snapshot;

    public ListenerRaiseRunnable(TaskListenerImpl listenerImpl, Object listener, StorageTask.ProvideError snapshot, int kind) {
        this.kind = kind;
        this.listenerImpl = listenerImpl;
        this.listener = listener;
        this.snapshot = snapshot;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TaskListenerImpl.b(this.listenerImpl, this.listener, this.snapshot);
                return;
            default:
                TaskListenerImpl.c(this.listenerImpl, this.listener, this.snapshot);
                return;
        }
    }
}
