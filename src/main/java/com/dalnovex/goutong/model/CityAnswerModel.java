/*
 * Parcelable model of one city answer. It carries sender, content and status fields, plus coin,
 * top and accepted data that only the setters reach. copyModel and the parcel round trip both
 * carry the same eleven fields, in the same order. The coin count, top flag, accepted flag, top
 * time and screening number are left out of both, so they come back as 0 or null after either one.
 */
package com.dalnovex.goutong.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CityAnswerModel implements Parcelable{
	
	private String mPeer;
	private int mAnswerID;
	private String mSystemUid;
	private String mOwnerMsisdn;
	private String mCreateTime;
	private int mSrType;
	private int mIsRead;
	private String mOwnerAvatarPath;
	private String mTextContent;
	private String mNickname;
	private int mIsSending;

	private int mCoinCount;
	private int mIsTop;
	private int mIsAccepted;
	private String mTopTime;
	private int screening_number;

	/**
	 * Shallow copy: String values are shared, which is harmless since they are immutable. The five
	 * fields not set here keep their defaults.
	 */
	public CityAnswerModel copyModel(){
		CityAnswerModel cityAnswerModel = new CityAnswerModel();
		cityAnswerModel.setPeer(mPeer);
		cityAnswerModel.setAnswerID(mAnswerID);
		cityAnswerModel.setSystemUid(mSystemUid);
		cityAnswerModel.setOwnerMsisdn(mOwnerMsisdn);
		cityAnswerModel.setCreateTime(mCreateTime);
		cityAnswerModel.setSrType(mSrType);
		cityAnswerModel.setIsRead(mIsRead);
		cityAnswerModel.setOwnerAvatarPath(mOwnerAvatarPath);
		cityAnswerModel.setTextContent(mTextContent);
		cityAnswerModel.setNickname(mNickname);
		cityAnswerModel.setIsSending(mIsSending);
		return cityAnswerModel;
	}


	/**
	 * Returns 0 because no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public int getAnswerID() {
		return this.mAnswerID;
	}

	public int getCoinCount() {
		return this.mCoinCount;
	}

	public String getCreateTime() {
		return this.mCreateTime;
	}

	public int getIsAccepted() {
		return this.mIsAccepted;
	}

	public int getIsRead() {
		return this.mIsRead;
	}

	public int getIsSending() {
		return this.mIsSending;
	}

	public int getIsTop() {
		return this.mIsTop;
	}

	public String getNickname() {
		return this.mNickname;
	}

	public String getOwnerAvatarPath() {
		return this.mOwnerAvatarPath;
	}

	public String getOwnerMsisdn() {
		return this.mOwnerMsisdn;
	}

	public String getPeer() {
		return this.mPeer;
	}

	public int getScreening_number() {
		return this.screening_number;
	}

	public int getSrType() {
		return this.mSrType;
	}

	public String getSystemUid() {
		return this.mSystemUid;
	}

	public String getTextContent() {
		return this.mTextContent;
	}

	public String getTopTime() {
		return this.mTopTime;
	}

	public void setAnswerID(int answerID) {
		this.mAnswerID = answerID;
	}

	public void setCoinCount(int coinCount) {
		this.mCoinCount = coinCount;
	}

	public void setCreateTime(String createTime) {
		this.mCreateTime = createTime;
	}

	public void setIsAccepted(int isAccepted) {
		this.mIsAccepted = isAccepted;
	}

	public void setIsRead(int isRead) {
		this.mIsRead = isRead;
	}

	public void setIsSending(int isSending) {
		this.mIsSending = isSending;
	}

	public void setIsTop(int isTop) {
		this.mIsTop = isTop;
	}

	public void setNickname(String nickName) {
		this.mNickname = nickName;
	}

	public void setOwnerAvatarPath(String ownerAvatarPath) {
		this.mOwnerAvatarPath = ownerAvatarPath;
	}

	public void setOwnerMsisdn(String ownerMsisdn) {
		this.mOwnerMsisdn = ownerMsisdn;
	}

	public void setPeer(String peer) {
		this.mPeer = peer;
	}

	public void setScreening_number(int screening_number) {
		this.screening_number = screening_number;
	}

	public void setSrType(int srType) {
		this.mSrType = srType;
	}

	public void setSystemUid(String systemUid) {
		this.mSystemUid = systemUid;
	}

	public void setTextContent(String textContent) {
		this.mTextContent = textContent;
	}

	public void setTopTime(String topTime) {
		this.mTopTime = topTime;
	}

	/**
	 * Parcel reads are positional, so this write order must match createFromParcel exactly. Adding
	 * a field means adding it at the same place in both.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mPeer);
		parcel.writeInt(mAnswerID);
		parcel.writeString(mSystemUid);
		parcel.writeString(mOwnerMsisdn);
		parcel.writeString(mCreateTime);
		parcel.writeInt(mSrType);
		parcel.writeInt(mIsRead);
		parcel.writeString(mOwnerAvatarPath);
		parcel.writeString(mTextContent);
		parcel.writeString(mNickname);
		parcel.writeInt(mIsSending);
	}
	
	/**
	 * Android looks up a static field named CREATOR to rebuild instances from a Parcel.
	 */
	public static Parcelable.Creator<CityAnswerModel> CREATOR = new Parcelable.Creator<CityAnswerModel>() {

		// Reads fields in the order writeToParcel wrote them; fields not in the parcel stay at
		// their defaults.
		@Override
		public CityAnswerModel createFromParcel(Parcel parcel) {
			CityAnswerModel model = new CityAnswerModel();
			model.mPeer = parcel.readString();
			model.mAnswerID = parcel.readInt();
			model.mSystemUid = parcel.readString();
			model.mOwnerMsisdn = parcel.readString();
			model.mCreateTime = parcel.readString();
			model.mSrType = parcel.readInt();
			model.mIsRead = parcel.readInt();
			model.mOwnerAvatarPath = parcel.readString();
			model.mTextContent = parcel.readString();
			model.mNickname = parcel.readString();
			model.mIsSending = parcel.readInt();
			return model;
		}

		@Override
		public CityAnswerModel[] newArray(int size) {
			return new CityAnswerModel[size];
		}

	};
}
