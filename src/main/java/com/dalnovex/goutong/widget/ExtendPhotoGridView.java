package com.dalnovex.goutong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Full-height grid of photos that reports a touch released on the blank area outside its cells.
 */
public class ExtendPhotoGridView extends ExtendGridview {

	public interface OnTouchBlankPositionListener {
		void onTouchBlank(MotionEvent event);
	}

	private OnTouchBlankPositionListener mBlankListener;

	public ExtendPhotoGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchBlankPositionListener(OnTouchBlankPositionListener listener) {
		mBlankListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a release counts. INVALID_POSITION means no cell lies under the point.
		if (mBlankListener != null && event.getAction() == MotionEvent.ACTION_UP
				&& pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION) {
			mBlankListener.onTouchBlank(event);
		}
		// The event is still passed on, so the grid's own handling is unchanged.
		return super.onTouchEvent(event);
	}

}
