/*
 * Forwards each ScrollableListener callback to a wrapped delegate, so holders can keep one
 * non-null listener even when there is no real target; a null delegate turns every callback into a
 * no-op.
 */
package com.calrito.lib.ui.grid;

import android.view.View;

import com.calrito.lib.ui.actions.ScrollableListener;

/**
 * Delegating scrollable listener class.
 * Checks the delegate for null and then simply delegates.
 *
 */
public final class DelegatingScrollableListener implements ScrollableListener {

	/**
	 * The delegate instance
	 */
	public final ScrollableListener delegate;
	
	/**
	 * The delegate may be null and cannot change after construction.
	 */
	public DelegatingScrollableListener(final ScrollableListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void onLayout() {
		 
		if(delegate != null) {
			delegate.onLayout();
		}
	}

	@Override
	public final void onScroll(View view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollY) {
		
		if(delegate != null){
			delegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, scrollY);
		}
	}
	
	@Override
	public final void onMeasure() {
		if(delegate != null){
			delegate.onMeasure();
		}
	}
}
