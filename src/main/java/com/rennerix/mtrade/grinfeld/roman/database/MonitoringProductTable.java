/*
 * Defines the MonitoringProduct table, which links product codes to a monitoring record through
 * id_monitoring, and builds a DELETE statement for all products of one monitoring. The index on
 * id_monitoring must be created after the table, and it serves that delete.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import java.util.Locale;

public class MonitoringProductTable {

    // Table name
    public static final String TABLE_NAME = "MonitoringProduct";

    public static final String CODE_PRODUCT = "CodeProduct";
    public static final String MONITORING_ID = "id_monitoring";
    public static final String PRODUCT_CHECK = "ProductCheck";

    /**
     * ProductCheck defaults to 1, so a row inserted without it counts as checked. id_monitoring
     * has no NOT NULL rule.
     */
    public static final String CREATE_TABLE =
            String.format("CREATE TABLE %s (" +
                            "%s\tinteger," +
                            "%s\tnvarchar(6) NOT NULL DEFAULT ''," +
                            "%s\tinteger default 1)",
                    TABLE_NAME,
                    MONITORING_ID,
                    CODE_PRODUCT,
                    PRODUCT_CHECK
            );

    public static final String INDEX_MONITORING_ID = String.format(
            "CREATE INDEX idxMonitoringId ON %s ( %s )",
            TABLE_NAME, MONITORING_ID
    );

    /**
     * Formats the id under Locale.US so the digits stay ASCII. For example, 42 gives "DELETE FROM
     * MonitoringProduct WHERE id_monitoring = 42".
     */
    public static String deleteByMonitoringId(int idMonitoring) {
        return String.format(Locale.US,
                "DELETE FROM %s WHERE %s = %d",
                TABLE_NAME,
                MONITORING_ID, idMonitoring
        );
    }
}
