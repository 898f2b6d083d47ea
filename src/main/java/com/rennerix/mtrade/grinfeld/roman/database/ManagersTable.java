/*
 * Defines the Managers table, keyed by manager code, and builds literal INSERT statements for it
 * that a caller must execute itself. Each value is quoted after doubling any single quote inside
 * it. insertManager does not touch a database; it only returns SQL text.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import java.util.Locale;

public class ManagersTable {

    // Table name
    public static final String TABLE_NAME = "Managers";

    // COLUMNS NAMES
    public static final String CODE = "ManagerCode";
    public static final String NAME = "ManagerName";
    public static final String PHONE = "ManagerPhone";
    public static final String EMAIL = "ManagerEmail";

    /**
     * ManagerCode is the primary key, so executing two inserts with the same code fails on the
     * second.
     */
    public static final String CREATE_TABLE =
            String.format(
                    "CREATE TABLE %s (" +
                            "%s\tnvarchar(6)\t\tNOT NULL CONSTRAINT PK_ManagerCode PRIMARY KEY," +
                            "%s\tnvarchar(25)\tNOT NULL DEFAULT ''," +
                            "%s\tnvarchar(25)\tNOT NULL DEFAULT ''," +
                            "%s\tnvarchar(20)\tNOT NULL DEFAULT '')",

                    TABLE_NAME,
                    CODE,
                    NAME,
                    PHONE,
                    EMAIL
            );

    /**
     * Produces one INSERT statement that ends in a newline. For example, the name O'Neil becomes
     * 'O''Neil' inside the VALUES list.
     */
    public static String insertManager(String code, String name, String phone, String email) {
        return String.format(Locale.ENGLISH,
                "INSERT INTO %s (%s, %s, %s, %s) VALUES ('%s', '%s', '%s', '%s')\n",
                TABLE_NAME, CODE, NAME, PHONE, EMAIL,
                escape(code), escape(name), escape(phone), escape(email)
        );
    }

    /**
     * Doubles each single quote so that the value stays inside its SQL string literal.
     * String.valueOf turns a null argument into the four-letter text "null", not SQL NULL.
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }
}
