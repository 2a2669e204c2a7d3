/*
 * Serializable model of one city help request. Its fields cover contact details, question content,
 * reward, location strings, counts and status flags. It has only getters and setters, plus a
 * static accessor for the serial version. Nothing checks values, so every int defaults to 0 and
 * every String to null until set.
 */
package com.dalnovex.goutong.model;

import java.io.Serializable;

/**
 * Java serialization writes all fields here, since none is marked transient.
 */
public class CityBusinessModel implements Serializable{
	/**
	 * 交互序列化用
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Fields use snake_case names, and the getters and setters follow them, as in getNick_name.
	 */
	private int id;
	/**
	 * 求助电话
	 */
	private String phone_num;
	/**
	 * 用户别名
	 */
	private String nick_name;
	/**
	 * 只显示昵称，不显示手机号时为1，否则为0
	 */
	private int simple_question;
	/**
	 * 用户id
	 */
	private String user_id;
	/**
	 * 问题内容
	 */
	private String content;
	/**
	 * 联系地址
	 */
	private String address;
	/**
	 * 乐分
	 */
	private int price;
	/**
	 * create_time is a String, while getMsgTime below is a long, so the two times need different
	 * handling when compared.
	 */
	private String create_time;
	private int answer_count;
	private String city_name;
	private String image_url;
	/**
	 * question_scope and show_count are Strings even though answer_count and pushCount are ints.
	 */
	private String question_scope;
	private String show_count;
	/**
	 * Coordinates are kept as Strings and must be parsed before any numeric use.
	 */
	private String x;
	private String y;
	private String timeRemaining;
	private int pushCount;
	/**
	 * 已经收到多次并没有查询增量时，置为2，表示已结束
	 */
	private int solve_status;
	/**
	 * 已经收到结束消息，给用户看
	 */
	private int review_status;
	
	/**
	 * With this field name, the bean accessors become getGetMsgTime and setGetMsgTime.
	 */
	private long getMsgTime;
	
	/**
	 * Exposes the serial version constant statically. It must stay in step with the field:
	 * changing the value makes earlier serialized instances fail with InvalidClassException.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public String getAddress() {
		return address;
	}
	public int getAnswer_count() {
		return answer_count;
	}
	public String getCity_name() {
		return city_name;
	}
	public String getContent() {
		return content;
	}
	public String getCreate_time() {
		return create_time;
	}
	public long getGetMsgTime() {
		return getMsgTime;
	}
	public int getId() {
		return id;
	}
	public String getImage_url() {
		return image_url;
	}
	public String getNick_name() {
		return nick_name;
	}
	public String getPhone_num() {
		return phone_num;
	}
	public int getPrice() {
		return price;
	}
	public int getPushCount() {
		return pushCount;
	}
	public String getQuestion_scope() {
		return question_scope;
	}
	public int getReview_status() {
		return review_status;
	}
	public String getShow_count() {
		return show_count;
	}
	public int getSimple_question() {
		return simple_question;
	}
	public int getSolve_status() {
		return solve_status;
	}
	public String getTimeRemaining() {
		return timeRemaining;
	}
	public String getUser_id() {
		return user_id;
	}
	public String getX() {
		return x;
	}
	public String getY() {
		return y;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setAnswer_count(int answer_count) {
		this.answer_count = answer_count;
	}
	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
	public void setGetMsgTime(long getMsgTime) {
		this.getMsgTime = getMsgTime;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}
	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}
	public void setPhone_num(String phone_num) {
		this.phone_num = phone_num;
	}
	public void setPrice(int price) {
		this.price = price;
	}
	public void setPushCount(int pushCount) {
		this.pushCount = pushCount;
	}
	public void setQuestion_scope(String question_scope) {
		this.question_scope = question_scope;
	}
	public void setReview_status(int review_status) {
		this.review_status = review_status;
	}
	public void setShow_count(String show_count) {
		this.show_count = show_count;
	}
	public void setSimple_question(int simple_question) {
		this.simple_question = simple_question;
	}
	public void setSolve_status(int solve_status) {
		this.solve_status = solve_status;
	}
	public void setTimeRemaining(String timeRemaining) {
		this.timeRemaining = timeRemaining;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public void setX(String x) {
		this.x = x;
	}
	public void setY(String y) {
		this.y = y;
	}
	
	
	
}
