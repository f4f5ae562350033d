/*
 * Pages through images full screen with a ViewPager, reading what to show from the
 * GPhotoUpImageBucket singleton that AlbumItemActivity fills. In preview mode it pages through the
 * selected items from the first one; otherwise it pages through the whole album starting at the
 * tapped position. Each page calls onCheckClick to toggle an item, and the send button finishes
 * with RESULT_OK so the calling activity returns the selection.
 */
package android.apps.activity;

import android.app.Activity;
import android.apps.R;
import android.apps.adapter.PreviewAdapter;
import android.apps.bean.GPhotoUpImageBucket;
import android.apps.bean.PhotoUpImageItem;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.zaldalio.gzk.util.ToastUtil;

import java.util.ArrayList;

/**
 * 描述：图片预览
 * <br/>
 */
public class PreviewActivity extends FragmentActivity implements View.OnClickListener {

    private Button sendBtn;

    private ViewPager mPager;
    private PreviewAdapter mAdapter;

    // 是否是预览
    private boolean isPreview;

    private ArrayList<PhotoUpImageItem> items;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        isPreview = GPhotoUpImageBucket.getInstance().isPreview;
        if (!isPreview) {
            items = (ArrayList<PhotoUpImageItem>) GPhotoUpImageBucket.getInstance().imageList;
            position = GPhotoUpImageBucket.getInstance().clickPos;
        } else {
            items = GPhotoUpImageBucket.getInstance().getSelectedItem();
            position = 0;
        }

        // 发送
        sendBtn = (Button) findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(this);
        setSelectedSize();

        mAdapter = new PreviewAdapter(getSupportFragmentManager());
        mAdapter.setValues(items);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // Keeps up to three pages on each side of the current one alive, so nearby images are not
        // rebuilt while swiping.
        mPager.setOffscreenPageLimit(3);
        mPager.setCurrentItem(position);
    }

    private void setSelectedSize() {
        int selectedSize = GPhotoUpImageBucket.getInstance().getSelectedItem().size();
        if (selectedSize > 0) {
            sendBtn.setText(getString(R.string.send) + "(" + selectedSize + ")");
            sendBtn.setEnabled(true);
        } else {
            sendBtn.setText(getString(R.string.send));
            sendBtn.setEnabled(false);
        }
    }

    public boolean onCheckClick(PhotoUpImageItem photoUpImageItem) {
        boolean isSelected = photoUpImageItem.isSelected();
        int selectedSize = GPhotoUpImageBucket.getInstance().getSelectedItem().size();
        // This is the same ten-item limit as the grid. Returning false tells the page to reset its
        // checkbox.
        if (!isSelected && selectedSize >= 10) {
            ToastUtil.showToast(getString(R.string.more_picture));
            return false;
        }

        GPhotoUpImageBucket.getInstance().onCheckClick(photoUpImageItem);

        setSelectedSize();

        // The adapter is refreshed after the toggle so the pages can reflect the new selection
        // state.
        mAdapter.notifyDataSetChanged();
        // In preview mode, unselecting the last item leaves nothing to preview, so the screen
        // closes.
        if (isPreview && GPhotoUpImageBucket.getInstance().getSelectedItem().size() == 0) {
            finish();
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sendBtn) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
