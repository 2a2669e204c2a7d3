/*
 * Renders the answers of a city question as chat-style rows, own answers with layout[0] and others
 * with layout[1], chosen by whether srType is 0. Each row shows the answer text, a coin badge and
 * accepted mark, a name and time line, and an avatar whose click goes to the
 * RequestItemEventListener with the owner's number. The name comes from the friend cache when the
 * owner is an added friend, otherwise from the answer itself.
 */
package com.dalnovex.goutong.adapter;

import com.dalnovex.goutong.utils.GTServerConfig;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.CityAnswerModel;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.ImageUtil;
import com.dalnovex.goutong.widget.RoundCornerImageView;

import java.util.List;

public class CityQuestionListAdapter extends BaseAdapter {

    Context context = null;
    List<CityAnswerModel> answerList = null;
    /**
     * Both constants also serve as indexes into layout, so the layout array needs at least two
     * entries.
     */
    public final static int ME = 0;
    public final static int OTHER = 1;
    int[] layout;
    String[] from;
    int[] to;
    private String mUserId;

    private ImageLoader loader;
    private RequestItemEventListener mItemEventListener;


    public interface RequestItemEventListener {
        public void onAvatarClicked(boolean isSender, String reply_msisdn);

    }


    public CityQuestionListAdapter(Context context, List<CityAnswerModel> answerList, int[] layout, String[] from, int[] to, RequestItemEventListener listener) {
        mItemEventListener = listener;

        this.context = context;
        //使用ImageLoader
        loader = ImageLoader.getInstance(context);

        this.answerList = answerList;
        this.layout = layout;
        this.from = from;
        this.to = to;

        ProfileModel activeProfile = AccountListCache.getInstance(context).getActiveProfile();
        if (activeProfile != null) {

            mUserId = activeProfile.getSysUserId();
        }
    }

    @Override
    public int getCount() {
        return answerList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return answerList.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CityAnswerModel answer = answerList.get(position);

        int mainType;

        if (answer.getSrType() == 0) {
            mainType = CityQuestionListAdapter.ME;
        } else {
            mainType = CityQuestionListAdapter.OTHER;
        }

        int layoutType;
        if (mainType == CityQuestionListAdapter.ME) {
            layoutType = 0;
        } else {
            layoutType = 1;
        }

        // convertView is never reused: each call inflates a fresh row from the chosen layout, so
        // every row matches its own layout type.
        convertView = LayoutInflater.from(context).inflate(layout[layoutType], null);

        TextView tvNameAndTime = (TextView) convertView.findViewById(R.id.tvNameAndTime);
        //问答内容
        TextView formclient_row_msg = (TextView) convertView.findViewById(R.id.formclient_row_msg);

        //问答金币数量显示
        TextView answer_coin_count = (TextView) convertView.findViewById(R.id.answer_coin_count);
        // The badge needs both coins and acceptance: 5 coins and accepted shows "+5", while 5
        // coins not accepted or 0 coins accepted hides it.
        if (answer.getCoinCount() > 0 && answer.getIsAccepted() == 1) {
            answer_coin_count.setVisibility(View.VISIBLE);
            answer_coin_count.setText("+" + answer.getCoinCount());
        } else {
            answer_coin_count.setVisibility(View.GONE); //没有金币或回答未被采纳时隐藏组件
        }

        //回答状态显示
        ImageView current_answer_Status = (ImageView) convertView.findViewById(R.id.current_answer_Status);

        if (answer.getIsAccepted() == 1) { //回答被采纳需要显示该组件
            current_answer_Status.setVisibility(View.VISIBLE); //控制”回答被采纳“icon是否显示
        } else {
            current_answer_Status.setVisibility(View.GONE); //控制”回答被采纳“icon是否显示
        }

        //头像按键
        RoundCornerImageView iv_userhead = (RoundCornerImageView) convertView.findViewById(R.id.iv_userhead);

        // Copied to a final local for the click listener; ME reports true with the owner's number,
        // and OTHER reports false unless the owner is the fixed system number.
        final int isSend = mainType;
        iv_userhead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemEventListener != null) {
                    if (isSend == CityQuestionListAdapter.ME) {
                        mItemEventListener.onAvatarClicked(true, answer.getOwnerMsisdn());
                    } else {
                        if (!answer.getOwnerMsisdn().equalsIgnoreCase("99999999999")) //系统号码不允许点击
                            mItemEventListener.onAvatarClicked(false, answer.getOwnerMsisdn());
                    }

                }
            }
        });

        String showName = ""; //已添加的好友显示好友昵称，非好友显示回答者昵称

        FriendListCache friendCache = FriendListCache.getInstance(context);
        // Friends are cached under the owner's number joined by "@" to the XMPP address.
        FriendModel friendModel = friendCache.getFriendByKey(answer.getOwnerMsisdn() + "@" + GTServerConfig.getXmppAddress()); //获取好友


        // A cached friend whose status is not ADDED leaves showName empty, so the name and time
        // line keeps its layout text; without a cached friend the answer's own nickname is used.
        if (friendModel != null) {

            if

                    (friendModel.getFriendStatus() == AgentElements.FriendStatus.ADDED) {

                showName = friendModel.getNickName();
            }
        } else {
            showName = answer.getNickname();
        }

        if (!TextUtils.isEmpty(showName)) {

            // Time is formatted by DateUtil from the answer's creation time and appended after a
            // bar.
            tvNameAndTime.setText(showName + " | " + DateUtil.doGoutongTime(answer.getCreateTime()));

        }

        // The fixed system number gets the local system icon; any other non-null number loads its
        // head photo URL with the default head as placeholder, and a null number leaves the
        // layout's image.
        if ("99999999999".equalsIgnoreCase(answer.getOwnerMsisdn())) {
            iv_userhead.setImageResource(R.drawable.system_icon);
        } else if (answer.getOwnerMsisdn() != null) {
            loader.displayImage(ImageUtil.getHeadPhotoImgUrl(context, answer.getOwnerMsisdn()), iv_userhead, R.drawable.default_head);
        }

        //装载问答内容到TextView
        formclient_row_msg.setText(answer.getTextContent());


        return convertView;
    }

}
