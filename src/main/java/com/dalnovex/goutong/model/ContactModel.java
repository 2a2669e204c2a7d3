/*
 * Serializable record of one phone contact matched against users: contact id, name, phone number,
 * and int codes for friendship, match state and whether the contact is a user. The accessors store
 * and return the codes as given, and the allowed values listed beside each field are not checked.
 */
package com.dalnovex.goutong.model;

import java.io.Serializable;

public class ContactModel implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized instances readable after compatible edits;
     * changing it makes them fail to deserialize.
     */
    private static final long serialVersionUID = 5132430577721334504L;

    /** contact id */
    private long              mContactId;

    /** 联系人名称 */
    private String            mContactName;

    /**
     * 是否是好友
     * 0：不是好友
     * 1：已是好友
     * -1:好友邀请中
     * 2:好友被邀请
     */
    private int               mIsFriend;

    /**
     * 是否匹配
     * 0：未匹配
     * 1:自己匹配成功
     * 2:对方已匹配自己
     */
    private int               mIsMatched;

    /** 是否是通社用户 0：不是用户 1是用户 */
    private int               mIsUser;

    /** 手机号码 */
    private String            mMsisdn;

    public long getContactId() {
        return mContactId;
    }

    public String getContactName() {
        return mContactName;
    }

    public int getIsFriend() {
        return mIsFriend;
    }

    public int getIsMatched() {
        return mIsMatched;
    }

    public int getIsUser() {
        return mIsUser;
    }

    public String getMsisdn() {
        return mMsisdn;
    }

    public void setContactId(long contactId) {
        mContactId = contactId;
    }

    public void setContactName(String contactName) {
        mContactName = contactName;
    }

    public void setIsFriend(int isFriend) {
        mIsFriend = isFriend;
    }

    public void setIsMatched(int isMatched) {
        mIsMatched = isMatched;
    }

    public void setIsUser(int isUser) {
        mIsUser = isUser;
    }

    public void setMsisdn(String msisdn) {
        mMsisdn = msisdn;
    }

}
