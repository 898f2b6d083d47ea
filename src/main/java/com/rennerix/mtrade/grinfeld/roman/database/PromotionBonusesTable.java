/*
 * Defines the PromotionBonuses table and builds one INSERT per bonus row. Each row links an origin
 * id and a quantum text to a count and a promotion id. Both statements share the column constants,
 * so a rename changes the schema and the insert together.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import java.util.Locale;

public class PromotionBonusesTable {

    private static final String _TABLE = "PromotionBonuses";
    private static final String ORIGIN_ID = "origin_id";
    private static final String QUANTUM = "quantum";
    private static final String COUNT = "count";
    private static final String ID_PROMOTION = "id_promotion";

    public static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
                    "%s text NOT NULL DEFAULT ''," +
                    "%s text NOT NULL DEFAULT ''," +
                    "%s integer NOT NULL DEFAULT 0," +
                    "%s integer NOT NULL DEFAULT 0)", _TABLE,
            ORIGIN_ID, QUANTUM, COUNT, ID_PROMOTION);

    /**
     * originId and quantum are quoted and escaped. count and idPromotion go in through %d with
     * English digits, so count 3 and idPromotion 17 give VALUES (..., 3, 17).
     */
    public static String insertBonus(String originId, String quantum, int count, int idPromotion) {
        return String.format(Locale.ENGLISH, "INSERT INTO %s (%s, %s, %s, %s) " +
                        "VALUES ('%s', '%s', %d, %d)", _TABLE,
                ORIGIN_ID, QUANTUM, COUNT, ID_PROMOTION,
                escape(originId), escape(quantum), count, idPromotion);
    }

    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
