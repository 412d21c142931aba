/*
 * Feeds the welcome activity's prebuilt list of views to a ViewPager, one page per entry. Pages
 * are added to and removed from the container on demand, and the key object for each page is the
 * view itself.
 */
package com.calrito.laddervpn.modules.start.activity;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public final class WelcomePagerAdapter extends PagerAdapter{

	public final PZWelcomeActivity activity;
	
	public WelcomePagerAdapter(PZWelcomeActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(activity.viewList.get(position));
	}

	@Override
	public int getCount() {
		return activity.viewList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		 container.addView(activity.viewList.get(position));
		 return  activity.viewList.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
