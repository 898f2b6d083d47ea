package com.rennerix.mtrade.grinfeld.roman.database;

import java.util.Locale;

/**
 * One row per promotion and region pair. UNIQUE ... ON CONFLICT IGNORE turns a repeated insert of
 * the same pair into a no-op that keeps the stored promotion_check.
 */
public class PromotionCheckedSql {
    /**
     * Название таблицы пользовательского признака промо акции.
     */
    static final String TABLE_NAME = "PromotionChecked";

    /**
     * Код промомакции.
     * Входит в составное уникальное ограничение.
     */
    static final String COLUMN_ID_PROMOTION = "id_promotion";

    /**
     * Пользовательский признак.
     */
    public static final String COLUMN_PROMOTION_CHECK = "promotion_check";

    /**
     * Код региона промоакции.
     * Входит в составное уникальное ограничение.
     */
    static final String COLUMN_PROMOTION_REGION = "promotion_region";

    /**
     * SQL команда для создания таблицы.
     */
    public static final String CREATE_COMMAND = String.format(
            "CREATE TABLE %s (%s integer,%s integer NOT NULL DEFAULT 0,%s integer" +
            ", UNIQUE(%s, %s) ON CONFLICT IGNORE" +
            ");",

            TABLE_NAME,
            COLUMN_ID_PROMOTION,
            COLUMN_PROMOTION_CHECK,
            COLUMN_PROMOTION_REGION,

            COLUMN_ID_PROMOTION,
            COLUMN_PROMOTION_REGION
    );

    /**
     * The insert omits promotion_check, so a new row starts at 0. Example: (7, 3) gives "INSERT
     * INTO PromotionChecked (id_promotion, promotion_region) VALUES (7, 3)".
     */
    public static String insertPromotionChecked(int id, int region) {
        return String.format(Locale.ENGLISH, "INSERT INTO %s (%s, %s) VALUES (%d, %d)",
                TABLE_NAME,
                COLUMN_ID_PROMOTION,
                COLUMN_PROMOTION_REGION,
                id,
                region
        );
    }
}
