/*
 * Defines the ReturnItem table, whose rows each carry a NumReturn value, and an index on NumReturn
 * so the items sharing one number can be found without a full scan.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.provider.BaseColumns;

public final class ReturnItemSql implements BaseColumns {
    /**
     * Eleven columns, all NOT NULL with a default, so an insert may leave any of them out;
     * BestBefore is declared datetime with default 0, and calcPrice and inPack are smallint
     * defaulting to 0.
     */
    public static final String CREATE_TABLE = String.format(
            "CREATE TABLE %s ("                        +
                    "%s\tint\t\t\tNOT NULL DEFAULT 0,"  +
                    " %s\tnvarchar(6)\tNOT NULL DEFAULT ''," +
                    " %s\tinteger\t\tNOT NULL DEFAULT 0,"  +
                    " %s\tsmallint\tNOT NULL DEFAULT 0,"              +
                    " %s\tmoney\t\tNOT NULL DEFAULT 0,"      +
                    " %s\tmoney\t\tNOT NULL DEFAULT 0,"        +
                    " %s\tmoney\t\tNOT NULL DEFAULT 0,"+
                    " %s datetime\tNOT NULL DEFAULT 0," +
                    " %s\tnvarchar(20)\tNOT NULL DEFAULT ''," +
                    "%s\tsmallint\tNOT NULL DEFAULT 0," +
                    " %s\tsmallint\tNOT NULL DEFAULT 0)",
            "ReturnItem"            ,
            "NumReturn"          ,
            "CodeGoods"            ,
            "NumItem"            ,
            "NumInPack"         ,
            "Price"         ,
            "Weight"        ,
            "Amount"         ,
            "BestBefore"           ,
            "Info"               ,
            "calcPrice"          ,
            "inPack"         );

    /**
     * The index is not unique, so many items may share one NumReturn.
     */
    public static final String CREATE_INDEX = String.format(
            "CREATE INDEX idxNumReturn ON %s ( %s )",
            "ReturnItem",
            "NumReturn"                 );
}
