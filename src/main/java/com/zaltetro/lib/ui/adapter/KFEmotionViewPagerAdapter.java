/*
 * Pages a fixed list of emotion grids in a ViewPager: instantiateItem adds the grid at a position
 * to the pager and returns that grid as the page key, destroyItem removes the same grid, and
 * isViewFromObject matches by identity because the key is the view itself.
 */
package com.zaltetro.lib.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;

public class KFEmotionViewPagerAdapter extends PagerAdapter{

	private ArrayList<GridView> m_gridViewArrayList;
	
	public KFEmotionViewPagerAdapter(ArrayList<GridView> gridViews) {
		m_gridViewArrayList = gridViews;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(m_gridViewArrayList.get(position));
	}

	@Override
	public int getCount() {
		return m_gridViewArrayList.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(m_gridViewArrayList.get(position));
		return m_gridViewArrayList.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
