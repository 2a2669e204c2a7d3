/*
 * Public-field record for one answer, with no logic.
 */
package com.dalnovex.goutong.model;

public class Answer {
	public int id;
	public String question_id;
	public String user_id;
	public String answer_content;
	public String show_name;
	public String phone_num;
	public int user_type;
	public String create_time;
}
