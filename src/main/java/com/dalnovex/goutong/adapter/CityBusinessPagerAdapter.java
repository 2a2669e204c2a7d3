/*
 * Serves a fixed List of ready-built page views to a ViewPager, adding a view on instantiate and
 * removing it on destroy, with the view itself used as the page key.
 */
package com.dalnovex.goutong.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager视图适配器
 */
public class CityBusinessPagerAdapter extends PagerAdapter {

    // 存储视图集合
    private List<View> mListViews;

    public CityBusinessPagerAdapter(List<View> mListViews) {
        this.mListViews = mListViews;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {  //销毁position位置的界面
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mListViews.size();    //返回总的pager个数
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged, so all
        // pages are rebuilt from the current list.
        return POSITION_NONE;
    }

    public View getViewAtPosition(int position) {
        return mListViews.get(position);
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {  //初始化position位置的界面
        container.addView(mListViews.get(position));
        return mListViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {    //判断是否由对象生成界面
        return (arg0 == arg1);
    }

}
