/*
 * Defines the TaskItem table, whose rows point at a task through the text task_fk column, and an
 * index on task_fk.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

public final class TaskItemSql {
    /**
     * quant is the only column that defaults to 1 instead of 0 or empty text, so an insert that
     * leaves it out stores 1.
     */
    public static final String CREATE_TABLE = String
            .format("CREATE TABLE %s ("
                            + "%s nvarchar(6)\tNOT NULL DEFAULT '',"
                            + "%s INTEGER\t\tNOT NULL DEFAULT 0,"
                            + "%s INTEGER\t\tNOT NULL DEFAULT 0,"
                            + "%s INTEGER\t\tNOT NULL DEFAULT 0,"
                            + "%s nvarchar(36)\tNOT NULL DEFAULT '',"
                            + "%s INTEGER\t\tNOT NULL DEFAULT 1)", "TaskItem",
                    "TaskItem_CodeGoods",
                    "TaskItem_Percent", "TaskItem_TotalCount",
                    "TaskItem_Sold", "task_fk", "quant");

    /**
     * A non-unique index on task_fk lets all items with one key be fetched without a full scan.
     */
    public static final String CREATE_INDEX = String.format(
            "CREATE INDEX idxTaskItem_TaskFK ON %s ( %s )",
            "TaskItem", "task_fk");
}
