/*
 * Carries a scroll anchor, an offset and one boolean flag through a Parcel, or copies them from
 * another instance.
 */
package app.recycler;

import android.os.Parcel;
import android.os.Parcelable;

/** Saved state holding an anchor position, an offset and a layout flag. */
public final class PagerSavedState implements Parcelable {

    public int anchor;

    public int locus;

    public boolean bottom_up;

    public static final Creator<PagerSavedState> CREATOR =
                                                 new androidx.activity.result.a_2(9);

    /** Copies the given saved state. */
    public PagerSavedState(PagerSavedState copy) {

        anchor = copy.anchor;
        locus = copy.locus;
        bottom_up = copy.bottom_up;

    }

    /** Reads the anchor, the offset and the flag from the given {@code Parcel}, in that order. */
    public PagerSavedState(Parcel in) {

        anchor = in.readInt();
        locus = in.readInt();
        // The boolean travels as an int, so any value but 1 reads back as false; this matches the
        // 1 or 0 that writeToParcel writes.
        bottom_up = ((in.readInt() == 1));

    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {

        // The field order must match the Parcel constructor, which reads the three ints back in
        // this same sequence.
        parcel.writeInt(anchor);
        parcel.writeInt(locus);
        parcel.writeInt(  (bottom_up) ? 1 : 0 );

    }

}
