/*
 * Plain serializable bean for one address entry with an ID, a parent ID and a name.
 */
package com.dalnovex.goutong.model;

import java.io.Serializable;

public class AddressItem implements Serializable{
	/**
	 * Fixed so that serialized instances stay readable; changing it breaks deserializing older
	 * data.
	 */
	private static final long serialVersionUID = 8138375544474422372L;
	private String ID;
	private String ParentID;
	private String AddressName;
	public String getAddressName() {
		return AddressName;
	}
	public String getID() {
		return ID;
	}
	public String getParentID() {
		return ParentID;
	}
	public void setAddressName(String addressName) {
		AddressName = addressName;
	}
	public void setID(String iD) {
		ID = iD;
	}
	public void setParentID(String parentID) {
		ParentID = parentID;
	}
	
}
