/*
 * Holds one user's profile as a Serializable object whose system user id is set at construction;
 * every other field starts at its Java default (null, false or 0) until a setter runs. Most
 * accessors read or write one field. The two overloads fed raw server values, an int gender index
 * and a status name, map them onto AgentElements enums, log when the mapping fails and fall back
 * to a default only when no earlier value is held.
 */
package com.dalnovex.goutong.model;

import android.util.Log;

import com.dalnovex.goutong.serveragent.AgentElements;

import java.io.Serializable;

public class ProfileModel implements Serializable
{
	/**
	 * Fixed so serialized profiles keep matching this class after recompiling; changing it makes
	 * earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 5411847046985129188L;
	private static final String TAG = "ProfileModel";
	private boolean mIsActive;
	private boolean mHasService;
	private boolean mHasContacts;
	private String mMsisdn;
	private String mNickName;
	private AgentElements.Gender mGender;
	private String mToken;
	private int mPoints;
	private String mCountry;
	private String mLocalPhotoPath;
	private String mServerPhotoPath;
	private String mSysUserId;
	private String mUserLike;
	private int mUserType;
	private AgentElements.UserStatus mUserStatus;
	private String CommunicationId;
	
	public ProfileModel(String sysUserId)
	{
		mSysUserId = sysUserId;
	}
	
	public String getCommunicationId()
	{
		return CommunicationId;
	}

	public String getCountry()
	{
		return mCountry;
	}

	public AgentElements.Gender getGender()
	{
		return mGender;
	}
	
	public boolean getHasContacts()
	{
		return mHasContacts;
	}
	
	public boolean getHasService()
	{
		return mHasService;
	}

	public String getLocalPhotoPath()
	{
		return mLocalPhotoPath;
	}

	public String getMsisdn()
	{
		return mMsisdn;
	}

	
	public String getNickName()
	{
		return mNickName;
	}

	public int getPoints()
	{
		return mPoints;
	}

	public String getServerPhotoPath()
	{
		return mServerPhotoPath;
	}

	public String getSysUserId()
	{
		return mSysUserId;
	}

	public String getToken()
	{
		return mToken;
	}
	
	public String getUserLike()
	{
		return mUserLike;
	}

	public AgentElements.UserStatus getUserStatus()
	{
		return mUserStatus;
	}

	public int getUserType()
	{
		return mUserType;
	}
	
	public boolean isActive()
	{
		return mIsActive;
	}

	public void setCommunicationId(String communicationId)
	{
		CommunicationId = communicationId;
	}
	
	public void setCountry(String country)
	{
		mCountry = country;
	}
	
	/**
	 * Maps a position in AgentElements.Gender.values() onto the enum. An index outside the array,
	 * such as -1 or values().length, throws ArrayIndexOutOfBoundsException, which the catch
	 * handles by logging; mGender then keeps whatever it held before.
	 */
	public void setGender(int genderIndex)
	{
		try
		{
			mGender = AgentElements.Gender.values()[genderIndex];
		}
		catch (IndexOutOfBoundsException e)
		{
			Log.e(TAG, "Server return error gender value:" + genderIndex);
		}
		
		// UNSPECIFIED is filled in only when no gender was ever set; a bad index on a profile that
		// already has a gender leaves the old gender in place.
		if( null == mGender )
		{
			mGender = AgentElements.Gender.UNSPECIFIED;
		}
	}
	
	public void setGender(AgentElements.Gender gender)
	{
		mGender = gender;
	}
	
	public void setHasContacts(boolean hasContacts)
	{
		mHasContacts = hasContacts;
	}
	
	public void setHasService(boolean hasService)
	{
		mHasService = hasService;
	}

	public void setIsActive(boolean isActive)
	{
		mIsActive = isActive;
	}
	
	public void setLocalPhotoPath(String localPhotoPath)
	{
		mLocalPhotoPath = localPhotoPath;
	}
	
	public void setMsisdn(String msisdn)
	{
		mMsisdn = msisdn;
	}
	
	public void setNickName(String nickName)
	{
		mNickName = nickName;
	}
	
	public void setPoints(int points)
	{
		mPoints = points;
	}
	
	public void setServerPhotoPath(String serverPhotoPath)
	{
		mServerPhotoPath = serverPhotoPath;
	}
	
	public void setSysUserId(String sysUserId)
	{
		mSysUserId = sysUserId;
	}
	
	public void setToken(String token)
	{
		mToken = token;
	}
	
	public void setUserLike(String like)
	{
		mUserLike = like;
	}
	
	public void setUserStatus(AgentElements.UserStatus userStatus)
	{
		mUserStatus  = userStatus;
	}
	
	public void setUserStatus(String userStautsString)
	{
		try
		{
			// valueOf needs the exact constant name; an unknown name throws
			// IllegalArgumentException and null throws NullPointerException, and the catch handles
			// both.
			mUserStatus = AgentElements.UserStatus.valueOf(userStautsString);
		}
		catch (Exception e)
		{
			Log.d(TAG, "Server return error UserStatus value:" + userStautsString);
		}
		
		// As with gender, UnVerified is used only when no status was held; a bad string otherwise
		// leaves the previous status.
		if( null == mUserStatus )
		{
			mUserStatus = AgentElements.UserStatus.UnVerified;
		}
	}
	
	public void setUserType(int userType)
	{
		mUserType = userType;
	}
}
