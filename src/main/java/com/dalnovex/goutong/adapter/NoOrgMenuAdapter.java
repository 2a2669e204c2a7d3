/*
 * Sets up the send-question pop-up menu for users without an organisation: two labels from a
 * string array, with icons in the same order.
 */
package com.dalnovex.goutong.adapter;

import android.content.Context;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.dbadpter.BasePopMenuAdapter;

public class NoOrgMenuAdapter extends BasePopMenuAdapter {

	public NoOrgMenuAdapter(Context context) {
		super(context);
	}

	@Override
	protected void initMenuItem() {
		mMenuItem = mContext.getResources().getStringArray(
				R.array.send_city_question_no_org_items);
		// Icon i belongs to label i, so this array must follow the order and count of the string
		// array.
		mMenuIcon = new int[] { R.drawable.menu_ic_web, R.drawable.menu_ic_friend }; //for no organ, the help for office is not show

	}
	@Override
	protected void initMenuType() {
		
	}

}
