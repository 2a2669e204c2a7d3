/*
 * Shows a full-screen popup with a two-column grid of actions and a cancel button. The grid's
 * icons and labels come from the two parallel static arrays. onItemClick maps each grid position
 * to an action: position 0 opens the question-sending activity, and position 1 replaces the main
 * screen's fragment container with the phone-book list. Every item click and the cancel button
 * dismiss the popup first.
 */
package com.dalnovex.goutong.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.MainActivity;
import com.dalnovex.goutong.activity.SendQuestionActivity;
import com.dalnovex.goutong.adapter.ZeroClickAdapter;
import com.dalnovex.goutong.friend.PhoneBookListFragment;
import com.dalnovex.goutong.utils.LogUtil;

//菜单dialog
public class ZeroClickMenu extends PopupWindow implements OnItemClickListener {

	private Context mContext;
	private LayoutInflater inflater;
	private LinearLayout layout;
	private GridView gvContainer;
	private TextView tvText;
	private Button btnCancel;
	//gridview的icon源，已写死
	public static int[] iconIds = { R.drawable.sendballoon, R.drawable.invite };
	//gridview每一项的文字，已写死
	public static String[] iconNames = { "抛问题", "邀请好友" };
	private ZeroClickAdapter adapter;

	public ZeroClickMenu(Context context) {
		super();
		this.mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (LinearLayout) inflater.inflate(
				R.layout.winning_gift_menu, null);
		// Both dimensions are MATCH_PARENT, so the popup covers the whole window.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(layout);
		initViews();
	}

	private void initViews() {
		gvContainer = (GridView) layout.findViewById(R.id.gvContainer);
		gvContainer.setFocusableInTouchMode(true);
		tvText = (TextView)layout.findViewById(R.id.tvText);
		tvText.setTextColor(mContext.getResources().getColor(R.color.black));
		tvText.setText(Html.fromHtml("<H5>很遗憾!</H5>没气球咯，你可以通过以下几种方式赢得气球"));
		btnCancel = (Button)layout.findViewById(R.id.btnCancel);
		adapter = new ZeroClickAdapter(mContext, iconIds, iconNames);
		gvContainer.setAdapter(adapter);
		gvContainer.setOnItemClickListener(this);
		gvContainer.setNumColumns(2);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The button is shown by default; a host can hide it afterwards with
		// showCancelButton(false).
		showCancelButton(true);
		btnCancel.setText("不玩了，明天再来");
	}
	
	//到邀请好友界面
	private void toInventFriends() {
		PhoneBookListFragment addFriendsFragment = new PhoneBookListFragment();
		// This cast requires the popup to be built with a MainActivity as its Context; any other
		// Context throws ClassCastException here.
		FragmentTransaction transaction = ((MainActivity) mContext)
				.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, addFriendsFragment);
		transaction.addToBackStack("phoneBookListFragment");
		// Allowing state loss lets the commit go through even after the activity has saved its
		// state, though the change may then be lost on restore.
		transaction.commitAllowingStateLoss();
	}
	
	//跳转到发抛问题页面
	private void toSendBalloon() {
		Intent intent = new Intent(mContext, SendQuestionActivity.class);
		mContext.startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		LogUtil.log("item click", position + "");
		// Dismissing before dispatch keeps the popup from staying over the next screen; positions
		// other than 0 and 1 only dismiss.
		dismiss();
		switch (position) {
		case 0:
			toSendBalloon();
			break;
		case 1:
			toInventFriends();
			break;
		}

	}
	
	public void setTitleText(String s) {
		// Replaces the HTML-formatted default message with plain text.
		tvText.setText(s);
	}
	
	public void showCancelButton(boolean show) {
		if (show) {
			btnCancel.setVisibility(View.VISIBLE);
		} else {
			btnCancel.setVisibility(View.GONE);
		}
	}

}
