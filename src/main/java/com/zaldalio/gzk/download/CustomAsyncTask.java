/*
 * Wraps doInBackground in a FutureTask that the caller's executor runs. postResult passes the
 * outcome to the main thread, and the mResultPosted flag makes it post at most once, whether it is
 * called from the callable's finally block or from done() after a cancel. When the posted runnable
 * runs, it checks isCancelled then, not when it was posted, to choose between onCancelled and
 * onPostExecute. mStarted allows executeOnExecutor to run only once per instance.
 */
package com.zaldalio.gzk.download;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The AsyncTask life cycle on an executor of the caller's choice: onPreExecute on the calling
 * thread, doInBackground on the executor, then onProgressUpdate and onPostExecute (or
 * onCancelled, once cancel was called) on the main thread. ClientAsyncTask and LifoAsyncTask are
 * the same task on their own pools.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> {

    /** Runs two downloads at a time. */
    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, threadFactory("CustomAsyncTask"));

    /**
     * Bound to the main looper, so posts from any worker thread run on the UI thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by the first executeOnExecutor; later calls find it true and throw.
     */
    private final AtomicBoolean mStarted = new AtomicBoolean();
    /**
     * Set by cancel before the future is cancelled, so isCancelled reports true even when
     * mFuture.cancel fails because the task has already finished.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    /**
     * The first postResult call sets it and every later call returns early; this keeps call() and
     * done() from both delivering a result.
     */
    private final AtomicBoolean mResultPosted = new AtomicBoolean();
    private final FutureTask<Result> mFuture;
    /**
     * Written in executeOnExecutor before exec.execute. Handing a task to an Executor makes that
     * write visible to the thread that runs it.
     */
    private Params[] mParams;

    public CustomAsyncTask() {
        mFuture = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                Result result = null;
                try {
                    // If doInBackground throws, result is still null. The finally block then posts
                    // null, and the FutureTask keeps the exception.
                    result = doInBackground(mParams);
                } finally {
                    // Posting from finally delivers a result even when doInBackground throws.
                    postResult(result);
                }
                return result;
            }
        }) {
            @Override
            protected void done() {
                // A task cancelled before it ran still gets its onCancelled call.
                if (isCancelled()) postResult(null);
            }
        };
    }

    /** Named daemon threads, so a pool never keeps the process alive. */
    protected static ThreadFactory threadFactory(final String name) {
        // Each factory has its own counter, so threads are named "CustomAsyncTask #1",
        // "CustomAsyncTask #2" and so on.
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name + " #" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    public final CustomAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // Throws on a second call even when the first run has already finished.
        if (!mStarted.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: a task can be executed only once");
        }
        // Runs on the calling thread and returns before the future reaches the executor, so it
        // always finishes before doInBackground starts.
        onPreExecute();
        mParams = params;
        exec.execute(mFuture);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Example: doInBackground has returned and its result is posted but not yet run. cancel
        // returns false, yet the flag makes the main thread call onCancelled instead of
        // onPostExecute.
        mCancelled.set(true);
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mCancelled.get() || mFuture.isCancelled();
    }

    protected final void publishProgress(final Progress... values) {
        // Drops progress once cancelled; progress posted before the cancel can still reach
        // onProgressUpdate after it.
        if (isCancelled()) return;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    private void postResult(final Result result) {
        if (!mResultPosted.compareAndSet(false, true)) return;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                // The cancel state is read when this runs on the main thread, so a cancel made
                // after posting still leads to onCancelled.
                if (isCancelled()) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
            }
        });
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    /**
     * By default the result is ignored and the call passes on to the no-argument onCancelled.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }
}
