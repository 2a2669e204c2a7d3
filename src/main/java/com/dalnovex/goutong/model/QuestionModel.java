/*
 * Carries one question record's fields (peer, answer id, owner number, time, text, nickname and
 * int flags) so it can pass between Android components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same order and with the same types, and
 * copyModel duplicates every field through the setters.
 */
package com.dalnovex.goutong.model;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionModel implements Parcelable
{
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

	/**
	 * 0 declares that the parcel holds no file descriptors, which fits since every field is a
	 * string or int.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	public int getAnswerID()
	{
		return mAnswerID;
	}

	public String getCreateTime()
	{
		return mCreateTime;
	}

	public int getIsRead()
	{
		return mIsRead;
	}

	public int getIsSending()
	{
		return mIsSending;
	}

	public String getNickname()
	{
		return mNickname;
	}

	public String getOwnerAvatarPath()
	{
		return mOwnerAvatarPath;
	}

	public String getOwnerMsisdn()
	{
		return mOwnerMsisdn;
	}

	public String getPeer()
	{
		return mPeer;
	}

	public int getSrType()
	{
		return mSrType;
	}

	public String getSystemUid()
	{
		return mSystemUid;
	}

	public String getTextContent()
	{
		return mTextContent;
	}

	public void setAnswerID(int answerID)
	{
		mAnswerID = answerID;
	}

	public void setCreateTime(String createTime)
	{
		mCreateTime = createTime;
	}

	public void setIsRead(int isRead)
	{
		mIsRead = isRead;
	}

	public void setIsSending(int isSending)
	{
		mIsSending = isSending;
	}

	public void setNickname(String nickname)
	{
		mNickname = nickname;
	}

	public void setOwnerAvatarPath(String ownerAvatarPath)
	{
		mOwnerAvatarPath = ownerAvatarPath;
	}

	public void setOwnerMsisdn(String ownerMsisdn)
	{
		mOwnerMsisdn = ownerMsisdn;
	}

	public void setPeer(String peer)
	{
		mPeer = peer;
	}

	public void setSrType(int srType)
	{
		mSrType = srType;
	}

	public void setSystemUid(String systemUid)
	{
		mSystemUid = systemUid;
	}

	public void setTextContent(String textContent)
	{
		mTextContent = textContent;
	}

	/**
	 * Writes eleven values in field order; createFromParcel reads them back one by one with no
	 * tags, so inserting, dropping or reordering a write here without the same change there shifts
	 * every later value into the wrong field.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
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
	 * Android looks up this static CREATOR field by name to rebuild instances from a parcel.
	 */
	public static Parcelable.Creator<QuestionModel> CREATOR = new Parcelable.Creator<QuestionModel>()
	{
		public QuestionModel createFromParcel(Parcel source)
		{

			// Uses the implicit no-argument constructor, then assigns fields directly since the
			// creator is nested inside the class.
			QuestionModel newQuestion = new QuestionModel();
			newQuestion.mPeer = source.readString();
			newQuestion.mAnswerID = source.readInt();
			newQuestion.mSystemUid = source.readString();
			newQuestion.mOwnerMsisdn = source.readString();
			newQuestion.mCreateTime = source.readString();
			newQuestion.mSrType = source.readInt();
			newQuestion.mIsRead = source.readInt();
			newQuestion.mOwnerAvatarPath = source.readString();
			newQuestion.mTextContent = source.readString();
			newQuestion.mNickname = source.readString();
			newQuestion.mIsSending = source.readInt();
			return newQuestion;
		}

		public QuestionModel[] newArray(int size)
		{
			return new QuestionModel[size];
		}
	};

	/**
	 * Builds a separate QuestionModel with each field set from this one; strings are shared but
	 * immutable, so later setter calls on either object do not affect the other. A field added to
	 * the class must also be added here, or copies leave it at its default.
	 */
	public QuestionModel copyModel()
	{
		QuestionModel cache = new QuestionModel();
		cache.setPeer(mPeer);
		cache.setAnswerID(mAnswerID);
		cache.setSystemUid(mSystemUid);
		cache.setOwnerMsisdn(mOwnerMsisdn);
		cache.setCreateTime(mCreateTime);
		cache.setSrType(mSrType);
		cache.setIsRead(mIsRead);
		cache.setOwnerAvatarPath(mOwnerAvatarPath);
		cache.setTextContent(mTextContent);
		cache.setNickname(mNickname);
		cache.setIsSending(mIsSending);
		
		return cache;
	}

}
