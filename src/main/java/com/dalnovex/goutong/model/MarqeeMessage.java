/*
 * Holds one prize-winner record; toMsg turns it into a single display line.
 */
package com.dalnovex.goutong.model;

import com.dalnovex.goutong.utils.DateUtil;

public class MarqeeMessage {
	public String nick_name;
	public String phone_num;
	public String prize_cost;
	public String prize_name;
	public String show_name;
	public String user_id;

	public String winprize_time;

	public String toMsg(){
		// Joins the DateUtil-formatted win time, the nick name and the prize name, and ends with
		// three spaces.
		String time=DateUtil.doGoutongTimeDate(winprize_time);
		return time+" "+nick_name+"中了"+prize_name+"   ";
	}
}
