/*
 * OnCanceledListener that cancels the held CancellationTokenSource when the watched Task is
 * canceled, the same way for every value of kind; unlike TaskSuccessForwarder and
 * TaskFailureForwarder, the constructor takes the source first and the int second.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCanceledListener;

public final class TaskCancelForwarder implements OnCanceledListener {
    public final int kind;
    public final CancellationTokenSource cancellationSource;

    public TaskCancelForwarder(CancellationTokenSource cancellationTokenSource, int kind) {
        this.kind = kind;
        this.cancellationSource = cancellationTokenSource;
    }

    @Override
    public final void onCanceled() {
        switch (this.kind) {
            case 0:
                this.cancellationSource.cancel();
                return;
            default:
                this.cancellationSource.cancel();
                return;
        }
    }
}
