/*
 * Carries the summary of one question thread (peer, owner, title, last text, unread count, several
 * times as text and int flags) so it can move between Android components as a Parcelable.
 * CREATOR.createFromParcel rebuilds an instance by reading values in exactly the order
 * writeToParcel writes them, fifteen in all. The getters and setters read and write single fields
 * without checks.
 */
package com.dalnovex.goutong.model;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionThreadModel implements Parcelable
{
	private static final String TAG = "QuestionThreadModel";
	private String mPeer;
	private String mSystemUid;
	private String mNickName;
	private String mOwnerMsisdn;
	private String mCreateTime;
	/**
	 * A plain int with no lower bound; the setter stores any value, including negatives.
	 */
	private int mUnreadCount;
	private String mOwnerAvatarPath;
	private String mQuestionTitle;
	private String mLastTextContent;
	private String mModifiedTime;
	/**
	 * Its own text value, separate from mCreateTime and mModifiedTime; nothing here derives it
	 * from them, so callers must set it.
	 */
	private String mSortTime;
	private int mLastAnswerID;
	private int mHaveRequested;
	private int mIsMyQuestion;
	private int mQuestionStatus;

	/**
	 * Android finds this public static final CREATOR by name when unparceling. It fills fields
	 * straight from the parcel with no validation, so a parcel written by another class or in a
	 * different field order yields mismatched values.
	 */
	public static final Parcelable.Creator<QuestionThreadModel> CREATOR = new Parcelable.Creator<QuestionThreadModel>()
	{
		@Override
		public QuestionThreadModel createFromParcel(Parcel parcel)
		{
			QuestionThreadModel model = new QuestionThreadModel();
			model.mPeer = parcel.readString();
			model.mSystemUid = parcel.readString();
			model.mNickName = parcel.readString();
			model.mOwnerMsisdn = parcel.readString();
			model.mCreateTime = parcel.readString();
			// The sixth value is an int; reading it as a string, or swapping it with a neighbour,
			// would misalign every later read.
			model.mUnreadCount = parcel.readInt();
			model.mOwnerAvatarPath = parcel.readString();
			model.mQuestionTitle = parcel.readString();
			model.mLastTextContent = parcel.readString();
			model.mModifiedTime = parcel.readString();
			model.mSortTime = parcel.readString();
			model.mLastAnswerID = parcel.readInt();
			model.mHaveRequested = parcel.readInt();
			model.mIsMyQuestion = parcel.readInt();
			model.mQuestionStatus = parcel.readInt();
			return model;
		}

		@Override
		public QuestionThreadModel[] newArray(int size)
		{
			return new QuestionThreadModel[size];
		}
	};
	
	
	
	/**
	 * 0 means the parcel carries no file descriptors; every field is a string or int.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	public String getCreateTime()
	{
		return mCreateTime;
	}

	public int getHaveRequested()
	{
		return mHaveRequested;
	}

	public int getIsMyQuestion()
	{
		return mIsMyQuestion;
	}

	public int getLastAnswerID()
	{
		return mLastAnswerID;
	}

	public String getLastTextContent()
	{
		return mLastTextContent;
	}

	public String getModifiedTime()
	{
		return mModifiedTime;
	}

	public String getNickName()
	{
		return mNickName;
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

	public int getQuestionStatus()
	{
		return mQuestionStatus;
	}

	public String getQuestionTitle()
	{
		return mQuestionTitle;
	}

	public String getSortTime()
	{
		return mSortTime;
	}

	public String getSystemUid()
	{
		return mSystemUid;
	}

	public int getUnreadCount()
	{
		return mUnreadCount;
	}

	/**
	 * The parameter shadows the field, so this. is what makes the assignment reach the field;
	 * without it the parameter would be assigned to itself and the field left unchanged. The same
	 * holds for every setter below.
	 */
	public void setCreateTime(String mCreateTime)
	{
		this.mCreateTime = mCreateTime;
	}

	public void setHaveRequested(int mHaveRequested)
	{
		this.mHaveRequested = mHaveRequested;
	}

	public void setIsMyQuestion(int mIsMyQuestion)
	{
		this.mIsMyQuestion = mIsMyQuestion;
	}

	public void setLastAnswerID(int mLastAnswerID)
	{
		this.mLastAnswerID = mLastAnswerID;
	}

	public void setLastTextContent(String mLastTextContent)
	{
		this.mLastTextContent = mLastTextContent;
	}

	public void setModifiedTime(String mModifiedTime)
	{
		this.mModifiedTime = mModifiedTime;
	}

	public void setNickName(String mNickName)
	{
		this.mNickName = mNickName;
	}

	public void setOwnerAvatarPath(String mOwnerAvatarPath)
	{
		this.mOwnerAvatarPath = mOwnerAvatarPath;
	}

	public void setOwnerMsisdn(String mOwnerMsisdn)
	{
		this.mOwnerMsisdn = mOwnerMsisdn;
	}

	public void setPeer(String mPeer)
	{
		this.mPeer = mPeer;
	}

	public void setQuestionStatus(int mQuestionStatus)
	{
		this.mQuestionStatus = mQuestionStatus;
	}

	public void setQuestionTitle(String mQuestionTitle)
	{
		this.mQuestionTitle = mQuestionTitle;
	}

	public void setSortTime(String mSortTime)
	{
		this.mSortTime = mSortTime;
	}

	public void setSystemUid(String mSystemUid)
	{
		this.mSystemUid = mSystemUid;
	}

	public void setUnreadCount(int mUnreadCount)
	{
		this.mUnreadCount = mUnreadCount;
	}

	/**
	 * Fields are written in a fixed order. A matching reader must consume them in this same order:
	 * strings and ints from mPeer through mQuestionStatus, with mSortTime before mLastAnswerID.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeString(mPeer);
		parcel.writeString(mSystemUid);
		parcel.writeString(mNickName);
		parcel.writeString(mOwnerMsisdn);
		parcel.writeString(mCreateTime);
		parcel.writeInt(mUnreadCount);
		parcel.writeString(mOwnerAvatarPath);
		parcel.writeString(mQuestionTitle);
		parcel.writeString(mLastTextContent);
		parcel.writeString(mModifiedTime);
		parcel.writeString(mSortTime);
		parcel.writeInt(mLastAnswerID);
		parcel.writeInt(mHaveRequested);
		parcel.writeInt(mIsMyQuestion);
		parcel.writeInt(mQuestionStatus);
	}
}
