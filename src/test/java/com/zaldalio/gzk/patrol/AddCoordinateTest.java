/*
 * Drives the position-point collection screen end to end under Robolectric. It waits for the
 * location fix, then fills in the type, remark, name and station through number-picker dialogs and
 * a station-selection screen. It takes photos and records a clip, then uploads and checks the
 * saved rows. Each child screen is built from the Intent the form starts, and its result is fed
 * back with receiveResult, so every step depends on the one before it. pickOption and picker find
 * the wheel dialog among all dialogs Robolectric has recorded as shown.
 */
package com.zaldalio.gzk.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zaldalio.gzk.AddCoordinateActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.SelectTaizhanActivity;
import com.zaldalio.gzk.VideoRecorderActivity;
import com.zaldalio.gzk.customer.CustomerImageActivity;

import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Collecting a position point, as the web platform's newWeizhidiancaiji opens it: new Intent(context, AddCoordinateActivity.class). */
public class AddCoordinateTest extends PatrolTestBase {

    /** Turns the first wheel of the open picker to the item and confirms. */
    private static void pickOption(int item) {
        // A picker must already be open, or picker() returns null and this line throws. Only the
        // first NumberPicker is set, so the other wheels of a multi-wheel picker keep their
        // defaults.
        View root = picker().getWindow().getDecorView();
        shown(root, NumberPicker.class).get(0).setValue(item);
        // The OK button is matched by the platform's ok string, and every shown button with that
        // text is clicked.
        for (Button b : shown(root, Button.class))
            if (b.getText().toString().equals(root.getContext().getString(android.R.string.ok))) b.performClick();
    }

    /** The open picker: the last shown dialog with a wheel (a progress dialog may come after it). */
    private static Dialog picker() {
        // Scans every dialog shown so far and keeps the last one that is still showing and
        // contains a NumberPicker. It returns null when none is open, and the station step polls
        // for that.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && !shown(d.getWindow().getDecorView(), NumberPicker.class).isEmpty()) found = d;
        return found;
    }

    private static String text(Activity a, int id) {
        // The cast fails if the id names a view that is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aManholeWithItsStationThreePhotosAndAVideoIsSavedWithItsAttachments() throws Exception {
        AddCoordinateActivity add = Robolectric.buildActivity(AddCoordinateActivity.class).setup().get();
        waitFor(() -> add.findViewById(R.id.upload).isEnabled()); // the fix fills the coordinates
        assertEquals(START[0], Double.parseDouble(text(add, R.id.latitude)), 1e-6);
        add.findViewById(R.id.type).performClick(); // no field has focus yet
        // Dismissing without confirming leaves the type unset, so the real choice is made after
        // the remark has been typed.
        picker().dismiss();

        EditText remark = add.findViewById(R.id.beizhu); // typed first: the pickers hide the keyboard of the focused field
        remark.requestFocus();
        shadowOf(add).setCurrentFocus(remark); // Robolectric's activity does not follow the window's focus
        remark.setText("井盖完好");
        add.findViewById(R.id.type).performClick();
        pickOption(1); // 人井
        assertEquals("人井", text(add, R.id.type));
        // Option 1 shows the renjing_leixing block and hides the biaozhuanghao block, so which
        // fields are visible depends on the picked type.
        assertEquals(View.VISIBLE, add.findViewById(R.id.renjing_leixingLayout).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.biaozhuanghaoLayout).getVisibility());
        ((EditText) add.findViewById(R.id.name)).setText("人井02");

