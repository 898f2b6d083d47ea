/*
 * Defines the Visit table, whose rows hold a visit's key text, location reference, start and end
 * times, client code, order SKU count and sum, status, result text, server type and reserved flag.
 * Some column names are public and the rest are package-private, so code outside this package can
 * refer only to the public times, SKU count and server type.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.provider.BaseColumns;

/**
 * Implementing BaseColumns supplies _ID, which is the autoincrement key.
 */
public class VisitTable implements BaseColumns {

    // Table name
    static final String TABLE_NAME = "Visit";

    // Columns names
    static final String KEY = "Key";
    /**
     * The location reference defaults to -1 when an insert leaves it out.
     */
    static final String LOCATION = "VisitLocation";
    /**
     * Start and end times are declared DATETIME with the default 'now'.
     */
    public static final String START_TIME = "StartTime";
    public static final String END_TIME = "EndTime";
    static final String CLIENT_CODE = "VisitClientCode";
    /**
     * The SKU count is stored in a column named OrderSKU.
     */
    public static final String SKU_COUNT = "OrderSKU";
    static final String ORDER_SUM = "OrderSum";
    static final String VISIT_STATUS = "VisitState";
    static final String VISIT_RESULT = "VisitResult";
    public static final String VISIT_TYPE_SERVER = "VisitTypeServer";
    /**
     * The reserved flag defaults to 0.
     */
    static final String IS_RESERVED = "isReserved";

    /**
     * Arguments follow the column order _ID, KEY, LOCATION, START_TIME, END_TIME, CLIENT_CODE,
     * SKU_COUNT, ORDER_SUM, VISIT_STATUS, VISIT_RESULT, VISIT_TYPE_SERVER, IS_RESERVED. The list
     * has to stay in step with the twelve placeholders after the table name.
     */
    public static final String CREATE_TABLE =
            String.format("CREATE TABLE %s (" +
                            "%s\tINTEGER\t\t\tPRIMARY KEY AUTOINCREMENT, " +
                            "%s\tNVARCHAR(36)    NOT NULL DEFAULT '', " +
                            "%s\tINTEGER\t\t\tNOT NULL DEFAULT -1, " +
                            "%s\tDATETIME\t\tNOT NULL DEFAULT 'now', " +
                            "%s\tDATETIME\t\tNOT NULL DEFAULT 'now', " +
                            "%s\tNVARCHAR(6)\t\tNOT NULL DEFAULT '', " +
                            "%s\tINTEGER\t\t\tNOT NULL DEFAULT 0, " +
                            "%s\tMONEY\t\t\tNOT NULL DEFAULT 0, " +
                            "%s\tINTEGER\t\t\tNOT NULL DEFAULT 0, " +
                            "%s\tTEXT\t\t    NOT NULL DEFAULT ''," +
                            "%s\tINTEGER\t\t\tNOT NULL DEFAULT 0," +
                            "%s\tINTEGER\t\t\tNOT NULL DEFAULT 0)",
                    TABLE_NAME,
                    _ID,
                    KEY,
                    LOCATION,
                    START_TIME,
                    END_TIME,
                    CLIENT_CODE,
                    SKU_COUNT,
                    ORDER_SUM,
                    VISIT_STATUS,
                    VISIT_RESULT,
                    VISIT_TYPE_SERVER,
                    IS_RESERVED
            );
}
