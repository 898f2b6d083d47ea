/*
 * Holds only the CREATE statement of the geolocations table, and the private constructor keeps the
 * class from being instantiated.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

/**
 * The table geolocations: the location fixes that ReportingService uploads. GeolocationDao reads
 * and writes it, and ReportingService marks sent rows with send = 1, matched by time.
 */
public final class ExtraTableSql {

    /**
     * New rows start with send = 0, meaning not yet uploaded. Time, coordinates, speed and
     * accuracy default to 0 when omitted, and provider may be NULL.
     */
    public static final String CREATE_COMMAND = "CREATE TABLE geolocations (" +
            "_id\tINTEGER\tPRIMARY KEY AUTOINCREMENT," +
            "provider\ttext," +
            "time\tINTEGER\tNOT NULL DEFAULT 0," +
            "latitude\tREAL\tNOT NULL DEFAULT 0," +
            "longitude\tREAL\tNOT NULL DEFAULT 0," +
            "speed\tREAL\tNOT NULL DEFAULT 0," +
            "accuracy\tREAL\tNOT NULL DEFAULT 0," +
            "send\tINTEGER\tNOT NULL DEFAULT 0)";

    private ExtraTableSql() {
    }
}
