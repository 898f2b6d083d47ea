/*
 * Defines the PromotionProduct table, which pairs a text origin_id with an integer id_promotion,
 * and builds the INSERT for one such pair.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import java.util.Locale;

public class PromotionProductSql {
    public static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
                    "%s text NOT NULL DEFAULT ''," +
                    "%s integer NOT NULL DEFAULT 0)",
            "PromotionProduct",
            "origin_id",
            "id_promotion");

    public static String insertPromotionProduct(String origin_id, int id_promotion) {
        // origin_id is quoted and escaped, while id_promotion is printed bare with %d under
        // Locale.ENGLISH; e.g. A1 and 42 give VALUES ('A1', 42).
        return String.format(Locale.ENGLISH,
                "INSERT INTO %s (%s, %s) VALUES ('%s', %d)",
                "PromotionProduct",
                "origin_id",
                "id_promotion",
                escape(origin_id),
                id_promotion);
    }

    /**
     * Doubles single quotes; a null argument becomes the text null.
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }
}
