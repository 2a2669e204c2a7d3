package com.dalnovex.goutong.model;

/**
 * The Class MessageThreadModel.
 */
public class MessageThreadModel {

	/** The friend display name. */
	private String mFriendDisplayName;

	/** The friend id. */
	private String mFriendId;

	/** The last msg description. */
	private String mLastMsgDesc;

	/** The last msg timestamp. */
	private String mLastMsgTimestamp;

	/** The Unread message count. */
	private int mUnreadMsgCount;

	/**
	 * Gets the friend display name.
	 * 
	 * @return the friend display name
	 */
	public String getFriendDisplayName() {
		return mFriendDisplayName;
	}

	/**
	 * Gets the friend id.
	 * 
	 * @return the friend ID
	 */
	public String getFriendId() {
		return mFriendId;
	}

	/**
	 * Gets the last msg description.
	 * 
	 * @return the last msg description
	 */
	public String getLastMsgDesc() {
		return mLastMsgDesc;
	}

	/**
	 * Gets the last msg timestamp.
	 * 
	 * @return the last msg timestamp
	 */
	public String getLastMsgTimestamp() {
		return mLastMsgTimestamp;
	}

	/**
	 * Gets the unread msg count.
	 * 
	 * @return the unread msg count
	 */
	public int getUnreadMsgCount() {
		// Defaults to zero until set; nothing here keeps it from going negative.
		return mUnreadMsgCount;
	}

	/**
	 * Sets the friend display name.
	 * 
	 * @param friendDisplayName
	 *            the new friend display name
	 */
	public void setFriendDisplayName(String friendDisplayName) {
		mFriendDisplayName = friendDisplayName;
	}

	/**
	 * Sets the friend id.
	 * 
	 * @param id
	 *            the new friend id
	 */
	public void setFriendId(String id) {
		mFriendId = id;
	}

	/**
	 * Sets the last msg description.
	 * 
	 * @param lastMsgId
	 *            the new last msg description
	 */
	public void setLastMsgId(String lastMsgId) {
		// Despite its name, this setter stores the last message description; no field for a last
		// message id exists.
		mLastMsgDesc = lastMsgId;
	}

	/**
	 * Sets the last msg timestamp.
	 * 
	 * @param lastMsgTimestamp
	 *            the new last msg timestamp
	 */
	public void setLastMsgTimestamp(String lastMsgTimestamp) {
		mLastMsgTimestamp = lastMsgTimestamp;
	}

	/**
	 * Sets the unread msg count.
	 * 
	 * @param unreadMsgCount
	 *            the new unread msg count
	 */
	public void setUnreadMsgCount(int unreadMsgCount) {
		mUnreadMsgCount = unreadMsgCount;
	}

}
