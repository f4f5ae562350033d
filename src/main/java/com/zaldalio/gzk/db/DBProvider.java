/*
 * A ContentProvider over one SQLite database with five tables. Each table has one content URI
 * whose last path segment is the table name. The UriMatcher maps that segment to its index in
 * TABLES, and table() turns the index back into the name used by every query, insert, update,
 * delete and getType call. Writes notify the ContentResolver on the same URI, and query registers
 * its cursor for that URI, so cursors watching a table learn of changes to it.
 */
package com.zaldalio.gzk.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's local tables (app lists, downloads, shown notifications) behind the DAOs of this package.
 */
public class DBProvider extends ContentProvider {

	/**
	 * Every content URI below is built on this authority, so the URIs resolve to this provider
	 * only when it is registered under the same authority.
	 */
	public static final String AUTHORITY = "com.zaldalio.gzk.provider";

	/**
	 * A table's index here is its match code, so TABLES and the matcher stay in step. A new name
	 * also needs a CREATE TABLE in DBHelper.onCreate.
	 */
	private static final String[] TABLES = { "app", "download", "jifang_app", "xianlu_app", "notification" };

	public static final Uri CONTENT_URI_APP = Uri.parse("content://" + AUTHORITY + "/app");
	public static final Uri CONTENT_URI_DOWNLOAD = Uri.parse("content://" + AUTHORITY + "/download");
	public static final Uri CONTENT_URI_JIFANG_APP = Uri.parse("content://" + AUTHORITY + "/jifang_app");
	public static final Uri CONTENT_URI_XIANLU_APP = Uri.parse("content://" + AUTHORITY + "/xianlu_app");
	public static final Uri CONTENT_URI_NOTIFICATION = Uri.parse("content://" + AUTHORITY + "/notification");

	/**
	 * NO_MATCH is -1, which table() turns into an IllegalArgumentException.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < TABLES.length; i++) {
			// Only the bare table path matches. A URI with an id appended, such as the one insert
			// returns, gets NO_MATCH and makes table() throw.
			MATCHER.addURI(AUTHORITY, TABLES[i], i);
		}
	}

	private DBHelper mHelper;

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			// onCreate runs only when the "gzk.db" file does not exist yet; raising this version
			// calls onUpgrade instead.
			super(context, "gzk.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// app, jifang_app and xianlu_app share this one column set.
			String appColumns = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT, app_name TEXT, app_icon TEXT, app_uid INTEGER)";
			db.execSQL("CREATE TABLE app " + appColumns);
			db.execSQL("CREATE TABLE jifang_app " + appColumns);
			db.execSQL("CREATE TABLE xianlu_app " + appColumns);
			db.execSQL("CREATE TABLE download (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, uid INTEGER,"
					+ " msg_id INTEGER, msg_unsent_seq INTEGER, session_id INTEGER, two_man_session_id INTEGER,"
					+ " msg_from_uid INTEGER, file_name TEXT, file_full_path TEXT, file_size INTEGER,"
					+ " current_size INTEGER, status INTEGER, type INTEGER, download_time INTEGER)");
			db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER,"
					+ " notification_time INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// The helper opens the database lazily, on the first getReadableDatabase or
		// getWritableDatabase call.
		mHelper = new DBHelper(getContext());
		return true;
	}

	/**
	 * Resolves a URI to its table name; an unknown URI throws instead of reaching SQLite.
	 */
	private String table(Uri uri) {
		int match = MATCHER.match(uri);
		if (match < 0) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
				null, null, sortOrder);
		// Registers the cursor for this URI, so the notifyChange calls in insert, update and
		// delete reach it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in "/-1".
		long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		// Notifies even when no row changed, for example when update returns 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// A directory MIME type per table, for example "vnd.android.cursor.dir/vnd.gzk.download"
		// for the download table.
		return "vnd.android.cursor.dir/vnd.gzk." + table(uri);
	}
}
