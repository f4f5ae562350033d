/*
 * Shows one image full screen with a checkbox that toggles its selection. The item arrives through
 * the Serializable argument set by newInstance, or through setValues. onCreateView draws the
 * bitmap from a static soft-reference cache keyed by image path, or decodes it off the main thread
 * with BitmapTask at the screen size held in ImageApp. Checkbox taps go to
 * PreviewActivity.onCheckClick, and when a toggle is refused the box is reset to the item's state.
 */
package android.apps.activity;

import android.apps.ImageApp;
import android.apps.R;
import android.apps.bean.PhotoUpImageItem;
import android.apps.widget.BrowserView;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.zaldalio.gzk.util.BitmapUtils;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class PreviewFragment extends Fragment implements View.OnClickListener {

    private PhotoUpImageItem mItem;
    private BrowserView mBrowserView;
    private CheckBox checkBox;

    public static PreviewFragment newInstance(PhotoUpImageItem item) {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putSerializable("IMAGE_ITEM", item);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mItem = (PhotoUpImageItem) getArguments().getSerializable("IMAGE_ITEM");
        }
    }

    public void setValues(PhotoUpImageItem item) {
        this.mItem = item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview, null);
        initHead(view);
        mBrowserView = (BrowserView) view.findViewById(R.id.preview);

        // A soft reference can be cleared when memory runs low, so both the map entry and its
        // referent are checked before the cached bitmap is reused.
        SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(mItem.getImagePath());
        if (bitmapReference != null && bitmapReference.get() != null) {
            mBrowserView.setBitmap(bitmapReference.get());
        } else {
            BitmapTask bitmapTask = new BitmapTask(mItem.getImagePath());
            bitmapTask.execute();
        }


        return view;
    }

    private void initHead(View view) {
        view.findViewById(R.id.back).setOnClickListener(this);
        checkBox = (CheckBox) view.findViewById(R.id.check);
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setOnClickListener(this);
        // The checkbox starts from the item's own selected flag, not from the pager position.
        checkBox.setChecked(mItem.isSelected());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: {
                getActivity().finish();
                break;
            }
            case R.id.check: {
                // The hosting activity must be a PreviewActivity. A click has already flipped the
                // box, so a refused toggle sets it back to match the item.
                boolean isSuc = ((PreviewActivity) getActivity()).onCheckClick(mItem);
                if (!isSuc) {
                    checkBox.setChecked(mItem.isSelected());
                }

                break;
            }
        }
    }

    /**
     * The cache is static and shared by all pages and is keyed by image path. The 5 is only its
     * initial capacity, not a size limit.
     */
    private static final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache
            = new ConcurrentHashMap<String, SoftReference<Bitmap>>(5);

    public class BitmapTask extends AsyncTask<Void, Void, Bitmap> {

        private String mUrl;

        public BitmapTask(String url) {
            this.mUrl = url;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // ImageApp.Width and Height are passed as the target size, so ImageApp.initDensity
            // must have run first; otherwise both are 0.
            return BitmapUtils.decodeFile(getActivity(), mUrl, ImageApp.Width, ImageApp.Height);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves the view without a bitmap and adds nothing to the cache.
            if (bitmap != null) {
                mBrowserView.setBitmap(bitmap);
                sSoftBitmapCache.put(mUrl, new SoftReference<Bitmap>(bitmap));
            }
        }
    }

}
