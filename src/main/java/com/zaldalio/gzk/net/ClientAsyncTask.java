package com.zaldalio.gzk.net;

import com.zaldalio.gzk.download.CustomAsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The task behind every server request: it runs at once on a growing pool, so one request that
 * waits for others never blocks them.
 */
public abstract class ClientAsyncTask<Params, Progress, Result> extends CustomAsyncTask<Params, Progress, Result> {

    private static final Executor sExecutor = Executors.newCachedThreadPool(threadFactory("ClientAsyncTask"));

    public final CustomAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(sExecutor, params);
    }
}
