package com.dalnovex.goutong.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dalnovex.goutong.R;

//选择头像来源的弹窗：拍照、相册、关闭
public class UpdateUserAvatar extends PopupWindow {

	private View layout;

	/**
	 * Clicks on capture_pic_bt, select_pic_bt and close_update_avatar go to the given listener,
	 * which also dismisses this popup.
	 */
	public UpdateUserAvatar(Context context, View.OnClickListener listener) {
		super();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null parent, the root's layout size is dropped. The popup's size comes from
		// setWidth and setHeight below.
		layout = inflater.inflate(R.layout.profile_change_photo, null);
		layout.findViewById(R.id.capture_pic_bt).setOnClickListener(listener);
		layout.findViewById(R.id.select_pic_bt).setOnClickListener(listener);
		layout.findViewById(R.id.close_update_avatar).setOnClickListener(listener);
		// Full width, as tall as its content.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(layout);
		// Focusable, so the popup gets key events and the buttons take touches first.
		setFocusable(true);
		setAnimationStyle(R.style.PopupAnimation);
		// An empty background lets the back key and outside touches dismiss the popup.
		setBackgroundDrawable(new BitmapDrawable());
	}

}
