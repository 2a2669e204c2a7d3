/*
 * Shows a full-screen popup with two tappable text views that share one click listener. The cancel
 * view only dismisses the popup. The other view dismisses it and then calls toTreasureBox, which
 * broadcasts a tab-switch intent and finishes the host when the host is not the main activity.
 */
package com.dalnovex.goutong.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.MainActivity;
import com.dalnovex.goutong.activity.SendQuestionActivity;

//左右点击dialog
public class ZeroClickMenu2 extends PopupWindow implements OnClickListener {

	private Context mContext;
	private LayoutInflater inflater;
	private LinearLayout layout;
	private TextView tvCancel, tvSendQuestion;

	public ZeroClickMenu2(Context context) {
		super();
		this.mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (LinearLayout) inflater.inflate(
				R.layout.click_menu_dialog2, null);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(layout);
		initViews();
	}

	private void initViews() {
		tvCancel = (TextView) layout.findViewById(R.id.tvCancel);
		tvSendQuestion = (TextView) layout.findViewById(R.id.tvSendQuestion);
		// Both views use this popup as their listener, so onClick tells them apart by view id.
		tvCancel.setOnClickListener(this);
		tvSendQuestion.setOnClickListener(this);
	}
	
	private void toSendBalloon() {
		Intent intent = new Intent(mContext, SendQuestionActivity.class);
		mContext.startActivity(intent);
	}
	
	private void toTreasureBox() {
		// The action string must match whatever receiver listens for it. Afterwards a host other
		// than the main screen (which switches to that tab) is finished, so mContext must be an
		// Activity.
		Intent intent = new Intent("to_city_thing_tab");
		mContext.sendBroadcast(intent);
		if (!(mContext instanceof MainActivity)) {
			((Activity) mContext).finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvCancel:
			dismiss();
			break;
		case R.id.tvSendQuestion:
			// Dismiss first, since toTreasureBox may finish the host activity the popup is
			// attached to.
			dismiss();
			toTreasureBox();
			break;
		// Clicks from any other view are ignored.
		default:
			break;
		}

	}

}
