package com.calrito.lib.ui.grid;

import android.widget.ImageView;

import com.calrito.lib.ui.ObservableImageView;
import com.calrito.lib.ui.anim.FanAnimationUtil;

/**
 * Image draw listener. Once the image is drawn it performs set of following actions:
 * <ul>
 * <li>Removes the listener for drawn event</li>
 * <li>If animation is vertical, sets the min height for the holding container.</li>
 * <li>Calls {@link AdapterEmptyView#runAnimations()}.</li>
 * </ul>
 * 
 */
public final class EmptyViewLayoutListener implements ObservableImageView.OnDrawListener {
	
    public final AdapterEmptyView owner;

    public EmptyViewLayoutListener(final AdapterEmptyView owner) {
		this.owner = owner;
	}

    @Override
    public final void onDraw(ImageView v) {
    	// The listener is detached so this runs only once per registration. Only an
    	// ObservableImageView can hold it.
    	if(v instanceof ObservableImageView){
    		((ObservableImageView) v).setOnDrawListener(null);
    	}
        if(this.owner._fanUtilParams!=null 
        		&&this.owner._fanUtilParams.getMode() == FanAnimationUtil.FanUtilParams.Orientation.VERTICAL)
        {
	        // Worked example: center 200, left 100 and right 120 give 200 + (int)(220 * 0.87) =
	        // 200 + 191 = 391.
	        int h1 = this.owner._centerIv.getMeasuredHeight();
	        int h2 = this.owner._leftIv.getMeasuredHeight();
	        int h3 = this.owner._rightIv.getMeasuredHeight();
	        // side images contribute 87% of their measured height
	        int minHeight = h1 + (int)((h3 + h2) * 0.87F);
	        
	        this.owner._imageContainer.setMinimumHeight(minHeight);
        
        }
        // Animations run whether or not a minimum height was applied.
        this.owner.runAnimations();
    }
}
