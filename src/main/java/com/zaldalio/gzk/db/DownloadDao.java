/*
 * Keeps download records in the provider's download table and reads them back as DownloadBean
 * objects. Rows are found either by url or by msg_id together with msg_unsent_seq. Most queries
 * and updates are limited to GInfo's current uid, so that uid must be set before they run. add
 * writes a whole bean. The updateDownloadStatus and update size methods change only a few columns
 * as a download progresses. getCursor hands an open cursor to the caller, who then owns it.
 */
package com.zaldalio.gzk.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaldalio.gzk.bean.DownloadBean;
import com.zaldalio.gzk.global.GInfo;

public class DownloadDao {

	/**
	 * Upsert keyed on url alone, without the uid. If any row has this url, it is overwritten,
	 * including its uid column; otherwise a new row is inserted. Both branches write the same
	 * fourteen columns, so a new column must be added to both.
	 */
	public static void add(Context context, DownloadBean downloadBean) {
		ContentResolver contentResolver = context.getContentResolver();
		String selection = "url = ?";
		// String.valueOf turns a null url into the text "null", so the lookup runs against that
		// text instead of throwing.
		String[] selectionArgs = new String[] { String.valueOf(downloadBean.url) };
		Cursor cursor = contentResolver.query(DBProvider.CONTENT_URI_DOWNLOAD, null, selection, selectionArgs, null);
		// Only existence matters here, so getCount is checked and the cursor is never moved.
		if (cursor != null && cursor.getCount() > 0) {
			ContentValues value = new ContentValues();
			value.put("uid", GInfo.getInstance().uid);
			value.put("session_id", downloadBean.session_id);
			value.put("two_man_session_id", downloadBean.two_man_session_id);
			value.put("msg_from_uid", downloadBean.msg_from_uid);
			value.put("msg_id", downloadBean.msg_id);
			value.put("msg_unsent_seq", downloadBean.msg_unsent_seq);
			value.put("url", downloadBean.url);
			value.put("file_name", downloadBean.file_name);
			value.put("file_full_path", downloadBean.file_full_path);
			value.put("type", downloadBean.type);
			value.put("current_size", downloadBean.current_size);
			value.put("file_size", downloadBean.file_size);
			value.put("status", downloadBean.status);
			// The bean's download_date is stored under the column download_time, and
			// getDownloadBean reads it back from the same name.
			value.put("download_time", downloadBean.download_date);
			contentResolver.update(DBProvider.CONTENT_URI_DOWNLOAD, value, selection, selectionArgs);
		} else {
			ContentValues value = new ContentValues();
			value.put("uid", GInfo.getInstance().uid);
			value.put("session_id", downloadBean.session_id);
			value.put("two_man_session_id", downloadBean.two_man_session_id);
			value.put("msg_from_uid", downloadBean.msg_from_uid);
			value.put("msg_id", downloadBean.msg_id);
			value.put("msg_unsent_seq", downloadBean.msg_unsent_seq);
			value.put("url", downloadBean.url);
			value.put("file_name", downloadBean.file_name);
			value.put("file_full_path", downloadBean.file_full_path);
			value.put("type", downloadBean.type);
			value.put("current_size", downloadBean.current_size);
			value.put("file_size", downloadBean.file_size);
			value.put("status", downloadBean.status);
			value.put("download_time", downloadBean.download_date);
			contentResolver.insert(DBProvider.CONTENT_URI_DOWNLOAD, value);
		}
		// The cursor is closed after either branch; it was only used to test existence.
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Reads the row the cursor is on; the caller positions the cursor and keeps ownership. Column
	 * names must match those add writes, and the uid column is not copied back into the bean.
	 */
	public static DownloadBean getDownloadBean(Cursor cursor) {
		DownloadBean downloadBean = new DownloadBean();
		downloadBean.session_id = cursor.getInt(cursor.getColumnIndex("session_id"));
		downloadBean.two_man_session_id = cursor.getInt(cursor.getColumnIndex("two_man_session_id"));
		downloadBean.msg_from_uid = cursor.getInt(cursor.getColumnIndex("msg_from_uid"));
		downloadBean.msg_id = cursor.getInt(cursor.getColumnIndex("msg_id"));
		downloadBean.msg_unsent_seq = cursor.getInt(cursor.getColumnIndex("msg_unsent_seq"));
		downloadBean.url = cursor.getString(cursor.getColumnIndex("url"));
		downloadBean.file_name = cursor.getString(cursor.getColumnIndex("file_name"));
		downloadBean.file_full_path = cursor.getString(cursor.getColumnIndex("file_full_path"));
		downloadBean.type = cursor.getInt(cursor.getColumnIndex("type"));
		downloadBean.current_size = cursor.getLong(cursor.getColumnIndex("current_size"));
		downloadBean.file_size = cursor.getLong(cursor.getColumnIndex("file_size"));
		downloadBean.status = cursor.getInt(cursor.getColumnIndex("status"));
		downloadBean.download_date = cursor.getLong(cursor.getColumnIndex("download_time"));
		return downloadBean;
	}

	/**
	 * Returns null for a null url or when no row of the current uid has this url; if several
	 * match, the first row the provider returns is used.
	 */
	public static DownloadBean getDownloadBean(Context context, String url) {
		if (url == null) {
			return null;
		}
		DownloadBean downloadBean = null;
		ContentResolver contentResolver = context.getContentResolver();
		String selection = "url = ? ";
		// The url is bound as a selection argument, while the uid is joined into the text inside
		// quotes.
		selection += "and uid = \"" + GInfo.getInstance().uid + "\"";
		Cursor cursor = contentResolver.query(DBProvider.CONTENT_URI_DOWNLOAD, null, selection, new String[] { url }, null);
		if (cursor != null && cursor.moveToFirst()) {
			downloadBean = getDownloadBean(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return downloadBean;
	}

	/**
	 * Finds a download by message id and unsent sequence within the current uid, returning null
	 * when none matches and the first row when several do.
	 */
	public static DownloadBean getDownloadBean(Context context, int msg_id, int msg_unsent_seq) {
		ContentResolver contentResolver = context.getContentResolver();
		String selection = "msg_id = \"" + msg_id + "\"";
		// Terms are joined straight after the closing quote, as in msg_id = "5"and msg_unsent_seq
		// = "0"and uid = ..., where the quote separates the tokens; a new term placed after an
		// unquoted value would need a leading space.
		selection += "and msg_unsent_seq = \"" + msg_unsent_seq + "\"";
		selection += "and uid = \"" + GInfo.getInstance().uid + "\"";
		Cursor cursor = contentResolver.query(DBProvider.CONTENT_URI_DOWNLOAD, null, selection, null, null);
		DownloadBean downloadBean = null;
		if (cursor != null && cursor.moveToFirst()) {
			downloadBean = getDownloadBean(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return downloadBean;
	}

	/**
	 * Returns the current uid's rows, newest download_time first, already moved to the first row.
	 * An empty result leaves no current row, and the caller must close the cursor.
	 */
	public static Cursor getCursor(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		String selection = "uid = \"" + GInfo.getInstance().uid + "\"";
		String sort = "download_time desc";
		Cursor cursor = contentResolver.query(DBProvider.CONTENT_URI_DOWNLOAD, null, selection, null, sort);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Sets only the status of the current uid's row with this url; nothing changes when no row
	 * matches.
	 */
	public static void updateDownloadStatus(Context context, String url, int status) {
		ContentResolver contentResolver = context.getContentResolver();
		String selection = "url = ? ";
		selection += "and uid = \"" + GInfo.getInstance().uid + "\"";
		ContentValues value = new ContentValues();
		value.put("status", status);
		contentResolver.update(DBProvider.CONTENT_URI_DOWNLOAD, value, selection, new String[] { String.valueOf(url) });
	}

	/**
	 * The same status change, keyed by message id and unsent sequence instead of url.
	 */
	public static void updateDownloadStatus(Context context, int msg_id, int msg_unsent_seq, int status) {
		ContentResolver contentResolver = context.getContentResolver();
		String selection = "msg_id = \"" + msg_id + "\"";
		selection += "and msg_unsent_seq = \"" + msg_unsent_seq + "\"";
		selection += "and uid = \"" + GInfo.getInstance().uid + "\"";
		ContentValues value = new ContentValues();
		value.put("status", status);
		contentResolver.update(DBProvider.CONTENT_URI_DOWNLOAD, value, selection, null);
	}
	
	/**
	 * Turns every DOWNLOAD_START row of the current uid into DOWNLOAD_PAUSE in one update. Any
	 * exception, such as an unset context or provider failure, is swallowed, so the caller never
	 * sees a failure.
	 */
	public static void updateDownloadStatus(Context context) {
		try {
			ContentResolver contentResolver = context.getContentResolver();
			String selection = "status = \"" + DownloadBean.DOWNLOAD_START + "\"";
			selection += "and uid = \"" + GInfo.getInstance().uid + "\"";
			ContentValues value = new ContentValues();
			value.put("status", DownloadBean.DOWNLOAD_PAUSE);
			contentResolver.update(DBProvider.CONTENT_URI_DOWNLOAD, value, selection, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the total size for a url without touching progress or status.
	 */
	public static void updateFileSize(Context context, String url, long file_size) {
		ContentResolver contentResolver = context.getContentResolver();
		String selection = "url = ? ";
		selection += "and uid = \"" + GInfo.getInstance().uid + "\"";
		ContentValues value = new ContentValues();
		value.put("file_size", file_size);
		contentResolver.update(DBProvider.CONTENT_URI_DOWNLOAD, value, selection, new String[] { String.valueOf(url) });
	}

	/**
	 * Saves progress and status together in one update, so the two never disagree between calls;
	 * rows are keyed by message id and sequence.
	 */
	public static void updateCurrentSize(Context context, int msg_id, int msg_unsent_seq, long current_size, int status) {
		ContentResolver contentResolver = context.getContentResolver();
		String selection = "msg_id = \"" + msg_id + "\"";
		selection += "and msg_unsent_seq = \"" + msg_unsent_seq + "\"";
		selection += "and uid = \"" + GInfo.getInstance().uid + "\"";
		ContentValues value = new ContentValues();
		value.put("current_size", current_size);
		value.put("status", status);
		contentResolver.update(DBProvider.CONTENT_URI_DOWNLOAD, value, selection, null);
	}

	/**
	 * Same as the message-keyed variant, but matched by url within the current uid.
	 */
	public static void updateCurrentSize(Context context, String url, long current_size, int status) {
		ContentResolver contentResolver = context.getContentResolver();
		String selection = "url = ? ";
		selection += "and uid = \"" + GInfo.getInstance().uid + "\"";
		ContentValues value = new ContentValues();
		value.put("current_size", current_size);
		value.put("status", status);
		contentResolver.update(DBProvider.CONTENT_URI_DOWNLOAD, value, selection, new String[] { String.valueOf(url) });
	}

	/**
	 * Writes total size, progress and status together for the current uid's row with this url.
	 */
	public static void updateCurrentSize(Context context, String url, long file_size, long current_size, int status) {
		ContentResolver contentResolver = context.getContentResolver();
		String selection = "url = ? ";
		selection += "and uid = \"" + GInfo.getInstance().uid + "\"";
		ContentValues value = new ContentValues();
		value.put("current_size", current_size);
		value.put("file_size", file_size);
		value.put("status", status);
		contentResolver.update(DBProvider.CONTENT_URI_DOWNLOAD, value, selection, new String[] { String.valueOf(url) });
	}

	/**
	 * Removes only the current uid's rows, unlike AppDao's delete, which clears its whole table.
	 */
	public static void deleteAll(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		String selection = "uid = \"" + GInfo.getInstance().uid + "\"";
		contentResolver.delete(DBProvider.CONTENT_URI_DOWNLOAD, selection, null);
	}
}
