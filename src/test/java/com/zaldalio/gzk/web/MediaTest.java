/*
 * Drives the page's calls for camera, voice and video. Each opens a capture screen, the test
 * writes the file the device would have produced, and the app then starts ProgressDialogActivity
 * to upload it. After the upload the page's onSuccess callback receives the file id and extension.
 * upload() runs that screen and reads the callback, so it must come after the capture has
 * finished. The voice test also shows that a press released too soon starts no upload.
 */
package com.zaldalio.gzk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.zaldalio.gzk.AudioRecoderActivity;
import com.zaldalio.gzk.ProgressDialogActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.VideoRecorderActivity;
import com.zaldalio.gzk.util.ChatUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Photos, voice and video for the page's forms: each is uploaded and its file id handed to the page. The camera and the microphone are devices: the test writes what they would record. */
public class MediaTest extends WebTestBase {

    private static void record(String path, byte[] bytes) throws Exception {
        // Writes the given bytes to the path the recorder will read, replacing any earlier file
        // there.
        try (FileOutputStream out = new FileOutputStream(path)) { out.write(bytes); }
    }

    /** Runs the upload screen the recorder opened; the page's callback. */
    private JSONObject upload(Activity from) throws Exception {
        // Waits until the capture screen starts its next activity, which must be the upload
        // screen, and building that screen runs the upload.
        Intent next = waitForStarted(from);
        assertStarts(ProgressDialogActivity.class, next);
        Robolectric.buildActivity(ProgressDialogActivity.class, next).setup();
        return callback();
    }

    private static void touch(View v, int action) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // A one-pointer event with x fixed at 1 and y one pixel below the view's top on screen,
        // delivered to the view directly.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, at[1] + 1, 0));
    }

    @Test
    public void aPhotoFromTheCameraIsUploadedAndItsFileIdCalledBack() throws Exception {
        jsObj.openCamera(new JSONObject().put("onSuccess", "photo").toString());
        ShadowActivity.IntentForResult camera = null;
        // The camera request is started asynchronously, so the main looper is idled up to 50 times
        // until an activity-for-result appears.
        for (int i = 0; i < 50 && camera == null; i++) { shadowOf(Looper.getMainLooper()).idle(); camera = shadowOf(main).getNextStartedActivityForResult(); }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(ChatUtil.REQUEST_CODE_TAKE_PICTURE_NEW, camera.requestCode);
        jpeg(new File(ChatUtil.PHOTO_TAKE_PATH));
        // The result carries no data, so the app reads the photo from PHOTO_TAKE_PATH, written
        // just before.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        JSONObject cb = upload(main);
        assertEquals("photo", cb.getString("funcIndex"));
        assertEquals("jpg", cb.getString("fileExt"));
        // The file id that the upload returns begins with tmp.
        assertTrue(cb.getString("fileId").startsWith("tmp"));
    }

    @Test
    public void heldVoiceIsUploadedButAShortOneIsNot() throws Exception {
        jsObj.openAudioRecorder(new JSONObject().put("onSuccess", "voice").toString());
        Intent open = started();
        assertStarts(AudioRecoderActivity.class, open);
        AudioRecoderActivity recorder = Robolectric.buildActivity(AudioRecoderActivity.class, open).setup().get();
        View button = recorder.findViewById(R.id.recordBtn);
        // The path the recorder writes to, read from its field so the test can put a recording
        // there.
        String file = ReflectionHelpers.getField(recorder, "url");

        touch(button, MotionEvent.ACTION_DOWN);
        // Held for only 500 ms of looper time, so the release that follows is too short and no
        // screen starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        touch(button, MotionEvent.ACTION_UP);
        assertEquals(null, shadowOf(recorder).getNextStartedActivity()); // too short

        touch(button, MotionEvent.ACTION_DOWN);
        // The recording is written while the button is held and before release, so it exists when
        // the recorder hands it on after 3 s.
        record(file, new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        touch(button, MotionEvent.ACTION_UP);
        JSONObject cb = upload(recorder);
        assertEquals("voice", cb.getString("funcIndex"));
        assertEquals("amr", cb.getString("fileExt"));
        assertTrue(cb.getString("fileId").startsWith("tmp"));
    }

    @Test
    public void aVideoIsUploadedAndItsFileIdCalledBack() throws Exception {
        jsObj.openVideoRecorder(new JSONObject().put("onSuccess", "video").toString());
        Intent open = started();
        assertStarts(VideoRecorderActivity.class, open);
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, open).setup().get();
        // The record button toggles: the first click starts recording and the second stops it,
        // with the file written in between.
        recorder.findViewById(R.id.recordBtn).performClick();
        record(ReflectionHelpers.getField(recorder, "url"), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        recorder.findViewById(R.id.recordBtn).performClick();
        JSONObject cb = upload(recorder);
        assertEquals("video", cb.getString("funcIndex"));
        // The video callback gets the mp4 extension, and its file id is not checked here.
        assertEquals("mp4", cb.getString("fileExt"));
    }
}
