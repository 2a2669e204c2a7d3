/*
 * Public String fields for a user's identity, contact details, location codes and create and
 * update times, with no accessors or logic.
 */
package com.dalnovex.goutong.model;

public class ExchangePrizeUserModel {

    public String   userId;
    public String   createTime;
    public String   email;
    public String   name;
    public String   nickName;
    public String   phoneNum;
    public String   sex;
    public String   addrCode;
    public String   cityCode;
    public String   communityCode;
    public String   updateTime;


}
