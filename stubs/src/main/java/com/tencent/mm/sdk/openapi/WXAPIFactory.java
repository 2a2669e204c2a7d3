/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory of the old WeChat SDK (libammsdk), which no
 * registry here serves. Hands out an IWXAPI that records the last text shared.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new RecordingWXAPI();
	}

	private static class RecordingWXAPI implements IWXAPI {
		private String mLastSharedText;

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean sendText(String text, boolean timeline) {
			mLastSharedText = text;
			return true;
		}

		@Override
		public String getLastSharedText() {
			return mLastSharedText;
		}
	}
}
