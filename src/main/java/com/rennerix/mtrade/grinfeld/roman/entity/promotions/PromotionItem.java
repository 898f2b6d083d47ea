/*
 * Reads one promotion back from the app's SQLite database. load runs three queries filtered by
 * id_promotion: product codes come from PromotionProduct, bonus rows from PromotionBonuses, and
 * the header fields from the PromotionItem row. Both lists are filled first and then passed to the
 * constructor with the header values, so an object exists only after all three queries succeed.
 * The getters and setters afterwards expose the fields without any checks.
 */
package com.rennerix.mtrade.grinfeld.roman.entity.promotions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;

import java.util.ArrayList;
import java.util.List;

public class PromotionItem {
    private static final String TAG = "#PromotionItem";

    private int idPromotion;
    private String title;
    private String text;
    private String cover;
    private String quantum;
    private String startDate;
    private String endDate;
    private int amount_for_bonus;

    private List<Bonuse> bonuses;
    private List<String> originCodeGoods;

    public PromotionItem(int idPromotion, String title, String text, String cover, String quantum, String startDate, String endDate, int amount_for_bonus, List<Bonuse> bonuses, List<String> originCodeGoods) {
        this.idPromotion = idPromotion;
        this.title = title;
        this.text = text;
        this.cover = cover;
        this.quantum = quantum;
        this.startDate = startDate;
        this.endDate = endDate;
        this.amount_for_bonus = amount_for_bonus;
        this.bonuses = bonuses;
        this.originCodeGoods = originCodeGoods;
    }

    /**
     * Takes the shared database from the application object; this assumes the app context is a
     * MyApp instance, and the cast throws ClassCastException otherwise.
     */
    public static PromotionItem load(int idPromotion) {
        final SQLiteDatabase db = ((MyApp) MyApp.getAppContext()).getDatabase();
        return load(db, idPromotion);
    }

    /**
     * Returns null on any failure, because every exception is logged through AppUtils.logError and
     * swallowed, so callers must check the result. All column reads are positional, so they depend
     * on each table's column order.
     */
    private static PromotionItem load(SQLiteDatabase db, int idPromotion) {
        PromotionItem promotionItem = null;
        List<String> codesGoods = new ArrayList<>();
        List<Bonuse> bonuses = new ArrayList<>();
        Cursor cursor = null;

        try {
            // Only the first column of each PromotionProduct row is kept as a code; a promotion
            // with no rows yields an empty list, not null.
            cursor = db.query("PromotionProduct", null, "id_promotion = " + idPromotion, null, null, null, null);
            while (cursor.moveToNext()) {
                codesGoods.add(cursor.getString(0));
            }
            // Each cursor is closed before the variable is reassigned, since the finally block can
            // only close the last cursor stored in it.
            cursor.close();

            // Columns 0, 1 and 2 are read as product id, quantum and count; for example a row
            // ("A1", "x", 3) becomes a Bonuse for product A1 with count 3.
            cursor = db.query("PromotionBonuses", null, "id_promotion = " + idPromotion, null, null, null, null);
            while (cursor.moveToNext()) {
                final String idProduct = cursor.getString(0);
                final String quantum = cursor.getString(1);
                final int counts = cursor.getInt(2);

                bonuses.add(new Bonuse(idProduct, quantum, counts));
            }
            cursor.close();

            cursor = db.query("PromotionItem", null, "id_promotion = " + idPromotion, null, null, null, null);
            // The result of moveToFirst is not checked: when no row matches, the following getInt
            // throws, the catch logs it and load returns null. Rows after the first are ignored.
            cursor.moveToFirst();

            // The stored id is read from column 0 of the row instead of reusing the method
            // argument.
            final int idPromo = cursor.getInt(0);
            final String title = cursor.getString(1);
            final String text = cursor.getString(2);
            final String cover = cursor.getString(3);
            final String quantum = cursor.getString(4);
            final String startDate = cursor.getString(5);
            final String endDate = cursor.getString(6);
            final int amount_for_bonus = cursor.getInt(7);

            // The object keeps the two local lists themselves, so its getters hand out those same
            // instances.
            promotionItem = new PromotionItem(idPromo, title, text, cover, quantum, startDate, endDate, amount_for_bonus, bonuses, codesGoods);

        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return promotionItem;
    }

    public int getAmount_for_bonus() {
        return amount_for_bonus;
    }

    public List<Bonuse> getBonuses() {
        return bonuses;
    }

    public String getCover() {
        return cover;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getIdPromotion() {
        return idPromotion;
    }

    public List<String> getOriginCodeGoods() {
        return originCodeGoods;
    }

    public String getQuantum() {
        return quantum;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public void setAmount_for_bonus(int amount_for_bonus) {
        this.amount_for_bonus = amount_for_bonus;
    }

    public void setBonuses(List<Bonuse> bonuses) {
        this.bonuses = bonuses;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setIdPromotion(int idPromotion) {
        this.idPromotion = idPromotion;
    }

    public void setOriginCodeGoods(List<String> originCodeGoods) {
        this.originCodeGoods = originCodeGoods;
    }

    public void setQuantum(String quantum) {
        this.quantum = quantum;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
