/*
 * Defines the Matrix table, which pairs a client code with a goods code, a price and a sort order.
 * insertMatrix returns a literal INSERT statement for the caller to execute. The sort-order index
 * statement must run after CREATE_TABLE.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import java.util.Locale;

public final class MatrixTable {

    // Table name
    public static final String TABLE_NAME = "Matrix";

    // COLUMN NAMES
    public static final String CODE_CLI = "CodeCli";
    public static final String CODE_GOODS = "CodeGoods";
    public static final String MATRIX_PRICE = "MatrixPrice";
    public static final String SORT_ORDER = "SortOrder";

    /**
     * The table has no primary key, so the same client and goods pair can be inserted more than
     * once.
     */
    public static final String CREATE_TABLE =
            String.format("CREATE TABLE %s (" +
                            "%s\tnvarchar(6)\t    NOT NULL DEFAULT ''," +
                            "%s\tnvarchar(6)\t    NOT NULL DEFAULT ''," +
                            "%s\tmoney\t\t\tNOT NULL DEFAULT 0," +
                            "%s\tint\t            NOT NULL DEFAULT 0)",
                    TABLE_NAME,
                    CODE_CLI,
                    CODE_GOODS,
                    MATRIX_PRICE,
                    SORT_ORDER
            );

    /**
     * Index on SortOrder, for reads that order or filter by that column.
     */
    public static final String INDEX_SORT_ORDER = String.format(
            "CREATE INDEX idxMatrixSortOrder ON %s ( %s )",
            TABLE_NAME, SORT_ORDER
    );

    /**
     * The price is written with two decimals under Locale.ENGLISH, so 1234.5f becomes 1234.50. A
     * locale that uses a decimal comma would instead give 1234,50, which SQL would read as two
     * separate values. Text codes are quoted and escaped, while the price and sort order go in
     * unquoted as numbers.
     */
    public static String insertMatrix(String codeCli, String codeGoods, float price, int sortOrder) {
        return String.format(
                Locale.ENGLISH,
                "INSERT INTO %s (%s, %s, %s, %s) VALUES ('%s', '%s', %.2f, %d)",
                TABLE_NAME,
                MatrixTable.CODE_CLI,
                MatrixTable.CODE_GOODS,
                MatrixTable.MATRIX_PRICE,
                MatrixTable.SORT_ORDER,
                escape(codeCli), escape(codeGoods), price, sortOrder
        );
    }

    /**
     * Doubles single quotes so that a code stays inside its literal. A null code becomes the text
     * "null".
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }
}
