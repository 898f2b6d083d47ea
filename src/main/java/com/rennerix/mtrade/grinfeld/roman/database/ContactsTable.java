/*
 * Defines the Contacts table, whose rows are linked to an agent code and a client code, and builds
 * its CREATE and INSERT statements. Columns are exposed as public Column objects that other code
 * can refer to, and each is formatted into the SQL through %s. SQLite assigns id through
 * AUTOINCREMENT and reserved keeps its default, so insertContact writes only the nine remaining
 * columns.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import java.util.Locale;

public class ContactsTable {

    private static final String _TABLE = "Contacts";

    /**
     * Each column's number matches its position in CREATE_TABLE, from 0 for id to 10 for reserved.
     * A new column needs the next number and a matching slot in the statement.
     */
    public static final Column ID = new Column("id", 0);
    public static final Column CODE_AGENT = new Column("codeAgent", 1);
    public static final Column CODE_CLIENT = new Column("codeClient", 2);
    public static final Column POST = new Column("post", 3);
    public static final Column FIO = new Column("fio", 4);
    public static final Column TEL = new Column("tel", 5);
    public static final Column EMAIL = new Column("email", 6);
    public static final Column RESPONSIBLE = new Column("responsible", 7);
    public static final Column DATE_BIRTH = new Column("dateBirth", 8);
    public static final Column NOTE = new Column("note", 9);
    public static final Column RESERVED = new Column("reserved", 10);

    /**
     * responsible and reserved are integers defaulting to 0. Every other column except id is text
     * defaulting to an empty string.
     */
    public static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
                    "%s\tINTEGER PRIMARY KEY AUTOINCREMENT," +
                    "%s\ttext\t    NOT NULL DEFAULT ''," +
                    "%s\ttext\t    NOT NULL DEFAULT ''," +
                    "%s\ttext\t    NOT NULL DEFAULT ''," +
                    "%s\ttext\t    NOT NULL DEFAULT ''," +
                    "%s\ttext\t    NOT NULL DEFAULT ''," +
                    "%s\ttext\t    NOT NULL DEFAULT ''," +
                    "%s\tinteger\t    NOT NULL DEFAULT 0," +
                    "%s\ttext\t    NOT NULL DEFAULT ''," +
                    "%s\ttext\t    NOT NULL DEFAULT ''," +
                    "%s\tinteger\t    NOT NULL DEFAULT 0)",
            _TABLE, ID, CODE_AGENT, CODE_CLIENT, POST, FIO, TEL,
            EMAIL, RESPONSIBLE, DATE_BIRTH, NOTE, RESERVED);

    /**
     * The parameter FIO hides the static column FIO, which is why the column is written as
     * ContactsTable.FIO below. Without the prefix, the person's name would be put where the column
     * name belongs.
     */
    public static String insertContact(String codeAgent, String codeClient, String post, String FIO,
                                       String tel, String email, int responsible, String dateBirth, String note) {
        // Locale.ENGLISH fixes the digits of the %d responsible value. All eight text values are
        // quoted and escaped.
        return String.format(Locale.ENGLISH,
                "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s) " +
                       "VALUES ('%s','%s', '%s', '%s', '%s', '%s', %d, '%s', '%s')", _TABLE,
                CODE_AGENT, CODE_CLIENT, POST, ContactsTable.FIO,
                TEL, EMAIL, RESPONSIBLE, DATE_BIRTH, NOTE,
                escape(codeAgent), escape(codeClient), escape(post), escape(FIO),
                escape(tel), escape(email), responsible, escape(dateBirth), escape(note));
    }

    /**
     * Doubles single quotes for '...' literals. A null value is returned unchanged.
     */
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
