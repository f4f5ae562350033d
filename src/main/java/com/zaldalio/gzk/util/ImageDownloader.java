/*
 * Loads bitmaps into ImageViews through a per-instance hard cache, a soft-reference cache shared
 * by all instances, and background tasks that decode from local files, HTTP streams or the
 * PBInferface download call. Each load first checks the caches under the key fileType:url. On a
 * miss, forceDownload gives the view a placeholder drawable that carries the URL and its task, and
 * one task per URL, tracked in the static gUrlTastMap, serves every view waiting on it. When a
 * task finishes, it caches the bitmap and sets it only on views whose placeholder still names its
 * URL.
 */
package com.zaldalio.gzk.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zaldalio.gzk.global.Constants;
import com.zaldalio.gzk.pb.PBInferface;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageDownloader {

	/**
	 * Duration in milliseconds of the fade from transparent to the loaded bitmap when mIsAnim is
	 * on.
	 */
	private static final int FADE_IN_TIME = 50;

	/**
	 * Default hard-cache size in entries; the soft cache starts with half of it, 10, as its
	 * initial capacity.
	 */
	private static final int HARD_CACHE_CAPACITY = 20;
	
	/**
	 * In-flight task per URL, shared by all instances; an entry leaves when its task completes or
	 * is cancelled, or through clearSoftCache.
	 */
	private static final Map<String, BitmapDownloaderTask> gUrlTastMap = new ConcurrentHashMap<String, BitmapDownloaderTask>();  

	/**
	 * Holds bitmaps demoted from any instance's hard cache and, unless mIsThumb is set, every
	 * newly cached bitmap; the collector may clear entries, which getBitmapFromCache then drops.
	 */
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);
	
	/**
	 * Bounded insertion-ordered map, guarded by synchronizing on itself in addBitmapToCache and
	 * getBitmapFromCache; see createHardBitmapCache.
	 */
	private HashMap<String, Bitmap> mHardBitmapCache;

	private Context mContext;
	
	/**
	 * Once true, loadBitmap shows the default, tasks that have not started return null, and
	 * setImageBitmap draws nothing.
	 */
	private boolean mIsStoped = false;

	private boolean mIsAnim = true;
	
	private boolean mIsThumb = false;
	
	/**
	 * Placeholder and fallback image; when it is null, pending views show a
	 * DownloadedColorDrawable instead.
	 */
	private BitmapDrawable mDefaultDrawable = null;
	
	/**
	 * Both session ids are only passed through to the PBInferface download call in downloadBitmap.
	 */
	private int mSessionId = 0; 
	
	private int mTwoManSessionId = 0;
	
	public ImageDownloader(Context context) {
		// Keeps the application context, so cached bitmaps and running tasks do not hold on to the
		// caller's Context.
		mContext = context.getApplicationContext();
		createHardBitmapCache(HARD_CACHE_CAPACITY);
	}
	
	public ImageDownloader(Context context, int resId) {
		mContext = context.getApplicationContext();
		
    	// The resource must be a bitmap, or the cast to BitmapDrawable fails; on OutOfMemoryError
    	// the default stays null and the colour placeholder is used.
    	try {
    		Resources resource = context.getResources();
    		mDefaultDrawable = (BitmapDrawable)resource.getDrawable(resId);
    	} catch (OutOfMemoryError e) {
    		System.gc();
    	}
    	
    	createHardBitmapCache(HARD_CACHE_CAPACITY);
	}
	
	public ImageDownloader(Context context, int resId, int cacheSize) {
		mContext = context.getApplicationContext();
		
    	try {
    		Resources resource = context.getResources();
    		mDefaultDrawable = (BitmapDrawable)resource.getDrawable(resId);
    	} catch (OutOfMemoryError e) {
    		System.gc();
    	}
    	
    	// cacheSize replaces the default of 20 as the hard-cache bound.
    	createHardBitmapCache(cacheSize);
	}

	public ImageDownloader(Context context, int sessionId, int twoManSessionId, int resId) {
		mContext = context.getApplicationContext();
		
    	try {
    		Resources resource = context.getResources();
    		mDefaultDrawable = (BitmapDrawable)resource.getDrawable(resId);
    	} catch (OutOfMemoryError e) {
    		System.gc();
    	}
    	
    	this.mSessionId = sessionId; 
    	this.mTwoManSessionId = twoManSessionId;
    	
    	createHardBitmapCache(HARD_CACHE_CAPACITY);
	}
	
	@SuppressWarnings("serial")
	private void createHardBitmapCache(final int capacity) {
		// With accessOrder false the map keeps insertion order, so getBitmapFromCache re-inserts
		// each hit to get least-recently-used eviction. When a put makes the size exceed capacity,
		// the eldest entry moves into the shared soft cache instead of being dropped: with
		// capacity 20, the 21st distinct key demotes the first.
		mHardBitmapCache = new LinkedHashMap<String, Bitmap>(capacity, 0.75f, false) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				if (size() > capacity) {
					sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
					return true;
				} else
					return false;
			}
		};
	}
	
	/**
	 * Uses fileType 0 in the cache key, so these bitmaps never collide with type 4 or 6 entries
	 * for the same URL. A hit also cancels any task still running for the URL, because the cached
	 * bitmap is shown directly.
	 */
	public void loadBitmap(String url, int width, int height, ImageView imageView) {
		Bitmap bitmap = getBitmapFromCache(0, url);
		if(bitmap == null) {
			if(!mIsStoped && url != null) {
				forceDownload(0, 0, url, width, height, imageView);
			} else {
				imageView.setImageDrawable(mDefaultDrawable);
			}
		} else {
			cancelPotentialDownload(url, imageView);
			imageView.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Decodes only when the file for this type and URL already exists in the file cache, scaled by
	 * BitmapUtils to width and height; otherwise returns null.
	 */
	private Bitmap decodeBitmap(int fileType, String url, int width, int height) {
		Bitmap bitmap = null;
		String path = FileUtil.getImageCachePath(fileType, url);
		if(FileUtil.isInFileCache(path)) {
			bitmap = BitmapUtils.decodeFile(mContext, path, width, height);
		}
		return bitmap;
	}
	
	/**
	 * Applies the same avatar processing as downloadBitmap: the decoded bitmap is centre-cropped
	 * to the avatar size and given rounded corners, unless it is the default drawable's own bitmap
	 * object.
	 */
	private Bitmap decodeAvatarBitmap(String url) {
		Bitmap bitmap = decodeBitmap(6, url, Constants.AVATAR_WIDTH, Constants.AVATAR_HEIGTH);
		if(bitmap != null) {
			if(mDefaultDrawable == null || bitmap != mDefaultDrawable.getBitmap()) {
				bitmap = ThumbnailUtils.extractThumbnail(bitmap, Constants.AVATAR_WIDTH, Constants.AVATAR_HEIGTH);
				if(bitmap != null) {
					bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap);
				}
			}
		} 
		return bitmap;
	}
	
	/**
	 * Tries memory, then the type 4 file cache, and only then a background download; a disk hit is
	 * shown at once and cached without starting a task.
	 */
	public void loadImageBitmap(int uid, String url, int width, int height, ImageView imageView) {
		Bitmap bitmap = getBitmapFromCache(4, url);
		if(bitmap == null) {
			bitmap = decodeBitmap(4, url, width, height);
			if(bitmap != null) {
				imageView.setImageBitmap(bitmap);
				addBitmapToCache(4, url, bitmap);
			} else {
				forceDownload(4, uid, url, width, height, imageView);
			}
		} else {
			cancelPotentialDownload(url, imageView);
			imageView.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Has no disk check of its own, because downloadBitmap tries the local image before fetching.
	 */
	public void loadAvatarBitmap(int uid, String url, ImageView imageView) {
		// A null url or the literal "0" shows the default and loads nothing.
		if(url == null || url.equals("0")) {
			imageView.setImageDrawable(mDefaultDrawable);
			return;
		}
		
		Bitmap bitmap = getBitmapFromCache(6, url);
		if(bitmap == null) {
			forceDownload(6, uid, url, Constants.AVATAR_WIDTH, Constants.AVATAR_HEIGTH, imageView);
		} else {
			cancelPotentialDownload(url, imageView);
			imageView.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Never downloads: a miss in both memory and the file cache leaves the default drawable in
	 * place.
	 */
	public void loadLocalAvatarBp(int uid, String url, ImageView imageView) {
		if(url == null || url.equals("0")) {
			imageView.setImageDrawable(mDefaultDrawable);
			return;
		}
		
		Bitmap bitmap = getBitmapFromCache(6, url);
		if(bitmap == null) {
			bitmap = decodeAvatarBitmap(url);
			if(bitmap != null) {
				imageView.setImageBitmap(bitmap);
    			addBitmapToCache(6, url, bitmap);
			} else {
				imageView.setImageDrawable(mDefaultDrawable);
			}
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}
	
	public void setLoadStoped(boolean isStoped) {
		mIsStoped = isStoped;
	}
	
	public void setIsAnim(boolean isAnim) {
		mIsAnim = isAnim;
	}
	
	/**
	 * Called only after a cache miss. It detaches the view from the task of any URL it waited on
	 * before, then joins or starts the task for url and shows a tagged placeholder.
	 */
	private void forceDownload(int fileType, int uid, String url, int width, int height, ImageView imageView) {
		if(TextUtils.isEmpty(url)) {
			imageView.setImageDrawable(mDefaultDrawable);
			return;
		}
		
		// The view's current placeholder names its previous URL; removing the view from that task
		// stops a stale bitmap from reaching it.
		String oldUrl = getBitmapUrl(imageView);
		if(oldUrl != null && !oldUrl.equals(url)) {
			BitmapDownloaderTask task = gUrlTastMap.get(oldUrl);
			if(task != null) {
				task.removeImageView(imageView);
			}
		}
		
		boolean isExecute = true;
		BitmapDownloaderTask task = gUrlTastMap.get(url);
		// A running, uncancelled task for this URL is reused. Otherwise the view's old task is
		// cancelled, unless it still serves other views.
		if(task == null || task.isCancelled()) {
			task = getTask(imageView);
			if(task != null && task.mImageViewList.isEmpty()) {
				task.cancel(true);
			}
			task = new BitmapDownloaderTask(fileType, uid, width, height);
			gUrlTastMap.put(url, task);
		} else {
			isExecute = false;
		}
		
		task.addImageView(imageView);
		// The placeholder carries url and task, so getBitmapUrl, getTask and setAllImageBitmap can
		// tell which request the view currently belongs to.
		Drawable downloadedDrawable = mDefaultDrawable != null
				? new DownloadedDrawable(mContext.getResources(), mDefaultDrawable, url, task)
				: new DownloadedColorDrawable(url, task);
		imageView.setImageDrawable(downloadedDrawable);
		
		// A reused task is already running, so only a newly created task is started.
		if(isExecute) {
			task.execute(url);
		}
	}
	
	/**
	 * Cancels the task running for url, if there is one; the result is always true.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
    	if(url != null) {
    		BitmapDownloaderTask task = gUrlTastMap.get(url);
    		
    		if(task != null) {
    			task.cancel(true);
    		}
    	}
    	
        return true;
    }
    
    /**
     * Returns the URL tagged on the view's placeholder, or null when the view shows any other
     * drawable, including a finished bitmap.
     */
    private String getBitmapUrl(ImageView imageView) {
    	if(imageView != null) {
    		Drawable drawable = imageView.getDrawable();
    		if(drawable instanceof DownloadedColorDrawable) {
    			DownloadedColorDrawable downloadedDrawable = (DownloadedColorDrawable)drawable;
    			return downloadedDrawable.getBitmapUrl();
    		} else if(drawable instanceof DownloadedDrawable) {
    			DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
    			return downloadedDrawable.getBitmapUrl();
    		}
    	}
    	return null;
    }
    
    /**
     * Same lookup as getBitmapUrl, but returns the task; it is null once the weak reference has
     * been cleared.
     */
    private BitmapDownloaderTask getTask(ImageView imageView) {
    	if(imageView != null) {
    		Drawable drawable = imageView.getDrawable();
    		if(drawable instanceof DownloadedColorDrawable) {
    			DownloadedColorDrawable downloadedDrawable = (DownloadedColorDrawable)drawable;
    			return downloadedDrawable.getTask();
    		} else if(drawable instanceof DownloadedDrawable) {
    			DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
    			return downloadedDrawable.getTask();
    		}
    	}
    	return null;
    }
    
	/**
	 * Picks a source by type and URL. Types 4 and 6 try a local decode, then the PBInferface call
	 * and its small cache file. URLs starting with http are streamed into an HTTP cache file, and
	 * any other URL is read as a file path.
	 */
	private Bitmap downloadBitmap(int fileType, int uid, String url, int width, int height) {
		Bitmap bitmap = null;
		String cacheFile = url;
		if(fileType == 4 || fileType == 6) {
			bitmap = BitmapUtils.decodeLocalImage(mContext, fileType, url, width, height);
			// The small cache file is decoded only when the local decode failed and the download
			// call returned true.
			if(bitmap == null && PBInferface.AliyunDownloadImage(fileType, 0, mSessionId, mTwoManSessionId, uid, url, DisplayUtil.THUM_WIDTH, DisplayUtil.THUM_HEIGHT)) {
				cacheFile = FileUtil.getSmallCachePath(fileType, url);
				bitmap = BitmapUtils.decodeFile(mContext, cacheFile, width, height);
			} else {
				cacheFile = "";
			}
		} else if(url != null && url.startsWith("http")) {
			cacheFile = FileUtil.getHttpCachePath(url);
			bitmap = BitmapUtils.decodeNetStream(mContext, url, cacheFile, width, height);
		} else {
			bitmap = BitmapUtils.decodeFile(mContext, url, width, height);
			cacheFile = "";
		}
		
		// Avatars are processed only when a default drawable exists, and never when the bitmap is
		// that drawable's own bitmap.
		if(fileType == 6 && mDefaultDrawable != null) {
			if(bitmap != null && bitmap != mDefaultDrawable.getBitmap()) {
				bitmap = ThumbnailUtils.extractThumbnail(bitmap, Constants.AVATAR_WIDTH, Constants.AVATAR_HEIGTH);
				if(bitmap != null) {
					bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap);
				}
			}
		} 
		
		// 如图片下载失败则删除图片 //
		if(bitmap == null) {
			File file = new File(cacheFile);
        	if(file.exists()) {
        		file.delete();
        	}
		}
		return bitmap;
	}
	
	/**
	 * Keys combine type and URL: type 6 and "abc" give "6:abc". A put past capacity demotes the
	 * eldest hard entry to the soft cache inside removeEldestEntry.
	 */
	private void addBitmapToCache(int fileType, String url, Bitmap bitmap) {
		String cacheKey = fileType + ":" + url;
		if (bitmap != null) {
			synchronized (mHardBitmapCache) {
				mHardBitmapCache.put(cacheKey, bitmap);
			}
			
			// In thumbnail mode new bitmaps go only to the hard cache, though eviction still moves
			// them to the soft cache.
			if(!mIsThumb) {
				sSoftBitmapCache.put(cacheKey, new SoftReference<Bitmap>(bitmap));
			}
		}
	}
	
	private Bitmap getBitmapFromCache(int fileType, String url) {
		if(url == null) {
			return null;
		}
		
		String cacheKey = fileType + ":" + url;
		synchronized (mHardBitmapCache) {
			// Removing and re-adding a hit moves it to the newest end, so it becomes the last
			// entry to be evicted.
			final Bitmap bitmap = mHardBitmapCache.get(cacheKey);
			if (bitmap != null) {
				mHardBitmapCache.remove(cacheKey);
				mHardBitmapCache.put(cacheKey, bitmap);
				return bitmap;
			}
		}

		if(cacheKey != null) {
			// Soft hits are returned without being promoted back into the hard cache; a cleared
			// reference is removed, so the map does not keep dead keys.
			final SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(cacheKey);
			if (bitmapReference != null) {
				final Bitmap bitmap = bitmapReference.get();
				if (bitmap != null) {
					return bitmap;
				} else {
					sSoftBitmapCache.remove(cacheKey);
				}
			}
		}
		return null;
	}
	
	private void clearCache() {
		// Recycled bitmaps leave the shared soft cache too, so no later loader is handed one.
		for(Map.Entry<String, Bitmap> entry : mHardBitmapCache.entrySet()) {
			sSoftBitmapCache.remove(entry.getKey());
			BitmapUtils.recycleBitmap(entry.getValue());
		}
		mHardBitmapCache.clear();
	}
	
	/**
	 * Sets mIsStoped first, so tasks that have not started return null and finished ones skip
	 * drawing, then recycles the hard cache and drops the default drawable; only
	 * setLoadStoped(false) lets loads run again.
	 */
	public void clearAll() {
		mIsStoped = true;
		clearCache();
		mDefaultDrawable = null;
	}
	
	/**
	 * Static, so it affects every instance: it forgets all in-flight task entries and soft-cached
	 * bitmaps without cancelling or recycling them.
	 */
	public static void clearSoftCache() {
		gUrlTastMap.clear();
		sSoftBitmapCache.clear();
	}
	
	public void setIsThumb(boolean isThumb) {
		mIsThumb = isThumb;
	}
	
	/**
	 * One download per URL, shared by all views waiting for it; views are held weakly, so a
	 * pending download does not keep a view alive.
	 */
	class BitmapDownloaderTask extends LifoAsyncTask<String, Void, Bitmap> {
		
		private final List<WeakReference<ImageView>> mImageViewList = new ArrayList<WeakReference<ImageView>>();
		
		private int mWidth;
		
		private int mHeight;
		
		private int mFileType;
		
		private int mUid;
		
		/**
		 * Set from the execute argument in doInBackground; it is the key for removing this task
		 * from gUrlTastMap and for matching views.
		 */
		public String mUrl;
		
		public BitmapDownloaderTask(int fileType, int uid, int width, int height) {
			this.mWidth = width;
			this.mHeight = height;
			this.mFileType = fileType;
			this.mUid = uid;
		}
		
		public void addImageView(ImageView imageView) {
			// Duplicates are skipped, so each view is listed at most once.
			if(imageView != null && !contains(imageView, false)) {
				WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(imageView);
				mImageViewList.add(imageViewReference);
			}
		}
		
		/**
		 * Compares by identity, and with isDelete removes the first match. Cleared references stay
		 * in the list and match only a null view.
		 */
		private boolean contains(ImageView imageView, boolean isDelete) {
			int size = mImageViewList.size();
			for (int i=0; i<size; i++) {
				ImageView imageViewCache = mImageViewList.get(i).get();
				if(imageViewCache == imageView) {
					if(isDelete) {
						mImageViewList.remove(i);
					}
					return true;
				}
			}
			return false;
		}
		
		public void removeImageView(ImageView imageView) {
			contains(imageView, true);
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			// Lowers the worker thread's priority, so decoding competes less with the UI thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			mUrl = params[0];
			
			// Checked before any I/O, so a stopped loader or a cancelled task does no work.
			if(mIsStoped || isCancelled()) {
				return null;
			}
			
			return downloadBitmap(mFileType, mUid, mUrl, mWidth, mHeight);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(gUrlTastMap != null && mUrl != null) {
				gUrlTastMap.remove(mUrl);
			}
		}
		
		@Override
		protected void onCancelled(Bitmap bitmap) {
			super.onCancelled(bitmap);
			if(gUrlTastMap != null && mUrl != null) {
				gUrlTastMap.remove(mUrl);
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Removed first, so the next request for this URL starts a fresh task.
			gUrlTastMap.remove(mUrl);
			if(isCancelled()) {
				bitmap = null;
			}
			
			// A null result, from failure or cancellation, leaves views on their placeholder.
			if(bitmap != null) {
				addBitmapToCache(mFileType, mUrl, bitmap);
				setAllImageBitmap(bitmap);
			}
		}
		
		/**
		 * Only views whose placeholder still names this URL receive the bitmap, so a view moved to
		 * another URL keeps its newer request. The list is cleared afterwards.
		 */
		private void setAllImageBitmap(Bitmap bitmap) {
			int size = mImageViewList.size();
			for (int i=0; i<size; i++) {
				ImageView imageView = mImageViewList.get(i).get();
				String bitmapUrl = getBitmapUrl(imageView);
				if(imageView != null && (bitmapUrl != null && bitmapUrl.equals(mUrl))) {
					setImageBitmap(mContext, imageView, bitmap);
				}
			}
			
			mImageViewList.clear();
		}
	}
	
	/**
	 * Placeholder that draws the default bitmap while pointing, through weak references, at the
	 * URL and task it waits for.
	 */
	private static class DownloadedDrawable extends BitmapDrawable {
		private final WeakReference<BitmapDownloaderTask> taskReference;
		private final WeakReference<String> urlReference;
		
		public DownloadedDrawable(Resources resource, BitmapDrawable drawable, String url, BitmapDownloaderTask task) {
			super(resource, drawable.getBitmap());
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
	 * Used when there is no default drawable; it carries the same URL and task references.
	 */
	private static class DownloadedColorDrawable extends ColorDrawable {
		private final WeakReference<BitmapDownloaderTask> taskReference;
		private final WeakReference<String> urlReference;
		
		public DownloadedColorDrawable(String url, BitmapDownloaderTask task) {
			// opaque white
			super(-1);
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
	 * Skips null or recycled bitmaps and stopped loaders. With animation on, a TransitionDrawable
	 * fades from transparent to the bitmap over FADE_IN_TIME.
	 */
	private void setImageBitmap(Context context, ImageView imageview, Bitmap bitmap) {
    	if(bitmap == null || bitmap.isRecycled() || mIsStoped) {
    		return;
    	}
    	
    	if(mIsAnim) {
    		TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
            		new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(context.getResources(), bitmap)
                });
            
            imageview.setImageDrawable(drawable);
            drawable.startTransition(FADE_IN_TIME);
    	} else {
    		imageview.setImageBitmap(bitmap);
    	}	
    }
}
