package com.dalnovex.goutong.widget;

import android.content.Context;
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
import com.dalnovex.goutong.adapter.ShareGridViewAdapter;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.share.ShareUtil;

//分享菜单
public class WinningGiftMenu extends PopupWindow implements OnItemClickListener {

	private Context mContext;
	private LayoutInflater inflater;
	private LinearLayout layout;
	private GridView gvContainer;
	private TextView tvText;
	private Button btnCancel;
	//gridview的icon源，已写死
	public static int[] iconIds = { R.drawable.icon_weixin, R.drawable.icon_friends, R.drawable.icon_sms };
	//gridview每一项的文字，已写死
	public static String[] iconNames = { "微信好友", "微信朋友圈", "短信" };
	private ShareGridViewAdapter adapter;
	private String shareText;

	/**
	 * Full-screen popup: width and height both MATCH_PARENT, like ZeroClickMenu.
	 */
	public WinningGiftMenu(Context context) {
		super();
		this.mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root the layout's own root layout params are dropped, so the popup size
		// comes only from setWidth and setHeight below.
		layout = (LinearLayout) inflater.inflate(
				R.layout.winning_gift_menu, null);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(layout);
		initViews();
	}

	private void initViews() {
		gvContainer = (GridView) layout.findViewById(R.id.gvContainer);
		gvContainer.setFocusableInTouchMode(true);
		tvText = (TextView) layout.findViewById(R.id.tvText);
		tvText.setTextColor(mContext.getResources().getColor(R.color.black));
		btnCancel = (Button) layout.findViewById(R.id.btnCancel);
		// Positions follow iconIds and iconNames: 0 is WeChat friend, 1 is WeChat timeline, 2 is SMS.
		adapter = new ShareGridViewAdapter(mContext, iconIds, iconNames);
		gvContainer.setAdapter(adapter);
		gvContainer.setOnItemClickListener(this);
		// One column per icon, so the three share targets sit side by side in a single row.
		gvContainer.setNumColumns(iconIds.length);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		showCancelButton(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The popup is dismissed before the share call starts, so it is already closing whatever
		// that call does.
		dismiss();
		// Positions outside 0 to 2 do nothing. shareText stays null until setShareText is called.
		switch (position) {
		case 0:
			ShareUtil.sendToWXSceneSession(AppContext.api, shareText);
			break;
		case 1:
			ShareUtil.sendToFriendLine(AppContext.api, shareText);
			break;
		case 2:
			ShareUtil.sendSMS(shareText, mContext);
			break;
		}
	}

	public void setShareText(String s) {
		shareText = s;
	}

	public void setTitleText(String s) {
		tvText.setText(s);
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden button takes no room in the layout.
	 */
	public void showCancelButton(boolean show) {
		if (show) {
			btnCancel.setVisibility(View.VISIBLE);
		} else {
			btnCancel.setVisibility(View.GONE);
		}
	}

}
