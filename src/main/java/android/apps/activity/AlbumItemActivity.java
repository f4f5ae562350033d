/*
 * Shows one album's images in a grid and lets the user select up to ten, keeping selection state
 * in the shared GPhotoUpImageBucket singleton. onCreate reads the album from the "imagelist"
 * intent extra, resets the singleton and gives both it and the adapter the album's image list.
 * Tapping preview or an image stores clickPos and isPreview in the singleton before starting
 * PreviewActivity, which reads them back. The selected items go back to the caller under
 * "SELECT_IMG", either from the send button or after PreviewActivity returns RESULT_OK.
 */
package android.apps.activity;

import android.app.Activity;
import android.apps.R;
import android.apps.adapter.AlbumItemAdapter;
import android.apps.bean.GPhotoUpImageBucket;
import android.apps.bean.PhotoUpImageBucket;
import android.apps.bean.PhotoUpImageItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldalio.gzk.util.ToastUtil;

import java.util.ArrayList;

public class AlbumItemActivity extends Activity implements View.OnClickListener {

    private GridView gridView;
    private Button sendBtn;
    private AlbumItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to be called before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.album_item_images);
        initHead();
        init();
        initBottom();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After returning, for example from the preview, the grid and send count are refreshed
        // only when the singleton's isChanged flag is set.
        if (GPhotoUpImageBucket.getInstance().isChanged && adapter != null) {
            adapter.notifyDataSetChanged();
            setSelectedSize(GPhotoUpImageBucket.getInstance().getSelectedItem().size());
        }
    }

    private void initHead() {
        findViewById(R.id.back).setOnClickListener(this);
        // 标题
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.select_picture));
        // 取消
        Button rightBtn = (Button) findViewById(R.id.rightBtn);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(getString(R.string.cancel));
        rightBtn.setOnClickListener(this);
    }

    private void initBottom() {
        // 发送
        sendBtn = (Button) findViewById(R.id.sendBtn);
        sendBtn.setVisibility(View.VISIBLE);
        sendBtn.setOnClickListener(this);
        // 预览
        findViewById(R.id.preview).setOnClickListener(this);

        setSelectedSize(0);
    }

    private void init() {
        gridView = (GridView) findViewById(R.id.album_item_gridv);

        // 相册图片
        PhotoUpImageBucket bucket = (PhotoUpImageBucket) getIntent().getSerializableExtra("imagelist");
        // The singleton is reset before this album's list is installed, and onCheckClick later
        // looks items up in that list by grid position.
        GPhotoUpImageBucket.clear();
        GPhotoUpImageBucket.getInstance().imageList = bucket.getImageList();
        adapter = new AlbumItemAdapter(bucket.getImageList(), this);
        gridView.setAdapter(adapter);
    }

    // 选中
    public void onCheckClick(int position) {
        boolean isSelected = GPhotoUpImageBucket.getInstance().imageList.get(position).isSelected();
        int selectedSize = GPhotoUpImageBucket.getInstance().getSelectedItem().size();
        // A new selection is refused once ten items are selected, but unselecting is always
        // allowed. The grid is still refreshed so each cell redraws from the unchanged data.
        if (!isSelected && selectedSize >= 10) {
            ToastUtil.showToast(getString(R.string.more_picture));
            adapter.notifyDataSetChanged();
            return;
        }

        GPhotoUpImageBucket.getInstance().onCheckClick(position);

        // The size is read again after the toggle, so the button shows the new count.
        selectedSize = GPhotoUpImageBucket.getInstance().getSelectedItem().size();
        adapter.notifyDataSetChanged();
        setSelectedSize(selectedSize);
    }

    // 点击item
    public void onImageClick(int position) {
        startPreviewActivity(position, false);
    }

    private void setSelectedSize(int selectedSize) {
        // With 3 selected, the button reads the send text plus "(3)" and is enabled. At 0 it is
        // disabled, and that also blocks the preview button in onClick.
        if (selectedSize > 0) {
            sendBtn.setText(getString(R.string.send) + "(" + selectedSize + ")");
            sendBtn.setEnabled(true);
        } else {
            sendBtn.setText(getString(R.string.send));
            sendBtn.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The singleton is reset here as well, so a later screen does not find this album's
        // selection in it.
        GPhotoUpImageBucket.clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: {
                finish();
                break;
            }
            // Cancel finishes with RESULT_OK and no intent, while back leaves the default result.
            case R.id.rightBtn: {
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }
            case R.id.sendBtn: {
                // 返回选中图片
                Intent intent = new Intent();
                intent.putExtra("SELECT_IMG", GPhotoUpImageBucket.getInstance().getSelectedItem());
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.preview: {
                // The button's enabled state follows the selection count, so preview opens only
                // when at least one image is selected.
                if (sendBtn.isEnabled()) {
                    // 预览
                    startPreviewActivity(0, true);
                }
                break;
            }
        }
    }

    private void startPreviewActivity(int clickPos, boolean isPreview) {
        // 存储数据
        GPhotoUpImageBucket.getInstance().clickPos = clickPos;
        GPhotoUpImageBucket.getInstance().isPreview = isPreview;

        startActivityForResult(new Intent(AlbumItemActivity.this, PreviewActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PreviewActivity returns RESULT_OK from its send button. This screen then passes on the
        // current selection and leaves out the extra when nothing is selected.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent();
            ArrayList<PhotoUpImageItem> items = GPhotoUpImageBucket.getInstance().getSelectedItem();
            if (items != null && items.size() > 0) {
                intent.putExtra("SELECT_IMG", items);
            }
            setResult(Activity.RESULT_OK, intent);

            finish();
        }
    }
}
