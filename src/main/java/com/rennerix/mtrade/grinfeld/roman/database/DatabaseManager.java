package com.rennerix.mtrade.grinfeld.roman.database;

import android.content.Context;

/**
 * Designates access to database in one application.
 * Contains 2 public methods: getDatabase() opens the database, closeDatabase() closes it.<br>
 * To guarantee that database is one, the field refCount counts how many times getDatabase and closeDatabase were called
 */
public class DatabaseManager {

    /**
     * The single shared instance; getDatabase and closeDatabase both go through it.
     */
    private static final DatabaseManager INSTANCE = new DatabaseManager();

    private DatabaseHelper database;
    private final Object lock;
    private volatile int refCount;

    private DatabaseManager() {
        lock = new Object();
        refCount = 0;
    }

    private DatabaseHelper openDatabase(Context context) {
        synchronized (lock) {
            // The first call after the count reaches zero creates the helper from its Context.
            // Later calls share that helper, and their Context is ignored.
            if (refCount++ <= 0) {
                database = new DatabaseHelper(context);
            }
            return database;
        }
    }

    private void release() {
        synchronized (lock) {
            // Each getDatabase needs one closeDatabase. The helper closes only when the count
            // drops back to zero.
            if (--refCount <= 0 && database != null) {
                database.close();
                database = null;
            }
        }
    }

    public static DatabaseHelper getDatabase(Context context) {
        return INSTANCE.openDatabase(context);
    }

    public static void closeDatabase() {
        INSTANCE.release();
    }

}
