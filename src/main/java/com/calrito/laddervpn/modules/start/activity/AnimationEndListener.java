/*
 * Runs when a slide's title animation ends: it makes the content text of the same welcome page
 * visible and starts the activity's scale animation on it. It reaches the content list and that
 * animation through the welcome activity held by its page listener.
 */
package com.calrito.laddervpn.modules.start.activity;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

public  final class AnimationEndListener implements Animation.AnimationListener {

    public final int position;
    public final PageChangeListener pageListener;

    @Override
    public void onAnimationEnd(Animation animation) {
        // The position must fall within contentViews, which holds one entry per slide. The null
        // check only skips a null entry.
        TextView textView = pageListener.welcomeActivity.contentViews.get(this.position);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            // The animation field is read when the callback fires, so the content gets the
            // instance most recently set by onPageSelected.
            textView.startAnimation(pageListener.welcomeActivity.scaleAphaAnim);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation){
    }
    @Override
    public void onAnimationStart(Animation animation) {
    }

    public AnimationEndListener(PageChangeListener pageListener, int position) {
        this.pageListener = pageListener;
        this.position = position;
    }
}
