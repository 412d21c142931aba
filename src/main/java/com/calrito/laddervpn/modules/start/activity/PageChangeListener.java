/*
 * Handles page selection on the welcome pager. It marks the selected dot large and all others
 * small, and hides every slide's content text. It then gives the welcome activity new scale and
 * translate animations and plays the translate animation on the selected slide's title. An
 * AnimationEndListener for that position later reveals that slide's content and animates it.
 */
package com.calrito.laddervpn.modules.start.activity;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.ui.animate.AnimationUtil;

public final class PageChangeListener implements ViewPager.OnPageChangeListener {

    public final PZWelcomeActivity welcomeActivity;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The dot list index lines up with the page position. The log call sits inside the loop,
        // so it is written once per dot.
        for (int index = 0; index < welcomeActivity.imageViews.size(); index++) {
            if (index == position) {
                welcomeActivity.imageViews.get(index).setImageResource(R.mipmap.sliderpage_bigdot);
            } else {
                welcomeActivity.imageViews.get(index).setImageResource(R.mipmap.sliderpage_smalldot);
            }
            welcomeActivity.points_view.invalidate();
            PZLogger.info("滚动监听循环次数" + position);
        }

        // Hiding every content line means a page visited earlier plays its reveal again.
        for (TextView textView : welcomeActivity.contentViews) {
            textView.setVisibility(View.INVISIBLE);
        }
        // New instances are made before use, so the listener below is attached to an animation
        // that no previous title still holds.
        welcomeActivity.scaleAphaAnim = AnimationUtil.getScaleAphaAnim();
        welcomeActivity.transLateAlphaAnim = AnimationUtil.getTransLateAlphaAnim();

        // The position indexes titleViews, which has one entry per slide.
        welcomeActivity.titleViews.get(position).startAnimation(welcomeActivity.transLateAlphaAnim);
        welcomeActivity.transLateAlphaAnim.setAnimationListener(new AnimationEndListener(this, position));
    }

    public PageChangeListener(PZWelcomeActivity welcomeActivity) {
        this.welcomeActivity = welcomeActivity;
    }
}
