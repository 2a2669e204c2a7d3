package com.dalnovex.goutong.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that shows as many lines as fit its height and ends the last one with an ellipsis.
 */
public class AdaptiveRowsTextView extends TextView {

	private int mRows = 0;

	public AdaptiveRowsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Never fewer than 1 line. For example, a 100px height with 10px of padding and a 30px
		// line height gives 3 lines.
		int rows = Math.max(1, (h - getPaddingTop() - getPaddingBottom()) / getLineHeight());
		// setMaxLines only on a change, because it asks for a new layout.
		if (rows != mRows) {
			mRows = rows;
			setMaxLines(rows);
		}
	}

}
