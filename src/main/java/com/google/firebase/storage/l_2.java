/*
 * OnRaise adapter bound to one StorageTask: raise(listener, snapshot) passes b, the listener and
 * the snapshot cast to StorageTask.ProvideError to a static StorageTask method chosen by a, with 0
 * for an OnSuccessListener through h, 1 for an OnFailureListener through d, 2 for an
 * OnCompleteListener through b and any other value for an OnCanceledListener through c.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class l_2 implements TaskListenerImpl.OnRaise {
    public final int a;
    public final StorageTask b;

    public l_2(StorageTask storageTask, int i) {
        this.a = i;
        this.b = storageTask;
    }

    @Override
    public final void raise(Object obj, Object obj2) {
        // A listener whose type does not match a throws ClassCastException before the StorageTask
        // method is reached.
        switch (this.a) {
            case 0:
                StorageTask.h(this.b, (OnSuccessListener) obj, (StorageTask.ProvideError) obj2);
                return;
            case 1:
                StorageTask.d(this.b, (OnFailureListener) obj, (StorageTask.ProvideError) obj2);
                return;
            case 2:
                StorageTask.b(this.b, (OnCompleteListener) obj, (StorageTask.ProvideError) obj2);
                return;
            default:
                StorageTask.c(this.b, (OnCanceledListener) obj, (StorageTask.ProvideError) obj2);
                return;
        }
    }
}
