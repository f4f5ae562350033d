/*
 * Fills a grid of photo cells from a list of PhotoUpImageItem, loading each thumbnail through the
 * shared BLoader and mirroring each item's selected flag in a check box. Clicks on the image or
 * the check box go back to the hosting AlbumItemActivity with the cell's list position, which
 * every bind stores as the view tag.
 */
package android.apps.adapter;

import android.apps.ImageApp;
import android.apps.R;
import android.apps.activity.AlbumItemActivity;
import android.apps.bean.PhotoUpImageItem;
import android.apps.utils.BLoader;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.List;

public class AlbumItemAdapter extends BaseAdapter implements View.OnClickListener {

	// 用來加載照片的列表.
	private List<PhotoUpImageItem> list;

	private LayoutInflater layoutInflater;

	private Context mContext;

	/**
	 * 相冊的構造方法. 把所有的圖片信息存在Adapter中.
	 * 
	 * @param list
	 * @param context
	 */

	public AlbumItemAdapter(List<PhotoUpImageItem> list, Context context) {
		super();
		this.mContext = context;
		this.list = list;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// 返回圖片在數據集合中的位置.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// New rows inflate the layout once and register this adapter as click listener; recycled
		// rows reuse the Holder kept in the tag, so listeners are attached only at inflation.
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.album_item_images_item_view, parent, false);
			holder = new Holder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.image_item);
			holder.imageView.setOnClickListener(this);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
			holder.checkBox.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Both sides of the requested size are ImageApp.dpTpPx(300.0); the loader shows a cached
		// bitmap at once or a placeholder until decoding ends.
		BLoader.getLoader().loadBitmap(list.get(position).getImagePath(),
				ImageApp.dpTpPx(300.0), ImageApp.dpTpPx(300.0), holder.imageView);

		holder.checkBox.setChecked(list.get(position).isSelected());
		// Tags are rewritten on every bind because a recycled view may still carry an older
		// position.
		holder.checkBox.setTag(position);
		holder.imageView.setTag(position);
		return convertView;
	}

	/**
	 * 用於checkBox的點擊和圖片點擊回調.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The cast throws ClassCastException unless the adapter was built with an
		// AlbumItemActivity as its context.
		AlbumItemActivity activity = (AlbumItemActivity) mContext;
		if (id == R.id.check) {
			activity.onCheckClick((Integer) v.getTag());
		} else if (id == R.id.image_item) {
			activity.onImageClick((Integer) v.getTag());
		}
	}

	class Holder {
		ImageView imageView;
		CheckBox checkBox;
	}
}
