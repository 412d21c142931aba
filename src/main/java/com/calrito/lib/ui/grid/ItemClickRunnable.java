package com.calrito.lib.ui.grid;

import android.view.View;
import android.widget.Adapter;

public final class ItemClickRunnable implements Runnable {
    /**
     * Must match the list's window attach count at run time. A mismatch drops the click.
     */
    public int attachCount;
    public final ExtendableListView list;
    public final ExtendableListView listCopy;
    /**
     * Child index from the first visible position; -1 means no item.
     */
    public int position;

    public ItemClickRunnable(ExtendableListView list) {
        this.list = list;
        this.listCopy = list;
    }

    public final void run() {
    	
    	// No click is performed while mDataChanged is set.
    	if (list.mDataChanged)
    		return;
    	
        Adapter adapter = this.list.mAdapter;
        int motionPosition = this.position;
        if(adapter != null 
        		&& this.list.mItemCount > 0 
        		&& motionPosition != -1 
        		&& motionPosition < adapter.getCount() 
        		&& this.listCopy.hasWindowFocus() 
        		&& this.listCopy.getWindowAttachCount() == this.attachCount) 
        {
            View v = this.list.getChildAt(motionPosition);
            if(v != null) {
                // For example, mFirstPosition 10 and child 3 give adapter position 13.
                int adapterPosition = this.list.mFirstPosition + motionPosition;
                this.list.performItemClick(v, adapterPosition, adapter.getItemId(motionPosition));
            }
        }

    }
}
