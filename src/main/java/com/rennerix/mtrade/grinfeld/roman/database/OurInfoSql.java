/*
 * Defines the OurInfo table of nine text columns and builds an INSERT for one row of it. Every
 * value is quoted and escaped, so each column receives text, and the builder fills the columns in
 * the same order as the table definition.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.provider.BaseColumns;

public final class OurInfoSql implements BaseColumns {
    /**
     * Widths run from 3 to 200 characters; SQLite uses nvarchar only for type affinity and does
     * not enforce these lengths.
     */
    public static final String CREATE_TABLE = String.format(
            "CREATE TABLE %s("                    +
                    "%s\tnvarchar(3)     NOT NULL DEFAULT ''," +
                    "%s\tnvarchar(50)    NOT NULL DEFAULT ''," +
                    "%s\tnvarchar(30)    NOT NULL DEFAULT ''," +
                    "%s\tnvarchar(85)    NOT NULL DEFAULT ''," +
                    "%s\tnvarchar(135)\tNOT NULL DEFAULT ''," +
                    "%s\tnvarchar(40)    NOT NULL DEFAULT ''," +
                    "%s\tnvarchar(40)    NOT NULL DEFAULT ''," +
                    "%s\tnvarchar(200)   NOT NULL DEFAULT ''," +
                    "%s\tnvarchar(100)   NOT NULL DEFAULT '')",
            "OurInfo" ,
            "Code" ,
            "Name" ,
            "Inn"  ,
            "LowAddress",
            "PostAddress",
            "Chief",
            "Accounter",
            "Bank",
            "Phone");

    /**
     * Parameters map to the nine columns by position, so swapping two arguments writes each value
     * into the other's column without any error.
     */
    public static String insertOurInfo(String CODE, String NAME, String INN, String LOW_ADDRESS, String POST_ADDRESS,
                                       String CHIEF, String ACCOUNTER, String BANK, String PHONE) {
        // No Locale is passed, but with only %s placeholders and String arguments the output does
        // not depend on the default locale.
        return String.format(
                "INSERT INTO %s "
                        + "(%s, %s, %s, %s, %s, %s, %s, %s, %s) "
                        + "VALUES ('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s')",
                "OurInfo",
                "Code",
                "Name",
                "Inn",
                "LowAddress",
                "PostAddress",
                "Chief",
                "Accounter",
                "Bank",
                "Phone",

                escape(CODE),
                escape(NAME),
                escape(INN),
                escape(LOW_ADDRESS),
                escape(POST_ADDRESS),
                escape(CHIEF),
                escape(ACCOUNTER),
                escape(BANK),
                escape(PHONE)
        );
    }

    /**
     * Doubles single quotes so an address such as O'Hara Street stays one literal; a null argument
     * becomes the text null.
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }
}