        add.findViewById(R.id.taizhanCommon).performClick();
        // The station field starts another screen instead of opening a picker in place. The
        // captured Intent is used both to build that screen and to hand its result back.
        Intent pickStation = shadowOf(add).getNextStartedActivity();
        SelectTaizhanActivity select = Robolectric.buildActivity(SelectTaizhanActivity.class, pickStation).setup().get();
        // The selection screen opens its picker only after it loads, so the test polls until
        // picker() finds a showing dialog with a wheel.
        waitFor(() -> picker() != null);
        pickOption(0); // 东城大区 › 长安街维护区 › 王府井站
        // Passing the same Intent lets Robolectric match the result to the request the form
        // started.
        shadowOf(add).receiveResult(pickStation, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("东城大区-长安街维护区-王府井站", text(add, R.id.taizhanCommon));

        // Three photos are taken so that deleting one drops the count to two, which is below what
        // the manhole type needs.
        for (int i = 0; i < 3; i++) {
            add.findViewById(R.id.take_photo).performClick();
            takePhoto(add);
        }
        AdapterView<?> photos = add.findViewById(R.id.img_list); // view one and delete it: two left
        photos.getOnItemClickListener().onItemClick(photos, null, 0, 0);
        Intent view = shadowOf(add).getNextStartedActivity();
        CustomerImageActivity image = Robolectric.buildActivity(CustomerImageActivity.class, view).setup().get();
        image.findViewById(R.id.rightBtn).performClick();
        // The viewer's result, not a direct change to the list, is what shrinks the adapter from 3
        // to 2.
        shadowOf(add).receiveResult(view, shadowOf(image).getResultCode(), shadowOf(image).getResultIntent());
        assertEquals(2, photos.getAdapter().getCount());
        add.findViewById(R.id.upload).performClick();
        assertEquals("人井类型必须拍摄三张以上照片", ShadowToast.getTextOfLatestToast());
        // A fourth photo brings the count back to three, so the next upload gets past the photo
        // check.
        add.findViewById(R.id.take_photo).performClick();
        takePhoto(add);

        add.findViewById(R.id.videoImg).performClick();
        Intent record = shadowOf(add).getNextStartedActivity();
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, record).setup().get();
        recorder.findViewById(R.id.recordBtn).performClick();
        // The recorder's output path is read from its private url field. The file is then written
        // by hand because no camera runs in the test.
        String clip = ReflectionHelpers.getField(recorder, "url");
        try (FileOutputStream out = new FileOutputStream(clip)) { // what the camera writes
            out.write(new byte[2048]);
        }
        // Registering a frame for this path lets the shadowed MediaMetadataRetriever return a
        // bitmap for the clip.
        ShadowMediaMetadataRetriever.addFrame(clip, -1, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        // The second press stops recording and sets the result, whose url extra must equal the
        // path written above.
        recorder.findViewById(R.id.recordBtn).performClick();
        assertEquals(clip, shadowOf(recorder).getResultIntent().getStringExtra("url"));
        shadowOf(add).receiveResult(record, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        assertEquals(1, ((AdapterView<?>) add.findViewById(R.id.video_list)).getAdapter().getCount());

        add.findViewById(R.id.upload).performClick();
        assertEquals("距离未填完整", dialogText()); // a warning only
        // Confirming the warning goes on with the upload. The form finishes once it is done, and
        // the test polls for that.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        waitFor(add::isFinishing);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        // The row is looked up by the name typed earlier, and the first match is used.
        List<JSONObject> rows = rows("weizhidiancaiji", "name", "人井02");
        JSONObject row = rows.get(0);
        assertEquals("renjing", row.getString("type"));
        assertEquals("井盖完好", row.getString("beizhu"));
        // The station chosen at wheel index 0 is expected to be stored as id 1.
        assertEquals(1, row.getInt("taizhan_id"));
        assertEquals(START[1], row.getDouble("lng"), 1e-6);
        int id = row.getInt("id");
        // Four photos were taken and one was deleted, so three attachment rows remain.
        assertEquals(3, rows("weizhidiancaijizhaopianfujian", "weizhidiancaiji_id", id).size());
        List<JSONObject> videos = rows("weizhidiancaijishipinfujian", "weizhidiancaiji_id", id);
        assertEquals(1, videos.size());
        assertTrue(videos.get(0).getString("file_name").contains(".mp4"));
        // Only the file name is stored, that is the part of the path after its last slash.
        assertEquals(clip.substring(clip.lastIndexOf('/') + 1), videos.get(0).getString("file_name"));
    }
}
