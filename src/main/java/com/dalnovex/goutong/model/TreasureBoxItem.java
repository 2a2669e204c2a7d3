/*
 * Describes one prize record through public fields (times, names, descriptions, image and
 * certificate links, cost, status and ids) and is Serializable with a fixed version id.
 */
package com.dalnovex.goutong.model;

import java.io.Serializable;

public class TreasureBoxItem implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int id;
	public String winprize_time;
	public String prize_name;
	public String winprize_description;
	public String certificatenum_url;
	public String user_id;
	public int prize_id;
	public int activity_id;
	public String prize_start_date;
	public int prize_cost;
	public String expiry_date;
	public String status;
	public int is_virtual;
	public String expiry_result;
	public String prize_certificatenum;
	public String img_url;
	public String prize_end_date;
	public String prize_description;
	/**
	 * The only field with an explicit starting value, 0.
	 */
	public int read_flag = 0;
}
