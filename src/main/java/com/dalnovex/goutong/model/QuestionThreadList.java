/*
 * Keeps question threads in a LinkedList with synchronized add and remove helpers;
 * addQuestionThread trims the oldest entry from the head once the size passes mMaxSize.
 */
package com.dalnovex.goutong.model;

import java.util.Collection;
import java.util.LinkedList;

public class QuestionThreadList<E> extends LinkedList<QuestionThreadModel>
{
	private static final long serialVersionUID = 7849449673174563585L;
	/**
	 * Defaults to 0, so until setMaxSize runs each addQuestionThread call removes the item it just
	 * added: size 1 > 0 drops index 0.
	 */
	private int mMaxSize;
	
	public QuestionThreadList()
	{
	}
	
	/**
	 * Inserts without trimming, so the list can grow past mMaxSize this way.
	 */
	public synchronized void addAllQuestionThreads(int location, Collection<QuestionThreadModel> collection)
	{
		addAll(location, collection);
	}
	
	public synchronized void addQuestionThread(QuestionThreadModel questionThread)
	{
		add(questionThread);
		if( size() > mMaxSize)
		{
			remove(0);
		}
	}
	
	public int getMaxSize()
	{
		return mMaxSize;
	}
	
	public synchronized void  removeQuestionThread(int location)
	{
		remove(location);
	}
	
	public synchronized void  removeQuestionThread(QuestionThreadModel questionThread)
	{
		remove(questionThread);
	}
	
	public void setMaxSize(int maxSize)
	{
		mMaxSize = maxSize;
	}
	
	
}
