/*
 * Hands back a saved-state Bundle by forwarding the request to the owner object given to the
 * constructor, so one class can act as the provider for several kinds of owner.
 */
package androidx.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.v0_2;

import state.Supplier2;

// Saved-state provider for one of three owners, picked by a.
public final class f_2 implements Supplier2 {
    public final int a;
    public final Object b;

    public f_2(Object obj, int i) {
        this.a = i;
        this.b = obj;
    }

    @Override // state.Supplier2
    public final Bundle getSavedState() {
        int i = this.a;
        Object obj = this.b;
        // b is cast only when state is requested, so an owner whose type does not match a fails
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
