package com.dalnovex.goutong.widget.swipelayout.interfaces;

/**
 * Implemented by adapters whose rows hold a SwipeLayout.
 */
public interface SwipeAdapterInterface {

	/**
	 * The id of the SwipeLayout inside the row view at this position.
	 */
	int getSwipeLayoutResourceId(int position);

}
