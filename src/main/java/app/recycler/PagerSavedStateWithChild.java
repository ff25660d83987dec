/*
 * Adds one nested Parcelable, childState, to ParcelSavedState so that a child's state is saved
 * along with the parent's.
 */
package app.recycler;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.widget.r3_2;

import savedstate.ParcelSavedState;

public final class PagerSavedStateWithChild extends ParcelSavedState {

    public Parcelable childState;

    public static final Creator<PagerSavedStateWithChild> CREATOR =
            new r3_2(5);

    public PagerSavedStateWithChild(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);

        // When the caller passes no loader, PagerHost's class loader is used to resolve the
        // child's Parcelable class.
        childState = parcel.readParcelable(
                (loader != null) ? loader : PagerHost.class.getClassLoader()
        );

    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(superState, flags);
        out.writeParcelable(childState, 0);
    }

}
