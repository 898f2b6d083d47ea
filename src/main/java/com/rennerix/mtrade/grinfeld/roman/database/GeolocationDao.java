/*
 * Maps rows of the geolocations table to Geolocation objects and back. queryGeolocations passes
 * its filter, order and limit straight to SQLiteDatabase.query and builds one object per row.
 * insertGeolocation writes the same seven fields and stores send as 1 or 0, which the reader turns
 * back into a boolean by testing for a value above zero.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rennerix.mtrade.grinfeld.roman.entity.Geolocation;

import java.util.ArrayList;
import java.util.List;

public final class GeolocationDao {
    /**
     * selection and selectionArgs pair as in SQLiteDatabase.query, e.g. "send = ?" with {"0"};
     * passing null for the columns reads every column.
     */
    public static List<Geolocation> queryGeolocations(SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy, String limit) throws SQLException{
        // Create empty list
        List<Geolocation> geolocations = new ArrayList<>();

        // Querying "geolocations" table
        Cursor cursor = db.query("geolocations", null, selection, selectionArgs, null, null, orderBy, limit);

        // Iterating by each row
        try {

            // An empty result returns the empty list, and the finally block still closes the
            // cursor on this early return.
            if (cursor.getCount() <= 0) {
                return geolocations;
            }

            // Column positions are looked up by name once, before the loop, so the order of
            // columns in the table does not matter here.
            int iProvider = cursor.getColumnIndex("provider"),
                    iTime = cursor.getColumnIndex("time"),
                    iLatitude = cursor.getColumnIndex("latitude"),
                    iLongitude = cursor.getColumnIndex("longitude"),
                    iSpeed = cursor.getColumnIndex("speed"),
                    iAccuracy = cursor.getColumnIndex("accuracy"),
                    iSend = cursor.getColumnIndex("send");
            while (cursor.moveToNext()) {
                Geolocation geolocation = new Geolocation();
                geolocation.setProvider(cursor.getString(iProvider));
                geolocation.setTime(cursor.getLong(iTime));
                geolocation.setLatitude(cursor.getDouble(iLatitude));
                geolocation.setLongitude(cursor.getDouble(iLongitude));
                geolocation.setSpeed(cursor.getFloat(iSpeed));
                geolocation.setAccuracy(cursor.getFloat(iAccuracy));
                // Any positive stored value reads as true.
                geolocation.setSend(cursor.getInt(iSend) > 0);

                // Place to list
                geolocations.add(geolocation);

            }
        } finally {
            cursor.close();
        }
        return geolocations;
    }

    public static long insertGeolocation(SQLiteDatabase db, Geolocation geolocation) throws SQLException{
        ContentValues cv = new ContentValues(7);

        cv.put("provider", geolocation.getProvider());
        cv.put("time", geolocation.getTime());
        cv.put("latitude", geolocation.getLatitude());
        cv.put("longitude", geolocation.getLongitude());
        cv.put("speed", geolocation.getSpeed());
        cv.put("accuracy", geolocation.getAccuracy());
        cv.put("send", geolocation.isSend() ? 1 : 0);

        // Returns the new row id; insertOrThrow throws SQLException instead of returning -1 when
        // the insert fails.
        return db.insertOrThrow("geolocations", null, cv);
    }
}
