/*
 * Holds only the CREATE TABLE statement for the visitReserved table, which keeps a reserved flag
 * per UUID text. The UNIQUE rule on uuid allows at most one row per value, so inserting the same
 * uuid twice fails with a constraint error.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

public class VisitReservedTable {

    // Table name
    public static final String TABLE_NAME = "visitReserved";

    // Columns names
    public static final String ID = "id";
    public static final String UUID = "uuid";
    public static final String IS_RESERVED = "is_reserved";

    /**
     * The id column is named "id", not BaseColumns._ID. uuid is NOT NULL and UNIQUE, so only one
     * row can use the default empty string.
     */
    public static final String CREATE_TABLE =
            String.format("CREATE TABLE %s (" +
                            "%s\tINTEGER PRIMARY KEY AUTOINCREMENT," +
                            "%s\tTEXT\tNOT NULL DEFAULT '' unique," +
                            "%s\tINTEGER\tNOT NULL DEFAULT 0)",

                    TABLE_NAME,
                    ID,
                    UUID,
                    IS_RESERVED
            );
}
