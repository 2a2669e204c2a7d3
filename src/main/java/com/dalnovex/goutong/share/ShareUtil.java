package com.dalnovex.goutong.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * Sends a share text to a WeChat friend, the WeChat timeline or an SMS.
 */
public class ShareUtil {

	// 分享给微信好友
	public static void sendToWXSceneSession(IWXAPI api, String text) {
		// false sends to a chat; the timeline variant differs only in this flag.
		api.sendText(text, false);
	}

	// 分享到微信朋友圈
	public static void sendToFriendLine(IWXAPI api, String text) {
		api.sendText(text, true);
	}

	// 短信分享，收件人由用户选择
	public static void sendSMS(String text, Context context) {
		// The empty number gives "smsto:" with no recipient, so the user picks one.
		sendSMS(text, context, "");
	}

	// 短信分享给指定号码
	public static void sendSMS(String text, Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		intent.putExtra("sms_body", text);
		// Throws ActivityNotFoundException when no app handles smsto.
		context.startActivity(intent);
	}

}
