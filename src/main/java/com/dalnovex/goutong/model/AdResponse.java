/*
 * Holds an ad response with a list of ad items and one cav record, as plain public fields.
 */
package com.dalnovex.goutong.model;

import java.util.List;

public class AdResponse {
	
	public List<AdItem> avs;
	
	public CAV cav;
	
	public class CAV{
		public String id;
		public String image_url;
		public String image_desc;
		public String create_time;
		public String client_status;
	}
	
	public class AdItem{
		public String activity_name;
		public String total_prize_count;
	}
	

}
