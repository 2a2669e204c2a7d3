/*
 * Lists joke items, each with an optional title, the text, a formatted creation time, an optional
 * image and a share button. Tapping the image opens MutilTouchImageActivity with the small-size
 * image URL. Tapping share hands the text plus the app's download address string to the hosting
 * activity. Views are recycled through a ViewHolder tag, and both listeners are rebuilt on every
 * bind so they refer to the current item.
 */
package com.dalnovex.goutong.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.MutilTouchImageActivity;
import com.dalnovex.goutong.activity.TreasureBoxActivity;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.JokeItem;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.ImageUtil;

import java.util.List;

public class JokeListAdapter extends BaseAdapter {

	private Context mContext;

	private List<JokeItem> mlist;
	
	//图片加载器
    private ImageLoader loader;

	public JokeListAdapter(Context context, List<JokeItem> list) {
		this.mContext = context;
		this.mlist = list;
		loader = ImageLoader.getInstance(context.getApplicationContext());
	}

	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JokeItem jokItem = mlist.get(position);
		ViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(mContext, R.layout.joke_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			viewHolder.ivImg = (ImageView) convertView.findViewById(R.id.ivImg);
			viewHolder.ivShare = (ImageView) convertView.findViewById(R.id.ivShare);
			convertView.setTag(viewHolder);
		}
		
		// An empty title hides the title view; otherwise the view is made visible again, since a
		// recycled row may have hidden it.
		if(TextUtils.isEmpty(jokItem.title))
		{
		    viewHolder.tvTitle.setVisibility(View.GONE);
		}
		else
		{
		    viewHolder.tvTitle.setVisibility(View.VISIBLE);
		    String shortTitle = jokItem.title;
	        if(!TextUtils.isEmpty(shortTitle)) {
	        		// Titles longer than 14 characters are cut to their first 14 plus ..., so a
	        		// 20-character title shows as 17 characters.
	        		if(shortTitle.length() > 14){
	        			shortTitle = shortTitle.substring(0, 14) + "...";
	        		}
	        }
	        viewHolder.tvTitle.setText(shortTitle);
		}
		viewHolder.tvContent.setText(jokItem.content);
		viewHolder.tvTime.setText(DateUtil.doGoutongTimeInList(jokItem.create_time));
		// Without an image URL the image view is hidden and its drawable cleared, so a recycled
		// row shows no old picture. The share listener is set in both branches.
		if (TextUtils.isEmpty(jokItem.img_url)) {
		    viewHolder.ivImg.setVisibility(View.GONE);
		    viewHolder.ivImg.setImageDrawable(null);
		    viewHolder.ivShare.setOnClickListener(new ShareOnClickListener(jokItem.content));
		} else {
		    viewHolder.ivShare.setOnClickListener(new ShareOnClickListener(jokItem.content));
			viewHolder.ivImg.setVisibility(View.VISIBLE);
			viewHolder.ivImg.setOnClickListener(new ImageClickListener(ImageUtil.getSmallImageUrl(
                    mContext, jokItem.img_url)));
			loader.displayImage(ImageUtil.getSmallImageUrl(
                    mContext, jokItem.img_url), viewHolder.ivImg, R.drawable.nojokeimg);
		}
		
		return convertView;
	}

	class ViewHolder {
		private ImageView ivImg;
		private ImageView ivShare;
		private TextView tvTitle;
		private TextView tvContent;
		private TextView tvTime;
	}
	
	
	
	    /**
	     * 图片点击事件
	     */
	    class ImageClickListener implements View.OnClickListener
	    {
	
	        private String url;
	        
	        public ImageClickListener(String url)
	        {
	            this.url = url;
	        }
	
	        @Override
	        public void onClick(View v)
	        {
	            // Opens the viewer with the small-size URL, the same one shown in the row.
	            Intent intent = new Intent(mContext, MutilTouchImageActivity.class);
	            intent.putExtra("pic_url", url);
	            mContext.startActivity(intent);
	        }
	
	    }
	    
	    /**
	     * 分享事件
	     */
	    class ShareOnClickListener implements View.OnClickListener
	    {
	
	        private String shareText;
	        
	        /**
	         * The share text is built once per listener: the joke content, a newline, then the
	         * downloadAdress string resource.
	         */
	        public ShareOnClickListener(String content)
	        {
	            shareText = content+"\n"+mContext.getResources().getString(R.string.downloadAdress);
	        }
	
	        /**
	         * The context must be a TreasureBoxActivity, because the click casts it to call
	         * toShare; any other context throws ClassCastException.
	         */
	        @Override
	        public void onClick(View v)
	        {
	            ((TreasureBoxActivity)mContext).toShare(shareText);
	        }
	
	    }
}
