/*
 * OnRaise with no bound task: when kind is 0 the snapshot goes to an OnProgressListener's
 * onProgress, and for any other value to an OnPausedListener's onPaused, with snapshot cast to
 * StorageTask.ProvideError.
 */
package com.google.firebase.storage;

public final class ProgressOrPausedRaiser implements TaskListenerImpl.OnRaise {
    public final int kind;

    public ProgressOrPausedRaiser(int kind) {
        this.kind = kind;
    }

    @Override
    public final void raise(Object listener, Object snapshot) {
        switch (this.kind) {
            case 0:
                ((OnProgressListener) listener).onProgress((StorageTask.ProvideError) snapshot);
                return;
            default:
                ((OnPausedListener) listener).onPaused((StorageTask.ProvideError) snapshot);
                return;
        }
    }
}
