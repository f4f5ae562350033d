/*
 * Binds decoded image files to ImageViews, checking a per-instance hard cache and then a shared
 * soft-reference cache before starting a background task. The static gUrlTastMap lets one task per
 * url serve several views; each waiting view shows a placeholder drawable that records its url and
 * task. A finished task caches the bitmap and sets it only on views whose placeholder still names
 * that url, so recycled cells skip stale images. mIsStoped pauses new loads and keeps results from
 * being shown.
 */
package android.apps.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zaldalio.gzk.util.BitmapUtils;
import com.zaldalio.gzk.util.LifoAsyncTask;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 图片加载
 */
public class ImageDownloader {

    /**内存缓存大小*/
	private static final int HARD_CACHE_CAPACITY = 30;
	/** 动画渐变时间*/
	private static final int FADE_IN_TIME = 50;
	/** 保存软引用集合*/
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache = 
		new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY);
	/** url 对应的loader实例*/
	private final static Map<String, BitmapDownloaderTask> gUrlTastMap = new ConcurrentHashMap<String, BitmapDownloaderTask>();
    /** 保存硬引用集合*/
	private HashMap<String, Bitmap> mHardBitmapCache;

	/**
	 * Held as the application context; its resources back the placeholder and fade drawables, and
	 * it is passed to decoding.
	 */
	private Context mContext;
    ///< 图片加载锁
	private boolean mIsStoped = false;
	/**
	 * When true, results fade in from transparent over FADE_IN_TIME, 50 ms.
	 */
	private boolean mIsAnim = true;
	/** 实例化缩略图存储器*/
	private boolean mIsThumb = false;
    /** 默认图片*/
	private BitmapDrawable mDefaultDrawable = null;

    /**
     * This constructor leaves mDefaultDrawable null, so forceDownload uses a plain color placeholder.
     */
    public ImageDownloader(Context context) {
        mContext = context.getApplicationContext();
        createHardBitmapCache(HARD_CACHE_CAPACITY);
    }

	@SuppressWarnings("deprecation")
	public ImageDownloader(Context context, int defIconId) {
		mContext = context.getApplicationContext();
		try {
			// An OutOfMemoryError here leaves mDefaultDrawable null, so placeholders fall back to
			// the white color drawable; a resource that is not a BitmapDrawable throws
			// ClassCastException.
			mDefaultDrawable = (BitmapDrawable) context.getResources().getDrawable(defIconId);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
        createHardBitmapCache(HARD_CACHE_CAPACITY);
	}

	@SuppressWarnings("deprecation")
	public ImageDownloader(Context context, int defIconId, int hatdCacheSize) {
		mContext = context.getApplicationContext();
		try {
			mDefaultDrawable = (BitmapDrawable) context.getResources().getDrawable(defIconId);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
        // hatdCacheSize is how many bitmaps this instance holds strongly before the eldest spills
        // to the soft cache.
        createHardBitmapCache(hatdCacheSize);
	}

	/**
	 * 创建硬引用 对应数据大小
	 */
	private void createHardBitmapCache(final int cacheSize){
        // Insertion order (accessOrder false); getBitmapFromCache removes and re-puts each hit so
        // the map still evicts the least recently used key.
        mHardBitmapCache = new LinkedHashMap<String, Bitmap>(cacheSize, 0.75f, false) {
			private static final long serialVersionUID = -3326197558636786524L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				// Once the size exceeds the capacity (e.g. the 31st put at 30), the oldest entry
				// is moved to the shared soft cache (except in thumbnail mode) instead of being dropped outright.
				if (size() > cacheSize) {
					// In thumbnail mode evicted bitmaps are just dropped.
					if (!mIsThumb) {
						sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));	
					}
					return true;
				}
				return false;
			}

		};
    }

    /**
     * 加载图片 先从缓存中取,没有则加载*/
	public void loadBitmap(String url,final int width,final int height, final ImageView bitmapView) {
        // fileType is always 0 here, so keys read "0:" followed by the url; on a hit any task
        // still registered for the url is cancelled before the bitmap is set.
        Bitmap bitmap = getBitmapFromCache(0, url);
        // A null url or stopped state shows mDefaultDrawable, which may be null, and starts
        // nothing.
        if (bitmap == null) {
        	// 缓存中没有图片,进行加载
        	if (mIsStoped || url==null) {
        		// 当前处于停止加载状态则不进行图片加载及绑定,显示默认图片
        		bitmapView.setImageDrawable(mDefaultDrawable);
        		return;
        	} else {
        		// An empty url still reaches here and is handled by forceDownload.
        		forceDownload(0, 0, url,width,height, bitmapView);
        	}
        } else {
        	// 缓存中有图片直接绑定
        	// 取消旧的绑定关系
            cancelPotentialDownload(url, bitmapView);
            // 设置新的图片
            bitmapView.setImageBitmap(bitmap);
        }
    }

    /**
     * 设置是否停止加载标志*/
    public void setLoadStoped(boolean stoped){
    	// Tasks that reach doInBackground while this is true return null, and finished bitmaps are
    	// not set on views.
    	mIsStoped = stoped;
    }

    /**
     * 设置显示图片时是否执行渐变动画
     * @param isAnim	动画是否执行
     */
    public void setIsAnim(boolean isAnim){
    	mIsAnim = isAnim;
    }

    /**
     * 强制加载图片，同时将加载好的图片存入缓存。
     * @param fileType   资源类型
     * @param uid        所属对象的id
     * @param url        资源的地址
     * @param width      目标宽度
     * @param height     目标高度
     * @param bitmapView 需要进行更新显示的ImageView
     */
    private void forceDownload( int fileType, int uid ,String url,int width,int height, ImageView bitmapView) {
	    // Null or empty url shows the default drawable and starts no task.
	    if(TextUtils.isEmpty(url)){
	        bitmapView.setImageDrawable(mDefaultDrawable);
	        return;
		}
        boolean isNeedRuning = false;
        String curImageUrl = getBitmapUrl(bitmapView);
        // The view is switching urls: it is detached from its old task so that task will not set
        // it later.
        if (curImageUrl!=null&&!curImageUrl.equals(url)) {
        	BitmapDownloaderTask task = gUrlTastMap.get(curImageUrl);
			if(task != null) {
				task.removeImageView(bitmapView);
			}
		}
        BitmapDownloaderTask task = gUrlTastMap.get(url);
        // A live task for the url is joined; otherwise the view's old task is cancelled only if it
        // serves no view any more, then a new task is made.
        if(task==null || task.isCancelled()) {
        	isNeedRuning = true;
        	task = getTask(bitmapView);
            if (task != null && task.mImageViewList.isEmpty()) {
                task.cancel(true);
            }
            // 在execute之前构造并登记任务
            task = new BitmapDownloaderTask(fileType, uid,width,height);
            // Registered before execute so a second request for the same url joins this task
            // instead of starting another.
            gUrlTastMap.put(url, task);
        }

        task.addImageView(bitmapView);
        // The placeholder records the url and task on the view. setAllImageBitmap later uses the
        // url to check the binding; without mDefaultDrawable a plain color placeholder is used.
        Drawable downloadedDrawable = mDefaultDrawable != null
                ? new DownloadedBitmapDrawable(mContext.getResources(), mDefaultDrawable, url, task)
                : new DownloadedColorDrawable(url, task);
        bitmapView.setImageDrawable(downloadedDrawable);
        if(isNeedRuning) {
            // Only a newly made task is executed; a joined task just gains the view.
            task.execute(url);
        }
    }
    
    /**
     * 加载任务，加载成功后会更新所有对应url的ImageView
     */
    class BitmapDownloaderTask extends LifoAsyncTask<String, Void, Bitmap> {
        /**
         * Set in doInBackground; later used as the map key for removal and to match views.
         */
        public String mUrl;
        /**
         * Weak references, so a queued task does not keep dropped views alive; addImageView keeps
         * each view listed at most once.
         */
        private final List<WeakReference<ImageView>> mImageViewList = new ArrayList<WeakReference<ImageView>>();
      private int mWidth;
      private int mHeight;
        /** 文件类型*/
        private int mFileType;
        /** 所属对象ID*/
        private int mUid;
        
        public BitmapDownloaderTask(int fileType, int uid,int width,int height) {
        	mWidth  = width;
        	mHeight = height;
        	this.mFileType = fileType;
            this.mUid = uid;
        }
        
        public void addImageView(ImageView vi) {
        	if(vi == null || contains(vi, false)) {
        		return;
        	}
			WeakReference<ImageView> refImageView = new WeakReference<ImageView>(vi);
			mImageViewList.add(refImageView);
		}

        /**
         * Compares by identity and stops at the first match; entries whose view was collected
         * never match and stay listed.
         */
        private boolean contains(ImageView vi, boolean removeIfContained) {
        	int size = mImageViewList.size();
			for(int i = 0; i < size; i++) {
				if(mImageViewList.get(i).get() == vi) {
					if(removeIfContained) {
						mImageViewList.remove(i);
					}
					return true;
				}
			}
			return false;
        }

        public void removeImageView(ImageView vi) {
        	contains(vi, true);
        }

        @Override
        protected Bitmap doInBackground(String... params) {

        	// 降低线程的优先级别
        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        	mUrl = params[0];
        	// Paused or cancelled before decoding returns null, which onPostExecute ignores.
        	if(mIsStoped|| isCancelled()) {
        		return null;
        	}
            // 解码图片
            Bitmap bitmap = downloadBitmap(mFileType, mUid, mUrl,mWidth,mHeight);
            return bitmap;
        }

        @Override
        protected void onCancelled() {
        	super.onCancelled();
			// Frees the url so the next request starts a new task.
			if(gUrlTastMap != null && mUrl != null) {
				gUrlTastMap.remove(mUrl);
			}
        }
        
        @Override
        protected void onCancelled(Bitmap result) {
        	super.onCancelled(result);
			// Same clean-up as the no-argument variant.
			if(gUrlTastMap != null && mUrl != null) {
				gUrlTastMap.remove(mUrl);
			}
        }
        
        @Override
        protected void onPostExecute(Bitmap bitmap) {
        	// Entry removed first, so later requests for this url start fresh or hit the cache.
        	gUrlTastMap.remove(mUrl);
        	// 任务已取消则不显示
        	if (isCancelled()) {
        		// A cancelled task's bitmap is neither cached nor shown.
        		bitmap = null;
        	}

            // 将图片存入缓存
            if (bitmap != null) {
                addBitmapToCache(mFileType, mUrl, bitmap);
                setAllImageBitmap(bitmap);
            }
        }

        private void setAllImageBitmap(Bitmap bitmap) {
        	int size = mImageViewList.size();
			for(int i = 0; i < size; i++) {
				ImageView iv = mImageViewList.get(i).get();
				String curImageUrl = getBitmapUrl(iv);
				// A view now showing a loaded bitmap yields a null url and one rebound elsewhere
				// yields another url; both are skipped.
				if(iv != null && curImageUrl != null && curImageUrl.endsWith(mUrl)) {
					setImageBitmap(mContext, iv, bitmap);
				}
			}
			// Delivery ends the task's hold on every view.
			mImageViewList.clear();
        }
    }

    /**
     * 给ImageView设置图片，可带渐变动画
     * @param context
     * @param vi
     * @param bitmap
     */
    private void setImageBitmap(Context context, ImageView vi, Bitmap bitmap) {
   	 // Recycled bitmaps and the stopped state leave the view with whatever it shows.
   	 if(bitmap != null && !bitmap.isRecycled() && !mIsStoped) {
   		 if(mIsAnim){
   			ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
  			TransitionDrawable td = new TransitionDrawable(
  					new Drawable[] { cd,new BitmapDrawable(context.getResources(), bitmap) });
  	       vi.setImageDrawable(td);
  	       td.startTransition(FADE_IN_TIME);
   		 }else{
   	       vi.setImageBitmap(bitmap);
   		 }
       }
    }

    /**
     * 加载图片
     * @param fileType    资源类型
     * @param UID        资源所属对象ID
     * @param urlString  图片地址
     * @param width      目标宽度
     * @param height     目标高度
     * @return 成功则返回解码的bitmap，失败则返回null。
     */
    private Bitmap downloadBitmap(int fileType, int UID, String urlString ,final int width,final int height) {
    	// Decoding goes to the imported BitmapUtils.decodeFile with the target size; null means
    	// failure.
    	return BitmapUtils.decodeFile(mContext, urlString,width,height);
    }

    private void addBitmapToCache(int fileType, String url, Bitmap bitmap) {
		// Same key format as getBitmapFromCache: fileType 0 and url "/a.jpg" give "0:/a.jpg".
		String key = fileType + ":" + url;
		if (bitmap != null) {
			// Locked on the map like lookups; this put may evict the eldest entry into the soft
			// cache.
			synchronized (mHardBitmapCache) {
				mHardBitmapCache.put(key, bitmap);
			}		
			if(!mIsThumb){
				sSoftBitmapCache.put(key, new SoftReference<Bitmap>(bitmap));
			}
		}
	}
    
    /**
     * 获取ImageView当前绑定的url
     * @param vi
     * @return
     */
    private String getBitmapUrl(ImageView vi) {
		String url = null;
		if(vi != null) {
			// Only the two placeholder types carry a url; a loaded bitmap or empty view gives
			// null.
			Drawable drawable = vi.getDrawable();
			if(drawable instanceof DownloadedColorDrawable) {
				DownloadedColorDrawable downloadedDrawable = (DownloadedColorDrawable) drawable;
				url = downloadedDrawable.getBitmapUrl();
			} else if(drawable instanceof DownloadedBitmapDrawable) {
				DownloadedBitmapDrawable downloadedDrawable = (DownloadedBitmapDrawable) drawable;
				url = downloadedDrawable.getBitmapUrl();
			}
		}
    	return url;
    }

    /**
     * Same lookup for the task; null also when the weak reference was cleared.
     */
    private BitmapDownloaderTask getTask(ImageView vi) {
		BitmapDownloaderTask task = null;
		if (vi != null) {
			Drawable drawable = vi.getDrawable();
			if (drawable instanceof DownloadedColorDrawable) {
				DownloadedColorDrawable downloadedDrawable = (DownloadedColorDrawable) drawable;
				task = downloadedDrawable.getTask();
			} else if (drawable instanceof DownloadedBitmapDrawable) {
				DownloadedBitmapDrawable downloadedDrawable = (DownloadedBitmapDrawable) drawable;
				task = downloadedDrawable.getTask();
			}
		}
		return task;
	}

    /**
     * 取消url对应的任务
     * @param url
     * @param vi
     * @return
     */
    private static boolean cancelPotentialDownload(String url, ImageView vi) {
		BitmapDownloaderTask bitmapDownloaderTask = null;
		if (url != null) {
			// Cancels the task registered for the url, if any; the result is true on every path.
			bitmapDownloaderTask = gUrlTastMap.get(url);
			if (bitmapDownloaderTask != null) {
				bitmapDownloaderTask.cancel(true);
			}
		}

		return true;
	}
    private Bitmap getBitmapFromCache(int fileType, String url) {
		// 首先尝试进行硬引用缓存查找
		if (url == null) {
			return null;
		}
		String key = fileType + ":" + url;
		synchronized (mHardBitmapCache) {
			// A hit moves the key to the newest end: with capacity 30 it becomes the last of the
			// 30 to be evicted.
			final Bitmap bitmap = mHardBitmapCache.get(key);
			if (bitmap != null) {
				mHardBitmapCache.remove(key);
				mHardBitmapCache.put(key, bitmap);
				return bitmap;
			}
		}
		// 如果硬引用中没找到，进行软引用缓存查找。
		if (key != null) {
			SoftReference<Bitmap> bitmapReference =
				sSoftBitmapCache.get(key);
			if (bitmapReference != null) {
				final Bitmap bitmap = bitmapReference.get();
				// A cleared reference drops its entry; soft hits are not copied back into the hard
				// cache.
				if (bitmap != null) {
					return bitmap;
				} else {
					sSoftBitmapCache.remove(key);
				}
			}
		}
        return null;
    }

    /**
     * 清除缓存中的图片，不包括没有下载成功的图片 
     */
    private void clearCache() {
    	// 清除硬引用缓存中的图片
    	// Recycled bitmaps leave the shared soft cache too, so no later loader is handed one.
    	for(Map.Entry<String, Bitmap> cached : mHardBitmapCache.entrySet()){
    		// Only keys in this instance's hard cache leave the shared soft cache; entries that
    		// were already evicted to it stay.
    		sSoftBitmapCache.remove(cached.getKey());
    		BitmapUtils.recycleBitmap(cached.getValue());
    	}
		mHardBitmapCache.clear();
    }

    /**
     * 清除硬引用缓存并释放默认图片
     */
    public  void clearAll() {
        clearCache();
        // Afterwards placeholders are the white color drawable and stopped loads set a null
        // drawable.
        mDefaultDrawable = null;
    }

	/** 清除所有缓存信息 */
	public static void clearSoftCache() {
		// Static, so it affects every instance; tasks lose their registration without being
		// cancelled.
		gUrlTastMap.clear();
		sSoftBitmapCache.clear();
	}

	/**
	 *  设置是否是缩略图存储器(不缓存到软引用中)
	 *  @param isThumb   true缩略图存储器
	 */
	 public void setIsThumb(boolean isThumb){
		 // Applies to later evictions and cache puts only.
		 mIsThumb = isThumb;
	 }

	/**
	 * 带有url和加载任务引用的占位图
	 */
	private static class DownloadedBitmapDrawable extends BitmapDrawable {
		/**
		 * Weak references to url and task; once cleared, getBitmapUrl and getTask return null and
		 * the view counts as unbound.
		 */
		private final WeakReference<BitmapDownloaderTask> taskReference;
		private final WeakReference<String> urlReference;

		public DownloadedBitmapDrawable(Resources res, BitmapDrawable drawable, String url, BitmapDownloaderTask task) {
			// Draws the default icon's bitmap, so the placeholder looks like mDefaultDrawable.
			super(res, drawable.getBitmap());

			urlReference = new WeakReference<String>(url);
			taskReference = new WeakReference<BitmapDownloaderTask>(task);
		}
		
		public String getBitmapUrl() {
			return urlReference.get();
		}

		public BitmapDownloaderTask getTask() {
			return taskReference.get();
		}
	}
	
	/**
	 * 带有url和加载任务引用的纯色占位图
	 */
	private static class DownloadedColorDrawable extends ColorDrawable {
		private final WeakReference<BitmapDownloaderTask> taskReference;
		private final WeakReference<String> urlReference;

		public DownloadedColorDrawable(String url, BitmapDownloaderTask task) {
			// White fill used when no default drawable exists.
			super(Color.WHITE);
			urlReference = new WeakReference<String>(url);
			taskReference = new WeakReference<BitmapDownloaderTask>(task);
		}
		
		public String getBitmapUrl() {
			return urlReference.get();
		}

		public BitmapDownloaderTask getTask() {
			return taskReference.get();
		}
	}

}
