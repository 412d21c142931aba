package com.calrito.lib.ui.grid;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.util.SparseArrayCompat;

public final class ListDataObserver extends DataSetObserver {
    /**
     * Set in onInvalidated and used at most once by the next onChanged.
     */
    public Parcelable savedState = null;
    public final ExtendableListView listView;

    public ListDataObserver(ExtendableListView view) {
        this.listView = view;
    }

    public final void onChanged() {
        this.listView.mDataChanged = true;
        this.listView.mOldItemCount = this.listView.mItemCount;
        this.listView.mItemCount = this.listView.getAdapter().getCount();
        SparseArrayCompat transientStateViews = this.listView.mRecycleBin.transientStateViews;
        if(transientStateViews != null) {
            transientStateViews.clear();
        }
        // The saved state is restored only when ids are stable and the list goes from no items to
        // some items. After that it is cleared. Otherwise the current position is kept through
        // rememberSyncState.
        if(this.listView.getAdapter().hasStableIds() && this.savedState != null && this.listView.mOldItemCount == 0 && this.listView.mItemCount > 0) {
            this.listView.onRestoreInstanceState(this.savedState);
            this.savedState = null;
        } else {
            this.listView.rememberSyncState();
        }

        this.listView.updateEmptyStatus();
        this.listView.requestLayout();
    }

    public final void onInvalidated() {
        this.listView.mDataChanged = true;
        if(this.listView.getAdapter().hasStableIds()) {
            this.savedState = this.listView.onSaveInstanceState();
        }

        this.listView.mOldItemCount = this.listView.mItemCount;
        this.listView.mItemCount = 0;
        // No sync is attempted because the item count is now zero.
        this.listView.mNeedSync = false;
        this.listView.updateEmptyStatus();
        this.listView.requestLayout();
    }
}
