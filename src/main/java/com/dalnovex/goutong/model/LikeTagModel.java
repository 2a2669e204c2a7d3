/*
 * Holds a tag's id, name and checked flag, and implements Serializable so it can be written with
 * Java serialization.
 */
package com.dalnovex.goutong.model;

import java.io.Serializable;

public class LikeTagModel implements Serializable{
	
	private String TagId;
	/**
	 * Stays false until setChecked is called.
	 */
	private boolean Checked;
	private String TagName;
	public boolean getChecked() {
		return Checked;
	}
	public String getTagId() {
		return TagId;
	}
	public String getTagName() {
		return TagName;
	}
	public void setChecked(boolean checked) {
		Checked = checked;
	}
	public void setTagId(String tagId) {
		TagId = tagId;
	}
	public void setTagName(String tagName) {
		TagName = tagName;
	}
	

}
