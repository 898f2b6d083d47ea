/*
 * Holds the shared date patterns and converts between the day-first dates of imports and server
 * requests and the ISO text kept in the database. Parsing and formatting use the default time
 * zone. Parsing is lenient, as SimpleDateFormat is by default, so a day such as 32 rolls into the
 * next month. Every helper goes through the static formats, so calls from several threads at once
 * need outside synchronisation.
 */
package com.rennerix.mtrade.grinfeld.roman;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats shared by the app.
 * <p>
 * Dates in the database are text: dates "yyyy-MM-dd" (Orders.DateShip, Returns dates,
 * ClientCreditInfo.DateDoc, Payment.DateDoc, Transit.DateShip with " 23:59:59" appended), times
 * "yyyy-MM-dd HH:mm:ss" (Location.DateStamp, Visit times). Dates in the import files and in the
 * requests to the server are Russian: "dd.MM.yy" ("dd.MM.yyyy" is read as well).
 * <p>
 * The formats are shared SimpleDateFormat instances and are not thread-safe.
 */
public final class TimeFormatter {

    /** "dd.MM.yy": requests to the server, lists and buttons. Parses "dd.MM.yyyy" too. */
    public static final SimpleDateFormat ruShortDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.US);
    /** "dd.MM.yyyy". */
    public static final SimpleDateFormat ruDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    /** "dd.MM.yyyy HH:mm:ss". */
    public static final SimpleDateFormat ruDateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
    /** "yyyy-MM-dd": dates as stored in the database. */
    public static final SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /** "yyyy-MM-dd HH:mm:ss": date and time as stored in the database. */
    private static final SimpleDateFormat sqlDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /** "yyyy-MM-dd": ISO date written to the document tables. */
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * "yyyy-MM-dd": Payment.DateDoc. Must give the same text as toSqlDate, because payments are
     * joined with ClientCreditInfo on DateDoc.
     */
    public static final SimpleDateFormat formatDate230 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /** "dd.MM.yy": the date of the order list request. */
    public static final SimpleDateFormat dateFormats = new SimpleDateFormat("dd.MM.yy", Locale.US);

    /**
     * No instances; only static members.
     */
    private TimeFormatter() {
    }

    /**
     * Converts a date of the import files ("dd.MM.yy" or "dd.MM.yyyy", any time part ignored) to
     * the database form "yyyy-MM-dd". Text that is not such a date is returned unchanged.
     */
    public static String toSqlDate(String ruDate) {
        try {
            // Example: "05.03.24" gives "2024-03-05", and "05.03.2024" gives the same because a
            // year of more than two digits is read literally. Text after the date is not parsed,
            // so "05.03.24 10:00" works too.
            return sqlDateFormat.format(ruShortDateFormat.parse(ruDate));
        } catch (Exception e) {
            // Any failure, including a null argument, returns the argument itself, so null gives
            // null.
            return ruDate;
        }
    }

    /**
     * Reads a database date ("yyyy-MM-dd", a time part is ignored). Returns null when the text is
     * null or not such a date.
     */
    public static Date parseSqlDate(String sqlDate) {
        // Checked first because parse throws NullPointerException on null, which the
        // ParseException catch would not handle.
        if (sqlDate == null)
            return null;
        try {
            // The result is midnight of that day in the default time zone.
            return sqlDateFormat.parse(sqlDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Reads a database date and time ("yyyy-MM-dd HH:mm:ss"). Returns null when the text is null
     * or not such a value.
     */
    public static Date parseSqlDateTime(String sqlDateTime) {
        if (sqlDateTime == null)
            return null;
        try {
            return sqlDateTimeFormat.parse(sqlDateTime);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Milliseconds to the database form "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatSqlDateTime(long millis) {
        return sqlDateTimeFormat.format(new Date(millis));
    }

    /**
     * Milliseconds to "dd.MM.yyyy HH:mm:ss".
     */
    public static String formatRuDateTime(long millis) {
        return ruDateTimeFormat.format(new Date(millis));
    }

    /**
     * A database date to "dd.MM.yyyy". Text that is not a database date is returned unchanged.
     */
    public static String formatRuDate(String sqlDate) {
        Date date = parseSqlDate(sqlDate);
        // Example: "2024-03-05" becomes "05.03.2024"; null is returned as null.
        return date == null ? sqlDate : ruDateFormat.format(date);
    }
}
