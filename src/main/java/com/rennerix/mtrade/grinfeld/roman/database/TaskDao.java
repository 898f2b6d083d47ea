/*
 * Reads and writes tasks in the Tasks table together with their goods rows in TaskItem, which are
 * linked through the task's UUID text. A single shared instance uses the database held by the
 * application object. Inserts, deletes and updates wrap the task row and its item rows in one
 * transaction, so either both parts commit or neither does. Reads take task rows through
 * TaskCursorWrapper or a raw query, then attach each task's goods list with GoodsInTask.loadList,
 * and in one case the client's display name.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.entity.Client;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInTask;
import com.rennerix.mtrade.grinfeld.roman.entity.Task;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * All methods use the one SQLiteDatabase captured when the instance was built, so they share its
 * connection and transaction state.
 */
public class TaskDao {

    /**
     * The lazily built shared instance, which holds the first and only TaskDao.
     */
    private static TaskDao instance = null;
    private Context context = MyApp.getAppContext();
    /**
     * Field initialisers run before the constructor body and cast the application context to MyApp
     * to obtain its database. This fails if the application object is not a MyApp.
     */
    private SQLiteDatabase database = ((MyApp) context).getDatabase();

    private TaskDao(Context context) {
    }

    /**
     * Builds the instance on the first call and returns that same object afterwards. The check and
     * the assignment are not synchronized.
     */
    public static TaskDao getInstance(Context context) {
        if (instance == null) {
            instance = new TaskDao(context);
        }
        return instance;
    }

    /**
     * Maps every stored task field to its Tasks column, and the UUID is stored as its string form.
     * Both insert and update use this method, so a new column must be added here for both to write
     * it.
     */
    private static ContentValues toContentValues(Task task) {
        ContentValues values = new ContentValues();
        values.put(TasksTable.UUID, task.mUUID.toString());
        values.put(TasksTable.CODE_AGENT, task.mAgent);
        values.put(TasksTable.CODE_CLIENT, task.mClientCode);
        values.put(TasksTable.TITLE, task.mDescription);
        values.put(TasksTable.DATE_DUE, task.mDateDue);
        values.put(TasksTable.CREATION_DATE, task.mCreationDate);
        values.put(TasksTable.CURRENT_STATUS, task.mCurrentStatus);
        values.put(TasksTable.CODE_MANAGER, task.getManagerCode());
        // The reserved flag is stored as 1 or 0 in the column named TaskSended.
        values.put(TasksTable.IS_RESERVED, task.isReserved() ? 1 : 0);
        values.put(TasksTable.UNCONFIRMED_TASK, task.getUnconfirmed());

        return values;
    }

    /**
     * Builds one ContentValues per goods entry, each carrying the task UUID as its foreign key. It
     * returns null, not an empty list, when the goods list is null or empty, so callers must check
     * for null.
     */
    private static ArrayList<ContentValues> toItemValues(String uuid, ArrayList<GoodsInTask> arrayGoods) {
        if (arrayGoods == null || arrayGoods.size() < 1) {
            return null;
        }

        ArrayList<ContentValues> list = new ArrayList<>();

        for (GoodsInTask item : arrayGoods) {
            ContentValues value = new ContentValues();
            value.put(TasksTable.TaskItem.CODE_GOODS, item.code());
            value.put(TasksTable.TaskItem.PERCENT, item.percent());
            value.put(TasksTable.TaskItem.TOTAL_COUNT, item.count());
            value.put(TasksTable.TaskItem.SOLD, item.sold());
            value.put(TasksTable.TaskItem.TASK_UUID, uuid);

            list.add(value);
        }

        return list;
    }

    /**
     * Passing null as the column list selects every column, and TaskCursorWrapper turns each row
     * into a Task. The caller owns the cursor and must close it.
     */
    private TaskCursorWrapper queryTasks(String where, String[] args) {
        Cursor cursor = database.query(TasksTable.TABLE_NAME, null, where, args, null, null, null);

        return new TaskCursorWrapper(cursor);
    }

