/*
 * Keeps an ordered list of CityQuestionModel records on top of LinkedList, with synchronized
 * wrappers for inserting at an index, appending with a size cap, and removing by index or object.
 * Only addQuestionThread applies mMaxSize; the index-based inserts and setMaxSize never trim.
 * Inherited LinkedList methods called directly are not synchronized by this class.
 */
package com.dalnovex.goutong.model;

import java.util.Collection;
import java.util.LinkedList;

/**
 * 同城头条记录,用来保存头条的列表记录
 */
public class CityQuestionThreadList<E> extends LinkedList<CityQuestionModel> {
    private static final long serialVersionUID = 7849449673174563585L;

    /** 最大的list值 */
    private int               mMaxSize;

    public synchronized void addAllQuestionThread(int index, CityQuestionModel questionThreadModel) {
        add(index, questionThreadModel);
    }

    public synchronized void addAllQuestionThreads(int index, Collection<CityQuestionModel> c) {
        addAll(index, c);
    }

    /**
     * Appends at the tail, then drops at most one element from index 0 if the size now exceeds
     * mMaxSize. mMaxSize starts at 0, so before setMaxSize is called each append is removed at
     * once: the size becomes 1, 1 > 0, and remove(0) empties the list.
     */
    public synchronized void addQuestionThread(CityQuestionModel questionThreadModel) {
        add(questionThreadModel);

        // Check max size and remove oldest thread
        if (size() > mMaxSize) {
            remove(0);
        }
    }

    public int getMaxSize() {
        return mMaxSize;
    }

    public synchronized void removeQuestionThread(int index) {
        remove(index);
    }

    public synchronized void removeQuestionThread(CityQuestionModel questionThreadModel) {
        remove(questionThreadModel);
    }

    /**
     * Hands a QuestionThreadModel to LinkedList.remove(Object), which removes the first element
     * equal to it and leaves the list unchanged if none is.
     */
    public synchronized void removeQuestionThread(QuestionThreadModel questionThreadModel) {
        remove(questionThreadModel);
    }

    /**
     * Only stores the cap. A list that is already longer stays that long, and each later append
     * trims just one element.
     */
    public void setMaxSize(int maxSize) {
        mMaxSize = maxSize;
    }
}
