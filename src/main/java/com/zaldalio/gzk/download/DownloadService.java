/*
 * A started service with no binding; onBind returns null. It handles three kinds of intent in
 * fixed priority: a "URL" extra cancels the task stored under that URL. Otherwise a
 * "DOWNLOAD_BEAN" starts a DownloadTask on the dual-thread executor and stores it by its URL.
 * Failing both, a "CHECK_UPGRADE_RSP" starts at most one upgrade download at a time. The
 * onDownload* methods pass each event on to FileTask; only success drops the task from taskMap.
 */
package com.zaldalio.gzk.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zaldalio.gzk.bean.DownloadBean;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.AliyunOssToken;
import com.zaldalio.gzk.pb.bean.CheckUpgradeRsp;
import com.zaldalio.gzk.service.FileTask;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class DownloadService extends Service {
    /**
     * Guards upgrade downloads only. Both request callbacks reset it.
     */
    private boolean isDownloading = false;

    /**
     * Keyed by download URL. A second bean with the same URL replaces the stored task, so
     * cancelTask can then reach only the newer one.
     */
    private Map<String, DownloadTask> taskMap = new HashMap<String, DownloadTask>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String u = intent.getStringExtra("URL");
            // A cancel intent returns at once and never starts a download.
            if (u != null) {
                cancelTask(u);
                return START_STICKY;
            }

            DownloadBean m = (DownloadBean) intent
                    .getSerializableExtra("DOWNLOAD_BEAN");
            if (m != null) {
                DownloadTask t = new DownloadTask(DownloadService.this, m);
                t.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR, m.url);
                taskMap.put(m.url, t);
            } else {
                CheckUpgradeRsp crs = (CheckUpgradeRsp) intent
                        .getSerializableExtra("CHECK_UPGRADE_RSP");
                if (crs != null) {
                    // While an upgrade is in flight, further upgrade intents are dropped, not
                    // queued.
                    if (!isDownloading) {
                        isDownloading = true;
                        doCheckUpgrade(crs);
                    }
                }
            }
        }

        return START_STICKY;
    }

    private void cancelTask(String u) {
        DownloadTask t = taskMap.get(u);
        // An unknown URL is a no-op.
        if (t != null) {
            t.cancelTask();
        }
    }

    private void doCheckUpgrade(CheckUpgradeRsp crs) {
        String downloadUrl = crs.download_url;
        String md5 = crs.file_md5;
        AliyunOssToken token = crs.aliyun_token;

        ServerClient.ExcuteFinish cb = new ServerClient.ExcuteFinish() {

            @Override
            public void onFinished(Object result) {
                // Resetting on either outcome lets the next upgrade intent go ahead.
                isDownloading = false;
            }

            @Override
            public void onFailed() {
                isDownloading = false;
            }

        };

        RequestHelper.AliyunDownloadFile(DownloadService.this, downloadUrl, md5,
                token, cb);
    }


    public void onDownloadStart(DownloadBean m) {
        FileTask.notifyStart(m);
    }

    public void onDownloadSuccess(DownloadBean m) {
        FileTask.notifySuccess(m);

        // Only success removes the entry. Fail and pause leave it in place, so a later cancel
        // intent can still find the task.
        taskMap.remove(m.url);
    }

    public void onDownloadFail(DownloadBean m) {
        if (m == null) {
            return;
        }

        // FileTask is told of a failure in the same way as a pause.
        FileTask.notifyPause(m);
    }

    public void onDownloadUpdate(DownloadBean m) {
        FileTask.notifyProgress(m);
    }

    public void onDownloadPause(DownloadBean m) {
        FileTask.notifyPause(m);
    }
}
