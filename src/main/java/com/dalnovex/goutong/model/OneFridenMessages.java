/*
 * Groups a list of chat messages with a new-message counter that starts at zero.
 */
package com.dalnovex.goutong.model;

import java.util.ArrayList;
import java.util.List;

public class OneFridenMessages
{
	public List<ChatMessage> MessageList = new ArrayList<ChatMessage>();
	public int NewMessageCount = 0;
}
