/*
 * Builds the DDL of GoodsInStor and its four indexes as constant strings when the class loads.
 * Every column name comes from ColumnNames through its toString, so a rename there changes the
 * schema text too. The nested Code, ParentCode and RestOnStore classes and the three top-level
 * constants only re-export names from the same enum, giving callers a single source for each name.
 * The index statements can only succeed after CREATE_TABLE has created the table.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

/**
 * Schema of the goods table GoodsInStor (goods and goods groups, with prices and stock). The
 * column order is the one of ColumnNames, whose indexes read the rows.
 */
public final class GoodsInStorTable2 {

    /**
     * Package-private; GoodsTable.insertGoods uses it as the INSERT target.
     */
    static final String TABLE_NAME = "GoodsInStor";

    /**
     * These hold the same strings as the enum's columnName, for example IS_CUSTOM equals
     * "IsCustom", so there is no separate copy of a name to keep in step.
     */
    public static final String IsMercury = ColumnNames.IsMercury.columnName;
    public static final String IS_CUSTOM = ColumnNames.IsCustom.columnName;
    public static final String NonCash = ColumnNames.NonCash.columnName;

    public static final class Code {
        public static final String COLUMN = ColumnNames.Code.columnName;
    }

    public static final class ParentCode {
        public static final String COLUMN = ColumnNames.ParentCode.columnName;
    }

    public static final class RestOnStore {
        public static final String COLUMN = ColumnNames.RestOnStore.columnName;
    }

    /**
     * The format has one %s for the table and thirty-one for columns, matched to the arguments by
     * position, so a new column needs a definition line and a ColumnNames argument at the same
     * place; a missing argument throws when the class loads. SQLite does not enforce nvarchar
     * lengths. Those columns get TEXT affinity, so a Code like 007 keeps its zeros, and money gets
     * NUMERIC affinity, so quoted numbers from GoodsTable are stored as numbers. A duplicate Code
     * fails on the primary key. IsMercury alone allows NULL, and Quant defaults to 1.
     */
    public static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +       //FolderFlag
                    "%s\tnvarchar(6)\t\tNOT NULL CONSTRAINT PK_GoodsCode PRIMARY KEY," + //Code
                    "%s\tnvarchar(6)\t\tNOT NULL DEFAULT ''," +   //ParentCode
                    "%s\tnvarchar(50)\tNOT NULL DEFAULT ''," +    //Name
                    "%s\tnvarchar(20)\tNOT NULL DEFAULT ''," +    //BaseMeasure
                    "%s\tnvarchar(20)\tNOT NULL DEFAULT ''," +    //PackMeasure
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0," +         //NumInPack
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 1," +         //Quant
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0," +         //PriceContract
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0," +         //PriceStandard
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0," +         //PriceShop
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0," +         //PriceRegion
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0," +         //PriceMarket
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0," +         //PriceOptSection
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0," +         //GoodsWeight
                    "%s\tnvarchar(50)\tNOT NULL DEFAULT ''," +    //Country
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +       //NDS
                    "%s\tnvarchar(20)\tNOT NULL DEFAULT ''," +    //BestBefore
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0," +         //MinPrice
                    "%s\tnvarchar(100)\tNOT NULL DEFAULT ''," +   //GoodsName
                    "%s\tint\t\t\t\tNOT NULL DEFAULT 0," +         //RestOnStore
                    "%s\tint\t\t\t\tNOT NULL DEFAULT 0," +         //HighLight
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +       //IsWeightGood
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +       //IsHalfHead
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +       //Perishable
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +       //Stm
                    "%s\tnvarchar(30)\tNOT NULL DEFAULT ''," +    //Manager2
                    "%s\tint\t\t\t\tNOT NULL DEFAULT 0," +         //SortOrder
                    "%s\tint," +                                   //IsMercury
                    "%s\tinteger\t\t\tNOT NULL DEFAULT 0," +       //IsCustom
                    "%s\tinteger\t\t\tNOT NULL DEFAULT 0)",        //NonCash
            TABLE_NAME,
            ColumnNames.FolderFlag, ColumnNames.Code, ColumnNames.ParentCode, ColumnNames.Name,
            ColumnNames.BaseMeasure, ColumnNames.PackMeasure, ColumnNames.GoodsInStorColumn,
            ColumnNames.Quant, ColumnNames.PriceContract, ColumnNames.PriceStandard,
            ColumnNames.PriceShop, ColumnNames.PriceRegion, ColumnNames.PriceMarket,
            ColumnNames.PriceOptSection, ColumnNames.Weight, ColumnNames.Country, ColumnNames.NDS,
            ColumnNames.BestBefore, ColumnNames.MinPrice, ColumnNames.GoodsNameColumn,
            ColumnNames.RestOnStore, ColumnNames.HighLight, ColumnNames.IsWeightGood,
            ColumnNames.IsHalfHead, ColumnNames.Perishable, ColumnNames.Stm, ColumnNames.Manager2,
            ColumnNames.Order, ColumnNames.IsMercury, ColumnNames.IsCustom, ColumnNames.NonCash);

    /** Children of a group. */
    public static final String CREATE_INDEX = String.format(
            "CREATE INDEX idxGoodsParentCode ON %s ( %s )", TABLE_NAME, ColumnNames.ParentCode);
    /** Goods or groups only. */
    public static final String CREATE_SECOND_INDEX = String.format(
            "CREATE INDEX idxGoodsFolderFlag ON %s ( %s )", TABLE_NAME, ColumnNames.FolderFlag);
    /** Search and ordering by name. */
    public static final String CREATE_THIRD_INDEX = String.format(
            "CREATE INDEX idxGoodsName ON %s ( %s )", TABLE_NAME, ColumnNames.Name);
    /** Ordering in file order. */
    public static final String CREATE_FOURTH_INDEX = String.format(
            "CREATE INDEX idxGoodsSortOrder ON %s ( %s )", TABLE_NAME, ColumnNames.Order);

    private GoodsInStorTable2() {
    }
}
