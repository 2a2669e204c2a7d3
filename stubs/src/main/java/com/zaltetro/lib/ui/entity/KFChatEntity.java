/*
 * Stands in for the missing engine of the bundled customer-service library (com.zaltetro.lib):
 * a small working replacement written from the bundled callers in this tree.
 */
package com.zaltetro.lib.ui.entity;

/**
 * One row of the chat. isSend is 1 for a message the user sent; the date is the stored
 * "yyyy-MM-dd HH:mm:ss" text, and the time is the voice length in seconds.
 */
public class KFChatEntity implements Comparable<KFChatEntity> {

	private int id;
	private String name;
	private String date;
	private String text;
	private String voiceLength;
	private int isSend;
	private String msgpacketid;
	private int sendStatus;

	public KFChatEntity(int id, String name, String date, String text, String voiceLength, int isSend) {
		this.id = id;
		this.name = name;
		this.date = date;
		this.text = text;
		this.voiceLength = voiceLength;
		this.isSend = isSend;
	}

	public void setMsgpacketid(String msgpacketid) {
		this.msgpacketid = msgpacketid;
	}

	public void setSendStatus(int sendStatus) {
		this.sendStatus = sendStatus;
	}

	public int isSend() {
		return isSend;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return voiceLength;
	}

	/**
	 * Oldest first: by date, then by row id for messages of the same second.
	 */
	@Override
	public int compareTo(KFChatEntity another) {
		String mine = date == null ? "" : date;
		String theirs = another.date == null ? "" : another.date;
		int result = mine.compareTo(theirs);
		if (result != 0) {
			return result;
		}
		return id < another.id ? -1 : (id == another.id ? 0 : 1);
	}
}
