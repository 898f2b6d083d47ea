/*
 * Wraps a query cursor and turns its current row into a Task. Columns are read by fixed position,
 * so the query behind it must return them in the matching order.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.entity.Task;

import java.util.UUID;

public class TaskCursorWrapper extends CursorWrapper {
    public TaskCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @SuppressWarnings("ConstantConditions")
    public Task getTask() {
        // A missing or malformed identifier in column 0 is logged and left null instead of being
        // thrown, so getTask still returns a Task.
        UUID id;
        try {
            id = UUID.fromString(getString(0));
        }catch (Exception e){
            AppUtils.logError("!->TaskCursorWrapper",  e.toString());
            id = null;
        }
        String clientName = getString(1);
        String address = getString(3);
        String clientPhone = getString(4);
        long checkinDate = getLong(5);
        long startDate = getLong(6);
        // The cast keeps only the low eight bits, so a count of 200 reads as -56.
        byte rowCount = (byte) getInt(2);
        int visitState = getInt(10);
        // Only exactly 1 counts as reserved; a stored 2 reads as false.
        boolean isReserve = getInt(8) == 1;

        // The constructor takes address and phone before the client name, which differs from the
        // order the values are read above.
        Task task = new Task(id, address, clientPhone, clientName, startDate, rowCount,visitState,isReserve );

        // The value from column 5 is passed through addCreationDate, not the constructor.
        task.addCreationDate(checkinDate);

        return task;
    }
}
