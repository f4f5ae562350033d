/*
 * Shows a confirm dialog previewing the content about to be forwarded and reports the user's
 * choice to the activity that started it. onCreate reads the ForwardBean and binds the
 * dialog_confirm views, then show fills them by msg_type: 1 shows the text, 4 the cached image or
 * a default picture, and 5 the file name and size. Only the confirm button sets RESULT_OK. Cancel,
 * back, or any exception in show finish without a result, which callers receive as
 * RESULT_CANCELED.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.bean.ForwardBean;
import com.zaldalio.gzk.util.BitmapUtils;
import com.zaldalio.gzk.util.FileUtil;

import java.io.File;

/**
 * 转发对话框页面
 */
public class ForwardDialogActivity extends Activity implements View.OnClickListener{

    private TextView mTitleView;
    private TextView mDescView;
    private ImageView mImageView;
    private View mContentView;

    private View mFileView;
    private ImageView mFileIcon;
    private TextView mFileName;
    private TextView mFileSize;
    private TextView mFileStatus;

    private Button mBtn1;
    private Button mBtn2;
    private Button mBtn3;
    private Button mBtn4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);

        ForwardBean bean = (ForwardBean)getIntent().getSerializableExtra("FORWARD_BEAN");
        // Without a bean there is nothing to preview, so the dialog closes at once and returns no
        // result.
        if(bean == null){
            finish();
            return ;
        }

        mTitleView = (TextView)findViewById(R.id.title);
        mDescView = (TextView)findViewById(R.id.content);
        mImageView = (ImageView)findViewById(R.id.image_content);
        mContentView = findViewById(R.id.contentview);

        mFileView = findViewById(R.id.file_include);

        mFileIcon = (ImageView)findViewById(R.id.download_file_icon);
        mFileName = (TextView)findViewById(R.id.download_file_name);
        mFileSize = (TextView)findViewById(R.id.download_file_size);
        mFileStatus = (TextView)findViewById(R.id.download_file_status);

        mBtn1 = (Button)findViewById(R.id.btn1);
        mBtn2 = (Button)findViewById(R.id.btn2);
        mBtn3 = (Button)findViewById(R.id.btn3);
        mBtn4 = (Button)findViewById(R.id.btn4);

        // Any exception while filling the views closes the dialog instead of leaving it half
        // drawn.
        try {
            show(bean);
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Maps the type and key to a cache path and decodes it, scaled against the given width and
     * height, only when that file is already cached. Otherwise it returns null and the caller
     * shows a default image.
     */
    private Bitmap decodeBitmap(int msgType, String originUrl, int imgWidth, int imgHeight) {
        String fileName = FileUtil.getImageCachePath(msgType, originUrl);
        if (FileUtil.isInFileCache(fileName)) {
            Bitmap bitmap = BitmapUtils.decodeFile(getApplicationContext(), fileName, imgWidth, imgHeight);
            return bitmap;
        }
        return null;
    }

    public void show(ForwardBean bean){
        if(!TextUtils.isEmpty(bean.title)){
            // With a title the line reads "send to" plus the name; without one it falls back to a
            // generic send text.
            mTitleView.setText(getString(R.string.send_to) + bean.title);
        } else {
            mTitleView.setText(getString(R.string.send_session));
        }

        if(bean.msg_type == 1){         //文字
            mContentView.setVisibility(View.VISIBLE);
            mFileView.setVisibility(View.GONE);

            mDescView.setVisibility(View.VISIBLE);
            // Empty content leaves the text view with whatever the layout already holds.
            if(!TextUtils.isEmpty(bean.message_content)){
                mDescView.setText(bean.message_content);
            }
        } else if(bean.msg_type == 4){  //图片
            mContentView.setVisibility(View.VISIBLE);
            mFileView.setVisibility(View.GONE);

            mDescView.setVisibility(View.GONE);
            mImageView.setVisibility(View.VISIBLE);
            // message_content holds the compressed-image key set when the share was read, not the
            // original file path.
            Bitmap bitmap = decodeBitmap(4, bean.message_content , 200, 200);
            if(bitmap != null){
                mImageView.setImageBitmap(bitmap);
            } else {
                mImageView.setImageResource(R.drawable.image_default);
            }
        } else if(bean.msg_type == 5){  //文件
            mContentView.setVisibility(View.GONE);
            mFileView.setVisibility(View.VISIBLE);

            if(!TextUtils.isEmpty(bean.file_name)){
                mFileName.setText(bean.file_name);
            } else {
                // Without an explicit file_name, the name is taken from the full path.
                mFileName.setText(FileUtil.getFileName(bean.file_full_path));
            }

            File file = new File(bean.file_full_path);
            // File.length returns 0 for a file that does not exist, so the size shown would then
            // be the formatted zero.
            mFileSize.setText(FileUtil.convertFileSize(file.length()));

            mFileStatus.setVisibility(View.GONE);
        }

        // Only two of the four layout buttons are used: btn1 cancels and btn2 confirms.
        mBtn1.setVisibility(View.VISIBLE);
        mBtn1.setText(getString(R.string.cancel));
        mBtn1.setOnClickListener(this);
        mBtn2.setVisibility(View.VISIBLE);
        mBtn2.setText(getString(R.string.confirm));
        mBtn2.setOnClickListener(this);
        mBtn3.setVisibility(View.GONE);
        mBtn4.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn1 :
                finish();
                break;
            case R.id.btn2:
                // RESULT_OK is what makes the calling chooser open the chat; finishing any other
                // way yields RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }
}
