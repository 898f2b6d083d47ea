/*
 * Holds the DDL of the Orders header table and its client index, plus a builder for deleting one
 * header by its number. CREATE_TABLE is formatted once, when the class loads, from a list of
 * names. Each name's position in the argument list fixes its column position, which the numbered
 * comments in the statement record.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import java.util.Locale;

/**
 * Schema of the order headers table Orders. Order.load reads the header by position, so the
 * columns keep this order; OrderTypeServer and IsDegustation are last because older databases got
 * them appended by ALTER TABLE in that order.
 */
public final class OrderSql {

    /**
     * Private; the table name is used only by the statements built here.
     */
    private static final String TABLE_NAME = "Orders";
    private static final String NUM_ORDER = "NumOrder";

    /**
     * Twenty-eight %s: the table, then twenty-seven columns, each name taking the position of its
     * definition line. New columns belong after IsDegustation so that reads by position stay
     * valid. Omitted values default to state 'V', 0 for numbers, '' for text and '00:00' for
     * GetOrderTime. datetime is not a native SQLite type, so DateShip has NUMERIC affinity and
     * defaults to the number 0.
     */
    public static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
                    "%s\tint\t\t\t\tNOT NULL CONSTRAINT PK_ORDERS PRIMARY KEY," + //0 NumOrder
                    "%s\tnchar(1)\t\tNOT NULL DEFAULT 'V'," +       //1 OrderState
                    "%s\tnvarchar(6)\t\tNOT NULL DEFAULT ''," +     //2 CodeAgent
                    "%s\tnvarchar(6)\t\tNOT NULL DEFAULT ''," +     //3 CodeCli
                    "%s\tdatetime\t\tNOT NULL DEFAULT 0," +          //4 DateShip
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +         //5 TypePay1
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +         //6 TypePay2
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +         //7 TypePay3
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +         //8 TypeDo
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +         //9 GetReturn
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +         //10 Veterinar
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0," +           //11 TotalWeight
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0," +           //12 TotalSum
                    "%s\tnvarchar(250)\tNOT NULL DEFAULT ''," +     //13 Note
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +         //14 Reserved
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +         //15 NonLiquid
                    "%s\tnvarchar(5)\t\tNOT NULL DEFAULT '00:00'," + //16 GetOrderTime
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +         //17 WasCheck
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +         //18 Warranty
                    "%s\tmoney\t\t\tNOT NULL DEFAULT 0," +           //19 SumToGet
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +         //20 SelfDelivery
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +         //21 WasAutoOrder
                    "%s\tnvarchar(36)\tNOT NULL DEFAULT ''," +      //22 VisitFK
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0," +         //23 FirmFK
                    "%s\tnvarchar(100)\tNOT NULL DEFAULT ''," +     //24 DocNums
                    "%s\tint\t\t\t\tNOT NULL DEFAULT 0," +           //25 OrderTypeServer
                    "%s\tsmallint\t\tNOT NULL DEFAULT 0)",          //26 IsDegustation
            TABLE_NAME, NUM_ORDER, "OrderState", "CodeAgent", "CodeCli", "DateShip",
            "TypePay1", "TypePay2", "TypePay3", "TypeDo", "GetReturn", "Veterinar",
            "TotalWeight", "TotalSum", "Note", "Reserved", "NonLiquid", "GetOrderTime",
            "WasCheck", "Warranty", "SumToGet", "SelfDelivery", "WasAutoOrder", "VisitFK",
            "FirmFK", "DocNums", "OrderTypeServer", "IsDegustation");

    /**
     * Orders of an agent and client.
     */
    public static final String CREATE_INDEX = String.format(
            "CREATE INDEX idxOrderClient ON %s (%s, %s)", TABLE_NAME, "CodeAgent", "CodeCli");

    /**
     * Only builds the DELETE of one order header; the caller runs it. Companion of
     * OrderItemTable.deleteByNumOrder.
     */
    public static String deleteOrderByNumOrder(short numOrder) {
        // %d with Locale.ENGLISH always prints ASCII digits; 12 gives "DELETE FROM Orders WHERE
        // NumOrder = 12". Because the argument is a short, only numbers from -32768 to 32767 can
        // be passed, although NumOrder is an int column.
        return String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s = %d", TABLE_NAME, NUM_ORDER, numOrder);
    }

    private OrderSql() {
    }
}
