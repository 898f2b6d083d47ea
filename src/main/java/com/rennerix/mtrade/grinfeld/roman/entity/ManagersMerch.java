/*
 * Reads a client's merchandising managers from managers_table into small value objects. toString
 * gives the manager's name, so the objects can be shown directly wherever text is expected, while
 * getmCode gives the code to store. load filters by client code, sorts by row id, and logs any
 * database failure instead of throwing it.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Менеджер по мерчендайзингу клиента (строка таблицы managers_table).
 */
public class ManagersMerch {
    private String mCode;
    private String mName;

    public ManagersMerch(String code, String name) {
        mCode = code;
        mName = name;
    }

    /**
     * The merchandising managers of a client, in table order. Never null.
     */
    public static List<ManagersMerch> load(SQLiteDatabase db, String clientCode) {
        List<ManagersMerch> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT code_manager, fio FROM managers_table WHERE code_client = ? ORDER BY _id",
                    new String[]{clientCode});
            // Column 0 of each row is the manager code and column 1 is the name, following the
            // order of the SELECT list.
            while (cursor.moveToNext()) {
                list.add(new ManagersMerch(cursor.getString(0), cursor.getString(1)));
            }
        } catch (Exception e) {
            // After a failure, the managers read so far are still returned, so the list can be
            // partial.
            AppUtils.logError("!->ManagersMerch", e.toString());
        } finally {
            // The cursor stays null when rawQuery itself threw, so it is closed only if it was
            // opened.
            if (cursor != null) cursor.close();
        }
        return list;
    }

    public String getmCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return mName;
    }
}
