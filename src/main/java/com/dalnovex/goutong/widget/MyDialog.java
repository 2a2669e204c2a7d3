/*
 * Dialog whose back key needs two presses within 2 seconds to finish the hosting activity, with a
 * toast after the first press. The context must be a MainActivity for the cast in onBackPressed.
 */
package com.dalnovex.goutong.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.dalnovex.goutong.activity.MainActivity;

public class MyDialog extends Dialog {
	private Context context;
	public MyDialog(Context context) {
		super(context);
		this.context = context;
	}
	protected long mExitTime;
	@Override
	public void onBackPressed() {
		long curTime = System.currentTimeMillis();
		// mExitTime starts at 0, so the first press always shows the toast.
		if (curTime - mExitTime > 2000) {
			mExitTime = curTime;
			Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_LONG).show();
		} else {
			((MainActivity)context).finish();
			return;
		}
	}
}
