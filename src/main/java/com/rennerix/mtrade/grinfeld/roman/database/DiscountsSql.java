/*
 * Holds the SQL text for the Discounts table: two DDL constants built once with String.format, and
 * a helper that writes one row as a literal INSERT statement. Values are placed straight into the
 * statement text instead of being bound, so each string goes through escape first.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import java.util.Locale;

//Класс скидок Discounts
public final class DiscountsSql {
    /**
     * All five columns are NOT NULL with a default, so an insert that leaves any of them out still
     * succeeds and gets empty text or 0.
     */
    public static final String CREATE_TABLE = String.format(
            "CREATE TABLE %s ("                       +
                    "%s\tnvarchar(6)\tNOT NULL DEFAULT ''," +
                    " %s\tnvarchar(6)\tNOT NULL DEFAULT ''," +
                    " %s\tnvarchar(5)\tNOT NULL DEFAULT 0,"  +
                    " %s\tsmallint\tNOT NULL DEFAULT 0,"         +
                    " %s\tmoney\t\tNOT NULL DEFAULT 0)",
            "Discounts"                       ,
            "CodeAgentPrice"               ,
            "CodeClientPrice"       ,
            "CodeGoodsPrice"               ,
            "IsGroup"             ,
            "DiscountSize"       );

    /**
     * The index key is client code first, then goods code; a lookup that filters only by goods
     * code cannot use it as a prefix.
     */
    public static final String CREATE_INDEX = String.format(
            "CREATE INDEX idxDiscountAgentClient ON %s ( %s, %s )",
            "Discounts"                       ,
            "CodeClientPrice"               ,
            "CodeGoodsPrice"       );

    public static String insertDiscount(String CODE_AGENT_PRICE, String CODE_CLIENT_PRICE, String CODE_GOODS_PRICE, int IS_GROUP, float DISCOUNT_SIZE) {
        // Locale.ENGLISH keeps the decimal separator a dot, so 7.5f is written as 7.50 and not
        // 7,50 in a comma locale; %.2f rounds to two places.
        return String.format(Locale.ENGLISH,"INSERT INTO %s (%s, %s, %s, %s, %s) VALUES ('%s', '%s', '%s', %d, %.2f)",
                "Discounts",
                "CodeAgentPrice",
                "CodeClientPrice",
                "CodeGoodsPrice",
                "IsGroup",
                "DiscountSize",

                escape(CODE_AGENT_PRICE),
                escape(CODE_CLIENT_PRICE),
                escape(CODE_GOODS_PRICE),
                IS_GROUP,
                DISCOUNT_SIZE
        );
    }

    /**
     * Doubles each single quote so the value stays inside its quoted literal, e.g. O'Neil becomes
     * O''Neil; String.valueOf turns a null into the text null.
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }
}
