/*
 * Sets up the send-question pop-up menu: labels come from send_city_question_items, with web,
 * friend and org icons matched to them by index.
 */
package com.dalnovex.goutong.adapter;

import android.content.Context;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.dbadpter.BasePopMenuAdapter;

public class SendQuestionMenuAdapter extends BasePopMenuAdapter {

	public SendQuestionMenuAdapter(Context context) {
		super(context);
	}

	@Override
	protected void initMenuItem() {
		mMenuItem = mContext.getResources().getStringArray(
				R.array.send_city_question_items);
		// Icon i belongs to label i; keep the count equal to the string array.
		mMenuIcon = new int[] { R.drawable.menu_ic_web, R.drawable.menu_ic_friend, R.drawable.menu_ic_org };

	}

	@Override
	protected void initMenuType() {
	}

}
