/*
 * Keeps one code/value pair from the PhotoFilter table and loads the whole table as a list. The
 * public load fetches the database from the application object and delegates to the private load,
 * which reads each row by the column indexes in PhotoFilterTable. toString returns the value, so
 * widgets that render items through toString show the label, not the code.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.database.PhotoFilterTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Фильтр (тип) фотографии
 */

public class PhotoFilter {

    private static final String TAG = "#PhotoFilter";
    String code;
    String value;

    public PhotoFilter(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public static List<PhotoFilter> load(Context c) {
        try {
            // Assumes the application context is MyApp. A failed cast or lookup is logged and
            // yields null rather than an empty list.
            SQLiteDatabase db = ((MyApp) c.getApplicationContext()).getDatabase();
            return load(db);
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
            return null;
        }
    }

    private static List<PhotoFilter> load(SQLiteDatabase db) {
        List<PhotoFilter> arrayList = new ArrayList<>();
        Cursor cursor = null;
        String code;
        String value;
        try {
            // Reads the entire table with no filter or ordering, so rows come back in whatever
            // order the database returns them.
            cursor = db.query("PhotoFilter", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                code = cursor.getString(PhotoFilterTable.CodeColumn.index);
                value = cursor.getString(PhotoFilterTable.ValueColumn.index);
                arrayList.add(new PhotoFilter(code, value));
            }
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return arrayList;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
