/*
 * Builds a promotion list from one of two sources: Gson fills meta and data from a JSON response,
 * while load rebuilds data from the local SQLite database. load walks every row of the Promotion
 * table, looks up a flag in PromotionChecked for each row and wraps each row as a Datum. On that
 * path meta stays null.
 */
package com.rennerix.mtrade.grinfeld.roman.entity.promotions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;

import java.util.ArrayList;
import java.util.List;

public class PromotionsBean {
    private static final String TAG = "#Promotions";

    @SerializedName("meta")
    @Expose
    private Meta meta;
    @SerializedName("data")
    @Expose
    private List<Datum> data = new ArrayList<>();

    public PromotionsBean() {}

    public PromotionsBean(List<Datum> data) {
        this.data = data;
    }

    public static PromotionsBean load() {
        final SQLiteDatabase db = ((MyApp) MyApp.getAppContext()).getDatabase();
        return load(db);
    }

    /**
     * Returns null if any query or column read throws; the error is logged and the rows gathered
     * so far are dropped.
     */
    private static PromotionsBean load(SQLiteDatabase db) {

        PromotionsBean promotionsBean = null;
        Cursor cursor = null;

        try {
            cursor = db.query("Promotion", null, null, null, null, null, null);
            List<Datum> promoList = new ArrayList<>();

            while (cursor.moveToNext()) {
                final int idPromo = cursor.getInt(0);
                final String title = cursor.getString(1);
                final String text = cursor.getString(2);
                final String cover = cursor.getString(3);
                final String videoUrl = cursor.getString(4);

                // A second cursor is opened per promotion; if no PromotionChecked row exists,
                // getInt throws and the whole load returns null. Column 1 holds the flag, and any
                // non-zero value maps to true, so 2 becomes true while 0 stays false.
                final Cursor curServer = db.rawQuery("select * from PromotionChecked where id_promotion = " + idPromo, null);
                curServer.moveToFirst();
                final int isServer = curServer.getInt(1);
                boolean isPromoOnServer = false;
                if (isServer != 0) {
                    isPromoOnServer = true;
                }

                // The sixth argument is always false here; only the last one carries the database
                // flag.
                Datum datum = new Datum(idPromo, title, text, cover, videoUrl, false, isPromoOnServer);
                promoList.add(datum);
                curServer.close();
            }
            promotionsBean = new PromotionsBean(promoList);
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return promotionsBean;
    }

    public List<Datum> getData() {
        return data;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setData(List<Datum> data) {
        this.data = data;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }
}
