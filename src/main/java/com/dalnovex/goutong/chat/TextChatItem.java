/*
 * Renders one text message bubble in the chat list. initItemViews inflates the send or receive
 * layout and keeps its content TextView. bindView then stores the first context it sees and calls
 * setupView, which turns the bound message text into a SpannableString through FaceConversionUtil.
 * updateMsgState copies a new status only when the incoming message has the same id as the bound
 * one.
 */
package com.dalnovex.goutong.chat;

import android.content.Context;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.model.MessageModel;

public class TextChatItem extends BaseMsgItem {
    private static final String TAG = "TextChatItem";

    /**
     * Set on the first bindView only; later binds keep that context.
     */
    private Context mContext;
    private TextView mContentTextView;

    public TextChatItem(ItemEventListener listener, boolean isSend) {
        super(listener, isSend);
    }

    @Override
    public void bindView(Context context, MessageModel messageModel,
            MessageModel nextMessageModel) {
        super.bindView(context, messageModel, nextMessageModel);

        if (mContext == null) {
            mContext = context;
        }

        setupView();
    }

    @Override
    public View initItemViews(Context context, boolean isSend) {
        View parent = null;
        if (isSend) {
            parent = View.inflate(context, R.layout.chat_list_item_send_text,
                    null);
        } else {
            parent = View.inflate(context, R.layout.chat_list_item_receive_text,
                    null);
        }

        // Cached for setupView, so initItemViews must run before the first bind.
        mContentTextView = (TextView) parent.findViewById(R.id.chat_content);

        return parent;
    }

    @Override
    public View newView(Context context, boolean isSend) {
        return super.newView(context, isSend);
    }

    @Override
    protected void setSendStatus(boolean isSend) {
        super.setSendStatus(isSend);
    }

    @Override
    protected void setupView() {
        super.setupView();

        MessageModel model = mBindedModel;
        // Uses the stored mContext, not the context passed to the current bind.
        SpannableString spannableString = FaceConversionUtil.getInstace()
                .getExpressionString(mContext, model.getMsgContent());
        mContentTextView.setText(spannableString);
    }

    @Override
    public boolean updateMsgState(MessageModel message) {
        // A recycled view may hold another message; a mismatch returns false and leaves the status
        // unchanged.
        if (message.getMsgId() != mBindedModel.getMsgId()) {
            Log.w(TAG, "msgId:" + message.getMsgId() + " binded msgId:"
                    + mBindedModel.getMsgId());
            return false;
        }

        Log.d(TAG, "updateMsgState:" + message.getMsgStatus());
        // The bound model is changed in place before the base class refreshes the view.
        mBindedModel.setMsgStatus(message.getMsgStatus());

        return super.updateMsgState(message);
    }

    public void updateSendStatusText(boolean txt) {
        setSendStatus(txt);
    }

}
