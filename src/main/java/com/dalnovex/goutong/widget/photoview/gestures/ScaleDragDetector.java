package com.dalnovex.goutong.widget.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

/**
 * GestureDetector built on the platform ScaleGestureDetector: reports pinches as onScale and
 * one-finger moves past the touch slop as onDrag. Flings are not reported.
 */
public class ScaleDragDetector implements GestureDetector {

	private static final int INVALID_POINTER_ID = -1;

	private final ScaleGestureDetector mScaleDetector;
	private final float mTouchSlop;
	private OnGestureListener mListener;
	private int mActivePointerId = INVALID_POINTER_ID;
	private float mLastTouchX;
	private float mLastTouchY;
	private boolean mIsDragging;

	public ScaleDragDetector(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float factor = detector.getScaleFactor();
						// A NaN or infinite factor would corrupt the matrix. Returning false also
						// keeps the detector's previous span, so the change builds up until a
						// usable factor comes.
						if (Float.isNaN(factor) || Float.isInfinite(factor)) {
							return false;
						}
						// setOnGestureListener must be called before the first touch event.
						mListener.onScale(factor, detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
	}

	@Override
	public void setOnGestureListener(OnGestureListener listener) {
		mListener = listener;
	}

	@Override
	public boolean isScaling() {
		return mScaleDetector.isInProgress();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The scale detector sees every event first, so isScaling is current by the time onDrag
		// reaches the listener.
		mScaleDetector.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mActivePointerId = ev.getPointerId(0);
			mLastTouchX = ev.getX();
			mLastTouchY = ev.getY();
			mIsDragging = false;
			break;
		case MotionEvent.ACTION_MOVE: {
			int index = ev.findPointerIndex(mActivePointerId);
			// The tracked pointer may be missing from this event. Skipping avoids reading a bad
			// index.
			if (index < 0) {
				break;
			}
			float x = ev.getX(index);
			float y = ev.getY(index);
			float dx = x - mLastTouchX;
			float dy = y - mLastTouchY;
			if (!mIsDragging) {
				// Until the slop is passed the last position is not moved, so distance builds up
				// from the down point. Example: slop 8, move (6, 6) gives about 8.49 and starts
				// the drag.
				mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
			}
			if (mIsDragging) {
				mListener.onDrag(dx, dy);
				mLastTouchX = x;
				mLastTouchY = y;
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			// When the tracked finger lifts, carry on with another one.
			int index = ev.getActionIndex();
			if (ev.getPointerId(index) == mActivePointerId) {
				// With two pointers this picks the other one. With three or more it picks index 0
				// or 1.
				int newIndex = index == 0 ? 1 : 0;
				mActivePointerId = ev.getPointerId(newIndex);
				mLastTouchX = ev.getX(newIndex);
				mLastTouchY = ev.getY(newIndex);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mActivePointerId = INVALID_POINTER_ID;
			mIsDragging = false;
			break;
		}
		return true;
	}

}
