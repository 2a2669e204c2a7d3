/*
 * Shows an array of image paths as square thumbnails, loading the small-size image for each one
 * and opening a full-screen image viewer when a thumbnail is tapped. The viewer gets the whole
 * path array and the tapped index. Views are recycled through a ViewHolder tag.
 */
package com.dalnovex.goutong.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.NewMutilTouchImageActivity;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.utils.ImageUtil;

/**
 * 
 * 功能说明:查询图片列表
 */
public class GalleryListAdapter extends BaseAdapter
{

    private Context mContext;

    private String[] mlist;

    //图片加载器
    private ImageLoader loader;

    public GalleryListAdapter(Context context, String[] list)
    {
        this.mContext = context;
        this.mlist = list;
        loader = ImageLoader.getInstance(context.getApplicationContext());
    }

    @Override
    public int getCount()
    {
        return mlist.length;
    }

    @Override
    public Object getItem(int position)
    {
        return mlist[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        String imgPath = mlist[position];
        ViewHolder viewHolder;
        if (convertView != null)
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        else
        {
            convertView = View.inflate(mContext, R.layout.gallery_list_item,
                    null);
            viewHolder = new ViewHolder();
            viewHolder.ivImg = (ImageView) convertView
                    .findViewById(R.id.gallery_item_img);
            // The thumbnail size is set only once, when the view is inflated: a square whose side
            // is the citybusiness_item_width dimension in pixels, truncated to int. Recycled views
            // keep this size.
            int iconWidth = (int) mContext.getResources().getDimension(
                    R.dimen.citybusiness_item_width);
            viewHolder.ivImg.setLayoutParams(new AbsListView.LayoutParams(iconWidth,
                    iconWidth));
            convertView.setTag(viewHolder);
        }
 
        // An empty path hides the image and clears its drawable, so a recycled view does not keep
        // showing an earlier thumbnail.
        if (TextUtils.isEmpty(imgPath))
        {
            viewHolder.ivImg.setVisibility(View.GONE);
            viewHolder.ivImg.setImageDrawable(null);
        }
        else
        {
            viewHolder.ivImg.setVisibility(View.VISIBLE);
            // A new listener is made on every bind, since a recycled view may still carry another
            // position's listener.
            viewHolder.ivImg.setOnClickListener(new ImageClickListener(ImageUtil.getLargeImageUrl(
                    mContext, imgPath),position));
            loader.displayImage(ImageUtil.getSmallImageUrl(
                    mContext, imgPath), viewHolder.ivImg, R.drawable.qr_default);
        } 
        return convertView;
    }

    class ViewHolder
    {
        private ImageView ivImg;

    }

    //当前展示的元素宽度
    private int itemWidth;

    public void setItemWidth(int itemWidth)
    {
        this.itemWidth = itemWidth;
    }

    /**
     * 图片点击事件
     */
    class ImageClickListener implements View.OnClickListener
    {

        private String url;
        
        //当前点击的位置
        private int position;

        public ImageClickListener(String url,int position)
        {
            this.url = url;
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            // Puts the full path array under pic_url and the tapped index under position, then
            // starts the viewer from the adapter's context.
            Intent intent = new Intent(mContext, NewMutilTouchImageActivity.class);
            intent.putExtra("pic_url", mlist);
            intent.putExtra("position", position);
            mContext.startActivity(intent);
        }

    }
}
