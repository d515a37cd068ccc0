/*
 * Wraps a Long so single ids can travel through Parcels, and CREATOR rebuilds instances through
 * the Parcel constructor. A static helper unwraps a list of wrappers back into plain Longs.
 */
package ru.gs.geotasks.utils.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParcelableLong implements Parcelable {
    Long mValue;

    public static final Creator<ParcelableLong> CREATOR = new Creator<ParcelableLong>() {
        @Override
        public ParcelableLong createFromParcel(Parcel in) {
            return new ParcelableLong(in);
        }

        @Override
        public ParcelableLong[] newArray(int size) {
            return new ParcelableLong[size];
        }
    };

    /**
     * Reads the primitive written by writeToParcel and boxes it, so a value that came through a
     * Parcel is never null.
     */
    public ParcelableLong(Parcel in) {
        mValue = in.readLong();
    }

    public ParcelableLong(Long value) {
        mValue = value;
    }

    /**
     * Returns an empty list, not null, when given null, and keeps the input order; for example,
     * wrappers of 3 and 7 give [3, 7].
     */
    public static ArrayList<Long> getLongListFromParcelableLongList(ArrayList<ParcelableLong> parcelableLongList) {
        ArrayList<Long> idsList = new ArrayList<>();
        if (parcelableLongList != null) {
            for (ParcelableLong parcelableLong : parcelableLongList) {
                idsList.add(parcelableLong.getValue());
            }
        }
        return idsList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return ((ParcelableLong)o).getValue().equals(mValue);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the boxed value as a primitive long, matching readLong in the Parcel constructor.
        dest.writeLong(mValue);
    }

    public Long getValue() {
        return mValue;
    }
}
