/*
 * A Robolectric test that drives the picker across three activities. A fake MediaStore provider
 * returns fixed rows, AlbumsActivity groups them into albums, AlbumItemActivity lists one album
 * and keeps the pick limit, and PreviewActivity sends. Each activity is built from the intent the
 * one before it started. Robolectric does not deliver results by itself, so they are handed back
 * one step at a time with receiveResult, and the chain finishes in reverse until the albums screen
 * returns the picked list under SELECT_IMG.
 */
package android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.apps.activity.AlbumItemActivity;
import android.apps.activity.AlbumsActivity;
import android.apps.activity.PreviewActivity;
import android.apps.bean.PhotoUpImageItem;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;

import com.zaldalio.gzk.ChatActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The image picker: albums of the device, at most 10 picked, preview, SELECT_IMG back to the chat. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    /** MediaStore's images: 12 in the camera album, 1 screenshot, newest first. */
    private static void deviceImages() {
        // The columns are path, bucket id and bucket name; two bucket ids are what make the two
        // albums expected below.
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME});
        for (int i = 0; i < 12; i++) c.addRow(new Object[]{"/sdcard/DCIM/" + i + ".jpg", "1", "相机"});
        c.addRow(new Object[]{"/sdcard/Pictures/s.png", "2", "截图"});
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            // Every query gets this same cursor, whatever the projection, selection or order asked
            // for.
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return c; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    public void albumsListPickAtMostTenPreviewAndSendBackSelectImg() throws Exception {
        deviceImages();
        Intent fromChat = new Intent(RuntimeEnvironment.getApplication(), AlbumsActivity.class); // ChatActivity asks with request 3
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class, fromChat).setup().get();
        AbsListView list = albums.findViewById(R.id.album_gridv);
        // The albums load asynchronously, so this polls up to 100 times, 20 ms apart and about 2 s
        // in all, running the main looper until both albums show.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 is the 12-image album, as the count checked next shows.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(albums).getNextStartedActivity();
        AlbumItemActivity items = Robolectric.buildActivity(AlbumItemActivity.class, open).setup().get();
        GridView grid = items.findViewById(R.id.album_item_gridv);
        assertEquals(12, grid.getAdapter().getCount());
        // Eleven checks against a limit of ten: the eleventh is refused with the more_picture
        // toast, and the send button counts 10.
        for (int i = 0; i < 11; i++) grid.getAdapter().getView(i, null, grid).findViewById(R.id.check).performClick();
        assertEquals(items.getString(R.string.more_picture), ShadowToast.getTextOfLatestToast());
        Button send = items.findViewById(R.id.sendBtn);
        assertEquals(items.getString(R.string.send) + "(10)", send.getText().toString());

        items.findViewById(R.id.preview).performClick();
        Intent preview = shadowOf(items).getNextStartedActivity();
        PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        p.findViewById(R.id.sendBtn).performClick();
        // The preview's result is forwarded to the item screen, and then the item screen's result
        // to the album screen, mirroring the order in which they were started.
        shadowOf(items).receiveResult(preview, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertTrue(items.isFinishing());
        shadowOf(albums).receiveResult(open, shadowOf(items).getResultCode(), shadowOf(items).getResultIntent());
        assertTrue(albums.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
        ArrayList<PhotoUpImageItem> picked = (ArrayList<PhotoUpImageItem>) shadowOf(albums).getResultIntent().getSerializableExtra("SELECT_IMG");
        assertEquals(10, picked.size());
        // The first picked image is the cursor's first row, so the picks come back in the order
        // they were made.
        assertEquals("/sdcard/DCIM/0.jpg", picked.get(0).getImagePath());
    }
}
