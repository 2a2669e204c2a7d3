/*
 * Pairs one question's details with a list of answers.
 */
package com.dalnovex.goutong.model;

import java.util.List;

public class RequestAnswerResponse {

	public List<Answer> answer;
	public Question question;

	/**
	 * Non-static inner class, so an instance needs an enclosing RequestAnswerResponse.
	 */
	public class Question {
		public int id;
		public String user_id;
		public String show_name;
		public String phone_num;
		public String content;
		public int status;
		public String flag;
		public String submit_time;
		public String update_time;
		public String last_answer;
		public String look_time;
	}
}
