/*
 * Re-exports selected GoodsInStor column names from ColumnNames as NAME fields, so code that reads
 * joined rows by name uses the same strings as the schema.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

/**
 * Column names of the goods table GoodsInStor, for reading joins by name.
 */
public final class GoodsSql {

    public static final class CodeColumn {
        public static final String NAME = ColumnNames.Code.columnName;
    }

    public static final class GoodsNameColumn {
        public static final String NAME = ColumnNames.GoodsNameColumn.columnName;
    }

    public static final class GoodsInStorColumn {
        public static final String NAME = ColumnNames.GoodsInStorColumn.columnName;
    }

    public static final class IsWeightGood {
        public static final String NAME = ColumnNames.IsWeightGood.columnName;
    }

    public static final class QuantColumn {
        public static final String NAME = ColumnNames.Quant.columnName;
    }

    public static final class RestColumn {
        public static final String NAME = ColumnNames.RestOnStore.columnName;
    }

    public static final class WeightColumn {
        /**
         * Resolves to "GoodsWeight": the class and enum constant say Weight, but only the SQL name
         * is used in queries.
         */
        public static final String NAME = ColumnNames.Weight.columnName;
    }

    private GoodsSql() {
    }
}
