package com.zaldalio.gzk.download;

import android.content.Context;
import android.content.Intent;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.bean.DownloadBean;
import com.zaldalio.gzk.db.DownloadDao;
import com.zaldalio.gzk.dialog.ConfirmDialog;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.pb.bean.MessageContent;
import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.service.FileTask;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.SystemUtility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

public class FileDownload {

    // Paths already handed out in this process, so two downloads never share a path.
    private static final Set<String> sReservedPaths = new HashSet<String>();

    // Appends an increasing number to the file name until no file with that path exists and the
    // path has not been handed out before.
    private synchronized static String getDownloadFullFileName(String file_name) {
        // Only the last path segment is kept, so for example "x/y.pdf" becomes "y.pdf" and the
        // result always lands in the download directory; a null name becomes the literal "null".
        if (file_name != null)
            file_name = new File(file_name).getName();
        else
            file_name = "null";
        String file_full_path = FileUtil.getDownloadDir() + "/" + file_name;
        try {
            File file = new File(file_full_path);
            // add() returns false when the path was already reserved, so a path counts as free
            // only if it is both absent on disk and newly reserved in this call.
            if (!file.exists() && sReservedPaths.add(file_full_path))
                return file_full_path;

            int filenum = 1;

            while (true) {
                // Example: if "a.txt" is taken, the loop tries "a1.txt", "a2.txt" and so on.
                // "README" becomes "README1". ".bashrc" has its dot at index 0, so it is treated
                // as having no extension and becomes ".bashrc1".
                int index = file_name.lastIndexOf(".");
                if (index > 0) {
                    String suffix = file_name.substring(index);
                    if (suffix != null) {
                        String prefix = file_name.substring(0, file_name.lastIndexOf("."));
                        file_full_path = FileUtil.getDownloadDir() + "/"
                                + prefix + filenum + suffix;
                        file = new File(file_full_path);
                        if (!file.exists() && sReservedPaths.add(file_full_path))
                            break;
                    } else {
                        file_full_path = FileUtil.getDownloadDir() + "/"
                                + file_name + filenum;
                        file = new File(file_full_path);
                        if (!file.exists() && sReservedPaths.add(file_full_path))
                            break;
                    }
                } else {
                    file_full_path = FileUtil.getDownloadDir() + "/"
                            + file_name + filenum;
                    file = new File(file_full_path);
                    if (!file.exists() && sReservedPaths.add(file_full_path))
                        break;
                }

                filenum++;
            }
        } catch (Exception e) {
        }
        // If an exception is thrown, the last path built is returned even though it may not have
        // been checked.
        return file_full_path;
    }

    /**
     * Off Wi-Fi, only files larger than 1048576 bytes (1 MiB) need confirmation; smaller files and
     * all files on Wi-Fi start at once.
     */
    public static void doDownLoad(final Context context, final DownloadBean bean) {
        if (SystemUtility.isWifiWorking(context)) {
            doRealDownLoad(context, bean);
        } else if (bean.file_size > 1024 * 1024) {
            doDownloadWithCheck(context, bean);
        } else {
            doRealDownLoad(context, bean);
        }
    }

