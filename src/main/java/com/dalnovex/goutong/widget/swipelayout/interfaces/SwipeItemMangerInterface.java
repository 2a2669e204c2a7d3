package com.dalnovex.goutong.widget.swipelayout.interfaces;

import com.dalnovex.goutong.widget.swipelayout.SwipeLayout;
import com.dalnovex.goutong.widget.swipelayout.implemets.SwipeItemMangerImpl;

import java.util.List;

/**
 * Open and close state of the swipe rows of an adapter.
 */
public interface SwipeItemMangerInterface {

	void openItem(int position);

	void closeItem(int position);

	void closeAllExcept(SwipeLayout layout);

	/**
	 * These are positions. The list is empty when none is open.
	 */
	List<Integer> getOpenItems();

	List<SwipeLayout> getOpenLayouts();

	/**
	 * Drops a layout no longer on screen, so closeAllExcept and getOpenLayouts skip it.
	 */
	void removeShownLayouts(SwipeLayout layout);

	boolean isOpen(int position);

	SwipeItemMangerImpl.Mode getMode();

	void setMode(SwipeItemMangerImpl.Mode mode);

}
