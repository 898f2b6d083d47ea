/*
 * Defines the MustList table of agent, category and goods code, and builds literal INSERT
 * statements for it. The composite index on Category then CodeGoods must be created after the
 * table. Values are quoted with single quotes doubled, and callers run the returned SQL
 * themselves.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.provider.BaseColumns;

public final class MustListTable implements BaseColumns {

    // Table name
    public static final String TABLE_NAME = "MustList";

    // COLUMN NAMES
    public static final String CODE_AGENT = "CodeAgent";
    public static final String CATEGORY = "Category";
    public static final String CODE_GOODS = "CodeGoods";

    /**
     * The table has no key, so duplicate agent, category and goods triples are kept.
     */
    public static final String CREATE_TABLE =
            String.format("CREATE TABLE %s (" +
                            "%s\tnvarchar(6)\t    NOT NULL DEFAULT ''," +
                            "%s\tnvarchar(30)\tNOT NULL DEFAULT ''," +
                            "%s\tnvarchar(6)\t    NOT NULL DEFAULT '')",
                    TABLE_NAME,
                    CODE_AGENT,
                    CATEGORY,
                    CODE_GOODS
            );

    /**
     * Serves lookups by Category, or by Category together with CodeGoods, but not by CodeGoods
     * alone.
     */
    public static final String INDEX_CATEGORY_CODE_GOODS = String.format(
            "CREATE INDEX idxMustListCategoryCodeGoods ON %s ( %s, %s )",
            TABLE_NAME, CATEGORY, CODE_GOODS
    );

    /**
     * Uses no Locale because only %s placeholders appear, so the output does not depend on locale.
     * For example, category Kid's gives 'Kid''s'.
     */
    public static String insertMustList(String codeAgent, String category, String codeGoods) {
        return String.format(
                "INSERT INTO %s (%s, %s, %s) VALUES ('%s', '%s', '%s')",
                TABLE_NAME, CODE_AGENT, CATEGORY, CODE_GOODS,
                escape(codeAgent), escape(category), escape(codeGoods)
        );
    }

    /**
     * Doubles single quotes, and a null value becomes the text "null".
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }
}
