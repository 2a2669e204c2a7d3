package com.dalnovex.goutong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.dalnovex.goutong.R;

/**
 * Vertical layout with a header (sticky_header) over content (sticky_content). Dragging up
 * shrinks the header away; dragging down grows it back once the listener gives up the touch,
 * e.g. when its list is at the top. On release the header snaps fully open or closed.
 */
public class StickyLayout extends LinearLayout {

	public interface OnGiveUpTouchEventListener {
		boolean giveUpTouchEvent(MotionEvent event);
	}

	private View mHeader;
	private OnGiveUpTouchEventListener mGiveUpTouchEventListener;
	private int mOriginalHeaderHeight;
	private int mHeaderHeight;
	private boolean mInitDataSucceed = false;
	private int mTouchSlop;
	private float mLastY;
	private float mLastXIntercept;
	private float mLastYIntercept;

	public StickyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnGiveUpTouchEventListener(OnGiveUpTouchEventListener l) {
		mGiveUpTouchEventListener = l;
	}

	// The header's first measured height is its open height.
	private void initData() {
		mHeader = findViewById(R.id.sticky_header);
		// If the header still measures 0, the flag stays false and init is tried again on the next
		// touch.
		if (mHeader != null && findViewById(R.id.sticky_content) != null) {
			mOriginalHeaderHeight = mHeader.getMeasuredHeight();
			mHeaderHeight = mOriginalHeaderHeight;
			mInitDataSucceed = mOriginalHeaderHeight > 0;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Initialised on the first touch, by which time the children have been measured.
		if (!mInitDataSucceed) {
			initData();
			if (!mInitDataSucceed) {
				return false;
			}
		}
		boolean intercepted = false;
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		// A down event is never intercepted, so children keep the gesture until a vertical drag is
		// chosen.
		case MotionEvent.ACTION_DOWN:
			mLastXIntercept = x;
			mLastYIntercept = y;
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaX = x - mLastXIntercept;
			float deltaY = y - mLastYIntercept;
			// The drag must pass the touch slop and be mostly vertical. Horizontal drags stay with
			// the children.
			if (Math.abs(deltaY) > mTouchSlop && Math.abs(deltaY) > Math.abs(deltaX)) {
				// Dragging up is taken while any of the header still shows.
				if (deltaY < 0 && mHeaderHeight > 0) {
					intercepted = true;
				} else if (deltaY > 0 && mHeaderHeight < mOriginalHeaderHeight
						&& mGiveUpTouchEventListener != null
						&& mGiveUpTouchEventListener.giveUpTouchEvent(event)) {
					intercepted = true;
				}
			}
			if (intercepted) {
				// Measuring from here, not from the down point, stops the header jumping by the
				// slop on the first move.
				mLastY = y;
			}
			break;
		}
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mInitDataSucceed) {
			return false;
		}
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The header follows the finger pixel for pixel. setHeaderHeight does the clamping.
			setHeaderHeight(mHeaderHeight + (int) (y - mLastY));
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Less than half open snaps closed, otherwise fully open. For example, with 200 open,
			// 99 gives 0 and 100 gives 200.
			setHeaderHeight(mHeaderHeight * 2 < mOriginalHeaderHeight ? 0 : mOriginalHeaderHeight);
			break;
		}
		return true;
	}

	private void setHeaderHeight(int height) {
		// Keeps the height within 0 and the first measured height.
		height = Math.max(0, Math.min(height, mOriginalHeaderHeight));
		if (height != mHeaderHeight) {
			mHeaderHeight = height;
			// The change shows only after requestLayout.
			mHeader.getLayoutParams().height = height;
			mHeader.requestLayout();
		}
	}

}
