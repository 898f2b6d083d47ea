/*
 * Holds only the CREATE TABLE statement and column names for the Monitoring table. The table has
 * an autoincrement id, client, manager and agent codes, a date, a visit link, a one-character
 * state and several integer flags. Every column except the key is NOT NULL with a default, so an
 * insert may name only the columns it sets.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.provider.BaseColumns;

/**
 * Unlike several sibling tables, this class does not implement BaseColumns, so it refers to
 * BaseColumns._ID explicitly.
 */
public class MonitoringTable {

    // Table name
    public static final String TABLE_NAME = "Monitoring";

    // COLUMN NAMES
    public static final String CLIENT_CODE = "CodeCli";
    public static final String MANAGER_CODE = "CodeManager";
    /**
     * The column name "date" is lowercase here, while the other names use mixed case.
     */
    public static final String DATE = "date";
    /**
     * VisitFk is sized at 36 characters, the length of a textual UUID.
     */
    public static final String VISIT_FK = "VisitFk";
    /**
     * The one-character state defaults to 'V' when an insert leaves it out.
     */
    public static final String STATE = "MonitoringState";
    public static final String MONITORING_TYPE_SERVER = "MonitoringTypeServer";
    public static final String UNCONFIRMED_MONITORING = "UNCONFIRMED_MONITORING";
    public static final String RESERVED = "Reserved";
    public static final String CODE_AGENT = "CodeAgent";

    /**
     * Arguments follow the column order _ID, CLIENT_CODE, MANAGER_CODE, DATE, VISIT_FK, STATE,
     * MONITORING_TYPE_SERVER, UNCONFIRMED_MONITORING, RESERVED, CODE_AGENT. Keep this list aligned
     * with the format string when adding a column.
     */
    public static final String CREATE_TABLE =
            String.format("CREATE TABLE %s (" +
                            "%s\tinteger primary key autoincrement," +
                            "%s\tnvarchar(6)\t    NOT NULL DEFAULT ''," +
                            "%s\tnvarchar(6)\t\tNOT NULL DEFAULT 0," +
                            "%s\tDATETIME\t\tNOT NULL DEFAULT 'now'," +
                            "%s\tnvarchar(36)\tNOT NULL DEFAULT ''," +
                            "%s\tnchar(1)\t\tNOT NULL DEFAULT 'V'," +
                            "%s\tINTEGER\t\t\tNOT NULL DEFAULT 0," +
                            "%s\tINTEGER\t\t\tNOT NULL DEFAULT 0," +
                            "%s\tsmallint\t\tNOT NULL DEFAULT 0," +
                            "%s\tnvarchar(6)\t\tNOT NULL DEFAULT '')",

                    TABLE_NAME,
                    BaseColumns._ID,
                    CLIENT_CODE,
                    MANAGER_CODE,
                    DATE,
                    VISIT_FK,
                    STATE,
                    MONITORING_TYPE_SERVER,
                    UNCONFIRMED_MONITORING,
                    RESERVED,
                    CODE_AGENT);
}
