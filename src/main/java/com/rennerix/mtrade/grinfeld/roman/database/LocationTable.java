/*
 * Defines the schema of the local Location table and the ContentValues-based writes into it. The
 * CREATE_TABLE string must run before the two index statements, because CREATE INDEX needs the
 * table to exist. insertLocation adds a full row, including the agent, client code and sent flag,
 * and returns the new row id. updateLocation later rewrites only the measurement columns of an
 * existing row, which it finds by its _ID. Both methods take an open SQLiteDatabase from the
 * caller, and the table never opens or closes one itself.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;

/**
 * Implementing BaseColumns brings in _ID, which the schema uses as the autoincrement key and which
 * updateLocation matches on.
 */
public class LocationTable implements BaseColumns {

    // Table name
    static final String TABLE_NAME = "Location";

    // COLUMNS NAMES
    static final String AGENT = "Agent";
    /**
     * The column names are package-private, so only classes in this package can build queries
     * against them.
     */
    static final String DATE_STAMP = "DateStamp";
    static final String LATITUDE = "Latitude";
    static final String LONGITUDE = "Longitude";
    static final String ACCURACY = "Accuracy";
    static final String SPEED = "Speed";
    /**
     * Holds the sent flag, which insertLocation writes from a boolean and updateLocation never
     * changes.
     */
    static final String SENDED_SIGN = "SendedSign";
    static final String GPS_PROVIDER = "GPSProvider";
    static final String CLIENT_CODE = "ClientCode";

    /**
     * Placeholders fill in the order _ID, AGENT, DATE_STAMP, LATITUDE, LONGITUDE, ACCURACY, SPEED,
     * SENDED_SIGN, GPS_PROVIDER, CLIENT_CODE, so the argument list must stay aligned with the
     * format string. The tabs are only whitespace inside the SQL.
     */
    public static final String CREATE_TABLE =
            String.format("CREATE TABLE %s (" +
                            "%s\tINTEGER\t\tPRIMARY KEY AUTOINCREMENT, " +
                            "%s\tNVARCHAR(6)\tNOT NULL DEFAULT '', " +
                            "%s\tDATETIME\tNOT NULL DEFAULT 'now'," +
                            "%s\tREAL\t    NOT NULL DEFAULT 0," +
                            "%s\tREAL\t    NOT NULL DEFAULT 0," +
                            "%s\tREAL\t\tNOT NULL DEFAULT 0," +
                            "%s\tREAL\t\tNOT NULL DEFAULT 0," +
                            "%s\tSMALLINT\tNOT NULL DEFAULT 0," +
                            "%s\tNVARCHAR(15) NOT NULL DEFAULT ''," +
                            "%s\tNVARCHAR(6) NOT NULL DEFAULT '')",
                    TABLE_NAME,
                    _ID,
                    AGENT,
                    DATE_STAMP,
                    LATITUDE,
                    LONGITUDE,
                    ACCURACY,
                    SPEED,
                    SENDED_SIGN,
                    GPS_PROVIDER,
                    CLIENT_CODE
            );

    /**
     * Index on the sent flag alone, for queries that filter only by that flag.
     */
    public static final String INDEX_SENDED_SIGN = String.format(
            "CREATE INDEX idxLocationSendedSign ON %s ( %s )",
            TABLE_NAME, SENDED_SIGN
    );

    /**
     * Composite index that serves filters on Agent, or on Agent together with SendedSign. It does
     * not help filters on SendedSign alone, which is why the single-column index exists too.
     */
    public static final String INDEX_AGENT_SENDED = String.format(
            "CREATE INDEX idxLocationAgent_Sended ON %s ( %s, %s )",
            TABLE_NAME, AGENT, SENDED_SIGN
    );

    /**
     * Returns the new row id narrowed to int, or -1. SQLiteDatabase.insert itself returns -1 on a
     * failed insert, and any exception it throws is turned into -1 as well, so callers only need
     * to check for a negative result.
     */
    public static int insertLocation(SQLiteDatabase database, String agent, long dateStamp, float latitude,
                                     float longitude, float accuracy, float speed,
                                     String gpsProvider, String clientCode, boolean sended) {

        ContentValues values = new ContentValues();

        values.put(AGENT, agent);
        // The long timestamp is stored as text produced by TimeFormatter.formatSqlDateTime, so the
        // column holds formatted date-time strings rather than raw numbers.
        values.put(DATE_STAMP, TimeFormatter.formatSqlDateTime(dateStamp));
        values.put(LATITUDE, latitude);
        values.put(LONGITUDE, longitude);
        values.put(ACCURACY, accuracy);
        values.put(SPEED, speed);
        values.put(GPS_PROVIDER, gpsProvider);
        values.put(CLIENT_CODE, clientCode);
        // The boolean fills the SMALLINT sent-flag column.
        values.put(SENDED_SIGN, sended);

        int nRetVal = -1;
        try {
            // The long row id is cast to int. This keeps its value only while ids stay within int
            // range.
            nRetVal = (int) database.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            nRetVal = -1;
        }
        return nRetVal;
    }

    /**
     * Rewrites the time, coordinates, accuracy, speed and provider of the row whose _ID equals id.
     * Agent, client code and the sent flag keep their stored values.
     */
    public static void updateLocation(SQLiteDatabase database, int id, long dateStamp, float latitude,
                                     float longitude, float accuracy, float speed,
                                     String gpsProvider) {

        ContentValues values = new ContentValues();

        values.put(DATE_STAMP, TimeFormatter.formatSqlDateTime(dateStamp));
        values.put(LATITUDE, latitude);
        values.put(LONGITUDE, longitude);
        values.put(ACCURACY, accuracy);
        values.put(SPEED, speed);
        values.put(GPS_PROVIDER, gpsProvider);

        // The id is passed as a bound argument to the "_ID = ?" clause, not formatted into the SQL
        // text. If no row has that id, zero rows change and nothing is thrown.
        int affectedRows = database.update(TABLE_NAME, values, _ID + " = ?",
                new String[]{String.valueOf(id)});
        // Logs the affected-row count. It is 1 when the id matched and 0 when it did not, which is
        // the only sign the caller has that the update missed.
        AppUtils.logInfo("#LocationMetadata", String.valueOf(affectedRows));
    }
}
