/*
 * Holds the DDL text for the LastSale table and two further statements to run after it: one over
 * the CodeCli and CodeGoods pair and one index on SortOrder.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

public class LastSaleSql {
    /**
     * All four columns are NOT NULL and default to empty text or 0, so an insert may leave any of
     * them out.
     */
    public static final String CREATE_TABLE = String.format(
            "CREATE TABLE %s ("                        +
                    "%s\t\tnvarchar(6)\t    NOT NULL DEFAULT ''," +
                    "%s\t\tnvarchar(6)\t    NOT NULL DEFAULT ''," +
                    "%s\t\tnvarchar(50)\tNOT NULL DEFAULT ''," +
                    "%s\t\tint             NOT NULL DEFAULT 0)",
            "LastSale"    ,
            "CodeCli"   ,
            "CodeGoods" ,
            "Info"       ,
            "SortOrder" );

    /**
     * Holds an ALTER TABLE statement, not a CREATE INDEX, that adds a primary-key constraint named
     * PK_LastSale over the client and goods columns.
     */
    public static final String CREATE_INDEX = String.format(
            "ALTER TABLE %s ADD CONSTRAINT PK_LastSale PRIMARY KEY ( %s, %s )",
            "LastSale"    ,
            "CodeCli"   ,
            "CodeGoods" );

    /**
     * A non-unique index on SortOrder alone.
     */
    public static final String CREATE_INDEX1 = String.format(
            "CREATE INDEX idxLastSaleSortOrder ON %s ( %s )" ,
            "LastSale"    ,
            "SortOrder" );
}
