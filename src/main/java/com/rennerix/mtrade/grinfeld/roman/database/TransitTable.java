/*
 * Defines the Transit table of goods code, shipping date and item count, and builds a literal
 * INSERT statement for it. Each column is a Column object built from a name and a number, and this
 * class reads only the name. The returned SQL must be executed by the caller.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

public class TransitTable {

    // Table name
    public static final String TABLE_NAME = "Transit";

    // COLUMNS
    public static final Column CODE_GOODS = new Column("CodeGoods", 0);
    public static final Column DATE_SHIP = new Column("DateShip", 1);
    public static final Column NUM_ITEM = new Column("NumItem", 2);

    /**
     * NumItem is declared as money, so it can hold a fractional amount.
     */
    public static final String CREATE_TABLE =
            String.format("CREATE TABLE %s (" +
                            "%s\tnvarchar(6)\t    NOT NULL DEFAULT ''," +
                            "%s\tdatetime\t\tNOT NULL DEFAULT 0," +
                            "%s\tmoney\t\t\tNOT NULL DEFAULT 0)",
                    TABLE_NAME,
                    CODE_GOODS.name,
                    DATE_SHIP.name,
                    NUM_ITEM.name);

    /**
     * The shipping date gets " 23:59:59" appended, so a day string D is stored as "D 23:59:59".
     * numItem is placed in the SQL unquoted, so it must already be numeric text. The goods code
     * and the date are escaped and quoted.
     */
    public static String insertTransit(String codeGoods, String dateShip, String numItem) {
        return String.format(
                "INSERT INTO %s (%s, %s, %s) VALUES ('%s', '%s 23:59:59', %s)",
                TABLE_NAME, CODE_GOODS.name, DATE_SHIP.name, NUM_ITEM.name,
                escape(codeGoods), escape(dateShip), numItem);
    }

    /**
     * Doubles single quotes, and a null value becomes the text "null".
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }
}
