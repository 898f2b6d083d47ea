/*
 * Defines the Returns table, with one row per NumReturn primary key, and an index on the agent and
 * client codes. ReturnItem has a NumReturn column of the same int type, indexed for lookups.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.provider.BaseColumns;

public final class ReturnsSql implements BaseColumns {
    /**
     * Placeholders and names pair by position: 25 column lines follow the table name, so adding a
     * column means adding a line here and a name below in the same slot. NumReturn is the primary
     * key, so a duplicate number fails the insert. ReturnState defaults to 'V' and GetOrderTime to
     * '00:00', the only defaults that are not empty text or 0.
     */
    public static final String CREATE_TABLE = String.format(
            "CREATE TABLE %s ("                             +
                    "%s\tint             NOT NULL CONSTRAINT PK_RETURNS PRIMARY KEY," +
                    "%s\tnchar(1)\t\tNOT NULL DEFAULT 'V',"  +
                    "%s\tnvarchar(6)\t\tNOT NULL DEFAULT '',"                       +
                    "%s\tnvarchar(6)\t\tNOT NULL DEFAULT '',"                          +
                    "%s\tdatetime    \tNOT NULL DEFAULT 0,"                       +
                    "%s\tnvarchar(20)   \tNOT NULL DEFAULT ''," +
                    "%s\tdatetime    \tNOT NULL DEFAULT 0," +
                    "%s\tsmallint    \tNOT NULL DEFAULT 0," +
                    "%s\tsmallint    \tNOT NULL DEFAULT 0,"+
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0,"+
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0,"+
                    "%s\tnvarchar(50)   \tNOT NULL DEFAULT '',"+
                    "%s\tnvarchar(5)\t\tNOT NULL DEFAULT '00:00',"+
                    "%s\tsmallint    \tNOT NULL DEFAULT 0," +
                    "%s\tnvarchar(12)   \tNOT NULL DEFAULT ''," +
                    "%s\tdatetime    \tNOT NULL DEFAULT 0,"+
                    "%s\tsmallint    \tNOT NULL DEFAULT 0,"+
                    "%s\tnvarchar(36)\tNOT NULL DEFAULT ''," +
                    "%s\tsmallint    \tNOT NULL DEFAULT 0,"+
                    "%s\tsmallint    \tNOT NULL DEFAULT 0,"+
                    "%s\tINTEGER\t\t\tNOT NULL DEFAULT 0,"+
                    "%s\tsmallint    \tNOT NULL DEFAULT 0, " +
                    "%s\tsmallint    \tNOT NULL DEFAULT 0, " +
                    "%s\tnvarchar(36)\tNOT NULL DEFAULT ''," +
                    "%s\tINTEGER\t\t\tNOT NULL DEFAULT 0)",
            "Returns"          ,
            "NumReturn"        ,
            "ReturnState"      ,
            "CodeAgent"        ,
            "CodeCli"          ,
            "DateReturn"       ,
            "DocNum"           ,
            "DocDate"          ,
            "TypePay1"         ,
            "TypePay2"         ,
            "TotalWeight"      ,
            "TotalSum"         ,
            "Note"              ,
            "GetOrderTime"    ,
            "WasSended"        ,
            "InvoiceNum"       ,
            "DateGetGoods"    ,
            "Pickup"            ,
            "VisitFK"          ,
            "FirmFK"           ,
            "TypeAct"          ,
            "ReturnTypeServer",
            "ReturnRepayment"  ,
            "photoIsExist"     ,
            "uuid_doc"          ,
            "is_reserved"       );

    /**
     * The key is CodeAgent first, then CodeCli; a filter on the client code alone cannot use it as
     * a prefix.
     */
    public static final String CREATE_INDEX = String.format(
            "CREATE INDEX idxReturnClient ON %s (%s, %s)",
            "Returns"   ,
            "CodeAgent" ,
            "CodeCli"          );
}
