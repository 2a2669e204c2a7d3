/*
 * GridView that measures to the full height of its content, so inside a scrolling parent it shows
 * every row instead of scrolling on its own.
 */
package com.dalnovex.goutong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExtendGridview extends GridView {

	public ExtendGridview(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ExtendGridview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendGridview(Context context) {
		super(context);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MAX_VALUE >> 2 is the largest size that fits the 30 bits a MeasureSpec keeps for size,
		// so AT_MOST imposes no real limit.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
