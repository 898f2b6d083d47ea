/*
 * Represents a client visit stored as one Visit row and passed between components as a Parcelable.
 * fromCursor and loadLocation rebuild a visit, its Location fix and its Client from the database,
 * and toValues is the reverse mapping used by insert and update. insert and update find the row by
 * Key (the UUID), while cnt() holds its _id. writeToParcel and Visit(Parcel) must list fields in
 * the same order. The has-order, returns and payments flags are not parceled either, so they reset
 * to false after a trip, whereas payback photos do travel. updateState is how a sending outcome is
 * recorded.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Визит к клиенту (строка таблицы Visit). Key is the visit's UUID, VisitLocation the id of its
 * Location row, VisitState 0 created / 1 reserved on the server / 2 deleted. Times are stored as
 * "yyyy-MM-dd HH:mm:ss". Whether the visit has orders, returns and payments and its payback photos
 * are not stored: the journal fills them before sending.
 */
public class Visit implements Parcelable {
    private static final String TAG = "!->Visit";
    private static final String TABLE = "Visit";

    public static final Creator<Visit> CREATOR = new Creator<Visit>() {
        @Override
        public Visit createFromParcel(Parcel in) {
            return new Visit(in);
        }

        @Override
        public Visit[] newArray(int size) {
            return new Visit[size];
        }
    };

    /**
     * The row's _id, which stays 0 until insert or a load sets it.
     */
    private short mCnt;
    private UUID mID;
    private Location mLocation;
    private long mStartTime;
    private long mEndTime;
    private Client mClient;
    /**
     * -1 until the visit is linked to a Location row through locationID or a load.
     */
    private int mLocationID = -1;
    private short mOrderSKU;
    private float mOrderSum;
    private byte mState;
    private String mResult = "";
    private byte mTypeServer;
    private boolean mReserved;
    private boolean mHasOrder;
    private boolean mHasReturns;
    private boolean mHasPayments;
    private ArrayList<PaybackPhoto> mPaybackPhotos = new ArrayList<>();

    public Visit(UUID id, Location location, long startTime, long endTime, Client client) {
        mID = id;
        mLocation = location;
        mStartTime = startTime;
        mEndTime = endTime;
        mClient = client;
    }

