package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.ImageDownloader;

import java.util.List;

/**
 * Thumbnail strip for a HorizontalListView. Each entry is an http URL (read through the HTTP
 * cache, so the "http://uuid" keys of new photos show their cached file) or a local file path.
 * The list is shared with the caller, which notifies after changing it.
 */
public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> mList;
	private ImageDownloader mLoader;

	public ImageAdapter(Context context, List<String> list) {
		mContext = context;
		mList = list;
		mLoader = new ImageDownloader(context, R.drawable.image_default);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_image, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
		int size = DisplayUtil.dpTpPx(80);
		mLoader.loadBitmap(mList.get(position), size, size, imageView);
		return convertView;
	}

	/**
	 * Releases the cached thumbnails; called from the owner's onDestroy.
	 */
	public void clear() {
		mLoader.clearAll();
	}
}
