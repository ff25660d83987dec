/*
 * OnCanceledListener that cancels the held CancellationTokenSource when the watched Task is
 * canceled, the same way for every value of a; unlike f_2 and g_2, the constructor takes the
 * source first and the int second.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCanceledListener;

public final class h_2 implements OnCanceledListener {
    public final int a;
    public final CancellationTokenSource b;

    public h_2(CancellationTokenSource cancellationTokenSource, int i) {
        this.a = i;
        this.b = cancellationTokenSource;
    }

    @Override
    public final void onCanceled() {
        switch (this.a) {
            case 0:
                this.b.cancel();
                return;
            default:
                this.b.cancel();
                return;
        }
    }
}
