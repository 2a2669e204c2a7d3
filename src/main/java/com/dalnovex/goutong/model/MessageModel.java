package com.dalnovex.goutong.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Class MessageModel.
 */
public class MessageModel implements Parcelable {
	
	/** The creator. */
	public static Parcelable.Creator<MessageModel> CREATOR = new Parcelable.Creator<MessageModel>() {

		@Override
		public MessageModel createFromParcel(Parcel in) {
			// Fields must be read in exactly the order writeToParcel writes them; reordering
			// either side corrupts every later field.
			MessageModel model = new MessageModel();
			model.mRowId = in.readInt();
			model.mMsgType = in.readInt();
			model.mAmxId = in.readString();
			model.mSize = in.readInt();
			model.mName = in.readString();
			model.mDuration = in.readInt();
			model.mSourcePath = in.readString();
			model.mThumbnailPath = in.readString();
			model.mPhotoPath = in.readString();
			model.mMediaDownloadUrl = in.readString();
			model.mCreateTime = in.readString();
			model.mAvatarModelId = in.readInt();
			model.mAvatarMsgOid = in.readInt();
			model.mAvatarCode = in.readString();
			model.mReceiver = in.readString();
			model.mDescription = in.readString();
			model.mMsgId = in.readLong();
			model.mMsgStatus = in.readInt();
			model.mMsgTimestamp = in.readString();
			model.mMsgContent = in.readString();
			// Booleans travel as ints, so any nonzero value reads as true.
			model.mIsPlayed = in.readInt() != 0;
			model.mIsRead = in.readInt() != 0;
			return model;
		}

		@Override
		public MessageModel[] newArray(int size) {
			return new MessageModel[size];
		}
	};

	/** The message send state. */
	public static final int MESSAGE_SENDING = 1;

	/** The message was sent successfully. */
	public static final int MESSAGE_SEND_SUCCESS = 2;

	/** The sending of the message failed. */
	public static final int MESSAGE_SEND_FAILED = 3;

	/** The sending of the message failed because of invalid avatar. */
	public static final int MESSAGE_SEND_FAILED_AVATAR_INVALID = 4;

	/** The message send notification. */
	public static final int MESSAGE_SEND_READ = 5;

	/** The message send notification. */
	public static final int MESSAGE_SEND_PLAYED = 6;

	/** The message send state. */
	public static final int MESSAGE_SEND_STATE = 0;

	/** The message send state. */
	public static final int MESSAGE_SEND_END_STATE = 7;

	/** The message receive state. */
	public static final int MESSAGE_RECEIVE_STATE = 10;

	/** The receiving of the message failed. */
	public static final int MESSAGE_RECEIVE_FAILED = 11;

	/** The message was received successfully. */
	public static final int MESSAGE_RECEIVE_SUCCESS = 12;

	/** The message receiving state. */
	public static final int MESSAGE_RECEIVING = 13;

	/** The message has been read. */
	public static final int MESSAGE_READ = 14;

	/** The message draft. */
	public static final int MESSAGE_DRAFT = 20;

	/** Regular text message. */
	public static final int TEXT_MESSAGE = 0;

	/** Video message. */
	public static final int VIDEO_MESSAGE = 1;

	/** Audio message. */
	public static final int AUDIO_MESSAGE = 2;

	/** Reply message. */
	public static final int REPLY_MESSAGE = 3;

	/** Broadcast message. */
	public static final int BROADCAST_MESSAGE = 4;

	/** Image message. */
	public static final int IMAGE_MESSAGE = 5;

	/**
	 * 问题回答
	 */
	public static final int QUESTION_MESSAGE = 6;

	/**
	 * 客服消息
	 */
	public static final int KEFU_MESSAGE = 7;

	/** The avatar code. */
	private String mAvatarCode;

	/** The avatar model id. */
	private int mAvatarModelId;

	/** The avatar message unique identifier in the out box. */
	private int mAvatarMsgOid;

	/** The avatar legacy voice effect type. */
	private int mVoiceEffectType;

