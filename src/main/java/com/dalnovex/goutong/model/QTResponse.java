/*
 * Holds a points record as four strings (count, description, code and maximum) and is Serializable
 * without a declared serialVersionUID, so the JVM derives one from the class shape.
 */
package com.dalnovex.goutong.model;

import java.io.Serializable;

public class QTResponse implements Serializable
{
	public String points_count;// 积分数
	public String points_desc;
	public String points_code;
	/**
	 * Text like the count, so comparing the two needs parsing first.
	 */
	public String points_max;

	public String getPoints_code()
	{
		return points_code;
	}

	public String getPoints_count()
	{
		return points_count;
	}

	public String getPoints_desc()
	{
		return points_desc;
	}

	public String getPoints_max()
	{
		return points_max;
	}

	public void setPoints_code(String points_code)
	{
		this.points_code = points_code;
	}

	public void setPoints_count(String points_count)
	{
		this.points_count = points_count;
	}

	public void setPoints_desc(String points_desc)
	{
		this.points_desc = points_desc;
	}

	public void setPoints_max(String points_max)
	{
		this.points_max = points_max;
	}

}
