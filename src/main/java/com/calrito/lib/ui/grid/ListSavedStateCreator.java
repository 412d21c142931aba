package com.calrito.lib.ui.grid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Recreates ExtendableListView.ListSavedState from a parcel, and sizes arrays of that type.
 */
public final class ListSavedStateCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel in) {
        return new ExtendableListView.ListSavedState(in);
    }

    public final Object[] newArray(int size) {
        return new ExtendableListView.ListSavedState[size];
    }
}
