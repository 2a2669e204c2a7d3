/*
 * Wrapper whose only field ptv holds a QTResponse.
 */
package com.dalnovex.goutong.model;

public class CW0112Response {
	
	public QTResponse ptv;
}
