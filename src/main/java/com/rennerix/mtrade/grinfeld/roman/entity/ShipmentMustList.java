/*
 * Looks up the goods that must be shipped for one agent and client, reading the ShipmentMustList
 * table through the application's shared database. Only rows whose flag column holds the text '1'
 * are included.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Товары с обязательной реализацией (таблица ShipmentMustList).
 */
public class ShipmentMustList {

    /**
     * Codes of the goods flagged "1" for this agent and client. Never null.
     */
    public static List<String> loadCodeGoodsIsShipmentMustList(Activity activity, String agentCode, String clientCode) {
        // Codes keep the order the query returns them in, and duplicate rows give duplicate codes.
        List<String> codes = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = ((MyApp) activity.getApplicationContext()).getDatabase();
            // Agent and client codes are bound as parameters rather than put into the SQL text.
            cursor = db.rawQuery("SELECT code_goods FROM ShipmentMustList WHERE code_agent = ? AND code_client = ? AND isShipmentMustList = '1'",
                    new String[]{agentCode, clientCode});
            while (cursor.moveToNext()) {
                codes.add(cursor.getString(0));
            }
        } catch (Exception e) {
            AppUtils.logError("!->ShipmentMustList", e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return codes;
    }
}
