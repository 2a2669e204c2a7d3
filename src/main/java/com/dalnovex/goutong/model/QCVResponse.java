/*
 * Plain holder for three text values about a user: an id, a login time and a continuity count.
 */
package com.dalnovex.goutong.model;

public class QCVResponse
{
	public String user_id;
	public String user_loginTime;
	/**
	 * Held as text, so callers parse it before any arithmetic.
	 */
	public String user_continuity_count;

	public String getUser_continuity_count()
	{
		return user_continuity_count;
	}

	public String getUser_id()
	{
		return user_id;
	}

	public String getUser_loginTime()
	{
		return user_loginTime;
	}

	public void setUser_continuity_count(String user_continuity_count)
	{
		this.user_continuity_count = user_continuity_count;
	}

	public void setUser_id(String user_id)
	{
		this.user_id = user_id;
	}

	public void setUser_loginTime(String user_loginTime)
	{
		this.user_loginTime = user_loginTime;
	}

}
