package com.dalnovex.goutong.utils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Separate executors for local, network and download work.
 */
public class GTThreadsPool {
	private static GTThreadsPool instance;

	private final ExecutorService mLocalPool = Executors.newFixedThreadPool(2);
	private final ExecutorService mNetWorkPool = Executors.newFixedThreadPool(4);
	private final ExecutorService mDownloadPool = Executors.newFixedThreadPool(2);

	/**
	 * Synchronized so that concurrent first calls share one instance. The three pools are created
	 * with it and are never shut down here.
	 */
	public static synchronized GTThreadsPool getInstanse() {
		if (instance == null) {
			instance = new GTThreadsPool();
		}
		return instance;
	}

	public Future<?> executeLocalTask(Runnable task) {
		return mLocalPool.submit(task);
	}

	public Future<?> executeNetWorkTask(Runnable task) {
		return mNetWorkPool.submit(task);
	}

	public Future<?> executeDownloadTask(Runnable task) {
		return mDownloadPool.submit(task);
	}

	/**
	 * A null list and null entries are skipped. cancel(true) also interrupts tasks that are
	 * already running.
	 */
	public void cancel(List<Future<?>> tasks) {
		if (tasks == null) {
			return;
		}
		for (Future<?> f : tasks) {
			if (f != null) {
				f.cancel(true);
			}
		}
	}

	/** Drops the tasks that wait in the queues and have not started. */
	public void cancelAllNotScheduledTasks() {
		// The cast holds because newFixedThreadPool returns a ThreadPoolExecutor. Running tasks
		// are left alone.
		for (ExecutorService pool : new ExecutorService[] { mLocalPool, mNetWorkPool, mDownloadPool }) {
			((ThreadPoolExecutor) pool).getQueue().clear();
		}
	}
}
