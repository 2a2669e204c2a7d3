/*
 * Binds QuestionThreadModel threads into question_answer_list_item rows for a ListView, keeping
 * child views in a ViewHolder stored as the row's tag. Each row shows a title, the last message or
 * a no-reply hint, and the sort time. It also shows the owner's avatar loaded through the shared
 * ImageLoader, an unread red dot and a flag image for threads with question status 2. The divider
 * is visible only under the last row. setDataSource swaps the backing list, and the list redraws
 * once the adapter is notified.
 */
package com.dalnovex.goutong.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.QuestionThreadModel;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.ImageUtil;
import com.dalnovex.goutong.widget.RoundCornerImageView;

import java.util.List;

public class MyQuestionAnswerAdapter extends BaseAdapter {
    private List<QuestionThreadModel> mlist;
    private Context mContext;
    private ImageLoader loader;

    public MyQuestionAnswerAdapter(Context context,
                                   List<QuestionThreadModel> list) {
        mContext = context;
        mlist = list;
        loader = ImageLoader.getInstance(mContext);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return mlist == null ? 0 : mlist.size();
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
        // The holder is local here, so each call works only on its own row's views.
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(mContext, R.layout.question_answer_list_item, null);
            holder = new ViewHolder();
            holder.rivIcon = (RoundCornerImageView) convertView.findViewById(R.id.rivIcon);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.tvDvider = (TextView) convertView.findViewById(R.id.tvDvider);
            holder.ivFlag = (ImageView)convertView.findViewById(R.id.ivFlag);
            convertView.setTag(holder);
        }

        QuestionThreadModel model = mlist.get(position);
        // An empty title falls back to the last text: a thread with no title and last text 'hi'
        // shows 'hi' as both title and content. If both are empty, the title is blank and the
        // content shows the no_reply_hint string.
        if(!TextUtils.isEmpty(model.getQuestionTitle())){
            holder.tvTitle.setText(model.getQuestionTitle());
        }else{
            holder.tvTitle.setText(model.getLastTextContent());
        }
        String lastTextContent = TextUtils.isEmpty(model.getLastTextContent())? mContext.getResources().getString(R.string.no_reply_hint) : model.getLastTextContent();
        // Only question status 2 shows the flag image; every other value hides it, which also
        // resets recycled rows.
        if(model.getQuestionStatus() == 2){
            holder.ivFlag.setVisibility(View.VISIBLE);
        }else{
            holder.ivFlag.setVisibility(View.GONE);
        }

        holder.tvContent.setText(lastTextContent);
        holder.tvTime.setVisibility(View.VISIBLE);
        String sortTime = model.getSortTime();
        holder.tvTime.setText(DateUtil.doGoutongTimeInList(sortTime));

        // 显示头像
        if ((model.getOwnerMsisdn() != null) && !model.getOwnerMsisdn().isEmpty()) {
        	// The literal owner number checked here gets the bundled system icon in place of a
        	// downloaded photo. When the owner number is null or empty, no image is set on
        	// rivIcon.
        	if(model.getOwnerMsisdn().equalsIgnoreCase("99999999999")){
        		holder.rivIcon.setImageResource(R.drawable.system_icon);
        	}else {
        		loader.displayImage(ImageUtil
        				.getHeadPhotoImgUrl(mContext, model.getOwnerMsisdn()),
        				holder.rivIcon, R.drawable.default_head);
        	}
        }
        // 显示角标
        if (model.getUnreadCount() > 0) {
            // Set in both branches so a recycled row drops the previous row's unread dot.
            holder.rivIcon.setShowRedBall(true);
        } else {
            holder.rivIcon.setShowRedBall(false);
        }
        // With three rows, only position 2 shows its divider.
        if (position == mlist.size() - 1) {
            holder.tvDvider.setVisibility(View.VISIBLE);
        }else {
            holder.tvDvider.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ViewHolder {
        private RoundCornerImageView rivIcon;
        private TextView tvTitle;
        private TextView tvContent;
        private TextView tvTime;
        private TextView tvDvider;
        private ImageView ivFlag;
    }

    /**
     * Replaces only the list reference; call notifyDataSetChanged afterwards for the ListView to
     * pick it up.
     */
    public void setDataSource(List<QuestionThreadModel> datas) {
        mlist = datas;
    }
}
