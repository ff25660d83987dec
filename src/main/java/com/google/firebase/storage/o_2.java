/*
 * Runnable that captures a TaskListenerImpl, a listener object and a StorageTask.ProvideError, so
 * that TaskListenerImpl.b (a is 0) or TaskListenerImpl.c (any other a) can be called with them
 * later; the int comes last in the constructor.
 */
package com.google.firebase.storage;

public final class o_2 implements Runnable {
    public final int a;
    public final TaskListenerImpl b;
    public final Object c;
    public final StorageTask.ProvideError d;

    public o_2(TaskListenerImpl taskListenerImpl, Object obj, StorageTask.ProvideError provideError, int i) {
        this.a = i;
        this.b = taskListenerImpl;
        this.c = obj;
        this.d = provideError;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                TaskListenerImpl.b(this.b, this.c, this.d);
                return;
            default:
                TaskListenerImpl.c(this.b, this.c, this.d);
                return;
        }
    }
}
