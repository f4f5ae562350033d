/*
 * Keeps one lazily created avatar image downloader and forwards each load request to it, dropping
 * the request when no downloader exists. getLoader builds the shared instance on first use. clear
 * empties the downloader's caches and discards the instance, so the next getLoader starts fresh.
 * stop only flags the current downloader and keeps the instance.
 */
package com.zaldalio.gzk.global;

import android.content.Context;
import android.widget.ImageView;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.util.ImageDownloader;

public class ALoader {

	private static ALoader factory;
	private ImageDownloader imageLoader;

	/**
	 * Built on the first call from App.gContext, so that context must already be set by then.
	 */
	public static ALoader getLoader() {
		if (factory == null) {
			factory = new ALoader();
			factory.init(App.gContext);
		}
		return factory;
	}

	public void init(Context context) {
		imageLoader = new ImageDownloader(context, R.drawable.avatar);
	}

	public void loadAvatar(int uid, String url, ImageView imageView) {
		if (imageLoader != null) {
			imageLoader.loadAvatarBitmap(uid, url, imageView);
		}
	}

	public void loadLocalAvatar(int uid, String url, ImageView imageView) {
		if (imageLoader != null) {
			imageLoader.loadLocalAvatarBp(uid, url, imageView);
		}
	}

	/**
	 * Takes no uid and sizes the bitmap to the avatar width and height from Constants.
	 */
	public void loadAvatar(String url, ImageView imageView) {
		if (imageLoader != null) {
			imageLoader.loadBitmap(url, Constants.AVATAR_WIDTH,
					Constants.AVATAR_HEIGTH, imageView);
		}
	}

	private void setLoadStoped(boolean stop) {
		if (imageLoader != null) {
			imageLoader.setLoadStoped(stop);
		}
	}

	public static void clear() {
		if (factory != null) {
			if (factory.imageLoader != null) {
				factory.imageLoader.clearAll();
			}
			factory = null;
		}
	}

	/**
	 * Leaves the instance in place, so later loads still go through the stopped downloader.
	 */
	public static void stop() {
		if (factory != null) {
			factory.setLoadStoped(true);
		}
	}

}
