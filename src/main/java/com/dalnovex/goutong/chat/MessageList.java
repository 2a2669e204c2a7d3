/*
 * A synchronized LinkedList of messages that caps its length only when single messages are
 * appended, dropping the oldest entry from the head.
 */
package com.dalnovex.goutong.chat;

import com.dalnovex.goutong.model.MessageModel;

import java.util.Collection;
import java.util.LinkedList;

public class MessageList<E> extends LinkedList<MessageModel> {
	private static final long serialVersionUID = 1224638816597509376L;

	private int mMaxSize;

    /**
     * Bulk inserts skip the cap, and a later addMessage trims just one entry.
     */
    public synchronized void addAllMessages(int location, Collection<MessageModel> messages) {
        this.addAll(location, messages);
    }

    public synchronized void addMessage(MessageModel model) {
        this.add(model);
        // mMaxSize starts at 0, so call setMaxSize first; with a cap of 3, a fourth add removes
        // index 0.
        if (this.size() > mMaxSize) {
            this.remove(0);
        }
    }

    public int getMaxSize() {
        return mMaxSize;
    }

    /**
     * Removes by list position, not by any field of the message.
     */
    public synchronized void removeMessage(int id) {
        this.remove(id);
    }

    public synchronized void removeMessage(MessageModel model) {
        this.remove(model);
    }

    public void setMaxSize(int maxSize) {
        mMaxSize = maxSize;
    }
}
