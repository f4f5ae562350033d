package com.zaldalio.gzk.util;

import com.zaldalio.gzk.download.CustomAsyncTask;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An AsyncTask (see CustomAsyncTask) on a small pool that takes the newest waiting task first,
 * so the images just scrolled to load before those scrolled past.
 */
public abstract class LifoAsyncTask<Params, Progress, Result> extends CustomAsyncTask<Params, Progress, Result> {

	private static final int POOL_SIZE = 3;

	private static ThreadPoolExecutor sExecutor = newPool();

	private static ThreadPoolExecutor newPool() {
		return new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>() {
			@Override
			public boolean offer(Runnable r) {
				return offerFirst(r);
			}
		}, threadFactory("LifoAsyncTask"));
	}

	public final CustomAsyncTask<Params, Progress, Result> execute(Params... params) {
		synchronized (LifoAsyncTask.class) {
			return executeOnExecutor(sExecutor, params);
		}
	}

	/**
	 * Drops the tasks still waiting (they get onCancelled), lets the running ones finish for up to
	 * 10 seconds, then interrupts them. Tasks started afterwards run on a new pool.
	 */
	public static void shutdownAndAwaitTermination() {
		ThreadPoolExecutor pool;
		synchronized (LifoAsyncTask.class) {
			pool = sExecutor;
			sExecutor = newPool();
		}
		pool.shutdown();
		for (Runnable waiting : pool.getQueue().toArray(new Runnable[0])) {
			if (pool.remove(waiting)) {
				((Future<?>) waiting).cancel(false);
			}
		}
		try {
			if (!pool.awaitTermination(10, TimeUnit.SECONDS)) {
				pool.shutdownNow();
				pool.awaitTermination(5, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			pool.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}
}
