/*
 * Shows the device's image albums in a grid and hands the chosen album to AlbumItemActivity. The
 * list mBuckets is first filled from MyService.sBuckets, the static result of an earlier scan.
 * ScanTask then queries MediaStore again off the main thread, writes the result back to that
 * static and refills the same list. AlbumsAdapter draws rows from mBuckets and the item click
 * indexes into it, so both see a refill once notifyDataSetChanged runs. A pick comes back through
 * onActivityResult, which forwards the result and closes this screen.
 */
package android.apps.activity;

import android.app.Activity;
import android.apps.ImageApp;
import android.apps.R;
import android.apps.bean.PhotoUpImageBucket;
import android.apps.bean.PhotoUpImageItem;
import android.apps.service.MyService;
import android.apps.utils.BLoader;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册列表: the device's image albums with cover, name and count. A tap opens the album in
 * AlbumItemActivity; its RESULT_OK (with SELECT_IMG when photos were picked) is passed on to the
 * caller as RESULT_OK, and this screen closes.
 */
public class AlbumsActivity extends Activity implements View.OnClickListener {

    /**
     * Read by the adapter and by the item click by position; it is only refilled in place, never
     * replaced, so both keep pointing at the current data.
     */
    private List<PhotoUpImageBucket> mBuckets = new ArrayList<PhotoUpImageBucket>();
    private AlbumsAdapter mAdapter;
    private View mLoadLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView; Android rejects a window feature request once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.albums_gridview);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.rightBtn).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.select_picture));

        // The service's last scan is shown at once, then replaced by a fresh one.
        if (MyService.sBuckets != null) {
            mBuckets.addAll(MyService.sBuckets);
        }
        mLoadLayout = findViewById(R.id.load_layout);
        // The loading view shows only when no earlier scan gave albums; ScanTask hides it when its
        // query returns.
        mLoadLayout.setVisibility(mBuckets.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter = new AlbumsAdapter();
        AbsListView albumView = (AbsListView) findViewById(R.id.album_gridv);
        albumView.setAdapter(mAdapter);
        albumView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mBuckets directly, which matches the adapter because both read
                // the same list.
                startAlbumItemActivity(mBuckets.get(position));
            }
        });
        new ScanTask().execute();
    }

    private void startAlbumItemActivity(PhotoUpImageBucket bucket) {
        // A fresh copy each time: AlbumItemActivity marks the items and clears the list it gets.
        PhotoUpImageBucket copy = new PhotoUpImageBucket(bucket.bucketName);
        for (PhotoUpImageItem item : bucket.getImageList()) {
            copy.getImageList().add(new PhotoUpImageItem(item.getImagePath()));
        }
        Intent intent = new Intent(this, AlbumItemActivity.class);
        intent.putExtra("imagelist", copy);
        // Request code 0 is the one onActivityResult checks for.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled album screen leaves this list open, so another album can be chosen.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Back and cancel both leave the picker without a result.
        if (v.getId() == R.id.back || v.getId() == R.id.rightBtn) {
            finish();
        }
    }

    private class ScanTask extends AsyncTask<Void, Void, List<PhotoUpImageBucket>> {

        @Override
        protected List<PhotoUpImageBucket> doInBackground(Void... voids) {
            // Runs on a background thread; the result is handed to onPostExecute on the main
            // thread.
            return MyService.queryBuckets(getApplicationContext());
        }

        @Override
        protected void onPostExecute(List<PhotoUpImageBucket> buckets) {
            // Stored back into the service's static so the next opening of this screen starts with
            // these albums.
            MyService.sBuckets = buckets;
            mBuckets.clear();
            mBuckets.addAll(buckets);
            mLoadLayout.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }
    }

    private class AlbumsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mBuckets.size();
        }

        @Override
        public Object getItem(int position) {
            return mBuckets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when the list has none to reuse, and
            // every field is set again below.
            if (convertView == null) {
                convertView = LayoutInflater.from(AlbumsActivity.this).inflate(R.layout.ablums_adapter_item, parent, false);
            }
            PhotoUpImageBucket bucket = mBuckets.get(position);
            ImageView cover = (ImageView) convertView.findViewById(R.id.image);
            // Every album holds at least one image; the newest is its cover.
            BLoader.getLoader().loadBitmap(bucket.getImageList().get(0).getImagePath(),
                    ImageApp.dpTpPx(150.0), ImageApp.dpTpPx(150.0), cover);
            ((TextView) convertView.findViewById(R.id.name)).setText(bucket.bucketName);
            ((TextView) convertView.findViewById(R.id.count)).setText(String.valueOf(bucket.getImageList().size()));
            return convertView;
        }
    }
}
