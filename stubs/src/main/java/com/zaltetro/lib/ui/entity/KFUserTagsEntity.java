/*
 * Stands in for the missing engine of the bundled customer-service library (com.zaltetro.lib):
 * a small working replacement written from the bundled callers in this tree.
 */
package com.zaltetro.lib.ui.entity;

/**
 * The user's tags, as held in the vCard fields of the same names.
 */
public class KFUserTagsEntity {

	private String nickname;
	private String sex;
	private String language;
	private String city;
	private String province;
	private String country;
	private String other;
	private String appkey;
	private String linkfullID;

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public void setLinkfullID(String linkfullID) {
		this.linkfullID = linkfullID;
	}
}
