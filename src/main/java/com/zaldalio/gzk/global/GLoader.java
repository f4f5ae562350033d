/*
 * Lazily creates one shared wrapper around a GroupImageLoader and forwards avatar loading to it;
 * stop pauses loading, and clear releases the loader and drops the wrapper so the next getLoader
 * builds a new one.
 */
package com.zaldalio.gzk.global;

import android.content.Context;
import android.widget.ImageView;

import com.zaldalio.gzk.util.GroupImageLoader;

import java.util.List;

public class GLoader {

	private static GLoader factory;

	private GroupImageLoader loader;

	/**
	 * Only the first call's context reaches GroupImageLoader; later calls ignore theirs.
	 */
	public static GLoader getLoader(Context context) {
		if (factory == null) {
            factory = new GLoader();
            factory.loader = new GroupImageLoader(context);
        }
        return factory;
	}

	public void loadAvatar(int uid, List<Integer> nodeList, ImageView iv) {
        loader.loadAvatar(uid, nodeList, iv);
    }

    private void setLoadStoped(boolean stop) {
        loader.setLoadStoped(stop);
    }

    public static void clear() {
        if(factory != null) {
            if (factory.loader != null) {
                factory.loader.clear();
            }
            factory = null;
        }
    }

    public static void stop() {
        if (factory != null) {
            factory.setLoadStoped(true);
        }
    }
}
