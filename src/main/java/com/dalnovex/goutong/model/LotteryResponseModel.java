package com.dalnovex.goutong.model;

/**
 * Public fields mirror the response keys listed in the field notes; prize_cost is a string, not a
 * number.
 */
public class LotteryResponseModel{
//    info_id:主键id
//    click_count：点击量
//    title:标题
//    create_time：创建时间
//    type:类型
//    img_url:图片的url
//    description：描述
//    prize_cost:商品的价格

	public String info_id;
	public int click_count;
	public String prize_cost;
	public String title;
	public String create_time;
	public int type;
	public String img_url;
	public String description;


}