    /**
     * Inserts the task row and then its goods rows inside one transaction.
     */
    public void insert(Task task) {
        ContentValues value = toContentValues(task);
        ArrayList<ContentValues> listValues = toItemValues(task.UUID(), task.goodsList());
        try {
            // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing, so
            // a rejected row does not abort the transaction.
            database.beginTransaction();

            database.insert(TasksTable.TABLE_NAME, null, value);
            // A task with no goods has null listValues and gets only its Tasks row.
            if (listValues != null) {
                for (ContentValues item : listValues) {
                    database.insert(TasksTable.TaskItem.TABLE_NAME, null, item);
                }
            }

            // Only reached when no exception was thrown. Without this call, endTransaction rolls
            // back every row written since beginTransaction.
            database.setTransactionSuccessful();
        } catch (Exception exception) {
            AppUtils.logError("!->TaskLab", exception.toString());
        } finally {
            // Always runs, so each beginTransaction is matched by exactly one endTransaction,
            // whether the work committed or failed.
            database.endTransaction();
        }
    }

    /**
     * Removes the task row and all of its goods rows in one transaction. An exception is logged,
     * and because the transaction is then never marked successful, both deletes are rolled back.
     */
    public void delete(Task task) {
        try {
            // The UUID is formatted into a quoted literal rather than passed as an argument, so
            // the delete calls take null for whereArgs.
            String where = String.format("%s = '%s'",
                    TasksTable.UUID, task.UUID());
            String whereItem = String.format("%s = '%s'",
                    TasksTable.TaskItem.TASK_UUID, task.UUID());
            database.beginTransaction();
            database.delete(TasksTable.TABLE_NAME, where, null);
            database.delete(TasksTable.TaskItem.TABLE_NAME, whereItem, null);
            database.setTransactionSuccessful();
        } catch (Exception exception) {
            AppUtils.logError("!->TaskLab", exception.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns tasks of the given agent whose UNCONFIRMED_TASK is 1, each with its goods list
     * attached. When no row matches, the result is null, not an empty list.
     */
    public ArrayList<Task> getUnconfirmedTasks(String codeAgent) {
        ArrayList<Task> list = null;
        // The flag value 1 is formatted into the SQL, while the agent code goes in as a bound ?
        // argument.
        String where = String.format(
                Locale.US,
                "%s = ? AND %s = %d",
                TasksTable.CODE_AGENT,
                TasksTable.UNCONFIRMED_TASK, 1);
        String[] args = new String[]{codeAgent};
        TaskCursorWrapper cursor = null;
        try {
            cursor = queryTasks(where, args);
            // moveToFirst returns false for an empty result, which leaves list as null.
            if (cursor.moveToFirst()) {
                list = new ArrayList<>();
                do {
                    Task task = cursor.getTask();
                    task.goodsList(GoodsInTask.loadList(database, task.UUID()));
                    list.add(task);
                    // Advances before checking isAfterLast, so the loop reads each row exactly
                    // once and stops after the last row.
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }

    /**
     * Returns the tasks of one agent for one client, each with that client's display name and its
     * goods list. It returns null when no task matches.
     */
    public ArrayList<Task> getTasksForClient(String codeAgent, String codeClient) {
        ArrayList<Task> list = null;
        String where = String.format("%s = ? AND %s = ?",
                TasksTable.CODE_AGENT, TasksTable.CODE_CLIENT);
        String[] args = new String[]{codeAgent, codeClient};
        TaskCursorWrapper cursor = null;

        try {
            cursor = queryTasks(where, args);
            if (cursor.moveToFirst()) {
                // The client is loaded once, before the loop, because every row in this result
                // shares the same client code.
                Client client = Client.load(database, codeClient);
                String clientName = "";
                // Prefers the short name when it is non-empty and falls back to the full name. If
                // the client is not found, the name stays as an empty string.
                if (client != null) {
                    if (client.mName != null && client.mName.length() > 0) {
                        clientName = client.mName;
                    } else {
                        clientName = client.mNameFull;
                    }
                }

                list = new ArrayList<>();
                do {
                    Task task = cursor.getTask();
                    task.clientName(clientName);
                    task.goodsList(GoodsInTask.loadList(database, task.UUID()));
                    list.add(task);
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }

    /**
     * Returns the first task whose UNCONFIRMED_TASK is 0, built from a raw query, or null when
     * none exists or reading fails.
     */
    public Task getFirstConfirmedTask() {
        Cursor cursor = null;
        Task task = null;
        try {
            // "select *" returns the columns in the order of TasksTable.CREATE_TABLE, and the
            // positional reads below depend on that order.
            String query = String.format(Locale.US,
                    "select * from %s where %s = %d",
                    TasksTable.TABLE_NAME, TasksTable.UNCONFIRMED_TASK, 0);
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                // Index 0 is UUID, 1 Title, 2 status, 3 agent, 4 client, 5 creation date, 6 due
                // date, 8 the reserved flag, and 10 UNCONFIRMED_TASK. Index 7, Importance, and
                // index 9, manager code, are not read here.
                UUID uuid = UUID.fromString(cursor.getString(0));
                String title = cursor.getString(1);
                String codeAgent = cursor.getString(3);
                String codeClient = cursor.getString(4);
                long creationDate = cursor.getLong(5);
                long dateDue = cursor.getLong(6);
                byte currentStatus = (byte) cursor.getInt(2);
                int unconfirmed = cursor.getInt(10);
                // Only the value 1 counts as reserved, and any other stored value gives false.
                boolean isReserved = cursor.getInt(8) == 1;

                task = new Task(uuid, codeAgent,
                        codeClient, title,
                        dateDue, currentStatus,
                        unconfirmed, isReserved);
                // The creation date is passed through addCreationDate because the constructor does
                // not take it.
                task.addCreationDate(creationDate);

                ArrayList<GoodsInTask> goodsList = GoodsInTask.loadList(database, task.UUID());
                // Replaces a null goods list with an empty one, so a task returned from here
                // always has a non-null list.
                if (goodsList == null) {
                    goodsList = new ArrayList<>();
                }
                task.goodsList(goodsList);
            }
        } catch (Exception exception) {
            AppUtils.logError("!->TaskLab", exception.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return task;
    }

    /**
     * Rewrites the task row matched by its UUID, then replaces its goods rows, and returns true
     * only when at least one task row was updated.
     */
    public boolean update(Task task) {
        // Formats with the default locale, but only %s placeholders appear, so the text comes out
        // the same in any locale.
        String whereFilter = String.format(Locale.getDefault(), "%s = '%s'", TasksTable.UUID, task.mUUID);
        String whereFilterItem = String.format(Locale.getDefault(), "%s = '%s'",
                TasksTable.TaskItem.TASK_UUID, task.mUUID);

        ContentValues values = toContentValues(task);
        // Null when the task has no goods, in which case the old items are deleted and none are
        // inserted.
        ArrayList<ContentValues> listValues = toItemValues(task.UUID(), task.goodsList());

        int rows = 0;
        try {
            database.beginTransaction();

            // rows is the number of task rows updated, and it is 0 when no task has this UUID.
            rows = database.update(TasksTable.TABLE_NAME, values, whereFilter, null);
            // The old goods rows are deleted whether or not the task row was found. This happens
            // before the rows check.
            database.delete(TasksTable.TaskItem.TABLE_NAME, whereFilterItem, null);

            // New items are inserted only when the task row exists, so no items are added for a
            // UUID with no task.
            if (listValues != null && rows > 0) {
                for (ContentValues item : listValues) {
                    database.insert(TasksTable.TaskItem.TABLE_NAME, null, item);
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception exception) {
            // On failure the transaction rolls back, and resetting rows makes the method return
            // false even if the update had already counted rows.
            rows = 0;
            AppUtils.logError("!->TaskLab", exception.toString());
        } finally {
            database.endTransaction();
        }

        return rows > 0;
    }

}
