package com.dalnovex.goutong.widget.swipelayout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dalnovex.goutong.widget.swipelayout.SwipeLayout;
import com.dalnovex.goutong.widget.swipelayout.implemets.SwipeItemMangerImpl;
import com.dalnovex.goutong.widget.swipelayout.interfaces.SwipeAdapterInterface;
import com.dalnovex.goutong.widget.swipelayout.interfaces.SwipeItemMangerInterface;

import java.util.List;

/**
 * An ArrayAdapter that hands every swipe-state query and command to its own SwipeItemMangerImpl.
 */
public abstract class ArraySwipeAdapter<T> extends ArrayAdapter implements
		SwipeAdapterInterface, SwipeItemMangerInterface {

	/**
	 * The manager is bound to this adapter, so each adapter instance keeps its own open-item
	 * state.
	 */
	private SwipeItemMangerImpl mItemManger = new SwipeItemMangerImpl(this);

	public ArraySwipeAdapter(Context context, int resource) {
		// All constructors forward unchanged to ArrayAdapter. The manager is already created by
		// the field initializer.
		super(context, resource);
	}

	public ArraySwipeAdapter(Context context, int resource,
                             int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public ArraySwipeAdapter(Context context, int resource,
                             int textViewResourceId, Object[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public ArraySwipeAdapter(Context context, int resource,
                             int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public ArraySwipeAdapter(Context context, int resource, List objects) {
		super(context, resource, objects);
	}

	public ArraySwipeAdapter(Context context, int resource, Object[] objects) {
		super(context, resource, objects);
	}

	@Override
	public void closeAllExcept(SwipeLayout layout) {
		mItemManger.closeAllExcept(layout);
	}

	/**
	 * return the Mode used
	 */
	@Override
	public SwipeItemMangerImpl.Mode getMode() {
		return mItemManger.getMode();
	}

	/**
	 * return the index of all the currently opened SwipeLayout, return an empty
	 * List if no SwipeLayout is in open state.
	 */
	@Override
	public List<Integer> getOpenItems() {
		return mItemManger.getOpenItems();
	}

	/**
	 * return the <code>SwipeLayout</code>s that are currently in <b>open</b>
	 * state. return a List of <code>SwipeLayout</code>
	 */
	@Override
	public List<SwipeLayout> getOpenLayouts() {
		return mItemManger.getOpenLayouts();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This must be read before super.getView, which returns a non-null view either way. A null
		// convertView means a newly created row that goes through initialize. A recycled row goes
		// through updateConvertView instead, so it is rebound to its new position rather than set
		// up again.
		boolean reset = (convertView == null);
		View view = super.getView(position, convertView, parent);
		if (reset) {
			// Runs once per created row view, not once per position.
			mItemManger.initialize(view, position);
		} else {
			mItemManger.updateConvertView(view, position);
		}
		return view;
	}

	/**
	 * return an boolean value that represents whether the
	 * <code> SwipeLayout</code> in X position is in 'open' state .
	 * 
	 * @param position
	 */
	@Override
	public boolean isOpen(int position) {
		return mItemManger.isOpen(position);
	}

	/**
	 * Open an SwipeLayout at the given position
	 * 
	 * @param position
	 */
	@Override
	public void openItem(int position) {
		mItemManger.openItem(position);
	}

	/**
	 * Remove a layout from shown layouts composed in memory. This is to avoid
	 * memory lacks when there are too many items.
	 * 
	 * @param layout
	 */
	@Override
	public void removeShownLayouts(SwipeLayout layout) {
		mItemManger.removeShownLayouts(layout);
	}

	/**
	 * Set the mode
	 * @param mMode 
	 */
	@Override
	public void setMode(SwipeItemMangerImpl.Mode mMode) {
		// Changing the mode affects how later open and close calls behave across rows, for example
		// whether closeAllExcept is needed.
		mItemManger.setMode(mMode);
	}

	/**
	 * Close the item at a particular position
	 * @param position 
	 */
	@Override
	public void closeItem(int position) {
		mItemManger.closeItem(position);
	}
}
