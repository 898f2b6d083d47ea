/*
 * Looks up one row of OurInfo by numeric code and wraps its code and name. toString returns the
 * name, so the object shows as that name wherever it is turned into text.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;

/**
 * Наша организация (строка таблицы OurInfo).
 */
public class Firm {
    private short mCode;
    private String mName;

    public Firm(short code, String name) {
        mCode = code;
        mName = name;
    }

    /**
     * The firm whose code has this numeric value ("005" and "5" both match 5), or null.
     */
    public static Firm load(Context context, short code) {
        Firm firm = null;
        Cursor cursor = null;
        try {
            // The application object must be MyApp, because the shared database handle comes from
            // it; this method does not close that handle.
            SQLiteDatabase db = ((MyApp) context.getApplicationContext()).getDatabase();
            cursor = db.rawQuery("SELECT Name FROM OurInfo WHERE CAST(Code AS INTEGER) = ?",
                    new String[]{String.valueOf(code)});
            if (cursor.moveToFirst()) {
                // The code passed in is kept rather than the stored text, so a row coded "005"
                // still gives getCode 5.
                firm = new Firm(code, cursor.getString(0));
            }
        } catch (Exception e) {
            AppUtils.logError("!->Firm", e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return firm;
    }

    public short getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
