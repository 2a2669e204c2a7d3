/*
 * Serializable holder for one verification message: the peer it concerns, its time kept as text
 * and the message body, each read and written through plain accessors.
 */
package com.dalnovex.goutong.model;

import java.io.Serializable;

public class VerifyModel implements Serializable
{
	private static final long serialVersionUID = 1341795870259429195L;
	private String mPeer;
	private String mMsgTime;
	private String mVerifyMsg;

	public String getMsgTime()
	{
		return mMsgTime;
	}

	public String getPeer()
	{
		return mPeer;
	}

	public String getVerifyMsg()
	{
		return mVerifyMsg;
	}

	public void setMsgTime(String msgTime)
	{
		mMsgTime = msgTime;
	}

	public void setPeer(String peer)
	{
		mPeer = peer;
	}

	public void setVerifyMsg(String verifyMsg)
	{
		mVerifyMsg = verifyMsg;
	}

}
