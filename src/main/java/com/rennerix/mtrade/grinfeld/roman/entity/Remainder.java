/*
 * Reads stock rows from the Remainder table: goods code, warehouse name, quantity left and
 * quantity reserved, kept as strings. Each public method gets the database from the MyApp
 * application object, delegates to a private overload, and returns null only if that lookup fails.
 * The filtered load runs one query per checked warehouse and concatenates the rows. The other two
 * methods list the goods codes of one warehouse and the distinct warehouse names.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.fragments.GoodsListFragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Остаток товара
 */

public class Remainder {
    private static final String TAG = "#Remainder";
    /**
     * Columns 0 to 3 of a Remainder row in this order, kept as text exactly as stored.
     */
    String code, sclad, remainder, reserve;

    public Remainder(String code, String sclad, String remainder, String reserve) {
        this.code = code;
        this.sclad = sclad;
        this.remainder = remainder;
        this.reserve = reserve;
    }

    public static List<Remainder> load(Context c, String goodsCode, List<GoodsListFragment.WarehouseFilter> warehouseFilters) {
        try {
            SQLiteDatabase db = ((MyApp) c.getApplicationContext()).getDatabase();
            return load(db, goodsCode, warehouseFilters);
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
            return null;
        }
    }

    private static List<Remainder> load(SQLiteDatabase db, String goodsCode, List<GoodsListFragment.WarehouseFilter> warehouseFilters) {
        List<Remainder> arrayList = new ArrayList<>();
        Cursor cursor = null;
        String code;
        String sclad;
        String remainder;
        String reserve;
        try {
            // Unchecked warehouses are skipped, so with none checked the result is empty. Results
            // follow the filter order: filters A then B give all of A's rows before B's.
            for (GoodsListFragment.WarehouseFilter rs : warehouseFilters) {
                if (rs.isChecked()) {
                    String whereClause = String.format("%s = ? AND %s = ?",
                            "GoodsCode", "ScladName");
                    // the cursor of the previous warehouse is no longer needed
                    if (cursor != null) cursor.close();
                    cursor = db.query("Remainder", null,
                            whereClause,
                            new String[]{String.valueOf(goodsCode), String.valueOf(rs.getName())},
                            null,
                            null,
                            null);
                    while (cursor.moveToNext()) {
                        code = cursor.getString(0);
                        sclad = cursor.getString(1);
                        remainder = cursor.getString(2);
                        reserve = cursor.getString(3);
                        arrayList.add(new Remainder(code, sclad, remainder, reserve));
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            // Closes the cursor of the last warehouse queried. Earlier ones were closed inside the
            // loop.
            if (cursor != null) cursor.close();
        }
        return arrayList;
    }

    public static List<String> loadCodeGoodsToSclad(Context c, String sclad) {
        try {
            SQLiteDatabase db = ((MyApp) c.getApplicationContext()).getDatabase();
            return loadCodeGoodsToSclad(db, sclad);
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
            return null;
        }
    }

    private static List<String> loadCodeGoodsToSclad(SQLiteDatabase db, String sclad) {
        List<String> arrayList = new ArrayList<>();
        Cursor cursor = null;
        // Parameterised so that warehouse names containing quotes are matched literally.
        String whereClause = String.format("%s = ?",
                "ScladName");
        try {
            cursor = db.query("Remainder", null,
                    whereClause,
                    new String[]{String.valueOf(sclad)},
                    null,
                    null,
                    null);
            // Collects column 0, the goods code, from every row of that warehouse. Duplicate rows
            // give duplicate codes.
            while (cursor.moveToNext()) {
                arrayList.add(cursor.getString(0));
            }
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return arrayList;
    }

    public static Set<String> loadScladName(Context c) {
        try {
            SQLiteDatabase db = ((MyApp) c.getApplicationContext()).getDatabase();
            return loadScladName(db);
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
            return null;
        }
    }

    private static Set<String> loadScladName(SQLiteDatabase db) {
        // A LinkedHashSet drops repeated warehouse names while keeping first-seen order. Rows for
        // A, B, A give [A, B].
        Set<String> sclad = new LinkedHashSet<>();
        Cursor cursor = null;
        try {
            // Scans every Remainder row just to collect column 1, so the cost grows with the whole
            // stock table.
            cursor = db.query("Remainder", null,
                    null,
                    null,
                    null,
                    null,
                    null);
            while (cursor.moveToNext()) {
                sclad.add(cursor.getString(1));
            }
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return sclad;
    }

    public String getCode() {
        return code;
    }

    public String getRemainder() {
        return remainder;
    }

    public String getReserve() {
        return reserve;
    }

    public String getSclad() {
        return sclad;
    }
}
