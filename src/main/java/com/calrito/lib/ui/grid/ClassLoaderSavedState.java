package com.calrito.lib.ui.grid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of a view's saved state that wraps the state of its super class. EMPTY_STATE stands for
 * "no super state"; it is written with a null super state and SavedStateCreator(0) reads it back
 * as EMPTY_STATE.
 */
public class ClassLoaderSavedState implements Parcelable {

    public static final ClassLoaderSavedState EMPTY_STATE = new ClassLoaderSavedState(null);

    public static final Creator CREATOR = new SavedStateCreator(0);

    private final Parcelable superState;

    protected ClassLoaderSavedState(Parcelable superState) {
        this.superState = superState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(superState, flags);
    }
}
