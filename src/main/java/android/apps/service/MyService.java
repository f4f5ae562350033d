package android.apps.service;

import android.app.Service;
import android.apps.bean.PhotoUpImageBucket;
import android.apps.bean.PhotoUpImageItem;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片服务: indexes the device's image albums in the background, so the album list can be shown as
 * soon as the picker opens. Stops itself when the scan is done.
 */
public class MyService extends Service {

    /**
     * Albums found by the last scan, or null before the first one.
     */
    public static volatile List<PhotoUpImageBucket> sBuckets;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sBuckets = queryBuckets(getApplicationContext());
                } catch (SecurityException e) {
                    // Storage permission is not granted yet; the picker asks for it and scans then.
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * Groups the images of MediaStore by album, newest first, in the order their newest image
     * comes.
     */
    public static List<PhotoUpImageBucket> queryBuckets(Context context) {
        Map<String, PhotoUpImageBucket> buckets = new LinkedHashMap<String, PhotoUpImageBucket>();
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null) {
                    continue;
                }
                String bucketId = cursor.getString(1);
                PhotoUpImageBucket bucket = buckets.get(bucketId);
                if (bucket == null) {
                    bucket = new PhotoUpImageBucket(cursor.getString(2));
                    buckets.put(bucketId, bucket);
                }
                bucket.getImageList().add(new PhotoUpImageItem(path));
            }
            cursor.close();
        }
        return new ArrayList<PhotoUpImageBucket>(buckets.values());
    }
}
