/*
 * Downloads one file described by a DownloadBean over HTTP or HTTPS as a CustomAsyncTask, writing
 * into a .tmp file and resuming from its length with a Range header. onPreExecute marks the record
 * started, doInBackground runs downloadByUrl, and onPostExecute maps the integer result to the
 * success, fail or pause handlers. Each handler updates DownloadDao and calls back into
 * DownloadService. mInfo is shared by every step: the read loop advances its current_size and
 * file_size, and they are persisted as it goes. cancelTask sets a volatile flag that the read and
 * retry loops check, which turns the outcome into a pause.
 */
package com.zaldalio.gzk.download;

import android.net.Proxy;
import android.os.Process;
import android.text.TextUtils;

import com.zaldalio.gzk.bean.DownloadBean;
import com.zaldalio.gzk.db.DownloadDao;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.SystemUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DownloadTask extends CustomAsyncTask<Object, DownloadBean, Integer> {

    private DownloadService mDownloadService;
    private DownloadBean mInfo;
    /**
     * Result codes returned by doInBackground and decoded by onPostExecute; they are separate from
     * the DownloadBean status values.
     */
    private static final int DOWNLOAD_SUCCESS = 0;
    private static final int DOWNLOAD_FAIL = -1;
    private static final int DOWNLOAD_PAUSE = -2;
    /**
     * Set once any bytes have been read; getUrlConnecttion uses it to stop alternating between
     * direct and proxy connections.
     */
    private boolean confirmNet = false;
    private boolean lastUseProxy = true;
    /**
     * Volatile because cancelTask writes it from a different thread than the one running the read
     * loop.
     */
    private volatile boolean bStop = false;
    private int mRetryTimes = 0;

    public DownloadTask(DownloadService downloadService, DownloadBean mInfo) {
        mDownloadService = downloadService;
        this.mInfo = mInfo;
        FileUtil.getDownloadDir();
    }

    @Override
    protected void onPreExecute() {
        DownloadDao.updateDownloadStatus(mDownloadService, mInfo.url, DownloadBean.DOWNLOAD_START);
        mDownloadService.onDownloadStart(mInfo);
    }

    @Override
    protected void onProgressUpdate(DownloadBean... bean) {
        // Reads mInfo rather than the bean argument, so the clone published from the read loop
        // only acts as a trigger.
        mInfo.status = DownloadBean.DOWNLOAD_START;
        DownloadDao.updateCurrentSize(mDownloadService, mInfo.url, mInfo.current_size, mInfo.status);
        mDownloadService.onDownloadUpdate(mInfo);
    }

    @Override
    protected void onCancelled() {
        if (mInfo != null) {
            mDownloadService.onDownloadPause(mInfo);
        }
        super.onCancelled();
    }

    public void cancelTask() {
        bStop = true;
    }

    private void downloadSuccess() {
        mInfo.status = DownloadBean.DOWNLOAD_SUCCESS;
        DownloadDao.updateDownloadStatus(mDownloadService, mInfo.url, mInfo.status);
        mDownloadService.onDownloadSuccess(mInfo);
    }

    private void downloadFail() {
        if (mInfo == null)
            return;

        // A failure is stored with the same DOWNLOAD_PAUSE status as a pause, so only the callback
        // differs between the two.
        mInfo.status = DownloadBean.DOWNLOAD_PAUSE;
        DownloadDao.updateDownloadStatus(mDownloadService, mInfo.url, mInfo.status);
        mDownloadService.onDownloadFail(mInfo);
    }

    private void downloadPause() {
        mInfo.status = DownloadBean.DOWNLOAD_PAUSE;
        DownloadDao.updateDownloadStatus(mDownloadService, mInfo.url, mInfo.status);
        mDownloadService.onDownloadPause(mInfo);
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == DOWNLOAD_SUCCESS) {
            downloadSuccess();
        } else if (result == DOWNLOAD_FAIL) {
            downloadFail();
        } else {
            downloadPause();
        }
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // Any exception escaping downloadByUrl is swallowed and leaves this FAIL value as the
        // result.
        int nResult = DOWNLOAD_FAIL;

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // A null bean or an early cancel both yield the pause code rather than a failure.
        if (mInfo == null)
            return DOWNLOAD_PAUSE;

        if (bStop) {
            return DOWNLOAD_PAUSE;
        }

        //没有网络，直接返回
        if (!SystemUtility.isNetWorking(mDownloadService)) {
            return DOWNLOAD_FAIL;
        }
        try {
            nResult = downloadByUrl(mInfo);
        } catch (Exception ex) {
        }

        return nResult;
    }

    private int downloadByUrl(DownloadBean mInfo) {
        if (mInfo == null)
            return DOWNLOAD_FAIL;

        if (bStop) {
            return DOWNLOAD_FAIL;
        }

        // Counts retries for the outer do-while; the condition mRetryTimes++ < 3 allows four
        // attempts in all, because the check passes at 0, 1 and 2 and fails at 3.
        mRetryTimes = 0;

        HttpURLConnection nURLConnection = null;
        String file_url = mInfo.url;
        if (file_url == null)
            return DOWNLOAD_FAIL;

        String file_full_path = mInfo.file_full_path;

        // With neither the final file nor its .tmp cached, any stored progress is stale and
        // resuming starts from zero.
        if (!FileUtil.isInFileCache(file_full_path) && !FileUtil.isInFileCache(file_full_path + ".tmp")) {
            mInfo.current_size = 0;
        }

        int nRet = DOWNLOAD_FAIL;
        do {
            try {
                if (file_url.toLowerCase().startsWith("https")) {
                    SSLContext sslcontext = SSLContext.getInstance("TLS");
                    sslcontext.init(null, new TrustManager[]{new MyTrustManager()}, new SecureRandom());
                    // These set the process-wide HTTPS defaults, so every later HttpsURLConnection
                    // uses this factory and verifier, not only this download.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
                    HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
                }

                nURLConnection = getUrlConnecttion(new URL(file_url));
                if (nURLConnection == null) {
                    return DOWNLOAD_FAIL;
                }

                // The .tmp file holds the partial bytes; if it vanished, a nonzero current_size
                // would make the Range skip bytes that were never written.
                if (mInfo.current_size > 0 && !new File(file_full_path + ".tmp").exists()) {
                    mInfo.current_size = 0;
                }

                // Requests the tail from the saved offset, e.g. current_size 4096 sends
                // "bytes=4096-", and current_size 0 asks for the whole body.
                nURLConnection.setRequestProperty("RANGE", "bytes=" + mInfo.current_size + "-");
                nURLConnection.setDoInput(true);
                nURLConnection.connect();

                // A plain 200 means the range was ignored and the whole body follows.
                if (mInfo.current_size > 0 && nURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    mInfo.current_size = 0;
                }

                //如果当前下载的字节数大于或等于文件的大小，认为下载成功
                if (mInfo.file_size > 0 && nURLConnection.getContentLength() < 0 && mInfo.current_size >= mInfo.file_size) {
                    return DOWNLOAD_SUCCESS;
                }

                // Fresh start: drop both files and take the total from Content-Length; a length of
                // -1 leaves file_size at -1, which the read loop treats as unknown size.
                if (mInfo.current_size == 0) {
                    File file = new File(file_full_path);
                    if (file.exists())
                        file.delete();
                    File ftmp = new File(file_full_path + ".tmp");
                    if (ftmp.exists())
                        ftmp.delete();
                    mInfo.file_size = nURLConnection.getContentLength() + mInfo.current_size;
                    DownloadDao.updateFileSize(mDownloadService, mInfo.url, mInfo.file_size);
                } else if (nURLConnection.getContentLength() > 0 && nURLConnection.getContentLength() + mInfo.current_size < mInfo.file_size) {
                    //大小不正确，则重头来过
                    mInfo.status = DownloadBean.DOWNLOAD_PAUSE;
                    mInfo.current_size = 0;
                    mInfo.file_size = 0;
                    DownloadDao.updateCurrentSize(mDownloadService, mInfo.url, mInfo.file_size, mInfo.current_size, mInfo.status);
                    return DOWNLOAD_FAIL;
                } else if (mInfo.current_size == mInfo.file_size) {
                    return DOWNLOAD_SUCCESS;
                } else if (nURLConnection.getContentLength() > 0 && mInfo.current_size > 0) {
                    if (nURLConnection.getContentLength() + mInfo.current_size == mInfo.file_size) {
                        File ftmp = new File(file_full_path + ".tmp");
                        if (!ftmp.exists()) {
                            // With no .tmp left, writing starts again at offset 0.
                            mInfo.current_size = 0;
                        }
                    }
                }

                publishProgress(mInfo);
                InputStream nInputStream = nURLConnection.getInputStream();
                // Starting fraction for the throttling below; with an unknown file_size of -1 it
                // is negative.
                double persent = mInfo.current_size / (double) mInfo.file_size;
                long last_time_size = mInfo.current_size;
                String save_file_path_tmp = file_full_path + ".tmp";
                // Writes continue in the .tmp file at offset current_size; write returns the byte
                // count that is added to current_size.
                FileAccess accessFile = new FileAccess(save_file_path_tmp, mInfo.current_size);
                byte[] nBuffer = new byte[8 * 1024];
                do {
                    int nOffset = 0;
                    nOffset = nInputStream.read(nBuffer, 0, 8 * 1024);

                    if (nOffset > 0 && bStop == false) {
                        confirmNet = true;
                        mInfo.current_size += accessFile.write(nBuffer, 0, nOffset);

                        double newPersent = mInfo.current_size / (double) mInfo.file_size;
                        // A snapshot is published only after more than 51200 bytes and over 2%
                        // progress, or unknown size; for a 10,000,000 byte file that is every
                        // 200,000 bytes or so.
                        if ((mInfo.file_size < 0 || newPersent - persent > 0.02) && mInfo.current_size - last_time_size > 5120 * 10) {
                            last_time_size = mInfo.current_size;
                            persent = newPersent;
                            publishProgress((DownloadBean) mInfo.clone());
                        }

                    } else {
                        nInputStream.close();

                        //实际读取的大小等于原有大小，或原有大小未知，认为成功
                        if ((mInfo.current_size == mInfo.file_size) || (mInfo.file_size < 0)) {
                            DownloadDao.updateCurrentSize(mDownloadService, mInfo.url, mInfo.file_size, mInfo.current_size, mInfo.status);
                            FileCache.renameFile(save_file_path_tmp, file_full_path);
                            nRet = DOWNLOAD_SUCCESS;
                        } else {
                            // A short read ends this attempt as failed; the outer loop then
                            // reconnects and resumes from the advanced current_size.
                            nRet = DOWNLOAD_FAIL;
                        }

                        break;
                    }
                } while (true);
            } catch (SocketTimeoutException e) {
            } catch (UnknownHostException e) {
            } catch (Exception e) {
                //出错时保留原结果，由外层循环重试
            } finally {
                try {
                    // Runs on every exit, including the early returns inside the try, and any
                    // error while closing is ignored.
                    if (nURLConnection != null) {
                        nURLConnection.getInputStream().close();
                    }
                    if (nURLConnection != null) {
                        nURLConnection.disconnect();
                    }
                } catch (Exception ignored) {
                }
            }
        } while (nRet != DOWNLOAD_SUCCESS && mRetryTimes++ < 3 && !bStop);

        // A cancel overrides whatever nRet holds, so a stopped download is reported as a pause
        // even if the last attempt failed.
        return bStop ? DOWNLOAD_PAUSE : nRet;
    }

    public HttpURLConnection getUrlConnecttion(URL url) throws IOException {
        HttpURLConnection httpConn = null;
        // WAP branch: the request goes to a fixed gateway host with only the path, and the real
        // host and port travel in the X-Online-Host header; the query string is not carried over.
        if (SystemUtility.isChinaMobileWap(mDownloadService)) {
            String uri = "http://10.0.0.172" + url.getPath();
            String domain = url.getHost() + "";
            String port = "";
            if (url.getPort() != -1) {
                port = ":" + url.getPort();
            }
            URL reconstructedUrl = new URL(uri);
            httpConn = (HttpURLConnection) reconstructedUrl.openConnection();
            httpConn.setConnectTimeout(30 * 1000);
            httpConn.setReadTimeout(30 * 1000);
            httpConn.setRequestProperty("X-Online-Host", domain + port);
        } else if (SystemUtility.isMobileNotChinaUniocomWap(mDownloadService)) {
            String host = null;
            int port = -1;
            host = Proxy.getDefaultHost();
            port = Proxy.getDefaultPort();
            if (!TextUtils.isEmpty(host)) {
                httpConn = (HttpURLConnection) url.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port)));
                httpConn.setConnectTimeout(30 * 1000);
                httpConn.setReadTimeout(30 * 1000);
            }
        } else if (!SystemUtility.isWifiWorking(mDownloadService)) {
            // On a non-Wi-Fi network, until data has been read each call flips lastUseProxy, so
            // attempts alternate direct, proxy, direct, starting direct because lastUseProxy
            // begins true; once confirmNet is set the last working choice is kept.
            boolean useProxy = false;

            if (confirmNet) {
                useProxy = lastUseProxy;
            } else {
                useProxy = !lastUseProxy;
            }

            if (useProxy) {
                String host = Proxy.getDefaultHost();
                int port = Proxy.getDefaultPort();
                if (!TextUtils.isEmpty(host)) {
                    httpConn = (HttpURLConnection) url.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port)));
                    httpConn.setConnectTimeout(30 * 1000);
                    httpConn.setReadTimeout(30 * 1000);
                }
            }
            lastUseProxy = useProxy;
        }
        // Fallback for every case where no proxied connection was opened, including a proxy choice
        // with no default host.
        if (httpConn == null) {
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setConnectTimeout(30 * 1000);
            httpConn.setReadTimeout(30 * 1000);
        }

        //处理下字节流，防止自动解码，这里检测长度就有问题了。
        httpConn.setRequestProperty("Accept-Encoding", "identity");
        // Every connection gets these headers and the GET method regardless of which branch built
        // it.
        httpConn.setRequestProperty("Connection", "Keep-Alive");
        httpConn.setRequestMethod("GET");

        return httpConn;
    }


    // Delegates to the platform's default trust manager
    private static class MyTrustManager implements X509TrustManager {
        /**
         * The platform's default X509 trust manager, to which all three checks are forwarded
         * unchanged.
         */
        private final X509TrustManager mDefault;

        MyTrustManager() throws GeneralSecurityException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system default trust store.
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                    break;
                }
            }
            if (found == null) {
                // The exception leaves the SSL setup in downloadByUrl, where the generic catch
                // counts it as a failed attempt.
                throw new KeyStoreException("No X509TrustManager available");
            }
            mDefault = found;
        }

        @Override
        public void checkClientTrusted(
                X509Certificate[] chain, String authType)
                throws CertificateException {
            mDefault.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(
                X509Certificate[] chain, String authType)
                throws CertificateException {
            mDefault.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return mDefault.getAcceptedIssuers();
        }
    }


    // Delegates to the verifier that was the default before this one was installed
    private static class MyHostnameVerifier implements HostnameVerifier {
        /**
         * Captured when this class is first initialized, which happens while the first instance is
         * being built as the argument to setDefaultHostnameVerifier, so it holds the earlier
         * default and later downloads keep that same value.
         */
        private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return DEFAULT_VERIFIER.verify(hostname, session);
        }
    }
}
