/*
 * Reveals one content view when a title animation on the welcome screen ends, then starts the
 * activity's scale animation on it. The welcome screen uses it for the first slide, and the
 * content view is fixed when the listener is constructed.
 */
package com.calrito.laddervpn.modules.start.activity;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

public  final class TextAnimationListener implements Animation.AnimationListener {

    public final TextView contentView;
    public final PZWelcomeActivity welcomeActivity;

    @Override
    public void onAnimationEnd(Animation animation) {
        this.contentView.setVisibility(View.VISIBLE);
        // The scale animation is read from the activity when this fires, not when the listener is
        // built.
        this.contentView.startAnimation(this.welcomeActivity.scaleAphaAnim);
    }
    @Override
    public void onAnimationRepeat(Animation animation){
    }
    @Override
    public void onAnimationStart(Animation animation){
    }

    public TextAnimationListener(PZWelcomeActivity welcomeActivity,TextView contentView) {
        this.welcomeActivity = welcomeActivity;
        this.contentView = contentView;
    }
}
