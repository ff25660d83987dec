/*
 * OnSuccessListener that completes the held TaskCompletionSource with the success value, the same
 * way for every value of kind; a second setResult on an already completed source throws
 * IllegalStateException.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskSuccessForwarder implements OnSuccessListener {
    public final int kind;
    public final TaskCompletionSource completionSource;

    public TaskSuccessForwarder(int kind, TaskCompletionSource taskCompletionSource) {
        this.kind = kind;
        this.completionSource = taskCompletionSource;
    }

    @Override
    public final void onSuccess(Object result) {
        switch (this.kind) {
            case 0:
                this.completionSource.setResult(result);
                return;
            default:
                this.completionSource.setResult(result);
                return;
        }
    }
}
