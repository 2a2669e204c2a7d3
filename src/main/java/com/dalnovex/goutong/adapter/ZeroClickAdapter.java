package com.dalnovex.goutong.adapter;

import android.content.Context;

import com.dalnovex.goutong.R;

/**
 * The ShareGridViewAdapter cells on the zero_click_item layout.
 */
public class ZeroClickAdapter extends ShareGridViewAdapter {

	/**
	 * zero_click_item must contain ivIcon and tvName.
	 */
	public ZeroClickAdapter(Context context, int[] iconIds, String[] names) {
		super(context, iconIds, names, R.layout.zero_click_item);
	}

}
