/*
 * Answer list that can be capped, with some mutators synchronized on the list itself.
 */
package com.dalnovex.goutong.model;

import java.util.Collection;
import java.util.LinkedList;

public class CityAnswerLinkedList<E> extends LinkedList<CityAnswerModel> {
	private static final long serialVersionUID = 7849449673174563585L;
	private int mMaxSize;

	/**
	 * No size cap is applied here, so the list can grow past mMaxSize.
	 */
	public synchronized void addAllQuestionThreads(int index, Collection<CityAnswerModel> models) {
		this.addAll(index, models);
	}

	/**
	 * Drops only the head, and only one element. With max 3 and 3 items, a fourth evicts the
	 * oldest. With max left at 0, each add empties the list again.
	 */
	public synchronized void addQuestionThread(CityAnswerModel model) {
		this.add(model);
		if (this.size() > this.mMaxSize) {
			this.remove(0);
		}
	}

	public int getMaxSize() {
		return this.mMaxSize;
	}

	public synchronized void removeQuestionThread(int index) {
		this.remove(index);
	}

	/**
	 * Removes the first element equal to model by equals, if any.
	 */
	public synchronized void removeQuestionThread(QuestionThreadModel model) {
		this.remove(model);
	}

	public void setMaxSize(int maxSize) {
		this.mMaxSize = maxSize;
	}
}
