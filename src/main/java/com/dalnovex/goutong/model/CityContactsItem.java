/*
 * Plain bean for one city contact entry. It holds name, duty, phone, address, image and city code,
 * plus ordering data in both a String sortIndex and an int sortNumber. There is no logic, no
 * validation and no constructor besides the default one, so fields start at 0 or null. Callers
 * fill the bean through the setters and read it through the getters.
 */
package com.dalnovex.goutong.model;

public class CityContactsItem {
	private String address;
	private int city_code;
	/**
	 * Stored as a long, unlike the String times used in the other models here.
	 */
	private long createTime;
	private String customerNumber;
	private String duty;
	private int id;
	private String imageUrl;
	/**
	 * An int flag rather than a boolean. The code places no limit on its values, so any int is
	 * stored as given.
	 */
	private int isOpen;
	private String name;
	private String phone;
	/**
	 * Two ordering fields exist: a String one and an int one. The code does not tie them together,
	 * so callers must keep them consistent.
	 */
	private String sortIndex;
	private int sortNumber;
	
	public String getAddress() {
		return address;
	}
	public int getCity_code() {
		return city_code;
	}
	public long getCreateTime() {
		return createTime;
	}
	public String getCustomerNumber() {
		return customerNumber;
	}
	public String getDuty() {
		return duty;
	}
	public int getId() {
		return id;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public int getIsOpen() {
		return isOpen;
	}
	public String getName() {
		return name;
	}
	public String getPhone() {
		return phone;
	}
	public String getSortIndex() {
		return sortIndex;
	}
	public int getSortNumber() {
		return sortNumber;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setCity_code(int city_code) {
		this.city_code = city_code;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}
	public void setDuty(String duty) {
		this.duty = duty;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public void setIsOpen(int isOpen) {
		this.isOpen = isOpen;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setSortIndex(String sortIndex) {
		this.sortIndex = sortIndex;
	}
	public void setSortNumber(int sortNumber) {
		this.sortNumber = sortNumber;
	}
	
}
