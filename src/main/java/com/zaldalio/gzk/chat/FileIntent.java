/*
 * Starts other apps for files and text. It can view a file, share a file, image or plain text
 * through a chooser, or pick any openable file for the chat screen. File URIs come from the app's
 * FileProvider. Each start goes through start, which adds the read grant, adds NEW_TASK for a
 * context that is not an Activity, and shows a toast when no app can handle the intent.
 */
package com.zaldalio.gzk.chat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.util.ToastUtil;

import java.io.File;
import java.util.Locale;

/**
 * Hands a file or text to other apps (open, share) and picks a file to send. Files go out as
 * content URIs of the app's FileProvider, with read permission granted.
 */
public class FileIntent {

    /** ChatActivity reads the picked file's URI in onActivityResult under this request code. */
    private static final int REQUEST_CHOOSE_FILE = 2;

    private static Uri toUri(Context context, File file) {
        // The authority must match the provider declared for the app. FileProvider throws
        // IllegalArgumentException for a file outside its configured paths.
        return FileProvider.getUriForFile(context, "com.zaldalio.gzk.fileprovider", file);
    }

    private static String getMimeType(File file) {
        String name = file.getName();
        // Takes the text after the last dot, so "Report.PDF" gives "pdf". A name with no dot uses
        // the whole name, because lastIndexOf returns -1. Locale.US keeps the lowercasing the same
        // on every device locale.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type == null ? "*/*" : type;
    }

    private static void start(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting an activity from a context that is not an Activity requires NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.showToast(context.getString(R.string.open_file_error));
        }
    }

    public static void openFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(toUri(context, file), getMimeType(file));
        start(context, intent);
    }

    private static void share(Context context, File file, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, toUri(context, file));
        // Set on the inner intent as well. start adds it to the chooser wrapper, and the grant has
        // to reach the app that is picked.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(intent, null));
    }

    public static void shareFile(Context context, File file) {
        share(context, file, getMimeType(file));
    }

    public static void shareImg(Context context, File file) {
        share(context, file, "image/*");
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Plain text carries no URI, so the read flag that start adds has nothing to grant.
        start(context, Intent.createChooser(intent, null));
    }

    public static void showFileChooser(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CHOOSE_FILE);
        } catch (ActivityNotFoundException e) {
            ToastUtil.showToast(activity.getString(R.string.open_file_error));
        }
    }
}
