/*
 * Collects a required stay reason plus optional photos and recorded videos. It uploads every
 * attachment file, then inserts a "tingliudian" record holding the current user, the location and
 * the returned file IDs. Photos and video thumbnails sit in two lists that back horizontal
 * thumbnail strips, and onActivityResult fills those lists from the camera, the video recorder and
 * the image viewer. Pressing upload validates the text and builds a SaveBean. sendImageAndSave
 * then uploads the files on a worker thread and records each server file ID in fileId2PathMap, and
 * save attaches those IDs on the UI thread. The screen cannot be dismissed by the back key or an
 * outside touch, so in this class it closes only after a successful save.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.zaldalio.gzk.adapter.ImageAdapter;
import com.zaldalio.gzk.bean.CurrentLocation;
import com.zaldalio.gzk.customer.CustomerImageActivity;
import com.zaldalio.gzk.customer.bean.SaveBean;
import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.BitmapUtils;
import com.zaldalio.gzk.util.ChatUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.HorizontalListView;
import com.zaldalio.gzk.widget.OptionListDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class StayReasonActivity extends Activity implements View.OnClickListener {

    EditText reason;

    private HorizontalListView listView;
    private ImageAdapter adapter;
    private HorizontalListView videoListView;
    private ImageAdapter videoAdapter;

    Button upload;

    /**
     * Maps each server file ID returned by uploadFile to the local path that was sent. It is
     * cleared at the start of every upload run and read by save to build the attachment JSON.
     */
    private Map<String, String> fileId2PathMap = new HashMap<String, String>();

    List<String> urlList = new CopyOnWriteArrayList<String>();
    /**
     * Holds the .jpg thumbnail path of each recorded video; the video itself is found by replacing
     * "jpg" with "mp4" in that path.
     */
    List<String> videoUrlList = new CopyOnWriteArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reason_stay);
        // Together with the empty onBackPressed, this keeps the screen from being dismissed before
        // the record is saved.
        setFinishOnTouchOutside(false);
        initView();
    }

    private void initView() {
        reason = (EditText) findViewById(R.id.reason);

        upload = (Button) findViewById(R.id.upload);

        listView = (HorizontalListView) findViewById(R.id.img_list);
        // Fresh lists are created here and handed to the adapters. Every later add, remove or
        // clear must go through these same instances for notifyDataSetChanged to show it.
        urlList = new CopyOnWriteArrayList<String>();
        adapter = new ImageAdapter(StayReasonActivity.this, urlList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    final int curPosition, long l) {
                // Opens the photo in the viewer with request code 1; if the viewer returns that
                // URL, onActivityResult removes it from the strip.
                startCustomerImageActivity(urlList.get(curPosition));
            }
        });

        videoListView = (HorizontalListView) findViewById(R.id.video_list);
        videoUrlList = new CopyOnWriteArrayList<String>();
        videoAdapter = new ImageAdapter(StayReasonActivity.this, videoUrlList);
        videoListView.setAdapter(videoAdapter);
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    final int curPosition, long l) {
                OptionListDialog dialog = new OptionListDialog();
                final ArrayList<String> items = new ArrayList<String>();
                items.add("删除视频");
                items.add("播放视频");
                dialog.createDialog(StayReasonActivity.this, items);
                dialog.setOnDialogClickListener(new OptionListDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Object object, int itemIndex) {
                        // Branches on the chosen label rather than on itemIndex, so the switch
                        // cases must match the strings added to items exactly.
                        String item = items.get(itemIndex);
                        final String url = videoUrlList.get(curPosition);
                        if (url == null) {
                            return;
                        }
                        switch (item) {
                            case "删除视频":
                                // Deleting removes both the thumbnail and the derived .mp4 from
                                // storage, not just the list entry.
                                videoUrlList.remove(url);
                                FileUtil.deleteFile(url);
                                FileUtil.deleteFile(url.replace("jpg", "mp4"));
                                videoAdapter.notifyDataSetChanged();
                                break;
                            case "播放视频":
                                Intent intent=new Intent(Intent.ACTION_VIEW);
                                Uri uri = Uri.fromFile(new File(url.replace("jpg", "mp4")));
                                intent.setDataAndType(uri, "video/*");
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }
                    }
                });
                dialog.show();
            }
        });

        findViewById(R.id.take_photo).setOnClickListener(this);
        findViewById(R.id.videoImg).setOnClickListener(this);
        findViewById(R.id.upload).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.take_photo:
                ChatUtil.takePhotoForCamera(StayReasonActivity.this);
                break;
            case R.id.videoImg:
                Intent intent = new Intent(this, VideoRecorderActivity.class);
                // The "from" extra carries the same value the viewer request below sends, naming
                // AddCoordinateActivity as the caller.
                intent.putExtra("from", "AddCoordinateActivity");
                // Request code 100 is matched in onActivityResult, which builds a thumbnail from
                // the returned video.
                startActivityForResult(intent, 100);
                break;
            case R.id.upload:
                upload();
                break;
            default:
                break;
        }
    }

    private void startCustomerImageActivity(String url) {
        Intent intent = new Intent(this,
                CustomerImageActivity.class);
        intent.putExtra("URL", url);
        // Request code 1 marks results from this viewer; onActivityResult treats a returned "URL"
        // extra as a photo to drop.
        intent.putExtra("FROM", "AddCoordinateActivity");
        startActivityForResult(intent, 1);
    }

    @Override
    public void onBackPressed() {
        // Back key is ignored
    }

    /**
     * Requires a non-empty reason while attachments stay optional. With none selected, the upload
     * loop sends nothing and save goes straight to inserting the record.
     */
    private void upload() {

        String reasonStr = reason.getText().toString();
        if (TextUtils.isEmpty(reasonStr)) {
            ToastUtil.showToast("请输入停留原因");
            return;
        }

        SaveBean bean = new SaveBean();
        bean.tableName = "tingliudian";
        bean.operate = "insert";
        JSONObject fieldObj = new JSONObject();
        try {
            fieldObj.put("user_id", GInfo.getInstance().uid);
            fieldObj.put("yuanyin", reasonStr);
            // Coordinates come from the static CurrentLocation fields, so the record carries the
            // last stored location rather than a fresh fix.
            fieldObj.put("longitude", CurrentLocation.longitude);
            fieldObj.put("latitude", CurrentLocation.latitude);
        } catch (Exception e) {
            LogUtil.doutTrack("===停留原因upload Exception=" + e.toString());
            e.printStackTrace();
        }

        bean.newFieldValue = fieldObj;
        sendImageAndSave(bean);
        LogUtil.doutTrack("===停留原因upload结束====");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.doutTrack("==requestCode="+requestCode+"，resultCode="+resultCode);
        // Cancelled or failed child activities are ignored, so extras are only read from an OK
        // result.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case ChatUtil.REQUEST_CODE_TAKE_PICTURE: // 拍照
                doTakePhoto();
                break;
            case 1: {
                String imageUrl = data.getStringExtra("URL");
                if (imageUrl != null) {
                    urlList.remove(imageUrl);
                    adapter.notifyDataSetChanged();
                }
            }
            break;
            case 100:
                String videoUrl = data.getStringExtra("url");
                // The thumbnail is written next to the video under the same name with mp4 replaced
                // by jpg. For example "/v/rec.mp4" gives "/v/rec.jpg", which becomes the strip
                // entry.
                Bitmap videoThum = AddCoordinateActivity.getVideoThumb(videoUrl);
                String videoImgUrl = videoUrl.replace("mp4", "jpg");
                BitmapUtils.bitmapToFile(videoThum, videoImgUrl);
                if (videoImgUrl != null) {
                    videoUrlList.add(videoImgUrl);
                    videoAdapter.notifyDataSetChanged();
                    // Scrolls to the end so the new thumbnail shows, but only once a child exists
                    // to measure. With items 120 px wide and 3 entries, the strip scrolls to 360.
                    if (videoListView.getChildCount() > 0) {
                        int itemWidth = videoListView.getChildAt(0).getMeasuredWidth();
                        int w_scroll = itemWidth * videoUrlList.size();
                        videoListView.scrollTo(w_scroll);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void doTakePhoto() {
        // The random UUID key keeps each photo distinct in the HTTP cache even though the camera
        // always writes to the same ChatUtil.PHOTO_TAKE_PATH.
        String url = "http://" + UUID.randomUUID().toString();
        copyFile(ChatUtil.PHOTO_TAKE_PATH, url);
        urlList.add(url);
        adapter.notifyDataSetChanged();
        if (listView.getChildCount() > 0) {
            int itemWidth = listView.getChildAt(0).getMeasuredWidth();
            int w_scroll = itemWidth * urlList.size();
            listView.scrollTo(w_scroll);
        }
    }

    private void copyFile(String from, String to) {
        String desFile = FileUtil.getHttpCachePath(to);

        FileUtil.copyAFile(from, desFile);
        // Removing the camera output after copying leaves PHOTO_TAKE_PATH empty for the next shot.
        FileUtil.deleteFile(from);
    }


    /**
     * Compresses the cached copy and returns the compressed file's path inside the image folder.
     * The uncompressed copy is kept until the record is saved.
     */
    private String getCompressFile(String url) {
        String httpUrlPath = FileUtil.getHttpCachePath(url);
        String compressFile = FileUtil.compressFile(httpUrlPath, 4);
        // The name returned by FileUtil.compressFile is resolved against the image folder, so the
        // upload sends the compressed copy rather than the cached original.
        String filePath = FileUtil.getImageFolder() + compressFile;
        return filePath;
    }

    private boolean sendImageAndSave(final SaveBean bean) {
        // The progress dialog stays up across both phases and is cleared only on upload failure
        // here or when save's request finishes.
        ProgressDialog.getInstance(StayReasonActivity.this).show("正在上传文件..");
        LogUtil.doutTrack("===停留原因上传图片====");
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Clearing first keeps file IDs from an earlier failed attempt out of this run's
                // attachments.
                fileId2PathMap.clear();

                List<String> pathList = new ArrayList<String>();
                pathList.addAll(urlList);
                pathList.addAll(videoUrlList);

                boolean ret = true;
                // Images come first in pathList, so an index below urlList.size() is a photo. With
                // 2 photos and 1 video, indexes 0 and 1 are compressed and sent, and index 2 sends
                // the .mp4 behind its thumbnail.
                for (int i = 0; i < pathList.size(); i++) {
                    String url = pathList.get(i);
                    if (i < urlList.size()) {
                        String httpUrlPath = getCompressFile(url);
                        ret = sendImage(httpUrlPath);
                    } else {
                        ret = sendImage(url.replace("jpg", "mp4"));
                    }
                    // The first failed upload stops the loop, and the record is then not saved at
                    // all.
                    if (ret == false) {
                        LogUtil.doutTrack("=====上传失败url=" + url);
                        break;
                    }
                }
                final boolean finalRet = ret;
                // save touches views and shows dialogs, so the outcome is handed back to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalRet) {
                            LogUtil.doutTrack("图片视频都上传成功");
                            // Uploaded files stay in the lists until the record save succeeds.
                            save(bean);
                        } else {
                            ProgressDialog.clearAll();
                            ToastUtil.showToast("上传照片视频失败");
                        }
                    }
                });

            }
        }).start();


        // The actual outcome is delivered later on the UI thread; this value is returned as soon
        // as the worker thread is started.
        return false;
    }

    private boolean sendImage(String httpUrlPath) {
        // 发送前用fileid, 后面这个fileid换成对应字段
        Uri uri = Uri.fromFile(new File(httpUrlPath));
        // A null file ID means the upload failed; on success the server ID is paired with the sent
        // path so save can name the file.
        String fileId = RequestPostHelper.uploadFile(StayReasonActivity.this, uri);
        if (fileId == null) {
            return false;
        }
        fileId2PathMap.put(fileId, httpUrlPath);
        return true;
    }

    private void save(SaveBean bean) {

        // With no uploaded files, attachValue stays unset and the record is saved without
        // attachment fields.
        if (fileId2PathMap != null && fileId2PathMap.size() > 0) {
            JSONObject json = new JSONObject();
            try {
                JSONObject imgjson = new JSONObject();
                JSONObject videojson = new JSONObject();
                Iterator it = fileId2PathMap.keySet().iterator();
                while (it.hasNext()) {
                    String fileId = (String) it.next();
                    String path = fileId2PathMap.get(fileId);
                    // The extension picks the group. Video paths keep their file name, while
                    // compressed image paths get ".jpg" appended, so a path ending "/img/ab12" is
                    // listed as "ab12.jpg" under its file ID.
                    if (path.endsWith(".mp4")) {
                        videojson.put(fileId, new File(path).getName());
                    } else {
                        imgjson.put(fileId, new File(path).getName() + ".jpg");
                    }
                }
                json.put("tingliudianzhaopianfujian", imgjson);
                json.put("tingliudianshipinfujian", videojson);
            } catch (Exception e) {

            }
            bean.attachValue = json;
        }

        ProgressDialog.getInstance(StayReasonActivity.this).show("正在上传数据..");
        RequestPostHelper.saveTableContent(StayReasonActivity.this, bean, new ServerClient.ExcuteFinish() {

            @Override
            public void onFinished(Object object) {
                ProgressDialog.clearAll();
                JSONObject json = (JSONObject) object;
                if (json != null) {
                    try {
                        int errCode = json.getInt("errCode");
                        // Only errCode 0 with a returned newPrimaryKeyValue counts as success.
                        // errCode 0 without that key returns silently, with the dialog already
                        // closed.
                        if (errCode == 0) {
                            JSONObject newObj = json
                                    .optJSONObject("newPrimaryKeyValue"); // 新增成功的主键值
                            if (newObj == null) {
                                return;
                            }
                            ToastUtil.showToast("上传成功");
                            // Deletes the uncompressed cached photos, then clears both lists and
                            // App.recentLatLangList before closing the screen.
                            for (String url : urlList) {
                                FileUtil.deleteFile(FileUtil.getHttpCachePath(url));
                            }
                            urlList.clear();
                            videoUrlList.clear();
                            App.recentLatLangList.clear();
                            // 上传成功后回到页面
                            finish();

                        } else {
                            // 可以提示错误
                            String errMsg = json.optString("errMsg");
                            // Shows the server's errMsg when present, otherwise a generic failure
                            // toast; the lists are kept, so pressing upload again retries
                            // everything.
                            if (!TextUtils.isEmpty(errMsg)) {
                                ToastUtil.showToast(errMsg);
                            } else {
                                ToastUtil.showToast("上传失败");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed() {
                // A failed request also keeps all selections, so a retry re-uploads every file.
                ProgressDialog.clearAll();
                ToastUtil.showToast("上传失败");
            }
        });

    }
}
