/*
 * Holds one row of the Payment table and moves it between SQLite and memory. load reads a row by
 * _id using fixed column positions and returns null when there is no row. updateReservedSign
 * writes back only the reserved flag, to SendedSign, for the row whose _id equals this object's
 * id. markReserved chains the two for a batch of ids, so each id costs one read and one update.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Класс Payment
 * - хранит информацию об одной уплате
 */

public class Payment {

    private static String TAG = "!->Payment";
    /**
     * Defaults to -1 from the no-argument constructor. load sets it, and updateReservedSign uses
     * it as the row key, so an object never given an id targets _id -1.
     */
    private int id;
    private String codeAgent;
    private String codeClient;
    private String docNum;
    private Date dateDoc;

    private float paymentSum;
    /**
     * Persisted as the SendedSign column and read back from column 7.
     */
    private boolean reserved;
    /**
     * Visit foreign key, left null when column 8 is null or not a valid UUID.
     */
    private UUID mVisit_fk;

    public Payment() {
        // Placeholder values: empty strings, the current time as the document date, zero sum and
        // not reserved.
        this(-1, "", "", "", Calendar.getInstance().getTime(), 0, false);
    }

    public Payment(int id, String codeAgent, String codeClient, String docNum, Date dateDoc, float paymentSum, boolean reserved) {
        this.id = id;
        this.codeAgent = codeAgent;
        this.codeClient = codeClient;
        this.docNum = docNum;
        this.dateDoc = dateDoc;
        this.paymentSum = paymentSum;
        this.reserved = reserved;
    }

    public static Payment load(SQLiteDatabase db, int id) {
        // Locale.ENGLISH keeps %d in ASCII digits whatever the device locale, so id 42 always
        // gives "SELECT * FROM Payment WHERE _id = 42".
        String query = String.format(Locale.ENGLISH,
                "SELECT * FROM %s WHERE %s = %d", "Payment", "_id", id);
        Cursor cursor = null;
        Payment p = null;

        try {
            cursor = db.rawQuery(query, null);
            // With no matching row p stays null, which tells callers the payment does not exist.
            if (cursor.moveToFirst()) {
                p = new Payment();

                // The id comes from the argument rather than column 0, since the query already
                // matched it.
                p.setId(id);
                p.setCodeAgent(cursor.getString(1));
                p.setCodeClient(cursor.getString(2));
                p.setDocNum(cursor.getString(3));
                p.setDateDoc(TimeFormatter.parseSqlDate(cursor.getString(4)));
                p.payment(cursor.getFloat(6));
                // Only a stored value of exactly 1 counts as reserved. Any other number reads as
                // false.
                p.isReserved(cursor.getShort(7) == 1);


                // Separate try so that a null or malformed visit id costs only visitFK, and the
                // rest of the payment is still returned.
                try {
                    p.visitFK(UUID.fromString(cursor.getString(8)));
                } catch (Exception e) {
                    AppUtils.logError(TAG, e.toString());
                }
            }

        } catch (Exception e) {
            // If a later step such as date parsing throws after p was created, the partly filled
            // payment is returned, not null.
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return p;
    }

    public String getCodeAgent() {
        return codeAgent;
    }

    public String getCodeClient() {
        return codeClient;
    }

    public Date getDateDoc() {
        return dateDoc;
    }

    public String getDocNum() {
        return docNum;
    }

    public int getId() {
        return id;
    }

    /**
     * Overloads pair the setter and getter under one name, as payment and visitFK do too.
     */
    public void isReserved(boolean reserved) {
        this.reserved = reserved;
    }

    public boolean isReserved() {
        return reserved;
    }

    public float payment() {
        return paymentSum;
    }

    public void payment(float paymentSum) {
        this.paymentSum = paymentSum;
    }

    public void setCodeAgent(String codeAgent) {
        this.codeAgent = codeAgent;
    }

    public void setCodeClient(String codeClient) {
        this.codeClient = codeClient;
    }

    public void setDateDoc(Date dateDoc) {
        this.dateDoc = dateDoc;
    }

    public void setDocNum(String docNum) {
        this.docNum = docNum;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** Marks the payments with these ids sent to the server (reserved), each through updateReservedSign. */
    public static void markReserved(SQLiteDatabase db, Short[] ids) {
        for (Short id : ids) {
            // load returns null for missing or failing rows, and those ids are skipped without an
            // update.
            Payment sent = load(db, id);
            if (sent == null)
                continue;
            sent.isReserved(true);
            sent.updateReservedSign(db);
        }
    }

    /**
     * Updates only the SendedSign column. Failures are logged and swallowed, so callers get no
     * sign that the write failed.
     */
    public void updateReservedSign(SQLiteDatabase db) {
        String whereClause = String.format(Locale.ENGLISH, "%s = %d", "_id", id);
        try {
            ContentValues cv = new ContentValues();
            // SQLite stores the Boolean as 1 or 0, matching the ==1 test in load.
            cv.put("SendedSign", reserved);

            db.update("Payment", cv, whereClause, null);
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        }
    }

    public UUID visitFK() {
        return mVisit_fk;
    }

    public void visitFK(UUID uuid) {
        mVisit_fk = uuid;
    }
}
