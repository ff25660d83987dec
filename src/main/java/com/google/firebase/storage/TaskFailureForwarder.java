/*
 * OnFailureListener that fails the held TaskCompletionSource with the exception it receives, the
 * same way for every value of kind; completing a source that is already done throws
 * IllegalStateException.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskFailureForwarder implements OnFailureListener {
    public final int kind;
    public final TaskCompletionSource completionSource;

    public TaskFailureForwarder(int kind, TaskCompletionSource taskCompletionSource) {
        this.kind = kind;
        this.completionSource = taskCompletionSource;
    }

    @Override
    public final void onFailure(Exception exception) {
        switch (this.kind) {
            case 0:
                this.completionSource.setException(exception);
                return;
            default:
                this.completionSource.setException(exception);
                return;
        }
    }
}
