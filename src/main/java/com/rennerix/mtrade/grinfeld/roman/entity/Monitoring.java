/*
 * Holds a monitoring record with its product checks, and keeps one monitoring as a process-wide
 * current one used through the static methods. newMonitoring starts a draft only in memory. insert
 * stores the row and its products in one transaction and takes the new row id. update later
 * rewrites both the row and its products. isUnsavedMonitoringExists loads a visit's stored draft
 * into the current slot. load and loadItems rebuild objects from the Monitoring and
 * MonitoringProduct tables, and toValues and writeItems do the reverse, so a column change must be
 * made on both sides.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.database.MonitoringProductTable;
import com.rennerix.mtrade.grinfeld.roman.database.MonitoringTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Мониторинг (режим тестировщика): строка таблицы Monitoring и её товары из MonitoringProduct.
 * UNCONFIRMED_MONITORING = 0 marks a draft that is still being filled, 1 a confirmed one.
 */
public class Monitoring {
    private static final String TAG = "!->Monitoring";

    /**
     * Shared by every caller in the process. Only newMonitoring and isUnsavedMonitoringExists
     * replace it, and nothing here clears it.
     */
    private static Monitoring currentMonitoring;

    /**
     * Stays 0 until insert or load sets it. writeItems and update find their rows by this id.
     */
    private int mId;
    private String mCodeClient = "";
    private String mCodeManager = "";
    private String mCodeAgent = "";
    private Date mDate = new Date();
    private String mVisit = "";
    private String mState = "V";
    private int mTypeServer;
    private int mUnconfirmed;
    private boolean mReserved;
    private Client mClient;
    /**
     * load replaces the whole list, while addProductItemAll and callers of getItemsList change it
     * in place.
     */
    private ArrayList<MonitoringProduct> mItems = new ArrayList<>();

    public static Monitoring getCurrentMonitoring() {
        return currentMonitoring;
    }

    /**
     * Starts a new draft monitoring of the current agent, dated now, as the current one. It is
     * written to the database by insert.
     */
    public static void newMonitoring(Activity activity) {
        currentMonitoring = new Monitoring();
        // The manager code from AppConfig becomes the agent code. Client, manager and visit stay
        // empty until their setters run.
        currentMonitoring.mCodeAgent = AppConfig.getInstance(activity).getManagerCode();
    }

