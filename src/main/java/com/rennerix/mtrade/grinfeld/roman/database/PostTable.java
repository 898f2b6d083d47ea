/*
 * Defines the Post table of integer id and text value pairs and builds its CREATE and INSERT
 * statements. IdColumn and NameColumn are aliases of FIELD_ID and FIELD_VALUE.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import java.util.Locale;

public class PostTable {

    private static final String _TABLE = "Post";

    public static final Column FIELD_ID = new Column("fieldId", 0);
    public static final Column FIELD_VALUE = new Column("fieldValue", 1);
    public static final Column IdColumn = FIELD_ID, NameColumn = FIELD_VALUE;

    public static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
                    "%s\tinteger\t    NOT NULL DEFAULT 0," +
                    "%s\tnvarchar(20)\t    NOT NULL DEFAULT '')",
            _TABLE, FIELD_ID, FIELD_VALUE);

    /**
     * fieldFK is written bare through %d, with Locale.ENGLISH keeping its digits ASCII. Only the
     * value is quoted and escaped.
     */
    public static String insertPost(int fieldFK, String value) {
        return String.format(Locale.ENGLISH, "INSERT INTO %s (%s, %s) VALUES (%d, '%s')",
                _TABLE, FIELD_ID, FIELD_VALUE, fieldFK, escape(value));
    }

    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
