/*
 * EditText that catches the Back key before the input method sees it and finishes the hosting
 * HelpHerActivity, so Back closes the screen at once instead of first hiding the keyboard; every
 * other key passes on as usual.
 */
package com.dalnovex.goutong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dalnovex.goutong.activity.HelpHerActivity;

public class EditTextPreIme extends EditText {
	private Context mContext;

	public EditTextPreIme(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public EditTextPreIme(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public EditTextPreIme(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Returning true consumes the event; the context must be a HelpHerActivity or the cast
		// throws.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			((HelpHerActivity) mContext).finish();
			// 截获返回键事件
			return true;

		}
		return super.dispatchKeyEventPreIme(event);

	}

}
