package com.dalnovex.goutong.utils;

import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.serveragent.AgentElements;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * XMPP 消息体与 GTMessage 之间的 JSON 转换。
 * 消息体的键名取自 AgentElements：msgType（MsgType 的整数值）、msgContent、msgSize、
 * msgDescription、msgURL、avatarCode、msgDuration、createTime、msgId。
 */
public class JsonFactory {
	private static final String TAG = "JsonFactory";

	private static final String KEY_TYPE = AgentElements.MSG_TYPE;
	private static final String KEY_MSG_CONTENT = "msgContent";
	private static final String KEY_MSG_SIZE = AgentElements.MSG_SIZE;
	private static final String KEY_MSG_DESC = AgentElements.MSG_DESCRIPTION;
	private static final String KEY_MSG_URL = AgentElements.MSG_URL;
	private static final String KEY_AVATAR_CODE = AgentElements.AVATAR_CODE;
	private static final String KEY_MSG_DURATION = AgentElements.MSG_DURATION;
	private static final String KEY_CREATE_TIME = AgentElements.CREATE_TIME;
	private static final String KEY_MSG_ID = AgentElements.MSG_ID;

	public interface JsonParser<T> {
		T parse(String json);
	}

	public interface JsonCreator<T> {
		String create(T obj);
	}

	/**
	 * 解析消息体，格式不对或类型未知时返回 null
	 */
	public static class MessageParser implements JsonParser<GTMessage> {

		@Override
		public GTMessage parse(String json) {
			if (json == null) {
				return null;
			}
			try {
				JSONObject obj = new JSONObject(json);
				// getInt throws when msgType is missing or not a number, so the message ends in
				// the catch below as null. fromInt gives null for a value it does not know.
				GTMessage.MsgType type = GTMessage.MsgType.fromInt(obj.getInt(KEY_TYPE));
				if (type == null) {
					LogUtil.logE(TAG, "unknown message type: " + json);
					return null;
				}
				GTMessage msg = new GTMessage(type);
				// A null fallback keeps absent text fields null rather than "". The optInt and
				// optLong calls below read absent numbers as 0.
				msg.setMsgContent(obj.optString(KEY_MSG_CONTENT, null));
				msg.setMsgSize(obj.optInt(KEY_MSG_SIZE));
				msg.setMsgDesc(obj.optString(KEY_MSG_DESC, null));
				msg.setMsgUrl(obj.optString(KEY_MSG_URL, null));
				msg.setAvatarCode(obj.optString(KEY_AVATAR_CODE, null));
				msg.setMsgDuration(obj.optInt(KEY_MSG_DURATION));
				msg.setCreateTime(obj.optString(KEY_CREATE_TIME, null));
				msg.setMsgId(obj.optLong(KEY_MSG_ID));
				return msg;
			} catch (JSONException e) {
				LogUtil.logE(TAG, "parse message failed: " + json);
				return null;
			}
		}
	}

	/**
	 * 生成消息体，空字段不写入
	 */
	public static class MessageCreator implements JsonCreator<GTMessage> {

		@Override
		public String create(GTMessage msg) {
			if (msg == null) {
				return null;
			}
			try {
				JSONObject obj = new JSONObject();
				// The message must have a type. Only JSONException is caught here.
				obj.put(KEY_TYPE, msg.getType().getInt());
				// putOpt skips null values, so absent text fields are left out and parse reads
				// them back as null. Numeric fields are always written, 0 included.
				obj.putOpt(KEY_MSG_CONTENT, msg.getMsgContent());
				obj.put(KEY_MSG_SIZE, msg.getMsgSize());
				obj.putOpt(KEY_MSG_DESC, msg.getMsgDesc());
				obj.putOpt(KEY_MSG_URL, msg.getMsgUrl());
				obj.putOpt(KEY_AVATAR_CODE, msg.getAvatarCode());
				obj.put(KEY_MSG_DURATION, msg.getMsgDuration());
				obj.putOpt(KEY_CREATE_TIME, msg.getCreateTime());
				obj.put(KEY_MSG_ID, msg.getMsgId());
				return obj.toString();
			} catch (JSONException e) {
				LogUtil.logE(TAG, "create message failed: " + e.getMessage());
				return null;
			}
		}
	}
}
