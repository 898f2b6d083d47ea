/*
 * Defines the Remainder table of four text columns and builds a literal INSERT for one row of it.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import java.util.Locale;

public class RemainderSql {
    /**
     * FieldRemainder and FieldReserve are declared as text, not numbers, so their values are
     * stored and compared as strings.
     */
    public static final String CREATE_TABLE = String.format(
            "CREATE TABLE %s ("                       +
                    "%s\tnvarchar(25)\tNOT NULL DEFAULT ''," +
                    "%s\tnvarchar(25)\tNOT NULL DEFAULT ''," +
                    "%s\tnvarchar(25)\tNOT NULL DEFAULT ''," +
                    "%s\tnvarchar(20)\tNOT NULL DEFAULT '')",
            "Remainder",
            "GoodsCode",
            "ScladName",
            "FieldRemainder",
            "FieldReserve");

    /**
     * All four values are quoted, so numbers arrive as text such as '12.5'; each one is escaped,
     * and a null argument becomes the text null.
     */
    public static String insertRemainder(String GOODS_CODE, String SCladd_NAME, String FIELD_Remainder, String FIELD_Reserve) {
        return String.format(Locale.ENGLISH,"INSERT INTO %s (%s, %s, %s, %s) VALUES ('%s', '%s', '%s', '%s')",
                "Remainder",
                "GoodsCode",
                "ScladName",
                "FieldRemainder",
                "FieldReserve",

                escape(GOODS_CODE),
                escape(SCladd_NAME),
                escape(FIELD_Remainder),
                escape(FIELD_Reserve)
        );
    }

    /**
     * Doubles each single quote so the value cannot end its literal early, e.g. a'b becomes a''b.
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }
}
