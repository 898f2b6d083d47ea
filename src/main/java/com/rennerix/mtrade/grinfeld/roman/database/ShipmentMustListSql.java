/*
 * Defines the ShipmentMustList table of four text columns and builds a literal INSERT for one row
 * of it.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.provider.BaseColumns;

import java.util.Locale;

public class ShipmentMustListSql implements BaseColumns{
    /**
     * Columns are created in the order goods, flag, agent, client.
     */
    public static final String CREATE_TABLE = String.format(
            "CREATE TABLE %s ("                   +
                    "%s text NOT NULL DEFAULT ''," +
                    "%s text NOT NULL DEFAULT ''," +
                    " %s\ttext NOT NULL DEFAULT ''," +
                    "%s\ttext NOT NULL DEFAULT '')",
            "ShipmentMustList"     ,
            "code_goods"         ,
            "isShipmentMustList" ,
            "code_agent"         ,
            "code_client" );

    /**
     * The insert names its columns explicitly, so the arguments go to code_agent, code_client,
     * isShipmentMustList and code_goods in that order, whatever the table's column order. The flag
     * is text, so e.g. 1 is stored as '1'.
     */
    public static String insertShipmentMustList(String CodeAgent, String CodeClient, String ISship, String  CodeGoods) {
        return String.format(Locale.ENGLISH,
                "INSERT INTO %s (%s, %s, %s, %s) VALUES ('%s', '%s', '%s', '%s')",
                "ShipmentMustList",
                "code_agent",
                "code_client",
                "isShipmentMustList",
                "code_goods",

                escape(CodeAgent),
                escape(CodeClient),
                escape(ISship),
                escape(CodeGoods)
        );
    }

    /**
     * Doubles single quotes; a null argument becomes the text null.
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }
}
