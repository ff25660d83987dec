/*
 * OnRaise adapter bound to one StorageTask: raise(listener, snapshot) passes task, the listener and
 * the snapshot cast to StorageTask.ProvideError to a static StorageTask method chosen by kind, with 0
 * for an OnSuccessListener through h, 1 for an OnFailureListener through d, 2 for an
 * OnCompleteListener through b and any other value for an OnCanceledListener through c.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class StorageTaskListenerRaiser implements TaskListenerImpl.OnRaise {
    public final int kind;
    public final StorageTask task;

    public StorageTaskListenerRaiser(StorageTask task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void raise(Object listener, Object snapshot) {
        // A listener whose type does not match kind throws ClassCastException before the StorageTask
        // method is reached.
        switch (this.kind) {
            case 0:
                StorageTask.h(this.task, (OnSuccessListener) listener, (StorageTask.ProvideError) snapshot);
                return;
            case 1:
                StorageTask.d(this.task, (OnFailureListener) listener, (StorageTask.ProvideError) snapshot);
                return;
            case 2:
                StorageTask.b(this.task, (OnCompleteListener) listener, (StorageTask.ProvideError) snapshot);
                return;
            default:
                StorageTask.c(this.task, (OnCanceledListener) listener, (StorageTask.ProvideError) snapshot);
                return;
        }
    }
}
