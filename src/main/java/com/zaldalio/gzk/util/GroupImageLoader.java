/*
 * Produces session avatars for ImageViews. For sessionType 1 this is the other participant's
 * avatar; otherwise it is a grid of up to nine member avatars merged by MixBitmapUtil, using slot
 * layouts read from the raw data properties. loadAvatar builds a key from the member avatar urls
 * and serves a cached bitmap if one exists. Otherwise it shows a placeholder tagged with that key
 * and starts a BitmapDownloaderTask, which decodes or downloads, combines and rounds the avatars,
 * then applies the result only if the view still carries the same key. A per-instance hard map of
 * 30 entries moves its evictions into a soft-reference map shared by all instances.
 */
package com.zaldalio.gzk.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.widget.ImageView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.global.AvatarMap;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.pb.PBInferface;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GroupImageLoader {
	private static final int FADE_IN_TIME = 50;
	
	/**
	 * When true, pending tasks produce nothing and finished results are not applied to views.
	 */
	private boolean mIsStoped = false;
	private boolean mIsAnim = true;
	
	private HashMap<String, Bitmap> mHardBitmapCache;
	/**
	 * Static, so bitmaps evicted by any loader instance are shared, and clearAll empties the map
	 * for all instances.
	 */
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(30);
	private Context mContext;
	
	private Bitmap defaultBitmap;

	public GroupImageLoader(Context context) {
		mContext = context;
		// Decoded once, then used as the placeholder, as the fallback for missing avatars and as
		// the source of the default grid tiles.
		defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar);
		createHardBitmapCache(30);
	}

	private void createHardBitmapCache(final int capacity) {
		// Insertion-ordered, but getBitmapFromCache re-inserts on every hit, so the eldest entry
		// is the least recently read. When a put pushes the size past capacity, as with the 31st
		// key, the eldest entry moves to the soft cache instead of being dropped.
		mHardBitmapCache = new LinkedHashMap<String, Bitmap>(capacity, 0.75f, false) {
			private static final long serialVersionUID = -3326197558636786524L;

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
	
	private void addBitmapToCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (mHardBitmapCache) {
				mHardBitmapCache.put(url, bitmap);
			}
		}
	}
	
	// sessionType 1 is a one-to-one chat
	private String getUrl(int sessionType, List<Integer> uidLst) {
		// The key "0" means no avatar and is never served from cache. A group with more than one
		// member gets "0" followed by up to nine urls, each ending in ";", so urls a and b give
		// "0a;b;".
		String url = "0";
		if (sessionType == 1) {
			List<Integer> twoMenList = getTwoMenList(uidLst);
			if (twoMenList != null && twoMenList.size() > 0) {
				url = AvatarMap.getInstance().getShortInfo(twoMenList.get(0)).url;
			}
		} else {
			if (uidLst.size() > 1) {
				for (int i = 0; i < uidLst.size() && i < 9; i++) {
					int uid = uidLst.get(i);
					url += AvatarMap.getInstance().getShortInfo(uid).url + ";";
				}
			} else if (uidLst.size() == 1) {
				url = AvatarMap.getInstance().getShortInfo(uidLst.get(0)).url;
			} else {
				url = "0";
			}
		}
		return url;
	}
	
	/**
	 * Returns the plain default for a one-to-one session or a single member. Larger groups get a
	 * grid of default tiles, cached under "default:" plus the tile count, for example "default:4".
	 */
	public Bitmap getDefaultBitmap(int sessionType, List<Integer> uidLst) {
		if (sessionType == 1 || uidLst.size() == 1) {
			return defaultBitmap;
		}
		
		int count = getCount(uidLst.size());
		Bitmap bitmap = getBitmapFromCache("default:"+count);
		if (bitmap != null)
			return bitmap;
		
		List<MyBitmapEntity> list = getBitmapEntitys(mContext, count);
		// An empty member list gives count 0 and falls back to the single default bitmap.
		if (list == null || count == 0) {
			return defaultBitmap;
		}

		Bitmap[] bitmaps = new Bitmap[count];
		for (int i = 0; i < count; i++) {
			int width = (int) list.get(i).width;
			bitmap = ThumbnailUtils.extractThumbnail(defaultBitmap, width, width);
			bitmaps[i] = bitmap;
		}

		Bitmap combineBitmaps = MixBitmapUtil.getCombineBitmaps(list, bitmaps);
		if (combineBitmaps != null) {
			addBitmapToCache("default:"+count, combineBitmaps);
		} else {
			combineBitmaps = defaultBitmap;
		}
		return combineBitmaps;
	}
	
	public void loadAvatar(int sessionType, List<Integer> uidLst, ImageView view) {
		if (uidLst == null) {
			view.setImageBitmap(defaultBitmap);
			return;
		}
		
		String url = getUrl(sessionType, uidLst);
		if (url == null) {
			view.setImageBitmap(defaultBitmap);
			return;
		}
		
		Bitmap bitmap = getBitmapFromCache(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		
		// The placeholder is set before execute, so the view already carries this key when the
		// task finishes and compares it.
		BitmapDownloaderTask task = new BitmapDownloaderTask(sessionType, uidLst, url, view);
        bitmap = getDefaultBitmap(sessionType, uidLst);
        if (bitmap == null) {
        	bitmap = defaultBitmap;
        }
        view.setImageDrawable(new DownloadedBitmapDrawable(mContext.getResources(), bitmap, url));
		task.execute();
	}
	
	private Bitmap getBitmapFromCache(String url) {
		// The "0" key is never looked up, so a session without avatar urls always starts a task.
		if (url == null || url.equals("0")) 
			return null;
		
		synchronized (mHardBitmapCache) {
			Bitmap bitmap = mHardBitmapCache.get(url);
			if (bitmap != null) {
				// Removing and re-putting moves the hit to the newest position, which keeps
				// recently read bitmaps away from eviction.
				mHardBitmapCache.remove(url);
				mHardBitmapCache.put(url, bitmap);
				return bitmap;
			}
		}

		if (url != null) {
			SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(url);
			if (bitmapReference != null) {
				final Bitmap bitmap = bitmapReference.get();
				if (bitmap != null) {
					return bitmap;
				} else {
					sSoftBitmapCache.remove(url);
				}
			}
		}

		return null;
	}

	/**
	 * Returns a one-element list holding the first uid other than the current user. A
	 * single-element input comes back unchanged, and a list made only of the current user yields
	 * an empty list.
	 */
	private List<Integer> getTwoMenList(List<Integer> uidList) {
		if (uidList.size() == 1) {
			return uidList;
		}
		List<Integer> list = new ArrayList<Integer>();
		for (int uid : uidList) {
			if (uid != GInfo.getInstance().uid) {
				list.add(uid);
				break;
			}
		}
		return list;
	}
	
	/**
	 * Synchronized on the loader, so downloads through one instance run one at a time. The same 6
	 * is passed to decodeLocalImage and getSmallCachePath when the file is read back.
	 */
	public synchronized boolean aliyunDownloadImage(int uid, String url) {
		return PBInferface.AliyunDownloadImage(6, 0, 0, 0, uid, url, DisplayUtil.THUM_WIDTH, DisplayUtil.THUM_HEIGHT);
	}
	
	private String getBitmapUrl(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedBitmapDrawable) {
				DownloadedBitmapDrawable downloadedDrawable = (DownloadedBitmapDrawable) drawable;
				return downloadedDrawable.getBitmapUrl();
			}
		}
		return null;
	}
	
	public void clear() {
		clearCache();
	}
	
	/**
	 * Recycles every hard-cached bitmap, drops the default bitmap and empties both caches, which
	 * leaves the loader with no placeholder afterwards.
	 */
	private void clearCache() {
		for (Bitmap b : mHardBitmapCache.values()) {
			BitmapUtils.recycleBitmap(b);
		}
		defaultBitmap = null;
		mHardBitmapCache.clear();
		clearAll();
	}
	
	private static class DownloadedBitmapDrawable extends BitmapDrawable {
		/**
		 * Held weakly, so getBitmapUrl returns null once the key string is collected, and the
		 * result is then not applied.
		 */
		private final WeakReference<String> urlReference;

		public DownloadedBitmapDrawable(Resources res, Bitmap bitmap, String url) {
			super(res, bitmap);
			urlReference = new WeakReference<String>(url);
		}

		public String getBitmapUrl() {
			return urlReference.get();
		}
	}
	
	public void setLoadStoped(boolean isStoped) {
		mIsStoped = isStoped;
	}
	
	public void setIsAnim(boolean isAnim) {
		mIsAnim = isAnim;
	}
	
	class BitmapDownloaderTask extends LifoAsyncTask<String, Void, Bitmap> {

		private List<Integer> mUidList;
		private String mUrl;
		private final WeakReference<ImageView> mImageViewRef;
		private int mSessionType;
		
		public BitmapDownloaderTask(int sessionType, List<Integer> uidLst, String url, ImageView imageView) {
			mUidList = uidLst;
			mUrl = url;
			mImageViewRef = new WeakReference<ImageView>(imageView);
			mSessionType = sessionType;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Nothing is produced when loading is stopped, the task is cancelled or there are no
			// members.
			if (mIsStoped || isCancelled() || mUidList.size() == 0) {
				return null;
			}
			
			int count;
			if (mSessionType == 1) {
				mUidList = getTwoMenList(mUidList);
			}
			count = getCount(mUidList.size());

			List<MyBitmapEntity> list = getBitmapEntitys(mContext, count);
			if (list == null)
				return null;
			
			Bitmap[] bitmaps = new Bitmap[count];

			for (int i = 0; i < count; i++) {
				int width = (int) list.get(i).width;
				int uid = mUidList.get(i);
				String url = AvatarMap.getInstance().getShortInfoInBackground(uid).url;
				Bitmap bitmap = BitmapUtils.decodeLocalImage(mContext, 6, url, width, width);
				// A download is tried only when the local decode fails and the url is usable; the
				// downloaded file is then decoded from the small cache path.
				if (bitmap == null && url != null && !url.equals("0") && aliyunDownloadImage(uid, url)) {
					String filePath = FileUtil.getSmallCachePath(6, url);
					bitmap = BitmapUtils.decodeFile(mContext, filePath, width, width);
				}
				if (bitmap == null) {
					bitmap = defaultBitmap;
				}
				// Each bitmap, including the default fallback, is cropped to a square matching its
				// slot width.
				bitmaps[i] = ThumbnailUtils.extractThumbnail(bitmap, width, width);
			}

			Bitmap combineBitmaps;
			if (bitmaps.length > 1) {
				combineBitmaps = MixBitmapUtil.getCombineBitmaps(list, bitmaps);
			} else {
				combineBitmaps = bitmaps[0];
			}
			
			// Rounded corners are applied unless the result is the shared default bitmap itself.
			if (combineBitmaps != null && combineBitmaps != defaultBitmap) {
				return BitmapUtils.getRoundedCornerBitmap(combineBitmaps);
			}
			return combineBitmaps;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = mImageViewRef.get();
			if (imageView != null) {
				String url = getBitmapUrl(imageView);
				// Skips views that have since been rebound to another key or that hold the "0"
				// key.
				if (url != null && url.equals(mUrl) && !url.equals("0")) {
					setImageBitmap(mContext, imageView, bitmap);
				}
			}
			
			// The bitmap is cached even when the view was not updated, so a later load of the same
			// key is served from cache.
			if (bitmap != null) {
				addBitmapToCache(mUrl, bitmap);
			}
		}
	}
	
	private void setImageBitmap(Context context, ImageView imageView, Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled() || mIsStoped)
			return;
		
		if (mIsAnim) {
			ColorDrawable colorDrawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
			BitmapDrawable bd = new BitmapDrawable(context.getResources(), bitmap);
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					colorDrawable, bd });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * One slot of the grid layout, with its position and size read from the data properties.
	 */
	public static class MyBitmapEntity {
		static int devide = 1;
		float x, y, width, height;
		int index = -1;
	}
	
	private void clearAll() {
		sSoftBitmapCache.clear();
	}
	
	private int getCount(int uidSize) {
		int count;
		// Caps the number of tiles at nine: 12 members give 9, and 4 give 4.
		if (uidSize > 9) {
			count = 9;
		} else {
			count = uidSize;
		}
		return count;
	}
	
	/*获取位图实体的信息*/
	private List<MyBitmapEntity> getBitmapEntitys(Context context, int count) {
		int length = count <= 9 ? count : 9;
		List<MyBitmapEntity> list = new LinkedList<GroupImageLoader.MyBitmapEntity>();
		// The layout for N tiles is stored under key N, such as "4". Entries are separated by ";"
		// and each holds x,y,width,height. A missing entry yields null, and a malformed number
		// throws from Float.valueOf.
		String val = PropertiesUtil.getInstance(R.raw.data).getValue(String.valueOf(length));
		if (val == null)return null;
		String[] sval = val.split(";");
		for (String s : sval) {
			String sdata[] = s.split(",");
			MyBitmapEntity entity = null;
			for (int i = 0; i < sdata.length; i++) {
				entity = new MyBitmapEntity();
				entity.x = Float.valueOf(sdata[0]);
				entity.y = Float.valueOf(sdata[1]);
				entity.width = Float.valueOf(sdata[2]);
				entity.height = Float.valueOf(sdata[3]);
			}
			list.add(entity);
		}
		return list;
	}
}
