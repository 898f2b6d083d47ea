/*
 * Enumerates the goods table columns, each with its SQL name and its zero-based position. The
 * position comes from the constant's declaration order, so the CREATE_TABLE text, reading rows by
 * index and GoodsTable.insertGoods, which picks values by index, all follow this one order.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

/**
 * The columns of the goods table GoodsInStor, in table order. index (and its synonym
 * columnIndex) is the column's position in a "SELECT *" row of GoodsInStor, or of a join that
 * has GoodsInStor as its first table; columnName is its name, which toString gives too.
 * <p>
 * The order must match GoodsInStorTable2.CREATE_TABLE. IsMercury, IsCustom and NonCash stay last,
 * in that order, because older databases got them appended by ALTER TABLE in that order.
 * <p>
 * The weight column is not called "Weight": ReturnItem has a Weight column that Returns reads
 * unqualified from a join with GoodsInStor.
 */
public enum ColumnNames {
    FolderFlag("FolderFlag"),
    Code("Code"),
    ParentCode("ParentCode"),
    Name("Name"),
    BaseMeasure("BaseMeasure"),
    PackMeasure("PackMeasure"),
    GoodsInStorColumn("NumInPack"),
    Quant("Quant"),
    PriceContract("PriceContract"),
    PriceStandard("PriceStandard"),
    PriceShop("PriceShop"),
    PriceRegion("PriceRegion"),
    PriceMarket("PriceMarket"),
    PriceOptSection("PriceOptSection"),
    Weight("GoodsWeight"),
    Country("Country"),
    NDS("NDS"),
    BestBefore("BestBefore"),
    MinPrice("MinPrice"),
    GoodsNameColumn("GoodsName"),
    RestOnStore("RestOnStore"),
    HighLight("HighLight"),
    IsWeightGood("IsWeightGood"),
    IsHalfHead("IsHalfHead"),
    Perishable("Perishable"),
    Stm("Stm"),
    Manager2("Manager2"),
    /**
     * The SQL name is SortOrder because ORDER is an SQL keyword, so a column named Order would
     * need quoting in every statement.
     */
    Order("SortOrder"),
    IsMercury("IsMercury"),
    IsCustom("IsCustom"),
    NonCash("NonCash");

    public final String columnName;
    public final int index;
    public final int columnIndex;

    ColumnNames(String columnName) {
        this.columnName = columnName;
        // Both fields equal ordinal(), so moving or inserting a constant shifts every later index;
        // for example, a new constant after Code would make ParentCode 3 instead of 2.
        this.index = ordinal();
        this.columnIndex = ordinal();
    }

    @Override
    public String toString() {
        return columnName;
    }
}
