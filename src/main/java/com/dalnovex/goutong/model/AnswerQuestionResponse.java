/*
 * Holds the answer id and points from an answer reply.
 */
package com.dalnovex.goutong.model;

public class AnswerQuestionResponse {
	
	/**
	 * {"answer_id":"1","points":"10"}
	 */
	
	private String answer_id;
	
	/**
	 * Both values are kept as strings, as in the JSON sample above.
	 */
	private String points;

	public String getAnswer_id() {
		return answer_id;
	}

	public String getPoints() {
		return points;
	}

	public void setAnswer_id(String answer_id) {
		this.answer_id = answer_id;
	}

	public void setPoints(String points) {
		this.points = points;
	}

}