	/** The date at which the message has been created. */
	private String mCreateTime;

	/** The message description. */
	private String mDescription;

	/** The duration of the message. */
	private int mDuration;

	/** The URL to download the media file associated to the message. */
	private String mMediaDownloadUrl;

	/** The name of the message. */
	private String mMessageName;

	/** The content of the message. */
	private String mMsgContent;

	/** The message identifier. */
	private long mMsgId;

	/** The status of the message. */
	private int mMsgStatus;

	/** The message date and time. */
	private String mMsgTimestamp;

	/** The type of message. */
	private int mMsgType;

	/** The message name. */
	private String mName;

	/** The photo path. */
	private String mPhotoPath;

	/** The user id of the person who received the message. */
	private String mReceiver;

	/** The id of the item in the db. */
	private int mRowId;

	/** The number of times the message has been shared. */
	private int mShareCount;

	/** The size of the recorded message file. */
	private int mSize;

	/** The source path. */
	private String mSourcePath;

	/** The thumbnail path. */
	private String mThumbnailPath;

	/** The amx id. */
	private String mAmxId;

	/** The Played state of the message (true or false). */
	private boolean mIsPlayed;

	/** The read state of the message when receiving (true or false). */
	private boolean mIsRead = false;

	/**
	 * Instantiates a new message model.
	 */
	public MessageModel() {
	}

	/**
	 * Instantiates a new message model.
	 * 
	 * @param amxId
	 *            the amx id
	 */
	public MessageModel(String amxId) {
		mAmxId = amxId;
	}

