/*
 * Builds one-shot view animations from fades, scales and moves. Each call returns a new, unstarted
 * animation for the caller to attach to a view.
 */
package com.calrito.laddervpn.ui.animate;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

	/**
	 * 500 ms, used for every duration and for the start offset in this class.
	 */
	private static final long MEDIUM = (long) (200 * 2.5);
	
	/**
	 * Fades to half opacity while shrinking to a tenth of its size around its center and moving
	 * 800 px right and 1000 px up. The set keeps its end state and starts after a 500 ms offset,
	 * so it ends 1000 ms after it is started.
	 */
	public static Animation getScaleAlphaAnimForActivity(){
		/*缩小动画*/
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation aa = new AlphaAnimation(1, 0.5f);
		aa.setDuration(MEDIUM);
		aa.setInterpolator(new DecelerateInterpolator());
		
		set.addAnimation(aa);
		
		ScaleAnimation sa = new ScaleAnimation(1, 0.1f, 1, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		sa.setDuration(MEDIUM);
		sa.setInterpolator(new BounceInterpolator());
		
		set.addAnimation(sa);
		
		set.setRepeatCount(0);
		
		TranslateAnimation ta = new TranslateAnimation(0, 800, 0, -1000);
		ta.setDuration(MEDIUM);
		ta.setInterpolator(new BounceInterpolator());
		
		set.addAnimation(ta);
		set.setRepeatCount(0);
		
		set.setFillAfter(true);
		set.setFillBefore(false);
		
		//延时播放缩放动画
		set.setStartOffset(MEDIUM);
		
		return set;
	}
	
	/**
	 * Fades in from transparent while growing around the view's center from zero size to full
	 * size.
	 */
	public static Animation getScaleAphaAnim(){
		AnimationSet sset = new AnimationSet(true);
		AlphaAnimation aa = new AlphaAnimation(0, 1f);
		aa.setDuration(MEDIUM);
		aa.setInterpolator(new LinearInterpolator());
		
		sset.addAnimation(aa);
		
		ScaleAnimation sa = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		sa.setDuration(MEDIUM);
		sa.setInterpolator(new BounceInterpolator());
		
		sset.addAnimation(sa);
		sset.setRepeatCount(0);
		sset.setRepeatMode(Animation.REVERSE);
		
		return sset;
	}
	
	/**
	 * Fades in while sliding down 200 px into the view's laid-out position.
	 */
	public static Animation getTransLateAlphaAnim(){
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation aa = new AlphaAnimation(0, 1f);
		aa.setDuration(MEDIUM);
		aa.setInterpolator(new DecelerateInterpolator());
		
		set.addAnimation(aa);
		
		TranslateAnimation ta = new TranslateAnimation(0, 0, -200, 0);
		ta.setDuration(MEDIUM);
		ta.setInterpolator(new BounceInterpolator());
		
		set.addAnimation(ta);
		set.setRepeatCount(0);
		set.setRepeatMode(Animation.REVERSE);
		
		return set;
	}
	
	/**
	 * Moves the view 200 px right and 600 px up over 500 ms; no fill-after is set, so the view
	 * returns to its place when it ends.
	 */
	public static Animation getTransLateAnimForActivity(){
		TranslateAnimation ta = new TranslateAnimation(0, 200, 0, -600);
		ta.setDuration(MEDIUM);
		ta.setInterpolator(new BounceInterpolator());

		return ta;
	}
}
