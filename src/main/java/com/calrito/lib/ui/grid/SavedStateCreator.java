/*
 * Parcelable creator whose fixed type code chooses what it rebuilds: 0 yields the shared empty
 * ClassLoaderSavedState, any other value a ConnectDto read from the parcel.
 */
package com.calrito.lib.ui.grid;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrito.laddervpn.dto.ConnectDto;

public final class SavedStateCreator implements Parcelable.Creator {
    public final int type;

    public SavedStateCreator(int type) {
        this.type = type;
    }

    public final Object createFromParcel(Parcel in) {
        switch (this.type) {
            case 0:
                // The shared empty state cannot carry a parent state, so a non-null one is
                // rejected.
                Parcelable superState = in.readParcelable(null);
                if(superState != null) {
                    throw new IllegalStateException("superState must be null");
                } else {
                    return ClassLoaderSavedState.EMPTY_STATE;
                }
            default:
                return new ConnectDto(in);
        }
    }

    public final Object[] newArray(int size) {
        // Follows the same type code, e.g. type 0 with size 3 gives three null
        // ClassLoaderSavedState slots.
        switch (this.type) {
            case 0:
                return new ClassLoaderSavedState[size];
            default:
                return new ConnectDto[size];
        }
    }
}
