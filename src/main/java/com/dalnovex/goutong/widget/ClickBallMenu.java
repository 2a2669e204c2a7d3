/*
 * Full-screen popup showing a single image: the constructor inflates the click_ball_menu layout,
 * sizes the window to its parent and finds ivBall, setIvResourseID swaps the shown drawable, and
 * show opens the popup.
 */
package com.dalnovex.goutong.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.utils.LogUtil;

public class ClickBallMenu extends PopupWindow {
	public int resouse_index;
	private FrameLayout layout;
	private Context mContext;
	public ImageView ivBall;
	private LayoutInflater mInflater;

	@SuppressWarnings("deprecation")
	public ClickBallMenu(Context context) {

		this.mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layout = (FrameLayout) mInflater.inflate(R.layout.click_ball_menu,
				null);

		// FILL_PARENT is the deprecated name for MATCH_PARENT, hence the suppressed warning.
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		this.setContentView(layout);
		// 初始化界面控件
		initView();

	}

	private void initView() {
		ivBall = (ImageView) layout.findViewById(R.id.ivBall);

	}

	public void setIvResourseID(int index) {
		ivBall.setImageResource(index);

	}

	public void show(View parent) {
		LogUtil.log("clickballMenu", "show()");
		// NO_GRAVITY with offsets 0,0 puts the popup at the top-left of the window holding parent.
		showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);

	}

}
