/*
 * Holds the CREATE statements for the OrderStatus table and for two indexes on it. The table
 * stores client, expeditor, phone, status and order type, all as text with empty defaults. No
 * insert builder is defined here, and the indexes must run after the table exists.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

/**
 * Содержит структуру таблицы "Статус заказов".
 */
public class OrderStatusTable {

    private static final String _TABLE = "OrderStatus";
    private static final String CLIENT_ = "Client";
    private static final String EXP_ = "Expeditor";
    private static final String PHONE_ = "Phone";
    private static final String STATUS_ = "Status";
    private static final String TYPE_ = "OrderType";

    public static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
                    "%s\tnvarchar(50)    NOT NULL DEFAULT '',"  +     //Client
                    "%s\tnvarchar(30)\tNOT NULL DEFAULT '',"  +     //Expeditor
                    "%s\tnvarchar(23)\tNOT NULL DEFAULT '',"  +     //Phone
                    "%s\tnvarchar(30)\tNOT NULL DEFAULT '',"  +     //Status
                    "%s\tnvarchar(12)\tNOT NULL DEFAULT '')", _TABLE,
            CLIENT_, EXP_, PHONE_, STATUS_, TYPE_);
    /**
     * Status and OrderType get separate single-column indexes rather than one composite index, so
     * a filter on either column alone can use one.
     */
    public static final String CREATE_STATUS_INDEX = String.format("CREATE INDEX idxOrderStatusStatus ON %s ( %s )", _TABLE, STATUS_);
    public static final String CREATE_TYPE_INDEX = String.format("CREATE INDEX idxOrderStatusType ON %s ( %s )", _TABLE, TYPE_);

}
