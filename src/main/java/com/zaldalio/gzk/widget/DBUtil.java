/*
 * Builds a three-level AreaBean tree from the areas table of area.db on external storage and
 * caches it as area.gzk in the same directory. Rows with parent_id 0 become top-level nodes. Each
 * node's area_id is then used as parent_id to query its children, two levels deep, so the tree
 * never holds more than three levels whatever the table contains. Every leaf path is logged as
 * names joined by "-".
 */
package com.zaldalio.gzk.widget;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.zaldalio.gzk.bean.AreaBean;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.ObjectCacheUtils;

public class DBUtil {
    public static void createDBFile() {
        AreaBean areaRoot = new AreaBean();
        // The areas table must already exist in this file, or rawQuery throws.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().getAbsolutePath() + "/area.db", null);
        // The cached root itself comes from no row; its children are these top-level rows.
        Cursor cursor = db.rawQuery("select * from areas where parent_id = 0", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    AreaBean bean = new AreaBean();
                    bean.areaId = cursor.getInt(cursor.getColumnIndex("area_id"));
                    bean.name = cursor.getString(cursor.getColumnIndex("area_name"));
                    areaRoot.childAreas.add(bean);
                    String sheng = bean.name;
                    // The integer id is concatenated into the query, and one child query runs for
                    // each first- and second-level node.
                    Cursor cursor2 = db.rawQuery("select * from areas where parent_id = " + bean.areaId, null);
                    if (cursor2 != null) {
                        if (cursor2.moveToFirst()) {
                            do {
                                AreaBean bean2 = new AreaBean();
                                bean2.areaId = cursor2.getInt(cursor.getColumnIndex("area_id"));
                                bean2.name = cursor2.getString(cursor.getColumnIndex("area_name"));
                                bean.childAreas.add(bean2);
                                String shi = bean2.name;
                                Cursor cursor3 = db.rawQuery("select * from areas where parent_id = " + bean2.areaId, null);
                                if (cursor3 != null && cursor3.moveToFirst()) {
                                    do {
                                        AreaBean bean3 = new AreaBean();
                                        bean3.areaId = cursor3.getInt(cursor.getColumnIndex("area_id"));
                                        bean3.name = cursor3.getString(cursor.getColumnIndex("area_name"));
                                        LogUtil.dout(sheng + "-" + shi + "-" + bean3.name);
                                        bean2.childAreas.add(bean3);
                                    } while (cursor3.moveToNext());
                                } else {
                                    // A second-level node with no children is logged with two
                                    // parts only.
                                    LogUtil.dout(sheng + "-" + shi);
                                }
                                cursor3.close();
                            } while (cursor2.moveToNext());
                        }
                    }
                    cursor2.close();
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        // Serialized after the cursors and the database are closed; readers get a root whose
        // childAreas are the top-level rows.
        ObjectCacheUtils.cacheObject(Environment.getExternalStorageDirectory().getAbsolutePath() + "/area.gzk", areaRoot);
    }
}
