/*
 * Base task for the request wrappers: subclasses override doRequest, and optionally onFinish.
 * doInBackground lowers thread priority, checks that the Context is still alive and the network is
 * up, and counts itself in the shared refCount while doRequest runs. onPostExecute routes the
 * outcome to an ExcuteFinish callback. A null result or any Exception or Error from doRequest
 * leads to onFailed, and onCancelled also calls onFailed.
 */
package com.zaldalio.gzk.net;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import com.zaldalio.gzk.util.SystemUtility;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class ServerClient extends ClientAsyncTask<Void, Void, Object> {
    private ExcuteFinish callback;
    /**
     * Held through a WeakReference; once it is cleared, doInBackground returns null and
     * onPostExecute invokes no callback at all.
     */
    private WeakReference<Context> mContext;
    private boolean mIsNeedNet = true;

    /**
     * Counts requests currently inside doRequest across all instances; RequestHelper.logout polls
     * it to wait for them.
     */
    public static AtomicInteger refCount = new AtomicInteger(0);

    public ServerClient(Context context, ExcuteFinish callback) {
        this.callback = callback;
        this.mContext = new WeakReference<Context>(context);
    }

    public void setIsNeedNet(boolean is_need_net) {
        this.mIsNeedNet = is_need_net;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected Object doInBackground(Void... params) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        Context context = this.mContext.get();
        if (context == null || (this.mIsNeedNet && !SystemUtility.isNetWorking(context))) {
            return null;
        }

        // Incremented only after the checks pass, and decremented in finally even when doRequest
        // throws, so skipped requests are never counted.
        refCount.incrementAndGet();
        try {
            return doRequest();
        } catch (Exception | Error e) {
            return null;
        } finally {
            refCount.decrementAndGet();
        }

    }

    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        if (mContext.get() == null) {
            return;
        }

        Context context = mContext.get();
        if (context instanceof Activity && ((Activity)context).isFinishing()) {
            return;
        }

        // A non-null onFinish result replaces the request result before the callback sees it; the
        // default onFinish returns null, which keeps the original. Exceptions from the callback
        // are printed, not rethrown.
        if (result != null) {
            Object obj = onFinish(result);
            if (obj != null) result = obj;
            if (callback != null) {
                try {
                    callback.onFinished(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (callback != null) {
                try {
                    callback.onFailed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (callback != null) {
            try {
                callback.onFailed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected Object doRequest() {
        return null;
    }

    protected Object onFinish(Object requestObj) {
        return null;
    }

    public interface ExcuteFinish {
        public void onFinished(Object finishObj);
        public void onFailed();
    }
}
