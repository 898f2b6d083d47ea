/*
 * Manages the PaybackPhoto table of photo url and uuid pairs in two styles. insertPhoto and
 * deleteById return SQL text for the caller to run. deleteByUuid and markReserved act directly on
 * a given SQLiteDatabase, with the uuid bound as an argument. A photo starts with isReserved 0,
 * and markReserved later sets it to 1 for every row with that uuid.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class PaybackPhotoDao {

    private static final String _TABLE = "PaybackPhoto";
    private static final String ID = "id";
    private static final String URL = "url";
    private static final String UUID = "uuid";
    private static final String IS_RESERVED = "isReserved";

    public static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
                    "%s\tINTEGER PRIMARY KEY AUTOINCREMENT," +
                    "%s\ttext\tNOT NULL DEFAULT \'\'," +
                    "%s\ttext\tNOT NULL DEFAULT \'\'," +
                    "%s\tINTEGER\tNOT NULL DEFAULT 0)", _TABLE,
            ID, URL, UUID, IS_RESERVED);

    /**
     * id is left to AUTOINCREMENT and isReserved to its default 0. Both texts are quoted and
     * escaped.
     */
    public static String insertPhoto(String url, String uuid) {
        return String.format(Locale.ENGLISH,
                "INSERT INTO %s (%s, %s) VALUES ('%s', '%s')",
                _TABLE, URL, UUID, escape(url), escape(uuid));
    }

    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Removes every row with the given uuid. The count of deleted rows is discarded, so a missing
     * uuid deletes nothing and reports nothing.
     */
    public static void deleteByUuid(SQLiteDatabase database, String uuid) {
        database.delete(_TABLE, "uuid= ?", new String[] {uuid});
    }

    /**
     * The id is formatted through %d with English digits, so 42 gives WHERE id = 42.
     */
    public static String deleteById(int id) {
        return String.format(Locale.ENGLISH,
                "DELETE FROM %s WHERE %s = %d", _TABLE, ID, id);
    }

    public static void markReserved(SQLiteDatabase database, String uuid) {
        ContentValues cv = new ContentValues();
        cv.put(IS_RESERVED, 1);
        database.update(_TABLE, cv, "uuid= ?", new String[] {uuid});
    }
}