    /**
     * True when the visit has a draft monitoring; that monitoring then becomes the current one.
     */
    public static boolean isUnsavedMonitoringExists(Activity activity, String visitUuid) {
        try {
            SQLiteDatabase db = ((MyApp) activity.getApplicationContext()).getDatabase();
            Cursor cursor = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s = ? AND %s = 0",
                    "_id", MonitoringTable.TABLE_NAME, MonitoringTable.VISIT_FK, MonitoringTable.UNCONFIRMED_MONITORING),
                    new String[]{visitUuid});
            // -1 means no draft was found, since SQLite row ids taken from _id are positive.
            int id = -1;
            // When the visit has several drafts, the first row the query returns is used.
            if (cursor.moveToFirst()) id = cursor.getInt(0);
            cursor.close();
            if (id < 0) return false;
            // The current monitoring is reloaded only when it is a different row, so unsaved
            // in-memory edits to the same draft are kept.
            if (currentMonitoring == null || currentMonitoring.mId != id) {
                // get(0) relies on the row found just above still being present.
                currentMonitoring = load(db, "_id = ?", String.valueOf(id)).get(0);
            }
            return true;
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
            return false;
        }
    }

    /**
     * Monitorings matching the where clause, each with its client and products. Never null.
     */
    public static List<Monitoring> load(SQLiteDatabase db, String where, String... args) {
        List<Monitoring> list = new ArrayList<>();
        // An empty args array is passed as null, so a where clause without placeholders still
        // works. Rows come back in _id order.
        Cursor cursor = db.query(MonitoringTable.TABLE_NAME, null, where, args.length > 0 ? args : null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                Monitoring m = new Monitoring();
                m.mId = cursor.getInt(cursor.getColumnIndex("_id"));
                m.mCodeClient = cursor.getString(cursor.getColumnIndex(MonitoringTable.CLIENT_CODE));
                m.mCodeManager = cursor.getString(cursor.getColumnIndex(MonitoringTable.MANAGER_CODE));
                // A missing or unreadable stored date falls back to the current time.
                Date date = TimeFormatter.parseSqlDateTime(cursor.getString(cursor.getColumnIndex(MonitoringTable.DATE)));
                m.mDate = date != null ? date : new Date();
                m.mVisit = cursor.getString(cursor.getColumnIndex(MonitoringTable.VISIT_FK));
                m.mState = cursor.getString(cursor.getColumnIndex(MonitoringTable.STATE));
                m.mTypeServer = cursor.getInt(cursor.getColumnIndex(MonitoringTable.MONITORING_TYPE_SERVER));
                m.mUnconfirmed = cursor.getInt(cursor.getColumnIndex(MonitoringTable.UNCONFIRMED_MONITORING));
                // The reserved flag is true only for a stored value of 1.
                m.mReserved = cursor.getInt(cursor.getColumnIndex(MonitoringTable.RESERVED)) == 1;
                m.mCodeAgent = cursor.getString(cursor.getColumnIndex(MonitoringTable.CODE_AGENT));
                // Each monitoring runs two more queries, one for its client and one for its
                // products, so n rows cost 2n + 1 queries.
                m.mClient = Client.load(db, m.mCodeClient);
                m.mItems = loadItems(db, m.mId);
                list.add(m);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static ArrayList<MonitoringProduct> loadItems(SQLiteDatabase db, int id) {
        ArrayList<MonitoringProduct> items = new ArrayList<>();
        Cursor cursor = db.query(MonitoringProductTable.TABLE_NAME, null, MonitoringProductTable.MONITORING_ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Each product gets the monitoring id passed in, not a value read from the row.
                items.add(new MonitoringProduct(id,
                        cursor.getString(cursor.getColumnIndex(MonitoringProductTable.CODE_PRODUCT)),
                        cursor.getInt(cursor.getColumnIndex(MonitoringProductTable.PRODUCT_CHECK))));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(MonitoringTable.CLIENT_CODE, mCodeClient);
        values.put(MonitoringTable.MANAGER_CODE, mCodeManager);
        // The date is stored through TimeFormatter.formatSqlDateTime, and load reads it back with
        // parseSqlDateTime.
        values.put(MonitoringTable.DATE, TimeFormatter.formatSqlDateTime(mDate.getTime()));
        values.put(MonitoringTable.VISIT_FK, mVisit);
        values.put(MonitoringTable.STATE, mState);
        values.put(MonitoringTable.MONITORING_TYPE_SERVER, mTypeServer);
        values.put(MonitoringTable.UNCONFIRMED_MONITORING, mUnconfirmed);
        values.put(MonitoringTable.RESERVED, mReserved ? 1 : 0);
        values.put(MonitoringTable.CODE_AGENT, mCodeAgent);
        return values;
    }

    private void writeItems(SQLiteDatabase db) {
        // The stored products are replaced rather than merged: every row for mId is deleted, then
        // the current list is inserted. insert and update call this inside their transaction, so
        // an error rolls back to the old list.
        db.delete(MonitoringProductTable.TABLE_NAME, MonitoringProductTable.MONITORING_ID + " = ?",
                new String[]{String.valueOf(mId)});
        for (MonitoringProduct item : mItems) {
            ContentValues values = new ContentValues();
            values.put(MonitoringProductTable.MONITORING_ID, mId);
            values.put(MonitoringProductTable.CODE_PRODUCT, item.getCodeProduct());
            values.put(MonitoringProductTable.PRODUCT_CHECK, item.getCheck());
            db.insert(MonitoringProductTable.TABLE_NAME, null, values);
        }
    }

    /**
     * Writes a new row with its products; the row id becomes this monitoring's id.
     */
    public void insert(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            // The new row id is assigned before writeItems so the product rows point at this row.
            mId = (int) db.insert(MonitoringTable.TABLE_NAME, null, toValues());
            writeItems(db);
            // This line is reached only without an exception. Otherwise endTransaction rolls back
            // both the row and its products.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites the row and its products. True when the row exists.
     */
    public boolean update(Context context) {
        SQLiteDatabase db = ((MyApp) context.getApplicationContext()).getDatabase();
        int rows = 0;
        try {
            db.beginTransaction();
            // Products are rewritten only when a monitoring row matched, so a monitoring that was
            // never inserted gets no product rows.
            rows = db.update(MonitoringTable.TABLE_NAME, toValues(), "_id = ?", new String[]{String.valueOf(mId)});
            if (rows > 0) writeItems(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // rows is reset so that a rolled-back transaction reports false even if the update
            // itself had matched.
            rows = 0;
            AppUtils.logError(TAG, e.toString());
        } finally {
            db.endTransaction();
        }
        return rows > 0;
    }

    /**
     * Adds the products; a product whose code is already listed replaces the listed one.
     */
    public void addProductItemAll(Collection<MonitoringProduct> products) {
        // Iterating over a copy lets the caller pass this monitoring's own item list without a
        // ConcurrentModificationException.
        for (MonitoringProduct product : new ArrayList<>(products)) {
            boolean found = false;
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).getCodeProduct().equals(product.getCodeProduct())) {
                    // The first item with the same code is replaced in its place. For example,
                    // items A(0), B plus products A(1), C give A(1), B, C.
                    mItems.set(i, product);
                    found = true;
                    break;
                }
            }
            if (!found) mItems.add(product);
        }
    }

    public ArrayList<MonitoringProduct> getItemsList() {
        // Returns the live list; changes to it are saved by the next insert or update.
        return mItems;
    }

    public int getId() {
        return mId;
    }

    public String getCodeClient() {
        return mCodeClient;
    }

    public void setCodeClient(String codeClient) {
        mCodeClient = codeClient;
    }

    public String getCodeManager() {
        return mCodeManager;
    }

    public void setCodeManager(String codeManager) {
        mCodeManager = codeManager;
    }

    public String getCodeAgent() {
        return mCodeAgent;
    }

    public void setCodeAgent(String codeAgent) {
        mCodeAgent = codeAgent;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public void setVisit(UUID visit) {
        // The visit is stored as the UUID's text, which is what isUnsavedMonitoringExists compares
        // with VISIT_FK.
        mVisit = visit.toString();
    }

    public String getState() {
        return mState;
    }

    public int getTypeServer() {
        return mTypeServer;
    }

    public void setTypeServer(byte typeServer) {
        mTypeServer = typeServer;
    }

    public void setUnconfirmed(int unconfirmed) {
        mUnconfirmed = unconfirmed;
    }

    public boolean isReserved() {
        return mReserved;
    }

    public void setReserved(boolean reserved) {
        mReserved = reserved;
    }

    public Client getClient() {
        return mClient;
    }

    public void setClient(Client client) {
        mClient = client;
    }
}
