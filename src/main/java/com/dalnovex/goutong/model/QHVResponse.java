/*
 * Plain holder for five text values describing a holiday: its name, start and end times, a method
 * and a consume value, with public fields and matching accessors that do no checks.
 */
package com.dalnovex.goutong.model;

public class QHVResponse
{
	/**
	 * Kept as text; callers must convert it before any numeric use.
	 */
	public String holiday_consume;
	public String holiday_endTime;
	public String holiday_method;
	public String holiday_name;
	public String holiday_startTime;

	public String getHoliday_consume()
	{
		return holiday_consume;
	}

	public String getHoliday_endTime()
	{
		return holiday_endTime;
	}

	public String getHoliday_method()
	{
		return holiday_method;
	}

	public String getHoliday_name()
	{
		return holiday_name;
	}

	public String getHoliday_startTime()
	{
		return holiday_startTime;
	}

	public void setHoliday_consume(String holiday_consume)
	{
		this.holiday_consume = holiday_consume;
	}

	public void setHoliday_endTime(String holiday_endTime)
	{
		this.holiday_endTime = holiday_endTime;
	}

	public void setHoliday_method(String holiday_method)
	{
		this.holiday_method = holiday_method;
	}

	public void setHoliday_name(String holiday_name)
	{
		this.holiday_name = holiday_name;
	}

	public void setHoliday_startTime(String holiday_startTime)
	{
		this.holiday_startTime = holiday_startTime;
	}

}
