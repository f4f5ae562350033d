/*
 * Runs a decode loop on the UI thread while the screen is in front. onResume posts decodeTask, and
 * decodeFrame grabs a frame and tries to read a code from it. If no code is found, it posts itself
 * again after FRAME_INTERVAL. A hit goes to handleDecode, which shows the text and passes a JSON
 * result to BrowserWindow's callback, and the loop then stops. The screen closes on the
 * ACTIVITY_FINISH broadcast, and it listens to BrowserWindow from onCreate until onDestroy.
 */
package com.zaldalio.gzk.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.common.HybridBinarizer;
import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.dialog.BrowserWindow;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scan screen of the page's openScan. Frames are decoded until a code is found; its text goes to
 * the page's "onScanSuccess" callback as "barcode", and scanning starts again when the screen
 * comes back to the front. Shows the page's setScanDesc text; closeScan closes it.
 */
public class CaptureActivity extends BaseActivity implements View.OnClickListener, BrowserWindow.onReturnValueListener {
    /**
     * Any broadcast with this action closes the screen while the receiver is registered, which is
     * from onCreate to onDestroy.
     */
    public static final String ACTIVITY_FINISH = "com.zaldalio.gzk.capture.CaptureActivity.finish";
    /**
     * The delay in milliseconds before the next attempt after a frame with no code or no frame at
     * all.
     */
    private static final long FRAME_INTERVAL = 500;

    /**
     * The callback id taken from the starting intent. It goes back to the page as "funcIndex".
     */
    private String onScanSuccess;
    private ImageView preview;
    private TextView resultView;
    private TextView descView;
    /**
     * Created together with the activity on the UI thread, so decodeTask and the view updates it
     * makes run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * One reader is shared by all frames and is reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    private final Runnable decodeTask = new Runnable() {
        @Override
        public void run() {
            decodeFrame();
        }
    };

    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        findViewById(R.id.back).setOnClickListener(this);
        preview = (ImageView) findViewById(R.id.preview);
        resultView = (TextView) findViewById(R.id.content);
        descView = (TextView) findViewById(R.id.explain);
        onScanSuccess = getIntent().getStringExtra("onScanSuccess");
        // TRY_HARDER makes the reader spend more time per frame to find harder codes.
        reader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));

        // Registered here and removed in onDestroy. Both registrations must stay paired, or the
        // receiver and listener outlive the activity.
        registerReceiver(mFinishReceiver, new IntentFilter(ACTIVITY_FINISH));
        BrowserWindow.getInstance().addReturnValueListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts the loop, including after a successful scan, so the screen scans
        // again when it comes back.
        handler.post(decodeTask);
    }

    @Override
    protected void onPause() {
        // Removes the pending attempt before pausing, so nothing decodes while the screen is
        // hidden.
        handler.removeCallbacks(decodeTask);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mFinishReceiver);
        BrowserWindow.getInstance().removeReturnValueListener(this);
        super.onDestroy();
    }

    /**
     * The camera is a device: its stand-in frame is the image file named by the system property
     * stubs.camera.frame. Null when there is none.
     */
    private Bitmap grabFrame() {
        String path = System.getProperty("stubs.camera.frame");
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    private void decodeFrame() {
        Bitmap frame = grabFrame();
        Result rawResult = null;
        if (frame != null) {
            preview.setImageBitmap(frame);
            int width = frame.getWidth();
            int height = frame.getHeight();
            // The buffer holds one int per pixel. A 640×480 frame needs 307,200 ints, which is
            // about 1.2 MB for each attempt.
            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                // The luminance source is binarized and then decoded. A ReaderException only means
                // that this frame had no readable code.
                rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            } catch (ReaderException e) {
                // no code in this frame
            } finally {
                // Runs in finally, so state kept by decodeWithState never carries into the next
                // frame, whether or not decoding succeeded.
                reader.reset();
            }
        }
        // On success, nothing is reposted, and the loop waits for the next onResume. A missing
        // frame or a miss tries again after 500 ms.
        if (rawResult != null) {
            handleDecode(rawResult);
        } else {
            handler.postDelayed(decodeTask, FRAME_INTERVAL);
        }
    }

    private void handleDecode(Result rawResult) {
        // The text shown on screen comes from ZXing's result handler. The raw text still goes to
        // the page unchanged.
        ResultHandler resultHandler = NewResultHandlerFactory.makeResultHandler(this, rawResult);
        resultView.setText(resultHandler.getDisplayContents());
        // Sends {"funcIndex": onScanSuccess, "barcode": text}. Android's JSONObject removes a key
        // that is put with a null value, so a missing onScanSuccess leaves out funcIndex.
        JSONObject object = new JSONObject();
        try {
            object.put("funcIndex", onScanSuccess);
            object.put("barcode", rawResult.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BrowserWindow.getInstance().runCallbackFunc(object);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            finish();
        }
    }

    /**
     * Returned values are not used by this screen.
     */
    @Override
    public void setReturnValue(String data) {

    }

    @Override
    public void setScanDesc(String data) {
        descView.setText(data);
    }
}
