/*
 * Shows a full-screen, focusable popup holding a radar animation and a count text. The constructor
 * inflates the layout, sets the RadarView's scan count and angle speed, and registers scb as its
 * callback. On each tick, onTick raises helperNum by a random step and renders it into the HTML
 * text. onScanEnd freezes the count and makes the OK button clickable. setPushNum, called after
 * construction, sets the cap that helperNum stops at and widens the random step.
 */
package com.dalnovex.goutong.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnovex.goutong.R;

import java.util.Random;

public class RadarPopWindow extends PopupWindow implements View.OnKeyListener {
	/**
	 * The HTML pieces wrap the count twice; onTick puts helperNum into both places.
	 */
	private final String firstPart = "匹配到 <B>";
	private final String secondPart = "</B>  个能帮助你的人<br>已将您的问题发送给<B><font color=\"#F1AF00\">";
	private final String lastpart = "</font></B>人";
	private int helperNum = 0; // 能够帮助你的人的个数
	private int pushNum = 0; // 问题推送的人
	/**
	 * Expected number of ticks over all scans: 2 * 360 / 8 = 90 by default.
	 */
	private int drawTimes = 0;
	private int scanTimes = 2; // 默认呼叫2周
	private int degree = 8; // 旋转速度
	/**
	 * Set true by onScanEnd, after which onTick stops changing the count.
	 */
	private boolean scanRunning = false; // 动画是否完成
	private Context mContext;
	private LayoutInflater inflater;
	private ViewGroup layout;
	private RadarView rvRadarScan;
	private Button btnOK;
	private TextView tvNum;
	/**
	 * Exclusive bound for random.nextInt; the default 2 adds 0 or 1 per tick. It must stay
	 * positive, or nextInt throws IllegalArgumentException.
	 */
	private int riseGap = 2; // 步进系数

	public RadarPopWindow(Context context) {
		super();
		mContext = context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (ViewGroup) inflater.inflate(R.layout.radar_menu, null);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setOutsideTouchable(false);
		setFocusable(true);
		setBackgroundDrawable(new BitmapDrawable());
		setContentView(layout);
		// Back key presses on the content dismiss the popup through onKey.
		layout.setOnKeyListener(this);
		// 找控件
		rvRadarScan = (RadarView) layout.findViewById(R.id.rvRadarScan);
		btnOK = (Button) layout.findViewById(R.id.btnOK);
		tvNum = (TextView) layout.findViewById(R.id.tvNum);
		// The OK button stays unclickable until onScanEnd enables it.
		btnOK.setClickable(false);
		// 设置雷达动画遍数
		rvRadarScan.setScanCount(scanTimes);
		// drawTimes is computed next, before setPushNum can divide by it; the scb field
		// initializer has already run, so the callback passed is not null.
		rvRadarScan.setAngleSpeed(degree);
		// 计算步进系数
		drawTimes = scanTimes * 360 / degree;
		// 设置回掉函数
		setScanCallBack(scb);
	}

	ScanCallBack scb = new ScanCallBack() {

		@Override
		public void onTick() {
			if (!scanRunning) {
				// 递增系数
				helperNum = helperNum + random.nextInt(riseGap);
				// A pushNum of zero leaves the count uncapped; otherwise it is clamped once it
				// reaches pushNum.
				if (pushNum > 0 && pushNum <= helperNum) {
					helperNum = pushNum;
				}
				// 设置显示内容
				StringBuffer sb = null;
				sb = new StringBuffer();
				sb.append(firstPart).append(String.valueOf(helperNum)).append(secondPart).append(helperNum)
						.append(lastpart);
				Spanned sp = Html.fromHtml(sb.toString());
				String str = sp.toString();
				// Both displayed numbers come from helperNum, so the text reaches pushNum only
				// once the clamp applies.
				tvNum.setText(Html.fromHtml(sb.toString()));
				tvNum.invalidate();
			}

		}

		@Override
		public void onScanEnd() {
			btnOK.setClickable(true);
			scanRunning = true;
		}

		@Override
		public void onScanRepeat() {

		}
	};

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			return true;
		}
		return false;
	}

	/***
	 * 设置按钮的点击事件
	 */
	public void setButtonclick(View.OnClickListener ck) {
		btnOK.setOnClickListener(ck);
	}

	/**
	 * 随机系数
	 */
	Random random = new Random();

	public void setPushNum(int num) {
		pushNum = num;
		// Sizes the step so the count can reach pushNum within the scan, e.g. 180 / 90 + 1 = 3,
		// doubled to 6, gives a step of 0 to 5 per tick (average 2.5, about 225 over 90 ticks,
		// capped at 180). A num of -90 or less makes the bound zero or negative, and nextInt then
		// throws.
		riseGap = pushNum / drawTimes + 1;
		// 乘以2的系数
		riseGap *= 2;
	}

	public void setScanCallBack(ScanCallBack cb) {
		rvRadarScan.setScanCallBack(cb);
	}

	public interface ScanCallBack {
		void onScanEnd();

		void onScanRepeat();

		void onTick();
	}
}
