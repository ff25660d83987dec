/*
 * Hands back a saved-state Bundle by forwarding the request to the owner object given to the
 * constructor, so one class can act as the provider for several kinds of owner.
 */
package androidx.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.v0_2;

import state.Supplier2;

// Saved-state provider for one of three owners, picked by kind.
public final class OwnerSavedStateSupplier implements Supplier2 {
    public final int kind;
    public final Object owner;

    public OwnerSavedStateSupplier(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // state.Supplier2
    public final Bundle getSavedState() {
        int i = this.kind;
        Object obj = this.owner;
        // owner is cast only when state is requested, so an owner whose type does not match kind fails
        // here with ClassCastException, not in the constructor.
        switch (i) {
            case 0:
                return ComponentActivity.l((ComponentActivity) obj);
            case 1:
                return FragmentActivity.o((FragmentActivity) obj);
            default:
                return ((v0_2) obj).S();
        }
    }
}
