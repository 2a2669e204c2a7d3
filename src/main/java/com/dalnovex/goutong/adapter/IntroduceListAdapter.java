/*
 * Renders a settings-style list from maps whose title key holds each row's text. A row whose title
 * contains 版本更新 shows a version status in place of its detail image. The status depends on
 * showNewVersion, which is given at construction or through setShowNewVersion.
 */
package com.dalnovex.goutong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.goutong.R;

import java.util.List;
import java.util.Map;

public class IntroduceListAdapter extends BaseAdapter {
	private LayoutInflater listContainer;		//视图容器   
	private List<Map<String, Object>> listItems = null;	

	/**
	 * Without a status argument, showNewVersion keeps its default of 0, so a version row reads
	 * 已是最新版本.
	 */
	public IntroduceListAdapter(Context context,List<Map<String, Object>> data) {
		listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		listItems = data;
	}

	public IntroduceListAdapter(Context context,List<Map<String, Object>> data, int showNewVersion) {
		listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		listItems = data;
		this.showNewVersion = showNewVersion;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}


	public long getItemId(int position) {
		return position;
	}

	/**
	 * ListView Item设置
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			//如果没有构造就重新构造
			listItemView = new ListItemView();
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(R.layout.about_list_item, null);
			listItemView.title = (TextView) convertView.findViewById(R.id.tv_name);
			listItemView.detail = (ImageView) convertView.findViewById(R.id.ivDetail);
			listItemView.num =  (TextView) convertView.findViewById(R.id.tv_num);
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}

		// Every bind first restores the plain row state (num hidden, detail shown), so a recycled
		// view that last held the version row does not keep its status.
		listItemView.num.setVisibility(View.GONE);
		listItemView.detail.setVisibility(View.VISIBLE);
		listItemView.title.setText((String)listItems.get(position).get("title"));
		
		if(listItems.get(position).get("title").toString().contains("版本更新") ){
			// A value of 2 shows the app_new badge with no text, 0 shows the text 已是最新版本 with no
			// background, and any other value shows an empty status. All three cases hide the
			// detail image.
			if(2 == showNewVersion){
				listItemView.detail.setVisibility(View.GONE);
				listItemView.num.setVisibility(View.VISIBLE);
				listItemView.num.setText("");
				listItemView.num.setBackgroundResource(R.drawable.app_new);
			}else if(showNewVersion  == 0){
				listItemView.detail.setVisibility(View.GONE);
				listItemView.num.setVisibility(View.VISIBLE);
				listItemView.num.setText("已是最新版本");
				listItemView.num.setBackgroundDrawable(null);
			}else{
				listItemView.detail.setVisibility(View.GONE);
				listItemView.num.setVisibility(View.VISIBLE);
				listItemView.num.setText("");
				listItemView.num.setBackgroundDrawable(null);
			}
		}

		return convertView;
	}


	/**
	 * Caches the three child views of one row; it is stored as the row's tag.
	 */
	public final class ListItemView{				//自定义控件集合  
		public TextView title;
		public ImageView detail;
		public TextView num;
	}


	private int showNewVersion = 0;
	/**
	 * A new value only shows after the list rebinds, for example through notifyDataSetChanged.
	 */
	public void setShowNewVersion(int showNewVersion)
	{
		this.showNewVersion = showNewVersion;
	}

	private int unReadMessageNum = 0;
	

}
