/*
 * Loads clients from the Clients table into objects that can travel between Android components as
 * Parcels. fromCursor maps one row by column name, and load and loadList add the visited-today
 * flag taken from the Visit table. The parceling pair writes and reads the same fields in one
 * fixed order. The shipping plan is kept both as raw text and as parsed ShippingPlan objects; only
 * the text crosses a Parcel, and the list is rebuilt from it. Firms stay as text and are parsed on
 * every currentFirm call.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.database.ClientsTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Клиент: одна строка таблицы Clients.
 * <p>
 * FirmsArray holds the client's firms as entries of a firm code (digits, e.g. "05") followed by
 * its payment sign (e.g. "П" for cashless), optionally separated by ',' or '|': "05П,06".
 * ShippingPlan holds the routes as entries of a route code and seven day flags, separated by ','
 * or '|': "10101000|20010000".
 */
public class Client implements Parcelable {
    private static final String TAG = "!->Client";

    public static final Creator<Client> CREATOR = new Creator<Client>() {
        @Override
        public Client createFromParcel(Parcel in) {
            return new Client(in);
        }

        @Override
        public Client[] newArray(int size) {
            return new Client[size];
        }
    };

    private String mCode = "";
    public String mName = "";
    public String mNameFull = "";
    public String mPostAddress = "";
    public String mPhones = "";
    public String mDirector = "";
    public String mContact = "";
    public byte mPriceType = 1;
    public byte mDiscount = 0;
    public String mMaxArrear = "";
    public String mCurArrear = "";
    public float mAverageOrder = 0;
    public int mSKU = 0;
    public byte mTypeDoc = 0;
    public boolean mIsStop = false;
    public double mLatitude = 0;
    public double mLongitude = 0;
    public int typeSalesPlan = 0;
    /**
     * Public and mutable, but only the text is written to a Parcel, so changes made to this list
     * are lost when the Client is parceled.
     */
    public ArrayList<ShippingPlan> mShippingPlan;
    private String mShippingPlanText = "";
    private String mFirms = "";
    private String mCategory = "";
    private boolean mRegMercury = true;
    private boolean mForeignAgent = false;
    private boolean mVisited = false;

