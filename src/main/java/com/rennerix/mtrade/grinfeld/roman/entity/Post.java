/*
 * Represents one row of the Post table, an id and a name. It offers a lookup by name and a read of
 * every row. Both read columns by the indexes from PostTable, log and swallow errors, and close
 * the cursor in finally. toString returns the name, so lists built from Post objects show the
 * name.
 */
package com.rennerix.mtrade.grinfeld.roman.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.database.PostTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс Post
 * - должность
 */

public class Post {

    private static final String TAG = "#Post";
    private String name;
    private int id;

    public Post(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Post getPostWhereName(SQLiteDatabase db, String postName) {
        Cursor cursor = null;
        Post post = null;

        try {
            // The name is bound as a ? argument, so quotes or other SQL characters in postName are
            // matched literally.
            cursor = db.rawQuery("Select * from Post where " + PostTable.NameColumn.columnName + " = ?",
                    new String[]{postName});

            // Each matching row overwrites post, so with duplicate names the last row returned
            // wins. With no match, or on error, the result is null.
            while (cursor.moveToNext()) {
                int id = cursor.getInt(PostTable.IdColumn.index);
                String name = cursor.getString(PostTable.NameColumn.index);
                post = new Post(id, name);
            }
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }

        return post;
    }

    public static List<Post> getPosts(SQLiteDatabase db) {
        List<Post> posts = new ArrayList<>();
        Cursor cursor = null;
        try {
            // On error the posts read so far are returned, so the list is empty or partial, never
            // null.
            cursor = db.rawQuery("Select * from Post", null);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(PostTable.IdColumn.index);
                String name = cursor.getString(PostTable.NameColumn.index);

                posts.add(new Post(id, name));
            }
        } catch (Exception e) {
            AppUtils.logError(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return posts;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
