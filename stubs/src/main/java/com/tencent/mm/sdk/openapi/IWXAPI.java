/*
 * Stand-in for com.tencent.mm.sdk.openapi.IWXAPI of the old WeChat SDK (libammsdk), which no
 * registry here serves. Only what the app calls: registration and sharing a text. The stand-in
 * talks to no WeChat; it keeps the last text it was asked to share.
 */
package com.tencent.mm.sdk.openapi;

/**
 * The WeChat SDK shares through sendReq; it has no sendText.
 */
public interface IWXAPI {
	boolean registerApp(String appId);

	/** Shares a text to a chat, or to the timeline when timeline is true. */
	boolean sendText(String text, boolean timeline);

	String getLastSharedText();
}
