/*
 * Record for one chat message with public fields.
 */
package com.dalnovex.goutong.model;

public class ChatMessage {
	public String whos;//{0,谁发来的pushQuestion,1：系统挑选的pushQuestion,2：我回复的answer,3：别人回复的answer,4：别人设置的平台消息,5:我发出的question}
	public String talker;
	public long createtime;
	public int type;//消息类型{0圈问题，1单问题，2系统消息，3圈回复}
	public int status;//最新消息的状态{0：未读；1:已读，-1：未发送}
	public String content;
	public int isSend;// {0:表示未发送;1表示发送中，2：表示已发送}
	public int msgId;
	public String imgUrl;
	
	public ChatMessage(){};
	
	/**
	 * Sets only talker, time and content. The int fields stay 0, and whos and imgUrl stay null.
	 */
	public ChatMessage(String talker,long createtime,String content) {
		this.content = content;
		this.createtime = createtime;
		this.talker = talker;
	}
}
