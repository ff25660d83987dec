/*
 * OnRaise with no bound task: when a is 0 the snapshot goes to an OnProgressListener's onProgress,
 * and for any other value to an OnPausedListener's onPaused, with obj2 cast to
 * StorageTask.ProvideError.
 */
package com.google.firebase.storage;

public final class m_2 implements TaskListenerImpl.OnRaise {
    public final int a;

    public m_2(int i) {
        this.a = i;
    }

    @Override
    public final void raise(Object obj, Object obj2) {
        switch (this.a) {
            case 0:
                ((OnProgressListener) obj).onProgress((StorageTask.ProvideError) obj2);
                return;
            default:
                ((OnPausedListener) obj).onPaused((StorageTask.ProvideError) obj2);
                return;
        }
    }
}
