/*
 * Defines the GoodsNonLiquid table, keyed on CodeGoods, and a separate index on that same column.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.provider.BaseColumns;

public final class GoodsNonLiquidSql implements BaseColumns{
    /**
     * CodeGoods is the primary key, so inserting a second row with the same code fails; the other
     * columns default to 0 or empty text, with DateOfChange defaulting to 0.
     */
    public static final String CREATE_TABLE = String.format(
            "CREATE TABLE %s ("                                 +
                    "%s\tnvarchar(6)\t\tNOT NULL CONSTRAINT PK_GoodsInStor PRIMARY KEY, " +
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0, " +
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0, "          +
                    "%s\tdatetime\t\tNOT NULL DEFAULT 0, "       +
                    "%s\tnvarchar(100)\tNOT NULL DEFAULT '')",
            "GoodsNonLiquid"         ,
            "CodeGoods"        ,
            "RestOnStor"            ,
            "Price"          ,
            "DateOfChange",
            "Comment"        );

    public static final String CREATE_INDEX = String.format(
            "CREATE INDEX idxGoodsNLCodeGoods ON %s (%s)",
            "GoodsNonLiquid"  ,
            "CodeGoods" );
}