    /**
     * Used only by fromCursor, which sets every column-backed field, so the field defaults matter
     * only for mVisited until load or loadList sets it.
     */
    private Client() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A mismatch silently shifts
     * every later value; for example, swapping two readString calls swaps the name and the full
     * name.
     */
    protected Client(Parcel in) {
        mCode = in.readString();
        mName = in.readString();
        mNameFull = in.readString();
        mPostAddress = in.readString();
        mPhones = in.readString();
        mDirector = in.readString();
        mContact = in.readString();
        mPriceType = in.readByte();
        mDiscount = in.readByte();
        mMaxArrear = in.readString();
        mCurArrear = in.readString();
        mAverageOrder = in.readFloat();
        mSKU = in.readInt();
        mTypeDoc = in.readByte();
        mIsStop = in.readByte() == 1;
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        typeSalesPlan = in.readInt();
        mShippingPlanText = in.readString();
        // The list itself is not parcelled; it is parsed again from the text that was.
        mShippingPlan = ShippingPlan.parse(mShippingPlanText);
        mFirms = in.readString();
        mCategory = in.readString();
        mRegMercury = in.readByte() == 1;
        mForeignAgent = in.readByte() == 1;
        mVisited = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCode);
        dest.writeString(mName);
        dest.writeString(mNameFull);
        dest.writeString(mPostAddress);
        dest.writeString(mPhones);
        dest.writeString(mDirector);
        dest.writeString(mContact);
        dest.writeByte(mPriceType);
        dest.writeByte(mDiscount);
        dest.writeString(mMaxArrear);
        dest.writeString(mCurArrear);
        dest.writeFloat(mAverageOrder);
        dest.writeInt(mSKU);
        dest.writeByte(mTypeDoc);
        // Booleans travel as the bytes 1 or 0, and the reader treats only 1 as true.
        dest.writeByte((byte) (mIsStop ? 1 : 0));
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeInt(typeSalesPlan);
        dest.writeString(mShippingPlanText);
        dest.writeString(mFirms);
        dest.writeString(mCategory);
        dest.writeByte((byte) (mRegMercury ? 1 : 0));
        dest.writeByte((byte) (mForeignAgent ? 1 : 0));
        dest.writeByte((byte) (mVisited ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static String text(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        // Returning "" for a missing column or SQL NULL keeps every text field non-null for
        // callers.
        if (index < 0 || c.isNull(index)) return "";
        return c.getString(index);
    }

    /**
     * Reads by column name, so the column order of Clients does not matter here.
     */
    private static Client fromCursor(Cursor c) {
        Client client = new Client();
        client.mCode = text(c, "CodeCli");
        client.mName = text(c, "Name");
        client.mNameFull = text(c, "FullName");
        client.mPostAddress = text(c, "PostAddress");
        client.mPhones = text(c, "Phone");
        client.mDirector = text(c, "Chief");
        client.mContact = text(c, "Manager");
        // The cast keeps only the low 8 bits, so a stored 200 becomes -56.
        client.mPriceType = (byte) c.getInt(c.getColumnIndex("TypePrice"));
        client.mDiscount = (byte) c.getInt(c.getColumnIndex("Discount"));
        client.mMaxArrear = text(c, "MaxCredit");
        client.mCurArrear = text(c, "CurCredit");
        client.mAverageOrder = c.getFloat(c.getColumnIndex("AvgOrder"));
        client.mSKU = c.getInt(c.getColumnIndex("SKU"));
        client.mTypeDoc = (byte) c.getInt(c.getColumnIndex("TypePay"));
        String stop = text(c, "StopShipment");
        // StopShipment counts as set for any text other than "" or "0"; "1" and "Y" both stop
        // shipment.
        client.mIsStop = !stop.isEmpty() && !stop.equals("0");
        client.mLatitude = c.getDouble(c.getColumnIndex("Latitude"));
        client.mLongitude = c.getDouble(c.getColumnIndex("Longitude"));
        client.typeSalesPlan = c.getInt(c.getColumnIndex("TypeSalesPlan"));
        client.mShippingPlanText = text(c, "ShippingPlan");
        client.mShippingPlan = ShippingPlan.parse(client.mShippingPlanText);
        client.mFirms = text(c, "FirmsArray");
        client.mCategory = text(c, "MLCategory");
        // Only exactly 1 sets these flags; 2 or -1 read as false.
        client.mRegMercury = c.getInt(c.getColumnIndex("RegMercury")) == 1;
        client.mForeignAgent = c.getInt(c.getColumnIndex("ForeignAgent")) == 1;
        return client;
    }

    /**
     * Returns null when there is no client with this code.
     */
    public static Client load(SQLiteDatabase db, String code) {
        Client client = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(ClientsTable.SELECT_BY_CODE_CLI, new String[]{code});
            if (cursor.moveToFirst()) {
                client = fromCursor(cursor);
                // Runs the whole visited-today query just to test one code.
                client.mVisited = visitedToday(db).contains(client.mCode);
            }
        } catch (Exception e) {
            // Any exception, including one from the query, is logged and ends with null, as if the
            // client did not exist.
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return client;
    }

    /**
     * Clients matching the where clause (null for all), ordered by name. Never null.
     */
    public static ArrayList<Client> loadList(SQLiteDatabase db, String where, String[] args) {
        ArrayList<Client> list = new ArrayList<>();
        // Fetched before the Clients query so each row is checked against a set instead of a query
        // per client. Unlike in load, exceptions here are not caught; they reach the caller after
        // the cursor is closed.
        Set<String> visited = visitedToday(db);
        Cursor cursor = null;
        try {
            // The last argument orders by the Name column, ascending by default.
            cursor = db.query("Clients", null, where, args, null, null, "Name");
            while (cursor.moveToNext()) {
                Client client = fromCursor(cursor);
                client.mVisited = visited.contains(client.mCode);
                list.add(client);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * With isActual only the clients of today's route (TodayVisit set), otherwise all clients.
     */
    public static ArrayList<Client> loadList(SQLiteDatabase db, boolean isActual) {
        return isActual ? loadList(db, "TodayVisit <> 0", null) : loadList(db, null, null);
    }

    // codes of the clients with a visit started today
    private static Set<String> visitedToday(SQLiteDatabase db) {
        Set<String> codes = new HashSet<>();
        Cursor cursor = null;
        try {
            // The first ten characters of StartTime are compared with today's date formatted by
            // TimeFormatter.sqlDateFormat, so a visit matches only when that format yields exactly
            // the stored date prefix.
            cursor = db.rawQuery("SELECT DISTINCT VisitClientCode FROM Visit WHERE substr(StartTime, 1, 10) = ?",
                    new String[]{TimeFormatter.sqlDateFormat.format(new Date())});
            while (cursor.moveToNext()) {
                codes.add(cursor.getString(0));
            }
        } catch (Exception e) {
            // On failure the set is returned as collected so far, possibly empty, and the affected
            // clients then show as not visited.
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return codes;
    }

    /**
     * Index of the client with the same code, or -1.
     */
    public static int find(ArrayList<Client> clients, Client client) {
        if (clients == null || client == null) return -1;
        for (int i = 0; i < clients.size(); i++) {
            // Codes are compared ignoring case, so "a01" matches "A01"; when codes repeat, the
            // first match wins.
            if (clients.get(i).getCode().equalsIgnoreCase(client.getCode())) return i;
        }
        return -1;
    }

    /**
     * The date of the last contacts change ("dd.MM.yy"), or "" when none is stored.
     */
    public static String getLastUpdateContact(Activity activity, String clientCode) {
        String result = "";
        Cursor cursor = null;
        try {
            // The activity's application context must be MyApp; otherwise the cast throws, is
            // logged like any other failure, and the result stays "".
            SQLiteDatabase db = ((MyApp) activity.getApplicationContext()).getDatabase();
            cursor = db.rawQuery("SELECT last_update_contact FROM Clients WHERE CodeCli = ?", new String[]{clientCode});
            // An unknown client code and a NULL value both leave the result at "".
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                result = cursor.getString(0);
            }
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Writes the date as given, with no format check. An unknown code updates no rows and reports
     * nothing.
     */
    public static void updateLastModifyContact(SQLiteDatabase db, String date, String clientCode) {
        ContentValues values = new ContentValues();
        values.put("last_update_contact", date);
        db.update("Clients", values, "CodeCli = ?", new String[]{clientCode});
    }

    public String getCode() {
        return mCode;
    }

    /**
     * Категория клиента для обязательного ассортимента (MLCategory).
     */
    public String Category() {
        return mCategory;
    }

    public boolean isRegMercury() {
        return mRegMercury;
    }

    public boolean isForeignAgent() {
        return mForeignAgent;
    }

    /**
     * True when a visit to this client was started today.
     */
    public boolean visited() {
        return mVisited;
    }

    /**
     * The client's firms: firm code as stored (e.g. "05") to its payment sign ("П" cashless, or "").
     * Empty when the client has none.
     */
    public LinkedHashMap<String, String> currentFirm() {
        LinkedHashMap<String, String> firms = new LinkedHashMap<>();
        // Each match is a run of digits followed by any characters up to the next digit, comma,
        // bar, semicolon or whitespace. "05П,06" yields {"05"="П", "06"=""}, and "05П06" splits
        // the same way.
        Matcher m = Pattern.compile("(\\d+)([^\\d,|;\\s]*)").matcher(mFirms == null ? "" : mFirms);
        while (m.find()) {
            // A repeated firm code keeps its first position but takes the later sign.
            firms.put(m.group(1), m.group(2));
        }
        return firms;
    }
}
