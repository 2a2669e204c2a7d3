/*
 * Abstract BaseAdapter that adds a protected scrolling flag, with a getter and setter, for
 * subclasses to check while a list is being scrolled.
 */
package com.dalnovex.goutong.adapter;

import android.widget.BaseAdapter;

public abstract class MyBaseAdapter extends BaseAdapter 
{

    /**
     * 页面是否滑动的过程中
     */
    protected boolean isScrolling;

    public boolean isScrolling()
    {
        return isScrolling;
    }

    public void setScrolling(boolean isScrolling)
    {
        this.isScrolling = isScrolling;
    }

}
