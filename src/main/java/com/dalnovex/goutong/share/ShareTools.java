package com.dalnovex.goutong.share;

import android.content.Context;

import com.dalnovex.goutong.R;

/**
 * Builds the text that is shared after winning a prize.
 */
public class ShareTools {

	private Context mContext;

	public ShareTools(Context context) {
		this.mContext = context;
	}

	/**
	 * The prize name between the lead-in and the trailing text of the string resources.
	 */
	public String shareMessage(String giftName) {
		// No separators are added, so any spacing must be in the resources. A null giftName
		// appears as "null".
		return mContext.getString(R.string.preShareText) + giftName
				+ mContext.getString(R.string.trailShareText);
	}

}