    protected Visit(Parcel in) {
        // The short is written as an int and narrowed back on reading.
        mCnt = (short) in.readInt();
        // writeToParcel calls mID.toString(), so only a visit with an id can be parceled.
        mID = UUID.fromString(in.readString());
        mLocation = in.readParcelable(Location.class.getClassLoader());
        mStartTime = in.readLong();
        mEndTime = in.readLong();
        mClient = in.readParcelable(Client.class.getClassLoader());
        mLocationID = in.readInt();
        mOrderSKU = (short) in.readInt();
        mOrderSum = in.readFloat();
        mState = in.readByte();
        mResult = in.readString();
        mTypeServer = in.readByte();
        mReserved = in.readByte() == 1;
        // A count comes first, then id/url pairs in the same order as the loop in writeToParcel.
        int photos = in.readInt();
        for (int i = 0; i < photos; i++) {
            mPaybackPhotos.add(new PaybackPhoto(in.readInt(), in.readString()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCnt);
        dest.writeString(mID.toString());
        dest.writeParcelable(mLocation, flags);
        dest.writeLong(mStartTime);
        dest.writeLong(mEndTime);
        dest.writeParcelable(mClient, flags);
        dest.writeInt(mLocationID);
        dest.writeInt(mOrderSKU);
        dest.writeFloat(mOrderSum);
        dest.writeByte(mState);
        dest.writeString(mResult);
        dest.writeByte(mTypeServer);
        dest.writeByte((byte) (mReserved ? 1 : 0));
        dest.writeInt(mPaybackPhotos.size());
        for (PaybackPhoto photo : mPaybackPhotos) {
            dest.writeInt(photo.getId());
            dest.writeString(photo.getUrl());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static long parseTime(String text) {
        Date date = TimeFormatter.parseSqlDateTime(text);
        // A missing or unreadable time becomes 0.
        return date != null ? date.getTime() : 0;
    }

    private static Visit fromCursor(SQLiteDatabase db, Cursor c) {
        UUID id;
        try {
            id = UUID.fromString(c.getString(c.getColumnIndex("Key")));
        } catch (Exception e) {
            // A key that does not parse as a UUID gets a fresh random one, so the row still loads.
            id = UUID.randomUUID();
        }
        int locationId = c.getInt(c.getColumnIndex("VisitLocation"));
        // Building a visit also runs the Location and Client queries, so each row costs extra
        // lookups.
        Visit visit = new Visit(id, loadLocation(db, locationId),
                parseTime(c.getString(c.getColumnIndex("StartTime"))),
                parseTime(c.getString(c.getColumnIndex("EndTime"))),
                Client.load(db, c.getString(c.getColumnIndex("VisitClientCode"))));
        visit.mCnt = c.getShort(c.getColumnIndex("_id"));
        visit.mLocationID = locationId;
        visit.mOrderSKU = c.getShort(c.getColumnIndex("OrderSKU"));
        visit.mOrderSum = c.getFloat(c.getColumnIndex("OrderSum"));
        visit.mState = (byte) c.getInt(c.getColumnIndex("VisitState"));
        visit.mResult = c.getString(c.getColumnIndex("VisitResult"));
        visit.mTypeServer = (byte) c.getInt(c.getColumnIndex("VisitTypeServer"));
        // Reserved is true only for a stored value of 1.
        visit.mReserved = c.getInt(c.getColumnIndex("isReserved")) == 1;
        return visit;
    }

    // the fix stored in the Location table, or null
    private static Location loadLocation(SQLiteDatabase db, int id) {
        Location location = null;
        Cursor cursor = db.rawQuery("SELECT GPSProvider, Latitude, Longitude, Accuracy, Speed, DateStamp FROM Location WHERE _id = ?",
                new String[]{String.valueOf(id)});
        try {
            if (cursor.moveToFirst()) {
                // Column 0, the provider, is passed to the Location constructor. The other columns
                // are set one by one, and the stamp is parsed the same way as visit times.
                location = new Location(cursor.getString(0));
                location.setLatitude(cursor.getDouble(1));
                location.setLongitude(cursor.getDouble(2));
                location.setAccuracy(cursor.getFloat(3));
                location.setSpeed(cursor.getFloat(4));
                location.setTime(parseTime(cursor.getString(5)));
            }
        } finally {
            cursor.close();
        }
        return location;
    }

    /**
     * The visit with this row id, or null.
     */
    public static Visit load(SQLiteDatabase db, short id) {
        Visit visit = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM Visit WHERE _id = ?", new String[]{String.valueOf(id)});
            // Only the first matching row is used, and null is returned when there is none.
            if (cursor.moveToFirst()) visit = fromCursor(db, cursor);
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return visit;
    }

    /**
     * The visits in this state, oldest first. Never null.
     */
    public static ArrayList<Visit> loadList(Context context, byte state) {
        ArrayList<Visit> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = ((MyApp) context.getApplicationContext()).getDatabase();
            // The state is bound as decimal text, so state 1 matches "1". Ordering by _id returns
            // the oldest first.
            cursor = db.rawQuery("SELECT * FROM Visit WHERE VisitState = ? ORDER BY _id", new String[]{String.valueOf(state)});
            while (cursor.moveToNext()) list.add(fromCursor(db, cursor));
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("Key", mID.toString());
        values.put("VisitLocation", mLocationID);
        values.put("StartTime", TimeFormatter.formatSqlDateTime(mStartTime));
        values.put("EndTime", TimeFormatter.formatSqlDateTime(mEndTime));
        // A visit without a client is stored with an empty client code.
        values.put("VisitClientCode", mClient != null ? mClient.getCode() : "");
        values.put("OrderSKU", mOrderSKU);
        values.put("OrderSum", mOrderSum);
        values.put("VisitState", mState);
        values.put("VisitResult", mResult);
        values.put("VisitTypeServer", mTypeServer);
        values.put("isReserved", mReserved ? 1 : 0);
        return values;
    }

    /**
     * Saves the visit. A visit already stored under the same key is updated instead, so a visit
     * keeps one row; its row id becomes cnt(). A visitReserved row for the key is added too.
     */
    public void insert(SQLiteDatabase db) {
        // The key is looked up first so that saving the same visit twice keeps one row. For
        // example, the first call inserts row 7 and sets cnt 7; the second finds row 7, keeps cnt
        // 7 and updates it.
        Cursor cursor = db.rawQuery("SELECT _id FROM Visit WHERE Key = ?", new String[]{mID.toString()});
        try {
            if (cursor.moveToFirst()) {
                mCnt = cursor.getShort(0);
                update(db);
            } else {
                // The long row id from insert is narrowed to short.
                mCnt = (short) db.insert(TABLE, null, toValues());
            }
        } finally {
            cursor.close();
        }
        ContentValues reserved = new ContentValues();
        reserved.put("uuid", mID.toString());
        // With CONFLICT_IGNORE a constraint conflict skips the row instead of raising, so saving
        // the same visit again does not fail at this step.
        db.insertWithOnConflict("visitReserved", null, reserved, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void update(SQLiteDatabase db) {
        // The row is matched by Key, not _id, and every column from toValues is overwritten. When
        // no row matches, nothing is written and nothing is reported.
        db.update(TABLE, toValues(), "Key = ?", new String[]{mID.toString()});
    }

    public void update(Context context) {
        update(((MyApp) context.getApplicationContext()).getDatabase());
    }

    /**
     * Records the outcome of sending: the state, the channel it went by and the reserved mark.
     */
    public void updateState(Context context, byte state, byte typeServer, boolean reserved) {
        // The fields change before the write, so this object shows the new state even if no row
        // was updated.
        mState = state;
        mTypeServer = typeServer;
        mReserved = reserved;
        update(context);
    }

    public short cnt() {
        return mCnt;
    }

    public UUID getID() {
        return mID;
    }

    public Client client() {
        return mClient;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void locationID(int locationID) {
        // Only the id changes. The Location object stays as it is, and the new id is stored by the
        // next insert or update.
        mLocationID = locationID;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public short orderSKU() {
        return mOrderSKU;
    }

    public void orderSKU(short orderSKU) {
        mOrderSKU = orderSKU;
    }

    public float orderSum() {
        return mOrderSum;
    }

    public void orderSum(float orderSum) {
        mOrderSum = orderSum;
    }

    public String result() {
        return mResult;
    }

    public void result(String result) {
        mResult = result;
    }

    public boolean hasOrder() {
        return mHasOrder;
    }

    public void hasOrder(boolean hasOrder) {
        mHasOrder = hasOrder;
    }

    public boolean hasReturns() {
        return mHasReturns;
    }

    public void hasReturns(boolean hasReturns) {
        mHasReturns = hasReturns;
    }

    public boolean hasPayments() {
        return mHasPayments;
    }

    public void hasPayments(boolean hasPayments) {
        mHasPayments = hasPayments;
    }

    public ArrayList<PaybackPhoto> getPaybackPhotos() {
        return mPaybackPhotos;
    }

    public void addPaybackPhotos(PaybackPhoto photo) {
        // Photos live only in memory and in the parcel; toValues never writes them.
        mPaybackPhotos.add(photo);
    }
}
