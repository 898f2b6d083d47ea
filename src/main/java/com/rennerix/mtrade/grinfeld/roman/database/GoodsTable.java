/*
 * Turns one parsed goods-file line into a literal SQL INSERT for GoodsInStor. insertGoods lays its
 * arguments into an array in ColumnNames order, then walks the enum once. It appends each column
 * name to one list and its quoted, escaped value to the other, so the column list and value list
 * always line up.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

/**
 * Rows of the goods table GoodsInStor from the goods file of the import.
 */
public final class GoodsTable {

    /**
     * Builds the INSERT of one goods line. ImportTask runs the statements as text in batches, so
     * the values are quoted literals with single quotes doubled; numeric text is stored as a
     * number through the column affinity.
     * <p>
     * Arguments and columns, with the field of the goods file (";"-separated) in brackets:
     * docType (1, first char) FolderFlag; code (2) Code; articul (3) ParentCode; name (4) Name;
     * type (5) BaseMeasure; imported (6) PackMeasure; countPack (7) NumInPack; maxOrder (8) Quant;
     * price (9) PriceContract; oborotPrice (10) PriceStandard; nds (11) PriceShop; ndsSum (12)
     * PriceRegion; boxCount (13) PriceMarket; discount (14) PriceOptSection; fcOrderPrice (23)
     * GoodsWeight; manufacturer (15) Country; aPrice (16) NDS; expDate (17) BestBefore; miniPrice
     * (20) MinPrice; series (21) GoodsName; rest RestOnStore; hexColor (26) HighLight; supplier
     * (27) IsWeightGood; importFlag (28) IsHalfHead; recProd (29) Perishable; qty (30) Stm;
     * ostdate (31) Manager2; posIndex (line number) SortOrder; prodStatus (32) IsMercury;
     * magazine (33) IsCustom; globalPrice (34) NonCash.
     */
    public static String insertGoods(char docType, String code, String articul, String name, String type,
                                     String imported, String countPack, String maxOrder, String price,
                                     String oborotPrice, String nds, String ndsSum, String boxCount,
                                     String discount, String fcOrderPrice, String manufacturer, String aPrice,
                                     String expDate, String miniPrice, String series, String rest,
                                     String hexColor, String supplier, String importFlag, String recProd,
                                     String qty, String ostdate, int posIndex, String prodStatus,
                                     String magazine, String globalPrice) {
        // Each argument's array position must equal the ordinal of its column, since the loop
        // reads values[column.index]. There are 31 values for 31 constants; a constant added
        // without a value here throws ArrayIndexOutOfBoundsException.
        String[] values = {String.valueOf(docType), code, articul, name, type, imported, countPack, maxOrder,
                price, oborotPrice, nds, ndsSum, boxCount, discount, fcOrderPrice, manufacturer, aPrice,
                expDate, miniPrice, series, rest, hexColor, supplier, importFlag, recProd, qty, ostdate,
                String.valueOf(posIndex), prodStatus, magazine, globalPrice};
        StringBuilder columns = new StringBuilder();
        StringBuilder literals = new StringBuilder();
        for (ColumnNames column : ColumnNames.values()) {
            // Only the first column, index 0, gets no leading separator, giving "FolderFlag, Code,
            // ..." and "'1', 'A01', ...".
            if (column.index > 0) {
                columns.append(", ");
                literals.append(", ");
            }
            columns.append(column.columnName);
            // Every value is quoted, posIndex included. A name O'Neil becomes 'O''Neil', and
            // posIndex 7 becomes '7', which SQLite converts to a number for the int SortOrder
            // column.
            literals.append('\'').append(escape(values[column.index])).append('\'');
        }
        return String.format("INSERT INTO %s (%s) VALUES (%s)", GoodsInStorTable2.TABLE_NAME, columns, literals);
    }

    /**
     * Doubles single quotes so a value cannot end its SQL literal early. A null value becomes an
     * empty string.
     */
    private static String escape(String value) {
        // A null argument ends up as '' in the statement, so a null never reaches a NOT NULL
        // column as SQL NULL.
        return value == null ? "" : value.replace("'", "''");
    }

    private GoodsTable() {
    }
}
