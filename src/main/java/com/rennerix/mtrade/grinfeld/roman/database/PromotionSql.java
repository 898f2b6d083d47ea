/*
 * Holds the Promotion table's column names and CREATE statement, and builds literal INSERT
 * statements for one promotion with its text values escaped.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.database.DatabaseUtils;

import java.util.Locale;

public class PromotionSql {
    /**
     * Название таблицы промоакций.
     */
    static final String TABLE_NAME = "Promotion";

    /**
     * Код промоакции.
     */
    public static final String COLUMN_ID_PROMOTION = "id_promotion";

    /**
     * Заголовок анонса промоакции.
     */
    public static final String COLUMN_TITLE = "title";

    /**
     * Текст анонса промоакции.
     */
    public static final String COLUMN_TEXT = "text";

    /**
     * Путь к обложке промоакции.
     */
    public static final String COLUMN_COVER = "cover";

    /**
     * Временная отметка последнего обновления промоакции.
     */
    public static final String COLUMN_TIME_STAMP = "fieldTimeStamp";

    /**
     * SQL команда для создания таблицы.
     */
    public static final String CREATE_COMMAND = String.format(
            "CREATE TABLE %s (%s integer NOT NULL DEFAULT 0," + // id промоакции.
                    "%s text NOT NULL DEFAULT ''," +   // Заголовок анонса промоакции.
                    "%s text NOT NULL DEFAULT ''," +   // Текст анонса промоакции.
                    "%s text NOT NULL DEFAULT ''," +   // Путь к обложке промоакции.
                    "%s text NOT NULL DEFAULT ''" +    // Временная отметка последнего обновления промоакции.
                    ")",
            TABLE_NAME,
            COLUMN_ID_PROMOTION,
            COLUMN_TITLE,
            COLUMN_TEXT,
            COLUMN_COVER,
            COLUMN_TIME_STAMP
    );

    /**
     * Example: insertPromotion(5, "A", "it's", "c.png", "t") yields INSERT INTO Promotion
     * (id_promotion, title, text, cover, fieldTimeStamp) VALUES (5, 'A', 'it''s', 'c.png', 't').
     * Locale.ENGLISH keeps the %d digits ASCII whatever the device locale.
     */
    public static String insertPromotion(int id_promotion, String title, String text, String cover, String fieldTimeStamp) {
        return String.format(Locale.ENGLISH,
                "INSERT INTO %s (%s, %s, %s, %s, %s)" +
                " VALUES (%d, %s, %s, %s, %s)",

                TABLE_NAME,
                COLUMN_ID_PROMOTION,
                COLUMN_TITLE,
                COLUMN_TEXT,
                COLUMN_COVER,
                COLUMN_TIME_STAMP,

                id_promotion,
                quote(title),
                quote(text),
                quote(cover),
                quote(fieldTimeStamp)
        );
    }

    /**
     * sqlEscapeString wraps the value in single quotes and doubles any inner quotes;
     * String.valueOf turns null into the text null, so a null argument is stored as 'null', not
     * SQL NULL.
     */
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
