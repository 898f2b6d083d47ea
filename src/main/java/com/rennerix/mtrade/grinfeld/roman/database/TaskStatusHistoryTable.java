/*
 * Holds only the CREATE TABLE statement for the TaskStatusHistory table, where each row records a
 * status, the time of the change and the task it belongs to. Every column is NOT NULL with a
 * default, so inserts may leave any of them out.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.provider.BaseColumns;

/**
 * The column names are package-private, while CREATE_TABLE is public so schema setup outside the
 * package can run it.
 */
public final class TaskStatusHistoryTable implements BaseColumns {

    // Table name
    static final String TABLE_NAME = "TaskStatusHistory";

    // Columns names
    static final String STATUS_FK = "StatusFK";
    static final String DATE_OF_CHANGE = "DateOfChange";
    static final String TASK_FK = "taskFK";

    /**
     * There is no key column, so the same status change can be recorded more than once.
     */
    public static final String CREATE_TABLE = String.format(
            "CREATE TABLE %s (" +
                    "%s\tINTEGER\t\tNOT NULL DEFAULT 0," +
                    "%s\tdatetime\tNOT NULL DEFAULT 'now'," +
                    "%s\tINTEGER\t\tNOT NULL DEFAULT 0)",
            TABLE_NAME,
            STATUS_FK,
            DATE_OF_CHANGE,
            TASK_FK
    );
}
