/*
 * Holds the DDL for the Excluded table, whose rows hold a name, a goods code and a sort order,
 * along with an index and a builder that writes one row as a literal INSERT.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.provider.BaseColumns;

import java.util.Locale;

public final class ExcludedSql implements BaseColumns {
    public static final String CREATE_TABLE = String.format(
            "CREATE TABLE %s ("                   +
                    "%s\tnvarchar(30)    NOT NULL DEFAULT ''," +
                    " %s\tnvarchar(6)\t    NOT NULL DEFAULT ''," +
                    " %s\tsmallint\t\tNOT NULL DEFAULT 0)",
            "Excluded"      ,
            "Name"          ,
            "CodeGoods"         ,
            "SortOrder"  );

    /**
     * The composite key is Name first, then SortOrder.
     */
    public static final String CREATE_INDEX = String.format(
            "CREATE INDEX idxExcludedNameSortOrder ON %s ( %s, %s )",
            "Excluded"      ,
            "Name"          ,
            "SortOrder"  );

    /**
     * A parameterised form of the same insert; its three ? placeholders bind in Name, CodeGoods,
     * SortOrder order.
     */
    private static final String INSERT_EXCLUDED = String.format(
            "INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)",
            "Excluded" , "Name",
            "CodeGoods", "SortOrder");

    /**
     * sortOrder is a byte, so only values from -128 to 127 can be passed; %d prints it as a plain
     * integer, and both strings are quote-escaped before being placed in the statement.
     */
    public static String insertExcluded(String name, String codeGoods, byte sortOrder) {
        return String.format(Locale.ENGLISH,
                "INSERT INTO %s (%s, %s, %s) VALUES ('%s', '%s', %d)",
                "Excluded",
                "Name",
                "CodeGoods",
                "SortOrder",

                escape(name),
                escape(codeGoods),
                sortOrder
                );
    }

    /**
     * Doubles single quotes, e.g. it's becomes it''s; a null argument becomes the text null.
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }
}
