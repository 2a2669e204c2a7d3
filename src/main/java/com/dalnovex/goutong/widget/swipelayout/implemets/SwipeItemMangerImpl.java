package com.dalnovex.goutong.widget.swipelayout.implemets;

import android.view.View;
import android.widget.BaseAdapter;

import com.dalnovex.goutong.widget.swipelayout.SwipeLayout;
import com.dalnovex.goutong.widget.swipelayout.interfaces.SwipeAdapterInterface;
import com.dalnovex.goutong.widget.swipelayout.interfaces.SwipeItemMangerInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Remembers which positions are open, so recycled row views show the right state. In Single
 * mode opening one row closes the others. The adapter must implement SwipeAdapterInterface.
 */
public class SwipeItemMangerImpl implements SwipeItemMangerInterface {

	public enum Mode {
		Single, Multiple
	}

	private static final int INVALID_POSITION = -1;

	private Mode mMode = Mode.Single;
	private int mOpenPosition = INVALID_POSITION;
	private Set<Integer> mOpenPositions = new HashSet<Integer>();
	private Set<SwipeLayout> mShownLayouts = new HashSet<SwipeLayout>();
	private BaseAdapter mAdapter;

	public SwipeItemMangerImpl(BaseAdapter adapter) {
		mAdapter = adapter;
	}

	/**
	 * For a newly created row view: hooks its SwipeLayout to this manager.
	 */
	public void initialize(View target, int position) {
		// The adapter must implement SwipeAdapterInterface, or this cast throws.
		int resId = ((SwipeAdapterInterface) mAdapter).getSwipeLayoutResourceId(position);
		SwipeLayout swipeLayout = (SwipeLayout) target.findViewById(resId);
		PositionListener listener = new PositionListener(position);
		swipeLayout.addSwipeListener(listener);
		// The listener is kept on the view so a recycled view can be pointed at a new position. A
		// keyed tag needs a resource id as its key, which resId is.
		swipeLayout.setTag(resId, listener);
		mShownLayouts.add(swipeLayout);
		showState(swipeLayout, position);
	}

	/**
	 * For a recycled row view: binds its SwipeLayout to the new position.
	 */
	public void updateConvertView(View target, int position) {
		int resId = ((SwipeAdapterInterface) mAdapter).getSwipeLayoutResourceId(position);
		SwipeLayout swipeLayout = (SwipeLayout) target.findViewById(resId);
		PositionListener listener = (PositionListener) swipeLayout.getTag(resId);
		// The position moves before showState. That way the onClose fired by closing a formerly
		// open view touches the new, closed position and not the old one that is still open.
		listener.position = position;
		showState(swipeLayout, position);
	}

	private void showState(SwipeLayout swipeLayout, int position) {
		if (isOpen(position)) {
			swipeLayout.open();
		} else {
			swipeLayout.close();
		}
	}

	@Override
	public void openItem(int position) {
		if (mMode == Mode.Multiple) {
			mOpenPositions.add(position);
		} else {
			mOpenPosition = position;
		}
		// Rebuilding the rows lets the adapter bind each visible row again with its stored state.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void closeItem(int position) {
		if (mMode == Mode.Multiple) {
			mOpenPositions.remove(position);
		} else if (mOpenPosition == position) {
			mOpenPosition = INVALID_POSITION;
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void closeAllExcept(SwipeLayout layout) {
		// This works on a copy, so listener code run by close() may change the set while it is
		// walked.
		for (SwipeLayout s : new ArrayList<SwipeLayout>(mShownLayouts)) {
			if (s != layout) {
				s.close();
			}
		}
	}

	@Override
	public List<Integer> getOpenItems() {
		if (mMode == Mode.Multiple) {
			return new ArrayList<Integer>(mOpenPositions);
		}
		List<Integer> list = new ArrayList<Integer>();
		if (mOpenPosition != INVALID_POSITION) {
			list.add(mOpenPosition);
		}
		return list;
	}

	@Override
	public List<SwipeLayout> getOpenLayouts() {
		List<SwipeLayout> list = new ArrayList<SwipeLayout>();
		for (SwipeLayout s : mShownLayouts) {
			if (s.isOpen()) {
				list.add(s);
			}
		}
		return list;
	}

	@Override
	public void removeShownLayouts(SwipeLayout layout) {
		mShownLayouts.remove(layout);
	}

	@Override
	public boolean isOpen(int position) {
		if (mMode == Mode.Multiple) {
			return mOpenPositions.contains(position);
		}
		return mOpenPosition == position;
	}

	@Override
	public Mode getMode() {
		return mMode;
	}

	@Override
	public void setMode(Mode mode) {
		mMode = mode;
		mOpenPositions.clear();
		// Shown layouts are forgotten as well, and only initialize adds them back.
		mShownLayouts.clear();
		mOpenPosition = INVALID_POSITION;
	}

	// Keeps the open state of the position a row view currently shows.
	private class PositionListener implements SwipeLayout.SwipeListener {

		int position;

		PositionListener(int position) {
			this.position = position;
		}

		@Override
		public void onStartOpen(SwipeLayout layout) {
			if (mMode == Mode.Single) {
				// In Single mode the other rows close as soon as a drag starts, not only when it
				// ends.
				closeAllExcept(layout);
			}
		}

		@Override
		public void onOpen(SwipeLayout layout) {
			if (mMode == Mode.Multiple) {
				mOpenPositions.add(position);
			} else {
				// The others are closed before assigning, so their onClose cannot clear this
				// position afterwards.
				closeAllExcept(layout);
				mOpenPosition = position;
			}
		}

		@Override
		public void onClose(SwipeLayout layout) {
			if (mMode == Mode.Multiple) {
				mOpenPositions.remove(position);
			} else if (mOpenPosition == position) {
				mOpenPosition = INVALID_POSITION;
			}
		}
	}

}
