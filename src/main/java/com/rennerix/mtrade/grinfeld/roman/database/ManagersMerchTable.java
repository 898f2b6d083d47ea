/*
 * Builds literal INSERT statements for managers_table, one per line of the managers file. The
 * column names are fixed private constants and must match the table that DatabaseHelper creates.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import java.util.Locale;

/**
 * Merchandising managers of the clients, in the table managers_table that DatabaseHelper creates
 * (code_agent, code_client, code_manager, fio). Filled from the managers file in test mode.
 */
public class ManagersMerchTable {

    private static final String TABLE_NAME = "managers_table";
    private static final String CODE_AGENT = "code_agent";
    private static final String CODE_CLIENT = "code_client";
    private static final String CODE_MANAGER = "code_manager";
    private static final String FIO = "fio";

    /**
     * Builds one INSERT as text from the first four fields of a managers file line. ImportTask
     * runs the statements as text, so the values are quoted literals with single quotes doubled.
     */
    public static String insertManager(String codeAgent, String codeClient, String codeManager, String fio) {
        // Values are always wrapped in single quotes after escaping, so a fio of O'Hara is written
        // as 'O''Hara' and cannot break the statement.
        return String.format(Locale.ENGLISH,
                "INSERT INTO %s (%s, %s, %s, %s) VALUES ('%s', '%s', '%s', '%s')",
                TABLE_NAME, CODE_AGENT, CODE_CLIENT, CODE_MANAGER, FIO,
                escape(codeAgent), escape(codeClient), escape(codeManager), escape(fio));
    }

    /**
     * Doubles single quotes so a value cannot end its SQL literal early. A null value becomes the
     * text null.
     */
    private static String escape(String value) {
        // A null argument is therefore stored as the quoted word 'null', indistinguishable from a
        // real value spelled that way, and never as SQL NULL.
        return String.valueOf(value).replace("'", "''");
    }
}
