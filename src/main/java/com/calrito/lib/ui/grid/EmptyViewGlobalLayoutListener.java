package com.calrito.lib.ui.grid;

import android.view.ViewTreeObserver;

import com.calrito.lib.ui.anim.FanAnimationUtil;

/**
 * View tree observer layout listener. It adds the min height to the image holding view if the client flow defines vertical orientation as default orientation.
 * <ul>
 * <li>Detaches itself after performed logic</li>
 * </ul>
 * 
 */
public final class EmptyViewGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
    public final AdapterEmptyView owner;

    public EmptyViewGlobalLayoutListener(final AdapterEmptyView owner) {
		this.owner = owner;
	}

    @Override
    public final void onGlobalLayout() {
    	// The listener detaches from the root view's observer before anything else, so it runs
    	// once even when the mode is not vertical.
    	this.owner.getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

        if(this.owner._fanUtilParams!=null 
        		&&this.owner._fanUtilParams.getMode() == FanAnimationUtil.FanUtilParams.Orientation.VERTICAL)
        {
	        // This is the same formula as EmptyViewLayoutListener. For example, 200 + (int)((120 +
	        // 100) * 0.87) = 391.
	        int h1 = this.owner._centerIv.getMeasuredHeight();
	        int h2 = this.owner._leftIv.getMeasuredHeight();
	        int h3 = this.owner._rightIv.getMeasuredHeight();
	        // side images contribute 87% of their measured height
	        int minHeight = h1 + (int)((h3 + h2) * 0.87F);

	        this.owner._imageContainer.setMinimumHeight(minHeight);
        }
    }
}
