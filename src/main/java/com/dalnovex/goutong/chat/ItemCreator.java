/*
 * Builds the chat-list item for a view-type code: both text types give a TextChatItem, and any
 * other code returns null.
 */
package com.dalnovex.goutong.chat;

public class ItemCreator { 

    public static BaseMsgItem createItem(int viewType,
            BaseMsgItem.ItemEventListener listener, boolean isSend) {
        BaseMsgItem item = null;

        if (viewType == BaseMsgItem.ItemType.SEND_TEXT.ordinal()
                || viewType == BaseMsgItem.ItemType.RECEIVE_TEXT.ordinal()) {
            item = new TextChatItem(listener, isSend);
        } 

        return item;
    }

}
