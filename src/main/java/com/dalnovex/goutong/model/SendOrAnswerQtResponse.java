/*
 * Bundles a points record with question and answer ids held as text.
 */
package com.dalnovex.goutong.model;

public class SendOrAnswerQtResponse {
	public QTResponse ptv;
	public String question_id;
	public String answer_id;
}