    private static void doDownloadWithCheck(final Context context, final DownloadBean bean) {
        // Shows a mobile-data warning with cancel and continue buttons. Only continue starts the
        // download; cancel does nothing.
        ConfirmDialog dialog = new ConfirmDialog(context, "流量提醒",
                "当前处于非WIFI环境下，继续下载将会产生手机流量。", "取消", "继续");
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirmListener() {
                doRealDownLoad(context, bean);
            }

            @Override
            public void onCancelListener() {
            }
        });
        dialog.show();
    }

    private static void doRealDownLoad(Context context, DownloadBean bean) {

        DownloadBean tmp;

        // Type 1 (message) records are keyed by message id and unsent sequence, and all other
        // records by URL.
        if (bean.type == 1)
            tmp = DownloadDao.getDownloadBean(context, bean.msg_id, bean.msg_unsent_seq);
        else
            tmp = DownloadDao.getDownloadBean(context, bean.url);

        // A new record is saved with status DOWNLOAD_UNDONE and a freshly reserved path, so it
        // carries on into the start logic below.
        if (tmp == null)
            tmp = initDownloadBean(context, bean);

        // A record already in DOWNLOAD_START only re-notifies listeners, so a repeated request
        // does not start a second transfer.
        if (tmp.status == DownloadBean.DOWNLOAD_START) {
            FileTask.notifyStart(tmp);
            return;
        }

        // The status is stored before the transfer is dispatched, so a repeat request made during
        // the transfer hits the early return above.
        DownloadDao.updateDownloadStatus(context, bean.url, DownloadBean.DOWNLOAD_START);
        FileTask.notifyStart(tmp);

        if (bean.type == 1)
            doOSSDownLoad(tmp);
        else
            doHTTPDownLoad(context, tmp);
    }

    private static void doHTTPDownLoad(Context context, DownloadBean bean) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("DOWNLOAD_BEAN", bean);
        context.startService(intent);
    }

    private static void doOSSDownLoad(DownloadBean bean) {
        // The bean is read only for its ids, URL, target path and size; the result code is checked
        // below.
        int ret = PBInferface.GetFileThroughAliyun(bean.msg_from_uid, bean.session_id, bean.two_man_session_id,
                bean.msg_id, bean.msg_unsent_seq,
                bean.url,
                bean.file_full_path,
                bean.file_size);

        // A nonzero result is stored and notified as a pause, so a later request starts it again.
        if (ret != 0) {
            DownloadDao.updateDownloadStatus(App.gContext, bean.url, DownloadBean.DOWNLOAD_PAUSE);
            FileTask.notifyPause(bean);
        }
    }

    private static DownloadBean initDownloadBean(Context context, DownloadBean bean) {

        DownloadBean tmp = new DownloadBean();
        tmp.session_id = bean.session_id;
        tmp.two_man_session_id = bean.two_man_session_id;
        tmp.msg_from_uid = bean.msg_from_uid;
        tmp.msg_id = bean.msg_id;
        tmp.msg_unsent_seq = bean.msg_unsent_seq;
        tmp.url = bean.url;
        tmp.file_name = bean.file_name;
        // The path comes from the file name alone, so the incoming bean's file_full_path is
        // ignored.
        tmp.file_full_path = getDownloadFullFileName(bean.file_name);
        tmp.type = bean.type;
        tmp.current_size = 0;
        tmp.file_size = bean.file_size;
        tmp.status = DownloadBean.DOWNLOAD_UNDONE;
        tmp.download_date = System.currentTimeMillis();
        DownloadDao.add(context, tmp);
        return tmp;
    }

    public static DownloadBean toDownloadBean(Context context, String url, String file_name) {
        // An existing record is returned as stored, including its status and path.
        DownloadBean from_db = DownloadDao.getDownloadBean(context, url);

        if (from_db != null) {
            return from_db;
        } else {
            DownloadBean bean = new DownloadBean();

            bean.session_id = 0;
            bean.two_man_session_id = 0;
            bean.msg_from_uid = 0;
            bean.msg_id = 0;
            bean.msg_unsent_seq = 0;
            bean.url = url;
            bean.file_name = file_name;
            // The path stays null here; initDownloadBean assigns one only when doRealDownLoad
            // finds no stored record for this URL.
            bean.file_full_path = null;
            bean.type = 2;
            bean.current_size = 0;
            bean.file_size = 0;
            bean.status = DownloadBean.DOWNLOAD_UNDONE;
            bean.download_date = System.currentTimeMillis();

            return bean;
        }
    }

    public static DownloadBean toDownloadBean(MessageData msg) {

        if (msg == null)
            return null;


        MessageContent msgContent = null;
        // Only the first content item is used; with no items, the URL, name and path stay unset
        // and file_size is 0.
        if (msg.msg_content_list != null && msg.msg_content_list.size() > 0)
            msgContent = msg.msg_content_list.get(0);

        DownloadBean bean = new DownloadBean();
        bean.session_id = msg.session_id;
        bean.two_man_session_id = msg.two_man_session_id;
        bean.msg_from_uid = msg.msg_from_uid;
        bean.msg_id = msg.msg_id;
        bean.msg_unsent_seq = msg.msg_unsent_seq;

        if (msgContent != null) {
            try {
                // The message content bytes are decoded as UTF-8 to give the URL; if decoding
                // fails, url stays unset.
                bean.url = new String(msgContent.message_content, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            bean.file_name = msgContent.original_file_name;
            bean.file_full_path = msgContent.original_file_full_path;
        }

        bean.type = 1;
        bean.current_size = 0;
        bean.file_size = msgContent != null ? msgContent.file_size : 0;
        bean.progress = msg.progress;

        // if_download is 0 only when the cached file exists and sending_status is 1, 2 or 3. For
        // example, status 2 with a cached file gives 0, while status 5 gives 1 even if the file is
        // cached.
        if (bean.file_full_path != null && FileUtil.isInFileCache(bean.file_full_path) && (msg.sending_status == 1 || msg.sending_status == 2 || msg.sending_status == 3)) {
            bean.if_download = 0;
        } else
            bean.if_download = 1;
        // sending_status 4 and 1 map to START, 5 and 2 to PAUSE, and 6 and 3 to SUCCESS. Any other
        // value, including 0, maps to UNDONE.
        if (msg.sending_status == 4 || msg.sending_status == 1)
            bean.status = DownloadBean.DOWNLOAD_START;
        else if (msg.sending_status == 5 || msg.sending_status == 2)
            bean.status = DownloadBean.DOWNLOAD_PAUSE;
        else if (msg.sending_status == 6 || msg.sending_status == 3)
            bean.status = DownloadBean.DOWNLOAD_SUCCESS;
        else if (msg.sending_status == 0)
            bean.status = DownloadBean.DOWNLOAD_UNDONE;
        else
            bean.status = DownloadBean.DOWNLOAD_UNDONE;

        bean.download_date = System.currentTimeMillis();

        return bean;
    }
}
