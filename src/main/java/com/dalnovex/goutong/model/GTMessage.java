package com.dalnovex.goutong.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class GTMessage.
 */
public class GTMessage implements Serializable {

	/** The constant SerialVersionUID. */
	private static final long serialVersionUID = -3812656756396219313L;

	/** The avatar code. */
	private String mAvatarCode;

	/** The create time. */
	private String mCreateTime;

	/** The msg content. */
	private String mMsgContent;

	/** The msg desc. */
	private String mMsgDesc;

	/** The msg duration. */
	private int mMsgDuration;

	/** The msg id. */
	private long mMsgId;

	/** The msg size. */
	private int mMsgSize;

	/** The msg url. */
	private String mMsgUrl;

	/** The notification data object. */
	private NotificationData mNotificationData;

	/** The message type. */
	private MsgType mType;
	
	/**
	 * Instantiates a new GT message with type.
	 *
	 * @param type the type
	 */
	public GTMessage(MsgType type) {
		// The type is fixed at construction and has no setter; every other field starts at null or
		// zero until set.
		mType = type;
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
	 * Gets the create time.
	 *
	 * @return the create time
	 */
	public String getCreateTime() {
		return mCreateTime;
	}

	/**
	 * Gets the msg content.
	 *
	 * @return the msg content
	 */
	public String getMsgContent() {
		return mMsgContent;
	}

	/**
	 * Gets the msg desc.
	 *
	 * @return the msg desc
	 */
	public String getMsgDesc() {
		return mMsgDesc;
	}

	/**
	 * Gets the msg duration.
	 *
	 * @return the msg duration
	 */
	public int getMsgDuration() {
		return mMsgDuration;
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
	 * Gets the msg size.
	 *
	 * @return the msg size
	 */
	public int getMsgSize() {
		return mMsgSize;
	}

	/**
	 * Gets the msg url.
	 *
	 * @return the msg url
	 */
	public String getMsgUrl() {
		return mMsgUrl;
	}

	/**
	 * Gets the notification data.
	 *
	 * @return the notification data
	 */
	public NotificationData getNotificationData() {
		return mNotificationData;
	}

	/**
	 * Gets the message type.
	 *
	 * @return the type
	 */
	public MsgType getType() {
		return mType;
	}

	/**
	 * Sets the avatar code.
	 *
	 * @param mAvatarCode the avatar code
	 */
	public void setAvatarCode(String mAvatarCode) {
		this.mAvatarCode = mAvatarCode;
	}
    
	
	/**
	 * Sets the create time.
	 *
	 * @param mCreateTime the create time
	 */
	public void setCreateTime(String mCreateTime) {
		this.mCreateTime = mCreateTime;
	}
    
	/**
	 * Sets the msg content.
	 *
	 * @param mMsgContent the msg content
	 */
	public void setMsgContent(String mMsgContent) {
		this.mMsgContent = mMsgContent;
	}
    
	/**
	 * Sets the msg desc.
	 *
	 * @param mMsgDesc the msg desc
	 */
	public void setMsgDesc(String mMsgDesc) {
		this.mMsgDesc = mMsgDesc;
	}
    
	/**
	 * Sets the msg duration.
	 *
	 * @param mMsgDuration the msg duration
	 */
	public void setMsgDuration(int mMsgDuration) {
		this.mMsgDuration = mMsgDuration;
	}
    
	/**
	 * Sets the msg id.
	 *
	 * @param mMsgId the msg id
	 */
	public void setMsgId(long mMsgId) {
		this.mMsgId = mMsgId;
	}
    
	/**
	 * Sets the msg size.
	 *
	 * @param mMsgSize the msg size
	 */
	public void setMsgSize(int mMsgSize) {
		this.mMsgSize = mMsgSize;
	}
    
	/**
	 * Sets the msg url.
	 *
	 * @param mMsgUrl the msg url
	 */
	public void setMsgUrl(String mMsgUrl) {
		this.mMsgUrl = mMsgUrl;
	}
    
	/**
	 * Sets the notification data.
	 *
	 * @param mNotificationObject the notification data object
	 */
	public void setNotificationData(NotificationData mNotificationObject) {
		this.mNotificationData = mNotificationObject;
	}

	/**
	 * The Class NotificationData.
	 */
	public static class NotificationData implements Serializable {

		/** The constant SerialVersionUID. */
		private static final long serialVersionUID = -4750838142965002771L;

		/** The data object. */
		private Object mDataObject;

		/** The offline msg. */
		private String mOfflineMsg;

		/** The notification sub type. */
		private SubType mSubType;

		/**
		 * Gets the data object.
		 *
		 * @return the data object
		 */
		public Object getDataObject() {
			return mDataObject;
		}

		/**
		 * Gets the offline msg.
		 *
		 * @return the offline msg
		 */
		public String getOfflineMsg() {
			return mOfflineMsg;
		}

		/**
		 * Gets the notification sub type.
		 *
		 * @return the sub type
		 */
		public SubType getSubType() {
			return mSubType;
		}

		/**
		 * Sets the data object.
		 *
		 * @param mDataObject the data object
		 */
		public void setDataObject(Object mDataObject) {
			this.mDataObject = mDataObject;
		}

		/**
		 * Sets the offline msg.
		 *
		 * @param mOfflineMsg the offline msg
		 */
		public void setOfflineMsg(String mOfflineMsg) {
			this.mOfflineMsg = mOfflineMsg;
		}

		/**
		 * Sets the notification sub type.
		 *
		 * @param mSubType the sub type
		 */
		public void setSubType(SubType mSubType) {
			this.mSubType = mSubType;
		}
	}

	/**
	 * The Enum SubType.
	 */
	public enum SubType {

		/** The Update avatar. */
		UPDATE_AVATAR(4),

		/** The New avatar message. */
		NEW_AVTMSG(5),

		/** The New user. */
		NEW_USER(6),

		/** The Purchased alert. */
		PURCHASED_ALERT(7),

		/** The Free avatar promo. */
		FREE_AVATR_PROMO(8),

		/** The New app download. */
		NEW_APP_DOWNLOAD(9),

		/** The Friend req. */
		FRIEND_REQ(10),

		/** The Friend req accepted. */
		FRIEND_REQ_ACCEPTED(11),

		/** The Friend req rejected. */
		FRIEND_REQ_REJECTED(12),

		/** The Friend deleted. */
		FRIEND_DELETED(13),

		/** The Survey remind. */
		SURVEY_REMIND(14),

		/** The New friend. */
		NEW_FRIEND(15),

		/** The New city answer. */
		NEW_CITY_ANSWER(16),

		/** The New sos question. */
		NEW_SOS_QUESTION(17),

		/** The New exchange. */
		NEW_EXCHANGE(18),

		/** The New broadcast. */
		NEW_BROADCAST(19),

		/** The New avatar message list. */
		NEW_AVTMSG_LIST(20),

		/** The New friend list. */
		NEW_FRIEND_LIST(21),

		/** The New city answer list. */
		NEW_CITY_ANSWER_LIST(22),

		/** The New sos list. */
		NEW_SOS_LIST(23),

		/** The New exchange list. */
		NEW_EXCHANGE_LIST(24),

		/** The New accept answer. */
		NEW_ACCEPT_ANSWER(25),

		/** The New accept answer list. */
		NEW_ACCEPT_ANSWER_LIST(26),

		/** The Upload contacts completed. */
		UPLOAD_CONTACTS_COMPELETED(100);

		/**
		 * Returns the {@link SubType} that matches the specified integer value.
		 */
		public static SubType fromInt(int value) {
			// Returns null when no constant carries the given code, so callers must check before
			// using the result.
			return VALUES.get(value);
		}

		/** The values. */
		private static final Map<Integer, SubType> VALUES = new HashMap<Integer, SubType>();

		static {
			// Each constant's code is its map key; two constants sharing a code would leave only
			// the later one reachable through fromInt.
			for (final SubType type : SubType.values()) {
				VALUES.put(type.getInt(), type);
			}
		}

		/**
		 * Instantiates a new sub type with an integer value.
		 *
		 * @param type
		 *            the type
		 */
		private SubType(int type) {
			mType = type;
		}

		/**
		 * Returns the type of this {@link SubType}.
		 *
		 * @return the int
		 */
		public int getInt() {
			return mType;
		}

		/** The type. */
		private int mType;
	}

	/**
	 * The Enum MsgType.
	 */
	public enum MsgType {

		/** The Content message (text). */
		TEXT(0),

		/** The Video. */
		VIDEO(1),

		/** The Audio. */
		AUDIO(2),

		/** The Reply. */
		REPLY(3),

		/** The Broadcast. */
		BROADCAST(4),

		/** The Image. */
		IMAGE(5),

		/** The UPDATEAVATAR. */
		UPDATEAVATAR(6),

		/** The NEWUSER. */
		NEWUSER(7),

		/** The NEWANSWER. */
		NEWANSWER(8),

		/** The CLOSEQUESTION. */
		CLOSEQUESTION(9),

		/** The HAVEEXCHANGE. */
		HAVEEXCHANGE(10),

		/** The VERIFYMSG. */
		VERIFYMSG(11),

		/** The SOSQUESTION. */
		SOSQUESTION(12),

		/** The CITYANSWER. */
		CITYANSWER(13),

		/** The NEWFRIENDS. */
		NEWFRIENDS(14),

		/** The ACCEPTANSWER. */
		ACCEPTANSWER(15);

		/**
		 * Returns the {@link MsgType} that matches the specified integer value.
		 * 
		 */
		public static MsgType fromInt(int value) {
			// Returns null for any code outside 0 to 15, for example fromInt(16).
			return VALUES.get(value);
		}

		/** The Constant VALUES. */
		private static final Map<Integer, MsgType> VALUES = new HashMap<Integer, MsgType>();

		static {
			// Built once when the enum loads; the map is only read afterwards.
			for (final MsgType type : MsgType.values()) {
				VALUES.put(type.getInt(), type);
			}
		}

		/**
		 * Instantiates a new message type with an integer value.
		 *
		 * @param type the type
		 */
		private MsgType(int type) {
			mType = type;
		}

		/**
		 * Returns the type of this {@link MsgType}.
		 *
		 * @return the int
		 */
		public int getInt() {
			return mType;
		}

		/** The type. */
		private int mType;
	}

}
