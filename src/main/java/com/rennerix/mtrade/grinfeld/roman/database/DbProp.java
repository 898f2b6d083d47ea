/*
 * Keeps the document and order counters in memory and mirrors them to the single dbProp row. load
 * reads the row into the fields, callers read and increment them, and save writes them back;
 * increments change only memory until save runs.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;

public class DbProp {
    /**
     * Both counters start at 1, matching the row onCreate inserts; as shorts they wrap to -32768
     * after 32767.
     */
    private static volatile short docNumber = 1;
    private static volatile short orderNumber = 1;

    public static boolean reset(SQLiteDatabase db) {
        docNumber = 1;
        orderNumber = 1;
        return save(db);
    }

    public static short getDocNumber() {
        return docNumber;
    }

    public static short getOrderNumber() {
        return orderNumber;
    }

    public static void incrementDocNumber() {
        docNumber++;
    }

    public static void incrementOrderNumber() {
        orderNumber++;
    }

    public static boolean load(SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.query(DbPropContract.TABLE_NAME,
                    new String[]{DbPropContract.NUM_DOC, DbPropContract.NUM_ORDER},
                    null, null, null, null, null);
            // Only the first row is read; columns come back in projection order, so index 0 is
            // numDoc and index 1 is numOrder.
            if (c != null) {
                c.moveToFirst();
                docNumber = c.getShort(0);
                orderNumber = c.getShort(1);
                return true;
            }
            return false;
        } catch (Exception e) {
            AppUtils.logError("!->DBProp", e.getMessage());
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    public static boolean save(SQLiteDatabase db) {
        boolean result = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put(DbPropContract.NUM_DOC, docNumber);
            cv.put(DbPropContract.NUM_ORDER, orderNumber);
            // With no where clause every dbProp row is updated; with no row at all update returns
            // 0 and save reports false.
            if (db.update(DbPropContract.TABLE_NAME, cv, null, null) > 0)
                result = true;
        } catch (Exception ignored) {

        }
        return result;
    }
}
