package com.dalnovex.goutong.model;

/**
 * The Class NotificationModel.
 */
public class NotificationModel {

	/** The content. */
	private String mContent;

	/** The has been read. */
	private boolean mIsRead;

	/** The primary key. */
	private long mRawId;

	/** The date and time the notification was received. */
	private String mReceiveTime;

	/** This could be a friend id for example. */
	private long mRelativeId;

	/** The relative key. */
	private String mRelativeKey;

	/** The type of notification. */
	private int mType;

	/**
	 * Instantiates a new notification model.
	 */
	public NotificationModel(String content) {
		// Only content is set here; the raw id, relative id and type stay zero and the read flag
		// stays false until set.
		mContent = content;
	}

	/**
	 * Gets the content.
	 * 
	 * @return the content
	 */
	public String getContent() {
		return mContent;
	}

	/**
	 * Gets the raw id in the db.
	 * 
	 * @return the raw id
	 */
	public long getRawId() {
		// Defaults to 0 before the notification is stored in the database.
		return mRawId;
	}

	/**
	 * Gets the date and time the notification was received.
	 * 
	 * @return the receive time
	 */
	public String getReceiveTime() {
		return mReceiveTime;
	}

	/**
	 * Gets the relative id.
	 * 
	 * @return the relative id
	 */
	public long getRelativeId() {
		return mRelativeId;
	}

	/**
	 * Gets the relative key.
	 * 
	 * @return the relative key
	 */
	public String getRelativeKey() {
		return mRelativeKey;
	}

	/**
	 * Gets the type.
	 * 
	 * @return the type
	 */
	public int getType() {
		return mType;
	}

	/**
	 * Checks whether the notification has been read.
	 * 
	 * @return true, if is read
	 */
	public boolean isIsRead() {
		// The doubled "IsIs" in the name comes from the field mIsRead; renaming it would break
		// callers that look it up as a bean property.
		return mIsRead;
	}

	/**
	 * Sets the content.
	 * 
	 * @param content
	 *            the content to set
	 */
	public void setContent(String content) {
		this.mContent = content;
	}

	/**
	 * Sets the read state of a notification.
	 * 
	 * @param isRead
	 *            the isRead to set
	 */
	public void setIsRead(boolean isRead) {
		this.mIsRead = isRead;
	}

	/**
	 * Sets the raw id in the db.
	 * 
	 * @param rawId
	 *            the rawId to set
	 */
	public void setRawId(long rawId) {
		this.mRawId = rawId;
	}

	/**
	 * Sets the receive time.
	 * 
	 * @param receiveTime
	 *            the receiveTime to set
	 */
	public void setReceiveTime(String receiveTime) {
		this.mReceiveTime = receiveTime;
	}

	/**
	 * Sets the relative ID.
	 * 
	 * @param relativeId
	 *            the new relative id
	 */
	public void setRelativeId(long relativeId) {
		this.mRelativeId = relativeId;
	}

	/**
	 * Sets the relative key.
	 * 
	 * @param relativeKey
	 *            the new relative key
	 */
	public void setRelativeKey(String relativeKey) {
		this.mRelativeKey = relativeKey;
	}

	/**
	 * Sets the type of notification.
	 * 
	 * @param notificationType
	 *            the notification type
	 */
	public void setType(int notificationType) {
		this.mType = notificationType;
	}
}
