/*
 * Serializable friend record covering the system user id, phone number, JID, nickname, remark
 * name, country, presence, block and system-friend flags, thumbnail path, gender, question type
 * and status, friend status, invite time, read flag and communication id. Identity rests on the
 * system user id alone, because equals and hashCode use only mSysUserId. Two models that differ in
 * every other field therefore count as one entry in a HashSet or HashMap. setGender(int) maps an
 * ordinal to Gender with a FEMALE fallback, isValid checks for ADDED status, and toString prints a
 * subset of the fields.
 */
package com.dalnovex.goutong.model;

import com.dalnovex.goutong.serveragent.AgentElements.FriendPresence;
import com.dalnovex.goutong.serveragent.AgentElements.FriendStatus;
import com.dalnovex.goutong.serveragent.AgentElements.Gender;
import com.dalnovex.goutong.serveragent.AgentElements.QuestionType;

import java.io.Serializable;

public class FriendModel implements Serializable{
    /**
     * Fixing this value keeps earlier serialized friends readable after compatible changes; a new
     * value makes them fail to deserialize.
     */
    private static final long serialVersionUID = 4747404389545180823L;

    /**
     * Equal only to another FriendModel with the same mSysUserId; any other type, and null, give
     * false. The other model's id is dereferenced, so comparing against a FriendModel whose
     * mSysUserId is null throws NullPointerException. A null id on this side just yields false.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof FriendModel){
            FriendModel friendModel = (FriendModel)o;
            return friendModel.getSysUserId().equals(getSysUserId());
        }
        return false;
    }

    /**
     * Matches equals by hashing mSysUserId only; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return mSysUserId == null ? 0 : mSysUserId.hashCode();
    }

    /** 系统用户ID */
    private String        mSysUserId;

    /**
     * 用户注册手机号
     */
    private String        mMsisdn;

    /** 用户ID */
    private String        mFriendJid;

    /** 昵称 */
    private String        mNickName;

    /** 备注名称 */
    private String        mFriendName;

    /** 国家 */
    private String        mCountry;

    /** 用户在线状态 */
    private FriendPresence mFriendPresence;

    /** 是否被用户屏蔽 */
    private boolean       mIsBlocked;

    /** 是否是系统好友 */
    private boolean       mIsSystemFriend;

    /** 头像缩略图地址 */
    private String        mThumbnailPath;

    /** 用户性别 */
    private Gender        mGender;

    /** 问题类型；没有设置的，同数据库里一样算 NOTQUESTION */
    private QuestionType  mQuestionType = QuestionType.NOTQUESTION;

    /** 好友的状态 */
    private FriendStatus  mFriendStatus;

    /** 问题处理状态 */
    private int           mQuestionStatus;

    /** 邀请的时间戳 */
    private long          mInvite_timestamp = 0;
    
    /** 是否是新邀请列表已读 0：未读 1：已读  默认为0*/
    private  int         mIsRead;
    
    public String getCommunicationId() {
        return CommunicationId;
    }
    
    private String CommunicationId;

    public String getSysUserId() {
        return mSysUserId;
    }

    public String getMsisdn() {
        return mMsisdn;
    }

    public String getFriendJid() {
        return mFriendJid;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getFriendName() {
        return mFriendName;
    }

    public String getCountry() {
        return mCountry;
    }

    public FriendPresence getFriendPresence() {
        return mFriendPresence;
    }

    public boolean getIsBlocked() {
        return mIsBlocked;
    }

    public boolean getIsSystemFriend() {
        return mIsSystemFriend;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public Gender getGender() {
        return mGender;
    }

    /**
     * Returns NOTQUESTION until a type is set; setQuestionType(null) stores null, and null is then
     * returned.
     */
    public QuestionType getQuestionType() {
        return mQuestionType;
    }

    public FriendStatus getFriendStatus() {
        return mFriendStatus;
    }

    public int getQuestionStatus() {
        return mQuestionStatus;
    }

    public long getInviteTimeStamp() {
        return mInvite_timestamp;
    }
    
    public int getIsRead() {
        return mIsRead;
    }

    public void setSysUserId(String sysUserId) {
        mSysUserId = sysUserId;
    }

    public void setMsisdn(String msisdn) {
        mMsisdn = msisdn;
    }

    public void setFriendJid(String friendJid) {
        mFriendJid = friendJid;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public void setFriendName(String friendName) {
        mFriendName = friendName;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public void setFriendPresence(FriendPresence friendPresence) {
        mFriendPresence = friendPresence;
    }

    public void setIsBlocked(boolean isBlocked) {
        mIsBlocked = isBlocked;
    }

    public void setIsSystemFriend(boolean isFriend) {
        mIsSystemFriend = isFriend;
    }

    public void setThumbnailPath(String thumbnailPath) {
        mThumbnailPath = thumbnailPath;
    }

    public void setGender(Gender gender) {
        mGender = gender;
    }

    /**
     * Maps an int to Gender by ordinal, so the order of the Gender constants decides the mapping.
     * A negative or too-large value throws ArrayIndexOutOfBoundsException, which is caught. The
     * field then keeps its previous value, or becomes FEMALE if it was still null. For example, -1
     * on a new model ends as FEMALE, while on a model already holding a gender it changes nothing.
     */
    public void setGender(int gender) {
        try {
            mGender = Gender.values()[gender];
        } catch (IndexOutOfBoundsException e) {
        }
        if (mGender == null) {
            mGender = Gender.FEMALE;
        }
    }

    public void setQuestionType(QuestionType questionType) {
        mQuestionType = questionType;
    }

    public void setFriendStatus(FriendStatus friendStatus) {
        mFriendStatus = friendStatus;
    }

    public void setQuestionStatus(int questionStatus) {
        mQuestionStatus = questionStatus;
    }

    public void setInviteTimeStamp(long inviteTimeStamp) {
        mInvite_timestamp = inviteTimeStamp;
    }
    
    public void setIsRead(int isRead) {
        mIsRead = isRead;
    }
    
    public void setCommunicationId(String communicationId) {
        CommunicationId = communicationId;
    }
    
    
    /**
     * True only when mFriendStatus is FriendStatus.ADDED; a null status gives false.
     */
    public boolean isValid() {
        return (mFriendStatus == FriendStatus.ADDED);
    }

    /**
     * Builds one line from twelve fields, each followed by a space, with null values shown as the
     * text null. Gender, question type, question status, read flag and communication id are left
     * out.
     */
    @Override
    @SuppressWarnings("nls")
    public String toString() {

        String userID = mSysUserId + " ";
        String msisdn = mMsisdn + " ";
        String friendJid = mFriendJid + " ";
        String nickName = mNickName + " ";
        String friendStatus = mFriendStatus + " ";
        String thumbUrl = mThumbnailPath + " ";
        String country = mCountry + " ";
        String presence = mFriendPresence + " ";
        String isBlock = mIsBlocked + " ";
        String invite_time = mInvite_timestamp + " ";
        String isSystem = mIsSystemFriend + " ";
        String remarkName = mFriendName + " ";

        return "mSysUserId = " + userID + "mMsisdn = " + msisdn + "mFriendJid = " + friendJid + "mNickName = " + nickName + "mFriendStatus = "
                + friendStatus + "mThumbnailPath = " + thumbUrl + "mCountry = " + country + "mFriendPresence = " + presence + "mIsBlocked = " + isBlock
                + "mInvite_timestamp = " + invite_time + "mIsSystemFriend = " + isSystem + "mFriendName = " + remarkName;
    }
}
