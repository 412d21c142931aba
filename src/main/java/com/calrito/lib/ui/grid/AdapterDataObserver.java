package com.calrito.lib.ui.grid;

import android.database.DataSetObserver;

public final class AdapterDataObserver extends DataSetObserver {
	 
	public final CalritoAdapterView view;
	 
    public AdapterDataObserver(final CalritoAdapterView view) {
		this.view = view;
	}
	 
    /**
     * Handler called when data changed. Sets the view's data changed flag
     */
    @Override
    public final void onChanged() {
        super.onChanged();
        
        // Data changed - ensure layouting
        synchronized (this.view) {
        	this.view._dataChanged = true;
        }
        
        if (this.view._adapter != null) {
        	// setViewTypeCount replaces every recycle queue, so each change drops the views
        	// recycled before.
        	this.view._recycleBin.setViewTypeCount(this.view._adapter.getViewTypeCount());
        }

        // Schedules layout request and layouting
        this.view.requestLayout();
    }

    /**
     * Handler called when data invalidated. Resets {@link CalritoAdapterView}
     */
    @Override
    public final void onInvalidated() {
    	// The view is reset before the recycle queues are rebuilt for the adapter's view types.
    	this.view.reset();
        if (this.view._adapter != null) {
        	this.view._recycleBin.setViewTypeCount(this.view._adapter.getViewTypeCount());
        }
        
        // Right now we have nothing layouted, and since data is invalidated - we have to relayout
        this.view.requestLayout();

        return;

    }
}
