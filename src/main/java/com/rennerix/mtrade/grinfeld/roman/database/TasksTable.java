/*
 * Defines the Tasks table and the names used for its TaskItem goods rows, which TaskDao reads and
 * writes. The order of columns in CREATE_TABLE is part of the contract, because
 * TaskDao.getFirstConfirmedTask reads "select *" results by position. UUID text links the two
 * tables: Tasks.UUID is the primary key, and TaskItem.task_fk holds the same value.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

public class TasksTable {

    // Table name
    static final String TABLE_NAME = "Tasks";

    // Columns names
    static final String UUID = "UUID";
    static final String TITLE = "Title";
    static final String CODE_AGENT = "CodeAgentTask";
    static final String CODE_CLIENT = "CodeClientTask";
    static final String CREATION_DATE = "CreationDate";
    static final String DATE_DUE = "DateDue";
    static final String CURRENT_STATUS = "TaskCurrentState";
    static final String IMPORTANCE = "Importance";
    static final String CODE_MANAGER = "TaskCodeManager";
    /**
     * The reserved flag is stored in a column named TaskSended.
     */
    static final String IS_RESERVED = "TaskSended";
    static final String UNCONFIRMED_TASK = "UNCONFIRMED_TASK";

    /**
     * The column order here (UUID, Title, status, agent, client, creation date, due date,
     * Importance, reserved, manager, unconfirmed) gives the indexes 0 to 10 that
     * getFirstConfirmedTask reads. Inserting a column before the end shifts those indexes.
     */
    public static final String CREATE_TABLE =
            String.format("CREATE TABLE %s (" +
                            "%s \tnvarchar(36)\tPRIMARY KEY," +
                            "%s\tnvarchar(140)\tNOT NULL DEFAULT ''," +
                            "%s\tshort\t\t    NOT NULL DEFAULT 0," +
                            "%s\tnvarchar(6)\t\tNOT NULL DEFAULT ''," +
                            "%s\tnvarchar(6)\t\tNOT NULL DEFAULT ''," +
                            "%s\tdatetime\t    NOT NULL DEFAULT 0," +
                            "%s\tdatetime\t\tNOT NULL DEFAULT 0," +
                            "%s\tshort\t\t\tNOT NULL DEFAULT 0," +
                            "%s\tshort\t\t\tNOT NULL DEFAULT 0, " +
                            "%s text ''," +
                            "%s\tshort\t\t\tNOT NULL DEFAULT 0)",
                    TABLE_NAME,
                    UUID,
                    TITLE,
                    CURRENT_STATUS,
                    CODE_AGENT,
                    CODE_CLIENT,
                    CREATION_DATE,
                    DATE_DUE,
                    IMPORTANCE,
                    IS_RESERVED,
                    CODE_MANAGER,
                    UNCONFIRMED_TASK
            );

    /**
     * Column names for the goods rows of a task. Each row stores a goods code, a percent, a total
     * count and a sold count, plus the owning task's UUID in task_fk.
     */
    static class TaskItem {
        // Table name
        static final String TABLE_NAME = "TaskItem";

        // Columns names
        static final String CODE_GOODS = "TaskItem_CodeGoods";
        static final String PERCENT = "TaskItem_Percent";
        static final String TOTAL_COUNT = "TaskItem_TotalCount";
        static final String SOLD = "TaskItem_Sold";
        /**
         * Holds the owning task's UUID. TaskDao deletes and reinserts rows by this value, and no
         * constraint ties it to Tasks.
         */
        static final String TASK_UUID = "task_fk";
    }
}
