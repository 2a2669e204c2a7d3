/*
 * Wraps a single points record, package-private, with a getter and setter.
 */
package com.dalnovex.goutong.model;

public class VertifyCityServiceCoinsResponse {
	QTResponse ptv;

	public QTResponse getPtv() {
		return ptv;
	}

	public void setPtv(QTResponse ptv) {
		this.ptv = ptv;
	}
}
