/*
 * OnFailureListener that fails the held TaskCompletionSource with the exception it receives, the
 * same way for every value of a; completing a source that is already done throws
 * IllegalStateException.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class g_2 implements OnFailureListener {
    public final int a;
    public final TaskCompletionSource b;

    public g_2(int i, TaskCompletionSource taskCompletionSource) {
        this.a = i;
        this.b = taskCompletionSource;
    }

    @Override
    public final void onFailure(Exception exc) {
        switch (this.a) {
            case 0:
                this.b.setException(exc);
                return;
            default:
                this.b.setException(exc);
                return;
        }
    }
}
