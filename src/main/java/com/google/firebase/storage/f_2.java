/*
 * OnSuccessListener that completes the held TaskCompletionSource with the success value, the same
 * way for every value of a; a second setResult on an already completed source throws
 * IllegalStateException.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class f_2 implements OnSuccessListener {
    public final int a;
    public final TaskCompletionSource b;

    public f_2(int i, TaskCompletionSource taskCompletionSource) {
        this.a = i;
        this.b = taskCompletionSource;
    }

    @Override
    public final void onSuccess(Object obj) {
        switch (this.a) {
            case 0:
                this.b.setResult(obj);
                return;
            default:
                this.b.setResult(obj);
                return;
        }
    }
}
