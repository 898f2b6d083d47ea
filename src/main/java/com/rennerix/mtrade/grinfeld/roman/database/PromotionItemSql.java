package com.rennerix.mtrade.grinfeld.roman.database;

import android.database.DatabaseUtils;

import java.util.Locale;

/**
 * Content items of a promotion, linked by id_promotion. There is no key, so repeated inserts add
 * duplicate rows.
 */
public class PromotionItemSql {
    /**
     * Название таблицы айтемов промоакций.
     */
    static final String TABLE_NAME = "PromotionItem";

    /**
     * Код промоакции.
     */
    public static final String COLUMN_ID_PROMOTION = "id_promotion";

    /**
     * Заголовок айтема.
     */
    public static final String COLUMN_TITLE = "title";

    /**
     * Текст айтема.
     */
    public static final String COLUMN_TEXT = "text";

    /**
     * Путь к обложке айтема.
     */
    public static final String COLUMN_COVER = "cover";

    /**
     * Период действия промоакции.
     */
    public static final String COLUMN_QUANTUM = "quantum";

    /**
     * Дата начала периода действия промоакции.
     */
    public static final String COLUMN_START_DATE = "start_date";

    /**
     * Дата окончания периода действия промоакции.
     */
    public static final String COLUMN_END_DATE = "end_date";

    /**
     * Количество баллов для получения цифрового бонуса.
     */
    public static final String COLUMN_AMOUNT_FOR_BONUS = "amount_for_bonus";

    /**
     * SQL команда для создания таблицы.
     */
    public static final String CREATE_COMMAND = String.format(
            "CREATE TABLE %s (%s integer NOT NULL DEFAULT 0," + // id промоакции.
                    "%s text NOT NULL DEFAULT ''," +   // Заголовок айтема.
                    "%s text NOT NULL DEFAULT ''," +   // Текст айтема.
                    "%s text NOT NULL DEFAULT ''," +   // Путь к обложке айтема.
                    "%s text NOT NULL DEFAULT ''," +   // Период действия промоакции.
                    "%s text NOT NULL DEFAULT ''," +   // Дата начала периода действия промоакции.
                    "%s text NOT NULL DEFAULT ''," +   // Дата окончания периода действия промоакции.
                    "%s integer NOT NULL DEFAULT 0" +   // Количество баллов для получения цифрового бонуса.
                    ")",
            TABLE_NAME,
            COLUMN_ID_PROMOTION,
            COLUMN_TITLE,
            COLUMN_TEXT,
            COLUMN_COVER,
            COLUMN_QUANTUM,
            COLUMN_START_DATE,
            COLUMN_END_DATE,
            COLUMN_AMOUNT_FOR_BONUS
    );

    /**
     * Builds a complete INSERT with the values inlined. Text goes through quote, and the two
     * integers go through %d under Locale.ENGLISH, so the digits stay ASCII.
     */
    public static String insertPromotionItem(int id_promotion, String title, String text, String cover, String quantum, String start_date, String end_date, int amount_for_bonus) {
        return String.format(Locale.ENGLISH,
                "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s)" +
                " VALUES (%d, %s, %s, %s, %s, %s, %s, %d)",

                TABLE_NAME,
                COLUMN_ID_PROMOTION,
                COLUMN_TITLE,
                COLUMN_TEXT,
                COLUMN_COVER,
                COLUMN_QUANTUM,
                COLUMN_START_DATE,
                COLUMN_END_DATE,
                COLUMN_AMOUNT_FOR_BONUS,

                id_promotion,
                quote(title),
                quote(text),
                quote(cover),
                quote(quantum),
                quote(start_date),
                quote(end_date),
                amount_for_bonus
        );
    }

    /**
     * sqlEscapeString wraps the text in single quotes and doubles inner quotes, so O'Neil becomes
     * 'O''Neil'. String.valueOf turns null into the text "null", which is stored as that word
     * rather than as SQL NULL.
     */
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
