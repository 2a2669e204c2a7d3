package com.dalnovex.goutong.widget.swipelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Row with a bottom view (first child) under a surface view (last child). Dragging the surface
 * to the left uncovers the bottom view at the right edge; on release the row snaps open or
 * closed, whichever is nearer.
 */
public class SwipeLayout extends FrameLayout {

	public interface SwipeListener {
		void onStartOpen(SwipeLayout layout);

		void onOpen(SwipeLayout layout);

		void onClose(SwipeLayout layout);
	}

	private List<SwipeListener> mListeners = new ArrayList<SwipeListener>();
	private int mTouchSlop;
	private boolean mOpen = false;
	private boolean mDragging = false;
	private int mOffset = 0; // surface left, 0 (closed) to -bottom width (open)
	private int mDownOffset;
	private float mDownX;
	private float mDownY;

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addSwipeListener(SwipeListener l) {
		mListeners.add(l);
	}

	public boolean isOpen() {
		return mOpen;
	}

	public void open() {
		setOffset(-getDragDistance());
		// Listeners hear only real state changes. Calling open() while already open just sets the
		// offset again.
		if (!mOpen) {
			mOpen = true;
			for (SwipeListener l : mListeners) {
				l.onOpen(this);
			}
		}
	}

	public void close() {
		setOffset(0);
		if (mOpen) {
			mOpen = false;
			for (SwipeListener l : mListeners) {
				l.onClose(this);
			}
		}
	}

	private View getSurfaceView() {
		return getChildAt(getChildCount() - 1);
	}

	private View getBottomView() {
		return getChildAt(0);
	}

	private int getDragDistance() {
		// With fewer than two children there is no bottom view to uncover, so the surface cannot
		// move.
		return getChildCount() < 2 ? 0 : getBottomView().getMeasuredWidth();
	}

	private void setOffset(int offset) {
		mOffset = offset;
		// The offset takes effect only in onLayout, hence the relayout.
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (getChildCount() < 2) {
			return;
		}
		// When open and at rest, the offset follows the bottom view's current measured width.
		if (mOpen && !mDragging) {
			mOffset = -getDragDistance();
		}
		int width = right - left;
		View bottomView = getBottomView();
		// The bottom view is pinned to the right edge and keeps the vertical bounds the
		// FrameLayout gave it.
		bottomView.layout(width - bottomView.getMeasuredWidth(), bottomView.getTop(), width,
				bottomView.getBottom());
		View surface = getSurfaceView();
		surface.layout(mOffset, surface.getTop(), mOffset + surface.getMeasuredWidth(),
				surface.getBottom());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownOffset = mOffset;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			// The row takes over only for mostly horizontal moves past the slop, so vertical
			// scrolling still reaches the list.
			if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
				startDrag();
			}
			break;
		}
		// Once true, the rest of the gesture comes to onTouchEvent instead of the child.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownOffset = mOffset;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				startDrag();
			}
			if (mDragging) {
				int offset = mDownOffset + (int) (ev.getX() - mDownX);
				// Example: bottom width 120, down offset 0. A move of -200 clamps to -120, and a
				// move of +30 clamps to 0.
				setOffset(Math.max(-getDragDistance(), Math.min(0, offset)));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				// The row snaps open once more than half is uncovered. With width 120, an offset
				// of -70 gives -140 < -120 and opens, while -50 gives -100 and closes.
				if (mOffset * 2 < -getDragDistance()) {
					open();
				} else {
					close();
				}
			}
			return true;
		}
		return true;
	}

	private void startDrag() {
		mDragging = true;
		getParent().requestDisallowInterceptTouchEvent(true);
		// onStartOpen fires only when a drag begins from the closed state.
		if (!mOpen) {
			for (SwipeListener l : mListeners) {
				l.onStartOpen(this);
			}
		}
	}

}
