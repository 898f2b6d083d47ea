/*
 * Names the dbProp counter table, its two columns and a content URI under a fixed authority, and
 * gives the CREATE statement, whose columns both default to 1.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DbPropContract implements BaseColumns {

    public static final String TABLE_NAME = "dbProp";
    public static final String NUM_DOC = "numDoc";
    public static final String NUM_ORDER = "numOrder";
    public static final Uri CONTENT_URI = Uri.parse(
            String.format("content://%s/%s", "com.dalimo.provider.MTradeDB", TABLE_NAME));

    public static final String CREATE_COMMAND =
            String.format("CREATE TABLE %s (%s int not null default 1, %s int not null default 1)",
                    TABLE_NAME, NUM_DOC, NUM_ORDER);
}
