/*
 * Defines the PhotoFilter table of code and value pairs and builds its CREATE and INSERT
 * statements. CodeColumn and ValueColumn are second names for the same Column objects as
 * CODE_FIELD and VALUE_FIELD, so either name yields the same column.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import java.util.Locale;

public class PhotoFilterTable {

    private static final String _TABLE = "PhotoFilter";

    public static final Column CODE_FIELD = new Column("fieldCode", 0);
    public static final Column VALUE_FIELD = new Column("fieldValue", 1);
    public static final Column CodeColumn = CODE_FIELD, ValueColumn = VALUE_FIELD;

    public static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
                    "%s\tnvarchar(6)\t    NOT NULL DEFAULT '',"     +
                    "%s\tnvarchar(20)\t    NOT NULL DEFAULT '')",
            _TABLE, CODE_FIELD, VALUE_FIELD);

    /**
     * fieldFK goes into the fieldCode column. Both values are quoted and escaped, so a'b is stored
     * as a'b.
     */
    public static String insertFilter(String fieldFK, String value) {
        return String.format(Locale.ENGLISH, "INSERT INTO %s (%s, %s) VALUES ('%s', '%s')",
                _TABLE, CODE_FIELD, VALUE_FIELD, escape(fieldFK), escape(value));
    }

    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