	/**
	 * Copy model.
	 * 
	 * @return the message model
	 */
	public MessageModel copyModel() {
		// mVoiceEffectType, mShareCount and mMessageName are not copied, so the copy has their
		// defaults.
		MessageModel messageCopy = new MessageModel();
		messageCopy.setAmxId(mAmxId);
		messageCopy.setAvatarCode(mAvatarCode);
		messageCopy.setAvatarModelId(mAvatarModelId);
		messageCopy.setAvatarMsgOid(mAvatarMsgOid);
		messageCopy.setCreateTime(mCreateTime);
		messageCopy.setDescription(mDescription);
		messageCopy.setDuration(mDuration);
		messageCopy.setMediaDownloadUrl(mMediaDownloadUrl);
		messageCopy.setMsgContent(mMsgContent);
		messageCopy.setMsgId(mMsgId);
		messageCopy.setMsgStatus(mMsgStatus);
		messageCopy.setMsgTimestamp(mMsgTimestamp);		
		messageCopy.setMsgType(mMsgType);
		messageCopy.setName(mName);
		messageCopy.setPlayed(mIsPlayed);
		messageCopy.setRead(mIsRead);
		messageCopy.setReceiver(mReceiver);
		messageCopy.setRowId(mRowId);
		messageCopy.setSize(mSize);
		messageCopy.setSourcePath(mSourcePath);
		messageCopy.setThumbnailPath(mThumbnailPath);
		messageCopy.setPhotoPath(mPhotoPath);

		return messageCopy;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Gets the amx id.
	 * 
	 * @return the amx id
	 */
	public String getAmxId() {
		return mAmxId;
	}

	/**
	 * Gets the avatar code.
	 * 
	 * @return the avatar code
	 */
	public String getAvatarCode() {
		return mAvatarCode;
	}

	/**
	 * Gets the avatar model id.
	 * 
	 * @return the avatar model id
	 */
	public int getAvatarModelId() {
		return mAvatarModelId;
	}

	/**
	 * Gets the av msg oid.
	 * 
	 * @return the av msg oid
	 */
	public int getAvatarMsgOid() {
		return mAvatarMsgOid;
	}

	/**
	 * Retrieves the legacy voice type associated to this message.
	 * 
	 * @return the avatar voice effect type
	 */
	public int getAvatarVoiceEffectType() {
		return mVoiceEffectType;
	}

	/**
	 * Gets the create time.
	 * 
	 * @return the create time
	 */
	public String getCreateTime() {
		return mCreateTime;
	}

	/**
	 * Gets the description.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Gets the duration.
	 * 
	 * @return the duration
	 */
	public int getDuration() {
		return mDuration;
	}

	/**
	 * Gets the media download url.
	 * 
	 * @return the media download url
	 */
	public String getMediaDownloadUrl() {
		return mMediaDownloadUrl;
	}

	/**
	 * Gets the message name.
	 * 
	 * @return the message name
	 */
	public String getMessageName() {
		return mMessageName;
	}

	/**
	 * Gets the message content.
	 * 
	 * @return the message content
	 */
	public String getMsgContent() {
		return mMsgContent;
	}

	/**
	 * Gets the msg id.
	 * 
	 * @return the msg id
	 */
	public long getMsgId() {
		return mMsgId;
	}

	/**
	 * Gets the msg status.
	 * 
	 * @return the msg status
	 */
	public int getMsgStatus() {
		return mMsgStatus;
	}

	/**
	 * Gets the msg timestamp.
	 * 
	 * @return the msg timestamp
	 */
	public String getMsgTimestamp() {
		return mMsgTimestamp;
	}

	/**
	 * Gets the message type.
	 * 
	 * @return the msg type
	 */
	public int getMsgType() {
		return mMsgType;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Gets the photo path.
	 * 
	 * @return the photo path
	 */
	public String getPhotoPath() {
		return mPhotoPath;
	}


	/**
	 * Gets the receiver.
	 * 
	 * @return the receiver
	 */
	public String getReceiver() {
		return mReceiver;
	}

	/**
	 * Returns the row id.
	 * 
	 * @return the int
	 */
	public int getRowId() {
		return mRowId;
	}

	/**
	 * Gets the share count.
	 * 
	 * @return the share count
	 */
	public int getShareCount() {
		return mShareCount;
	}

	/**
	 * Gets the size.
	 * 
	 * @return the size
	 */
	public int getSize() {
		return mSize;
	}

	/**
	 * Gets the source path.
	 * 
	 * @return the source path
	 */
	public String getSourcePath() {
		return mSourcePath;
	}

	/**
	 * Gets the thumbnail path.
	 * 
	 * @return the thumbnail path
	 */
	public String getThumbnailPath() {
		return mThumbnailPath;
	}


	/**
	 * Checks if is error state.
	 * 
	 * @return true, if is error state
	 */
	public boolean isErrorState() {
		// Covers both send failures and the receive failure; other statuses, including unknown
		// ones, count as not an error.
		switch (mMsgStatus) {
		case MESSAGE_SEND_FAILED_AVATAR_INVALID:
		case MESSAGE_SEND_FAILED:
		case MESSAGE_RECEIVE_FAILED:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Checks if is a non-text message.
	 * 
	 * @return true, if is not a text message
	 */
	public boolean isMediaMessage() {
		// Every type other than 0 counts as media, including reply, broadcast, question and kefu
		// messages.
		return mMsgType != TEXT_MESSAGE;
	}

	/**
	 * Checks if is played.
	 * 
	 * @return true, if is played
	 */
	public boolean isPlayed() {
		return mIsPlayed;
	}

	/**
	 * Checks if is processing.
	 * 
	 * @return true, if is processing
	 */
	public boolean isProcessing() {
		// Only the two in-flight states count; MESSAGE_SEND_STATE and MESSAGE_RECEIVE_STATE do
		// not.
		switch (mMsgStatus) {
		case MESSAGE_SENDING:
		case MESSAGE_RECEIVING:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Checks if is read.
	 * 
	 * @return true, if is read
	 */
	public boolean isRead() {
		return mIsRead;
	}

	/**
	 * Checks if is sent.
	 * 
	 * @return true, if is sent
	 */
	public boolean isSent() {
		// Any status not in the receive range 10 to 14 counts as sent, including draft and unknown
		// values.
		switch (mMsgStatus) {
		case MESSAGE_RECEIVE_STATE:
		case MESSAGE_RECEIVE_FAILED:
		case MESSAGE_RECEIVE_SUCCESS:
		case MESSAGE_RECEIVING:
		case MESSAGE_READ:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Checks if is sent read.
	 * 
	 * @return true, if is sent read
	 */
	public boolean isSentRead() {
		// True once the recipient has read or played a sent message.
		switch (mMsgStatus) {
		case MESSAGE_SEND_READ:
		case MESSAGE_SEND_PLAYED:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Sets the amx id.
	 * 
	 * @param amxId
	 *            the amx id
	 */
	public void setAmxId(String amxId) {
		mAmxId = amxId;
	}

	/**
	 * Sets the avatar code.
	 * 
	 * @param avatarCode
	 *            the avatar code
	 */
	public void setAvatarCode(String avatarCode) {
		mAvatarCode = avatarCode;
	}

	/**
	 * Sets the avatar model Id.
	 * 
	 * @param avatarModelId
	 *            the avatar model id
	 */
	public void setAvatarModelId(int avatarModelId) {
		mAvatarModelId = avatarModelId;
	}

	/**
	 * Sets the avatar message oid.
	 * 
	 * @param id
	 *            the new av msg oid
	 */
	public void setAvatarMsgOid(int id) {
		mAvatarMsgOid = id;
	}

	/**
	 * Sets the user's voice effect type.
	 * 
	 * @param voiceEffectType
	 *            the new avatar voice effect type
	 */
	public void setAvatarVoiceEffectType(int voiceEffectType) {
		mVoiceEffectType = voiceEffectType;
	}

	/**
	 * Sets the create time.
	 * 
	 * @param createTime
	 *            the new create time
	 */
	public void setCreateTime(String createTime) {
		mCreateTime = createTime;
	}

	/**
	 * Sets the description.
	 * 
	 * @param description
	 *            the new description
	 */
	public void setDescription(String description) {
		mDescription = description;
	}

	/**
	 * Sets the duration.
	 * 
	 * @param duration
	 *            the new duration
	 */
	public void setDuration(int duration) {
		mDuration = duration;
	}

	/**
	 * Sets the media download url.
	 * 
	 * @param mediaDownloadUrl
	 *            the new media download url
	 */
	public void setMediaDownloadUrl(String mediaDownloadUrl) {
		mMediaDownloadUrl = mediaDownloadUrl;
	}

	/**
	 * Sets the message name.
	 * 
	 * @param name
	 *            the new message name
	 */
	public void setMessageName(String name) {
		mMessageName = name;
	}

	/**
	 * Sets the message content.
	 * 
	 * @param msgContent
	 *            the new message content
	 */
	public void setMsgContent(String msgContent) {
		mMsgContent = msgContent;
	}

	/**
	 * Sets the msg id.
	 * 
	 * @param id
	 *            the new msg id
	 */
	public void setMsgId(long id) {
		mMsgId = id;
	}

	/**
	 * Sets the msg status.
	 * 
	 * @param status
	 *            the new msg status
	 */
	public void setMsgStatus(int status) {
		mMsgStatus = status;
	}

	/**
	 * Sets the msg timestamp.
	 * 
	 * @param timestamp
	 *            the new msg timestamp
	 */
	public void setMsgTimestamp(String timestamp) {
		mMsgTimestamp = timestamp;
	}

	/**
	 * Sets the msg type.
	 * 
	 * @param type
	 *            the new msg type
	 */
	public void setMsgType(int type) {
		mMsgType = type;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            the new name
	 */
	public void setName(String name) {
		mName = name;
	}

	/**
	 * Sets the photo path.
	 * 
	 * @param photoPath
	 *            the new photo path
	 */
	public void setPhotoPath(String photoPath) {
		mPhotoPath = photoPath;
	}

	/**
	 * Sets the played state (true to played or false to unplayed).
	 * 
	 * @param isPlayed
	 *            the new played
	 */
	public void setPlayed(boolean isPlayed) {
		this.mIsPlayed = isPlayed;
	}

	/**
	 * Sets the read state (true to read or false to unread).
	 * 
	 * @param isRead
	 *            the new read
	 */
	public void setRead(boolean isRead) {
		mIsRead = isRead;
	}

	/**
	 * Sets the receiver.
	 * 
	 * @param to
	 *            the new receiver
	 */
	public void setReceiver(String to) {
		mReceiver = to;
	}

	/**
	 * Sets the row id.
	 * 
	 * @param id
	 *            the new row id
	 */
	public void setRowId(int id) {
		mRowId = id;
	}

	/**
	 * Sets the share count.
	 * 
	 * @param shareCount
	 *            the new share count
	 */
	public void setShareCount(int shareCount) {
		mShareCount = shareCount;
	}

	/**
	 * Sets the size.
	 * 
	 * @param size
	 *            the new size
	 */
	public void setSize(int size) {
		mSize = size;
	}

	/**
	 * Sets the source path.
	 * 
	 * @param sourcePath
	 *            the new source path
	 */
	public void setSourcePath(String sourcePath) {
		mSourcePath = sourcePath;
	}

	/**
	 * Sets the thumbnail path.
	 * 
	 * @param thumbnailPath
	 *            the new thumbnail path
	 */
	public void setThumbnailPath(String thumbnailPath) {
		mThumbnailPath = thumbnailPath;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Repeated string concatenation for debug output; the order matches the parcel layout.
		String result = "MessageModel:\n";
		result += "RowID = " + mRowId + "\n";
		result += "MsgType = " + mMsgType + "\n";
		result += "AmxId = " + mAmxId + "\n";
		result += "Size = " + mSize + "\n";
		result += "Name = " + mName + "\n";
		result += "Duration = " + mDuration + "\n";
		result += "SourcePath = " + mSourcePath + "\n";
		result += "ThumbnailPath = " + mThumbnailPath + "\n";
		result += "PhotoPath = " + mPhotoPath + "\n";
		result += "MediaDownloadUrl = " + mMediaDownloadUrl + "\n";
		result += "CreateTime = " + mCreateTime + "\n";
		result += "AvatarModelId = " + mAvatarModelId + "\n";
		result += "AvatarMsgOid = " + mAvatarMsgOid + "\n";
		result += "AvatarCode = " + mAvatarCode + "\n";
		result += "Receiver = " + mReceiver + "\n";
		result += "Description = " + mDescription + "\n";
		result += "MsgId = " + mMsgId + "\n";
		result += "MsgStatus = " + mMsgStatus + "\n";
		result += "MsgTimestamp = " + mMsgTimestamp + "\n";
		result += "MsgContent = " + mMsgContent + "\n";
		result += "IsPlayed = " + mIsPlayed + "\n";
		result += "IsRead = " + mIsRead + "\n";
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Write order is the wire format and must match createFromParcel. mVoiceEffectType,
		// mShareCount and mMessageName are not written, so they are lost when parcelled.
		parcel.writeInt(mRowId);
		parcel.writeInt(mMsgType);
		parcel.writeString(mAmxId);
		parcel.writeInt(mSize);
		parcel.writeString(mName);
		parcel.writeInt(mDuration);
		parcel.writeString(mSourcePath);
		parcel.writeString(mThumbnailPath);
		parcel.writeString(mPhotoPath);
		parcel.writeString(mMediaDownloadUrl);
		parcel.writeString(mCreateTime);
		parcel.writeInt(mAvatarModelId);
		parcel.writeInt(mAvatarMsgOid);
		parcel.writeString(mAvatarCode);
		parcel.writeString(mReceiver);
		parcel.writeString(mDescription);
		parcel.writeLong(mMsgId);
		parcel.writeInt(mMsgStatus);
		parcel.writeString(mMsgTimestamp);
		parcel.writeString(mMsgContent);
		parcel.writeInt(mIsPlayed ? 1 : 0);
		// Booleans are written as 1 or 0 because a parcel is read back field by field as ints
		// here.
		parcel.writeInt(mIsRead ? 1 : 0);

	}

}
