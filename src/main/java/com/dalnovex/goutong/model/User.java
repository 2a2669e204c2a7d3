/*
 * Holds one roster contact: an address string, a display name, a status text, an unread message
 * count and a Smack Presence.Type.
 */
package com.dalnovex.goutong.model;

import org.jivesoftware.smack.packet.Presence;

public class User {

	private String user;

	private String name;

	private String status;
	
	//每个联系人的未读消息数
	private int unreadMsgNum;

	/**
	 * Presence type from Smack's packet API; null until setType is called, so callers must check
	 * before using it.
	 */
	private Presence.Type type;

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public Presence.Type getType() {
		return type;
	}

	public int getUnreadMsgNum()
	{
		return unreadMsgNum;
	}

	public String getUser() {
		return user;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setType(Presence.Type type) {
		this.type = type;
	}

	public void setUnreadMsgNum(int unreadMsgNum)
	{
		this.unreadMsgNum = unreadMsgNum;
	}
	
	public void setUser(String user) {
		this.user = user;
	}

}
