/*
 * Plain holder for one area record with an integer code, type and parent code, matching the JSON
 * sample above.
 */
package com.dalnovex.goutong.model;

/**
 * Only getters and setters; nothing is validated, so any int, including 0, is accepted as stored.
 */
public class AreaModel {
	/**
	 * {"area_code":110000,"area_name":"北京","area_type":1,"parentcode":0}
	 */
	
	private int area_code;
	
	private String area_name;
	
	private int area_type;
	
	private int parentcode;

	public int getArea_code() {
		return area_code;
	}

	public String getArea_name() {
		return area_name;
	}

	public int getArea_type() {
		return area_type;
	}

	public int getParentcode() {
		return parentcode;
	}

	public void setArea_code(int area_code) {
		this.area_code = area_code;
	}

	public void setArea_name(String area_name) {
		this.area_name = area_name;
	}

	public void setArea_type(int area_type) {
		this.area_type = area_type;
	}

	public void setParentcode(int parentcode) {
		this.parentcode = parentcode;
	}
	
	
}
