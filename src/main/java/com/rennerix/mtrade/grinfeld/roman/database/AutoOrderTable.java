/*
 * Holds the fixed SQL for the AutoOrder table and builds INSERT statements for it as plain
 * strings. The private column-name constants feed both CREATE_TABLE and insertAutoOrder, so
 * renaming one changes the schema and the insert together. CREATE_INDEX names the same table and
 * must run after CREATE_TABLE.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.provider.BaseColumns;

import java.util.Locale;

/**
 * Реализация метаданных 'Автозаказов': структура таблицы и часто
 * повторяющиеся операции над ней.
 */
public final class AutoOrderTable implements BaseColumns {

    private static final String _TABLE = "AutoOrder";
    private static final String CODE_AGENT_ = "CodeAgent";
    private static final String CODE_CLI_ = "CodeCli";
    private static final String CODE_GOODS_ = "CodeGoods";
    private static final String COUNT_ = "Count";
    private static final String ML_SIGN_ = "MLSign";
    private static final String NEWBEE_SIGN_ = "NewbeeSign";

    /**
     * SQLite maps these type names by affinity: nvarchar gets text affinity, and money and
     * smallint get numeric affinity. The lengths in nvarchar(6) are not enforced, so longer codes
     * are stored whole.
     */
    public static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
            "%s\tnvarchar(6)\tNOT NULL DEFAULT '', " + //CodeAgent
            "%s\tnvarchar(6)\tNOT NULL DEFAULT '', " + //CodeCli
            "%s\tnvarchar(5)\tNOT NULL DEFAULT '', " + //CodeGoods
            "%s\tmoney\t\tNOT NULL DEFAULT 0, " +     //Count
            "%s\tsmallint\tNOT NULL DEFAULT 0, " +     //MLSign
            "%s\tsmallint\tNOT NULL DEFAULT 0)", _TABLE, //NewbeeSign
            CODE_AGENT_, CODE_CLI_, CODE_GOODS_, COUNT_, ML_SIGN_, NEWBEE_SIGN_);
    public static final String CREATE_INDEX = String.format("CREATE INDEX idxAutoOrderManagerClient ON %s ( %s, %s )",
            _TABLE, CODE_AGENT_, CODE_CLI_);

    //Создание автозаказа
    public static String insertAutoOrder(String codeAgent, String codeCli, String codeGoods, String count,
                                         String mlSign, String newbeeSign) {
        // Only the three code values are quoted and escaped. count, mlSign and newbeeSign go in
        // bare, so the caller must pass ready numeric text such as 2.5 or 1.
        return String.format(Locale.ENGLISH, "INSERT INTO %s (%s, %s, %s, %s, %s, %s) VALUES ('%s', '%s', '%s', %s, %s, %s)",
                _TABLE, CODE_AGENT_, CODE_CLI_, CODE_GOODS_, COUNT_, ML_SIGN_, NEWBEE_SIGN_,
                escape(codeAgent), escape(codeCli), escape(codeGoods), count, mlSign, newbeeSign);
    }

    /**
     * Doubles each single quote so the value can sit inside a '...' literal, so a'b becomes a''b.
     * A null value comes back null, and String.format then writes the word null.
     */
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
