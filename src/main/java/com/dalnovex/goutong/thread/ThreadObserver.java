package com.dalnovex.goutong.thread;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Content observer that turns every change into message what = 0 on the given handler, so the
 * owner reloads its list there.
 */
public class ThreadObserver extends ContentObserver {

	private Handler mHandler;

	public ThreadObserver(Handler handler) {
		// Passing the handler to super delivers onChange on the handler's thread.
		super(handler);
		mHandler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		// Messages are not merged, so a burst of changes queues one reload per change.
		mHandler.sendEmptyMessage(0);
	}
}
