package com.zaldalio.gzk.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.pb.PBInferface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioDownloader
{
    /**
     * This map is static, so it is shared by every instance. It holds one running task per url, so
     * views that ask for the same file share one download.
     */
    private static final Map<String, BitmapDownloaderTask> gUrlTastMap =
        new ConcurrentHashMap<String, BitmapDownloaderTask>();
    
    private Context       mContext;
    private boolean       mIsStoped       = false;
    private BitmapDrawable mLeftDefaultDrawable = null;
    private BitmapDrawable mRightDefaultDrawable = null;
    private BitmapDrawable mLeftDrawable = null;
    private BitmapDrawable mRightDrawable = null;
    private int mSessionId = 0, mTwoManSessionId = 0;
    
    /**
     * construct function
     *@method AudioDownloader
     *@param context  the context of caller
     *@param sessid  session id
     *@param twomanid  two-man session id
     */
    public AudioDownloader(Context context, int sessid, int twomanid)
    {
        // Only the application context is kept, so this object does not hold an Activity alive.
        mContext = context.getApplicationContext();
        
        try {
            mLeftDefaultDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.left_sound_unload);
            mLeftDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.left_sound_play_3);
            mRightDefaultDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.right_sound_unload);
            mRightDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.right_sound_play_3);
        }
        catch (OutOfMemoryError e) 
        {
            System.gc();
        }
        
        mSessionId = sessid;
        mTwoManSessionId = twomanid;
    }
    
    /**
     * Shows the audio icon on the provided ImageView. If the audio file is already in the
     * cache the loaded icon is set immediately, otherwise the file is downloaded asynchronously.
     *
     * @param uid User id
     * @param cachedFileName The name of the audio file.
     * @param direction 0 for the right side icon, otherwise the left side icon.
     * @param imageView The ImageView to bind the icon to.
     */
    public void loadAudio(int uid, String cachedFileName, int direction, ImageView imageView)
    {
        if (FileUtil.isInFileCache(FileUtil.getAudioRecordDir() 
            + "/" + cachedFileName))
        {
            this.setImageBitmap(direction, imageView);
        }
        else
        {
            forceDownload(uid, cachedFileName, direction, imageView);
        }
    }
    
    /**
     * Set loading is aborted or not 
     * @method setLoadStoped
     * @param  IsStoped aborted or not
     * @return void
     */
    public void setLoadStoped(boolean IsStoped)
    {
        // The flag is read only at the start of doInBackground; downloads already in progress are
        // not interrupted.
        this.mIsStoped = IsStoped;
    }

    /**
     * Starts the download of the audio file, reusing a running task for the same url.
     *@method  forceDownload
     *@param   uid    User id
     *@param   url
     *@param   direction
     *@param   imageView
     *@return  void
     */
    private void forceDownload(int uid, String url, int direction, ImageView imageView) 
    {
        // State sanity: url is guaranteed to never be empty in DownloadedDrawable and 
        // cache keys.
        if (TextUtils.isEmpty(url))
        {
            setDefaultImageDrawable(direction, imageView);
            return;
        }

        // If the view was showing another url's placeholder, it is detached from that task.
        // Otherwise that download's completion could overwrite this view's icon.
        String oldUrl = getBitmapUrl(imageView);
        if (oldUrl != null && !oldUrl.equals(url))
        // This imageView is being used by other task, now that is
        // a new task(url is a new)
        {
            BitmapDownloaderTask oldTask = gUrlTastMap.get(oldUrl);
            if (oldTask != null)
            {
                oldTask.removeImageView(imageView);
            }
        }

        BitmapDownloaderTask task;
        boolean newTask = false;
        task = gUrlTastMap.get(url);
        // A running task for this url is reused. If there is none, or it is cancelled, the task
        // that this view's placeholder still points to is cancelled when no other view waits on
        // it, and a new one is registered under the url.
        if (task == null || task.isCancelled())
        {
            task = getTask(imageView);
            if ( task != null)
            {
                task.removeImageView(imageView);
                if (!task.hasLiveImageView())
                {
                    task.cancel(true);
                }
            }
            task = new BitmapDownloaderTask(uid, direction);
            gUrlTastMap.put(url, task);
            newTask = true;
        }
        
        task.addImageView(imageView);
        // The placeholder carries the url and task, so getBitmapUrl and getTask can recover them
        // from the view later.
        DownloadedBitmapDrawable dd = null;
        dd = new DownloadedBitmapDrawable(mContext.getResources(),
                getDefaultDrawable(direction), url, task);
        imageView.setImageDrawable(dd);
        
        // Only a newly created task is started, so a shared download runs once.
        if (newTask)
        {
            task.execute(url);
        }
    }
    
    /**
     *@method  setDefaultImageDrawable
     *@param   direction
     *@param   imageView
     *@return  void
     */
    private void setDefaultImageDrawable(int direction, ImageView imageView)
    {
        // Direction 0 selects the right-side icon; any other value selects the left-side icon.
        if(direction == 0)
        {
            imageView.setImageDrawable(mRightDefaultDrawable);
        }
        else
        {
            imageView.setImageDrawable(mLeftDefaultDrawable);
        }
    }
    
    /**
     *@method  getDefaultDrawable
     *@return  BitmapDrawable
     */
    private BitmapDrawable getDefaultDrawable(int direction)
    {
        BitmapDrawable drawable = null;
        if(direction == 0)
        {
            drawable = mRightDefaultDrawable;
        } 
        else
        {
            drawable = mLeftDefaultDrawable;
        }
        return drawable;
    }

    /**
     *@method  getBitmapUrl
     *@param   imageView
     *@return  String
     */
    private String getBitmapUrl(ImageView imageView)
    {
        if (imageView == null) 
            return null;
        
        String url = null;
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof DownloadedBitmapDrawable) 
        {
            DownloadedBitmapDrawable df = (DownloadedBitmapDrawable) drawable;
            url = df.getBitmapUrl();
        }
        return url;
    }

    /**
     *@method  getTask
     *@param   imageView
     *@return  BitmapDownloaderTask
     */
    private BitmapDownloaderTask getTask(ImageView imageView) 
    {
        if (imageView != null) 
        {
            BitmapDownloaderTask task = null;
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedBitmapDrawable) 
            {
                DownloadedBitmapDrawable df = (DownloadedBitmapDrawable) drawable;
                task =  df.getTask();
            }
            return task;
        }

        return null;
    }

    // BitmapDownloaderTask, to download the audio file.
    class BitmapDownloaderTask extends LifoAsyncTask<String, Void, Boolean> 
    {
        public String mUrl;
        private int mUid;
        private int mDirection;
        
        public BitmapDownloaderTask(int uid, int direction)
        {
            mUid = uid;
            mDirection = direction;
        }
        
        private final List<WeakReference<ImageView>> mImageViewList = new ArrayList<WeakReference<ImageView>>();

        public void addImageView(ImageView view) 
        {
            if (view == null)
                return;
            
            // Adding the same view twice is ignored.
            if (contains(view, false))
                return;
            
            WeakReference<ImageView> weakReference = 
                new WeakReference<ImageView>(view);
            mImageViewList.add(weakReference);
        }
        
        //是否已经包含了该ImageView
        private boolean contains(ImageView view, boolean bDel)
        {
            //是否包含
            boolean bContain = false;
            
            int size = mImageViewList.size();
            
            for (int i = 0; i < size; i++)
            {
                // Collected views read as null and never match a non-null view.
                ImageView IView = mImageViewList.get(i).get();
                
                if(IView == view)
                {
                    bContain = true;
                    
                    //从列表中移除该ImageView
                    if(bDel)
                        mImageViewList.remove(i);
                    
                    break;
                }
            }
            
            return bContain;
        }
        
        public void removeImageView(ImageView view)
        {
            contains(view, true);
        }

        private boolean hasLiveImageView()
        {
            for (WeakReference<ImageView> ref : mImageViewList)
            {
                if (ref.get() != null)
                    return true;
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(String... params) 
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            
            // mUrl is set only once the task runs. The null checks in onCancelled cover a cancel
            // that happens before this point.
            mUrl = params[0];
            
            // Skip the download if loading is stopped or the task is cancelled
            if (mIsStoped || isCancelled()) 
                return null;
            
            Boolean b = downloadBitmap(mUid, mUrl);
            
            return b;
        }
        
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            
            if (gUrlTastMap != null && mUrl != null)
                gUrlTastMap.remove(mUrl);
        }
        
        @Override
        protected void onCancelled(Boolean result)
        {
            super.onCancelled(result);
            
            if (gUrlTastMap != null && mUrl != null)
                gUrlTastMap.remove(mUrl);
        }

        @Override
        protected void onPostExecute(Boolean downResult) 
        {
            // The map entry is removed before the cancel check, so it is cleared on both paths.
            gUrlTastMap.remove(mUrl);
            
            if (isCancelled()) 
                return;

            if (Boolean.TRUE.equals(downResult))
            {
                setAllImageBitmap(mDirection);
            }
        }
        
        private void setAllImageBitmap(int direction)
        {            
            int size = mImageViewList.size();
            for (int i = 0; i < size; i++)
            {
                ImageView view = mImageViewList.get(i).get();
                
                String oldUrl = getBitmapUrl(view);
                
                // Only views whose placeholder still names this url are updated. A view rebound to
                // another file keeps its own state.
                if (view != null && oldUrl != null && oldUrl.endsWith(mUrl))
                {
                    setImageBitmap(direction, view);
                }
                
            }
            // The list is emptied once the download completes; a later request builds a fresh
            // task.
            mImageViewList.clear();
        }
    }
    
    private Boolean downloadBitmap(int uid, String url) 
    {
        // The Boolean result is passed to onPostExecute, and only TRUE updates the views.
        return PBInferface.AliyunDownloadFile(2, 
                mSessionId, mTwoManSessionId, uid, url, null, null);
    }

    // A fake Drawable that will be attached to the imageView while the download is in progress.
    static private class DownloadedBitmapDrawable extends BitmapDrawable 
    {
        /**
         * Both are weak references, so the getters can return null once the referents are
         * collected.
         */
        private final WeakReference<String>  urlReference;
        private final WeakReference<BitmapDownloaderTask> taskReference;

        public DownloadedBitmapDrawable(Resources res, BitmapDrawable bitmapDrawable, String url, BitmapDownloaderTask bitmapDownloaderTask) 
        {
            super(res, bitmapDrawable.getBitmap());
            urlReference = new WeakReference<String>(url);
            taskReference =
                new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public String getBitmapUrl()
        {
            return urlReference.get();
        }

        public BitmapDownloaderTask getTask() 
        {
            return taskReference.get();
        }
    }

    /**
     * Remove all reference
     *@method  clearAll
     *@return  void
     */
    public void clearAll() 
    {
        if (mLeftDefaultDrawable != null)
        {
            mLeftDefaultDrawable = null;
        }
        
        if (mRightDefaultDrawable != null)
        {
            mRightDefaultDrawable = null;
        }
        
        if (mLeftDrawable != null)
        {
            mLeftDrawable = null;
        }
        
        if (mRightDrawable != null)
        {
            mRightDrawable = null;
        }
    }
    
    private void setImageBitmap(int direction, ImageView imageView)
    {
        if(direction == 0)
        {
            imageView.setImageDrawable(mRightDrawable);
        }
        else
        {
            imageView.setImageDrawable(mLeftDrawable);
        }
    }
}
