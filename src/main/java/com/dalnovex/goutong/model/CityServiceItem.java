/*
 * Plain holder for one city service entry. It keeps an id, name, description, image URL, customer
 * number, package name, home page, click points, a sort number and sort index, city code, home
 * type, provider and a long creation time. Every field has a getter and setter that store and
 * return the value unchanged. There is no validation, defaulting or derived state, so unset fields
 * read as null or 0.
 */
package com.dalnovex.goutong.model;

public class CityServiceItem {
    private int id;
    private String name;
    private String descs;
    private String imageUrl;
    private String customerNumber;
    private String osPackage;
    private String homePage;
    private int clickPoints;
    /**
     * sortNumber is an int and sortIndex a String; nothing in this class keeps them in step or
     * compares them.
     */
    private int sortNumber;
    private int city_code;
    private int homeType;
    private String sortIndex;
    private String provider;
    /**
     * Stored as a long with no unit fixed by this class; it reads 0 until setCreateTime is called.
     */
    private long createTime;


    public int getCity_code() {
        return city_code;
    }

    public int getClickPoints() {
        return clickPoints;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public String getDescs() {
        return descs;
    }

    public String getHomePage() {
        return homePage;
    }

    public int getHomeType() {
        return homeType;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getOsPackage() {
        return osPackage;
    }

    public String getProvider() {
        return provider;
    }

    public String getSortIndex() {
        return sortIndex;
    }

    public int getSortNumber() {
        return sortNumber;
    }

    public void setCity_code(int city_code) {
        this.city_code = city_code;
    }

    public void setClickPoints(int clickPoints) {
        this.clickPoints = clickPoints;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public void setDescs(String descs) {
        this.descs = descs;
    }

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public void setHomeType(int homeType) {
        this.homeType = homeType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOsPackage(String osPackage) {
        this.osPackage = osPackage;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setSortIndex(String sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setSortNumber(int sortNumber) {
        this.sortNumber = sortNumber;
    }
}
