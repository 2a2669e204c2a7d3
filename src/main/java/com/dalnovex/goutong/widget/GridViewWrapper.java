/*
 * Shows a list of LikeTagModel tags as a three-column grid of text cells, each cell toggling its
 * tag's checked flag when tapped. The adapter and the click handler share beanList: the adapter
 * styles each cell from the flag, and the click handler flips the flag and restyles the tapped
 * cell. Each click then rebuilds selectBeanList and reports it, and whether anything is checked,
 * to the two optional listeners. Callers add the view from getView() to a layout and set the
 * listeners before the user taps.
 */
package com.dalnovex.goutong.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.model.LikeTagModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装自定义GridView,且GridView中图标的点击事件
 */
public class GridViewWrapper
{
    private Context context;
    private ExtendGridview mGridView;
    private List<LikeTagModel> beanList;
    private List<LikeTagModel> selectBeanList;
    private SelectListener listener;
    private AllSelectListener allSelectListener;
    /**
     * Recomputed only on a click, where it becomes true if at least one bean is checked and false
     * if none is.
     */
    boolean allSelect=true;  //默认全选
    public GridViewWrapper(Context context, List<LikeTagModel> beanList)
    {
        this.context = context;
        this.beanList = beanList;
        selectBeanList = new ArrayList<LikeTagModel>();
        // The listener can only be set after construction, so this is always null here; the
        // select callback fires from the click handler instead.
        if(listener!=null)listener.onSelectListener(selectBeanList);
        init();
    }

    private void init(){
        mGridView = new ExtendGridview(context);
        mGridView.setNumColumns(3);
        mGridView.setHorizontalSpacing(30);
        mGridView.setVerticalSpacing(20);
        mGridView.setAdapter(new MyAdapter());
        // A transparent selector leaves the per-cell background resource as the only visible
        // selected state.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // This cast holds because MyAdapter.getView always returns a TextView.
                TextView tv = (TextView) view;
                if(beanList != null){
                    LikeTagModel cb = beanList.get(position);
                    boolean ischeck = cb.getChecked();
                    cb.setChecked(false);
                    // Toggles the flag: a checked tag turns grey and unchecked, an unchecked tag
                    // turns green and checked.
                    if(ischeck){
                        tv.setTextColor(0xff777777);
                        tv.setBackgroundResource(R.drawable.question_aunselect);
                        cb.setChecked(false);
                    }else{
                        tv.setTextColor(0xff1fc160);
                        tv.setBackgroundResource(R.drawable.question_aselect);
                        cb.setChecked(true);
                    }
                    //每次选择都将未选择的新去掉。
                    selectBeanList.clear();
                    // Refills the list in beanList order, and the contains check keeps an equal
                    // bean from being added twice.
                    for(int i=0;i<beanList.size();i++){
                        LikeTagModel bean = beanList.get(i);
                        if(bean.getChecked()&&!selectBeanList.contains(bean)){
                            selectBeanList.add(bean);
                        }
                    }
                    //有一项选中就是true，全都没选就是false
                    for(int i=0;i<beanList.size();i++){
                        LikeTagModel bean = beanList.get(i);
                        if(bean.getChecked()){
                            allSelect=true;
                            break;
                        }else{
                            allSelect=false;
                        }
                    }
                    // The same list instance is passed on every click, so a listener that keeps it
                    // sees later changes.
                    if(listener!=null)listener.onSelectListener(selectBeanList);
                    if(allSelectListener!=null)allSelectListener.onAllSelectListener(allSelect);
                }
            }
        });
    }

    /**
     * Returns the live list, which stays empty until the first click even if some beans start out
     * checked.
     */
    public List<LikeTagModel> getBeans()
    {
        return selectBeanList;
    }
    public View getView(){
        return mGridView;
    }

    class MyAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return beanList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return beanList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Builds a new TextView on every call and ignores convertView, so each cell is styled from
         * the bean's current flag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LikeTagModel csb = beanList.get(position);
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setText(csb.getTagName());
            boolean ischeck = csb.getChecked();
            if(!ischeck){
                tv.setTextColor(0xff777777);
                tv.setBackgroundResource(R.drawable.question_aunselect);
            }else{
                tv.setTextColor(0xff1fc160);
                tv.setBackgroundResource(R.drawable.question_aselect);
            }
            return tv;
        }
    }

    public void setAllSelectListener(AllSelectListener allSelectListener) {
        this.allSelectListener = allSelectListener;
    }

    public void setSelectListener(SelectListener listener) {
        this.listener = listener;
    }

    public interface SelectListener{
        void onSelectListener(List<LikeTagModel> selectBeanList);
    }

    public interface AllSelectListener{
        void onAllSelectListener(boolean allSelect);
    }

}
