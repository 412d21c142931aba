package com.calrito.lib.ui.grid;

import android.animation.Animator;

import com.calrito.lib.ui.anim.FanAnimationUtil;
import com.calrito.lib.util.AnimationUtils;

/**
 * FanAnimation listener which delegates to the listener set by client code
 *
 */
public final class FanAnimationListener extends AnimationUtils.AnimationListener {
    public final AdapterEmptyView view;
    public final FanAnimationUtil.FanUtilParams params;

    /**
     * params must not be null, because every callback reads its listener.
     */
    public FanAnimationListener(AdapterEmptyView emptyView, FanAnimationUtil.FanUtilParams params) {

        this.view = emptyView;
        this.params = params;
    }

    /**
     * In each callback the client listener runs first, then the owner's _isAnimating flag is
     * updated. A null client listener is skipped. Cancel and end clear the flag; start and repeat
     * set it.
     */
    @Override
    public final void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        
        if (this.params.getListener() != null) {
            this.params.getListener().onAnimationCancel(animation);
        }
        
        this.view._isAnimating = false;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        
        if (this.params.getListener() != null) {
            this.params.getListener().onAnimationEnd(animation);
        }
        
        this.view._isAnimating = false;
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
        super.onAnimationRepeat(animation);
        
        if (this.params.getListener() != null) {
            this.params.getListener().onAnimationRepeat(animation);
        }
        
        this.view._isAnimating = true;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        
        if (this.params.getListener() != null) {
            this.params.getListener().onAnimationStart(animation);
        }
        
        this.view._isAnimating = true;
    }

}
