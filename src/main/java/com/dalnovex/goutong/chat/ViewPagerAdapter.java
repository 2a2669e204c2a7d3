/*
 * Pages a ViewPager through a fixed list of views. Each page's key object is the view itself,
 * added on instantiate and removed on destroy.
 */
package com.dalnovex.goutong.chat;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter{

	//viewpager中的页面视图
	private List<View> pageViews;

	public ViewPagerAdapter(List<View> pageViews){
		this.pageViews = pageViews;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView(pageViews.get(position));
	}

	@Override
	public int getCount() {
		return pageViews.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// The default reports every page as unchanged, so notifyDataSetChanged does not move or
		// drop pages already shown.
		return super.getItemPosition(object);
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(pageViews.get(position));
		// Returning the view as the key is what lets isViewFromObject compare by identity.
		return pageViews.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
