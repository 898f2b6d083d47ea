/*
 * Defines the OrderItem table, whose rows are order lines tied to an order by NumOrderFK, and
 * builds a DELETE statement that removes every line of one order. The index on NumOrderFK backs
 * that delete and any other lookups by order. Both statements need CREATE_TABLE to have run first,
 * even though INDEX_NUM_ORDER is declared above it.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.provider.BaseColumns;

import java.util.Locale;

public final class OrderItemTable implements BaseColumns {

    // Table name
    public static final String TABLE_NAME = "OrderItem";

    // Columns names
    public static final String NUM_ORDER_FK = "NumOrderFK";
    public static final String OI_CODE_GOODS = "OICodeGoods";
    public static final String OI_NUM_IN_PACK = "OINumInPack";
    public static final String OI_NUM_ITEM = "OINumItem";
    public static final String OI_PRICE = "OIPrice";
    public static final String OI_AMOUNT = "OIAmount";
    public static final String OI_WEIGHT = "OIWeight";
    public static final String OI_IS_SERT = "OIisSertificate";
    public static final String OI_IS_QUALITY = "OIisQualityDoc";
    public static final String OI_IS_SPECIAL = "OIisSpecialPrice";
    public static final String OI_IS_HALF_HEAD = "OIisHalfHead";
    public static final String OI_HIGHLIGHT = "OIHighLight";
    public static final String OI_IN_PACK = "OIInPack";
    public static final String OI_REST_ON_STORE = "OIRestOnStore";
    public static final String IS_CHECKED = "IsChecked";

    /**
     * Creating this index against a database where OrderItem does not yet exist fails, so run it
     * after CREATE_TABLE.
     */
    public static final String INDEX_NUM_ORDER = String.format(
            "CREATE INDEX idxNumOrder ON %s ( %s )",
            TABLE_NAME, NUM_ORDER_FK
    );


    /**
     * Arguments follow the declared column order. The five smallint columns after the money
     * columns (certificate, quality doc, special price, half head, highlight) and OIInPack are all
     * integer flags defaulting to 0. OIRestOnStore and IsChecked are integers, also defaulting to
     * 0.
     */
    public static final String CREATE_TABLE =
            String.format("CREATE TABLE %s (" +
                            "%s\tint\t\t\tNOT NULL DEFAULT 0," +
                            "%s\tnvarchar(6)\tNOT NULL DEFAULT ''," +
                            "%s\tsmallint\tNOT NULL DEFAULT 0," +
                            "%s\tinteger\t\tNOT NULL DEFAULT 0," +
                            "%s\tmoney\t\tNOT NULL DEFAULT 0," +
                            "%s\tmoney\t\tNOT NULL DEFAULT 0," +
                            "%s\tmoney\t\tNOT NULL DEFAULT 0," +
                            "%s\tsmallint\tNOT NULL DEFAULT 0," +
                            "%s\tsmallint\tNOT NULL DEFAULT 0," +
                            "%s\tsmallint\tNOT NULL DEFAULT 0," +
                            "%s\tsmallint\tNOT NULL DEFAULT 0," +
                            "%s\tsmallint\tNOT NULL DEFAULT 0," +
                            "%s\tsmallint\tNOT NULL DEFAULT 0," +
                            "%s\tinteger\t\tNOT NULL DEFAULT 0," +
                            "%s\tinteger\t\tNOT NULL DEFAULT 0)",
                    TABLE_NAME,
                    NUM_ORDER_FK,
                    OI_CODE_GOODS,
                    OI_NUM_IN_PACK,
                    OI_NUM_ITEM,
                    OI_PRICE,
                    OI_AMOUNT,
                    OI_WEIGHT,
                    OI_IS_SERT,
                    OI_IS_QUALITY,
                    OI_IS_SPECIAL,
                    OI_IS_HALF_HEAD,
                    OI_HIGHLIGHT,
                    OI_IN_PACK,
                    OI_REST_ON_STORE,
                    IS_CHECKED
            );

    /**
     * Takes a short, which %d formats directly. For example, 7 gives "DELETE FROM OrderItem WHERE
     * NumOrderFK = 7". Locale.ENGLISH keeps the digits ASCII.
     */
    public static String deleteByNumOrder(short numOrder) {
        return String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s = %d", TABLE_NAME, NUM_ORDER_FK, numOrder);
    }
}
