/*
 * Shows a list of User entries; each row has the user's name and a head image that can carry a red
 * marker when the user has unread messages. Views are recycled through a ViewHolder kept in each
 * row's tag.
 */
package com.dalnovex.goutong.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.User;
import com.dalnovex.goutong.widget.NumImageView;

import java.util.List;

public class FriendsAdapter extends BaseAdapter {

	private List<User> ulist;
	private Context mContext;
	
	//图片加载器
    private ImageLoader loader;

	public FriendsAdapter(Context context, List<User> list) {
		this.ulist = list;
		this.mContext = context;
		loader = ImageLoader.getInstance(context);
	}

	@Override
	public int getCount() {
		return ulist.size();
	}

	@Override
	public Object getItem(int position) {
		return ulist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A recycled view already carries its holder, so only a fresh inflation looks up the child
		// views.
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(mContext, R.layout.friend_item, null);
			viewHolder = new ViewHolder();
			viewHolder.ivHead = (NumImageView) convertView.findViewById(R.id.ivHead);
			viewHolder.tvUser = (TextView) convertView.findViewById(R.id.tvUser);
			convertView.setTag(viewHolder);
		}
			viewHolder.tvUser.setText(ulist.get(position).getUser());
			// Both branches set the marker state explicitly, because a recycled row may still show
			// the previous user's marker. The zero branch also resets the count to 0, and
			// invalidate makes the image redraw with its new state.
			if(ulist.get(position).getUnreadMsgNum() > 0)
			{
			    viewHolder.ivHead.setShowRedBall(true);
			    viewHolder.ivHead.invalidate();
			    viewHolder.ivHead.refreshDrawableState();
			}
			else
			{
			    viewHolder.ivHead.setNum(0);
			    viewHolder.ivHead.setShowRedBall(false);
			    viewHolder.ivHead.invalidate();
                viewHolder.ivHead.refreshDrawableState();
			}
		return convertView;
	}

	class ViewHolder {
		private TextView tvUser;
		private TextView tvUnreadNum;
		private NumImageView ivHead;
	}
}
