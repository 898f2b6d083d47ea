/*
 * Value holder that pairs a column name with its row position. The name fields and toString all
 * return the name passed to the constructor, and index is stored as given, without any check.
 */
package com.rennerix.mtrade.grinfeld.roman.database;

/**
 * A table column: its name and its position in a "SELECT *" row of its own table. The name is
 * reachable under the several field names the callers use, and toString gives it too, so a
 * Column can be put straight into String.format or a concatenation.
 */
public class Column {

    /**
     * name, columnName, column and VALUE always hold the same string.
     */
    public final String name;
    public final String columnName;
    public final String column;
    public final String VALUE;
    public final int index;

    public Column(String name, int index) {
        this.name = name;
        this.columnName = name;
        this.column = name;
        this.VALUE = name;
        this.index = index;
    }

    @Override
    public String toString() {
        return name;
    }
}
