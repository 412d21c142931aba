package com.calrito.lib.ui.grid;

import android.widget.ImageView;

import com.calrito.lib.ui.ObservableImageView;

/**
 * Image draw listener passed down to the right image view. Once the image is drawn it performs set of following actions:
 * <ul>
 * <li>Removes the listener for drawn event</li>
 * <li>If the left image has already been measured, sets the height of the holding container.</li>
 * </ul>
 * 
 * 
 */
public final class RightImageDrawListener implements ObservableImageView.OnDrawListener {
	
    public final AdapterEmptyView owner;

    public RightImageDrawListener(final AdapterEmptyView owner) {
		this.owner = owner;
	}

    @Override
    public final void onDraw(ImageView v) {
        this.owner._rightIv.setOnDrawListener(null);
        // Whichever side image draws second sets the container height. A left height of 0 means it
        // is not measured yet, and its own listener will do it.
        if(this.owner._leftIv.getMeasuredHeight() > 0)
        {
        	this.owner.setContainerHeight();
        }
    }
}
